/*
 * Backs the blacklist RecyclerView with a growing list of User rows followed by one footer row
 * holding a "more" button. updateData appends users, records the server total and observes each
 * user, so a change to any of them redraws the list; removeData drops deleted ids. The footer
 * button is visible while the total exceeds the loaded rows, and it calls
 * BlacklistActivity.nextPage. In delete mode each card shows a checkbox whose state is kept as
 * user ids in mSelectedItems; getChecked exposes these ids and setDeleteMode clears them.
 */
package com.selnorix.dpokeke.modules.blacklist;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.util.CircleTransformation;
import com.selnorix.dpokeke.modules.users.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> implements Observer {

	/**
	 * A 70x70 default logo, decoded once in the constructor and reused as the placeholder and
	 * error image for every card.
	 */
	private Drawable bLogo;
	/**
	 * Server-side total, compared with the loaded rows to decide whether the footer button shows.
	 */
	public int count = 0;

	private final int TYPE_CARD = 0;
	private final int TYPE_FOOTER = 1;

	private ArrayList<User> mDataset = new ArrayList<User>();

	private Map<String, Object> mViewDates;

	private boolean mDeleteMode = false;
	/**
	 * Ids of checked users; the contains checks in the checkbox listener keep each id at most
	 * once.
	 */
	private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();

	public BlacklistAdapter() {
		Resources res = Base.getInstance().getApplicationContext().getResources();
		int iWidth;
		int iHeight;
		iWidth = iHeight = 70;
		bLogo = new BitmapDrawable(res, Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy), iWidth, iHeight, true));
		// Starts empty with a total of 0, so the footer is the only row and its button stays
		// hidden.
		updateData(new User[0], 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder;
		if(viewType == TYPE_FOOTER) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.blacklist_more, parent, false);
			holder = new MoreViewHolder(v);
		} else {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.blacklist_card, parent, false);
			holder = new CardViewHolder(v);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		if(isFooter(position)) {
			MoreViewHolder mHolder = (MoreViewHolder) holder;
			mHolder.mButton.setText(
					LanguagePages.getInstance().get("view_more",
							mHolder.mButton.getContext().getString(R.string.btn_more)));
			// E.g. a total of 25 with 20 loaded shows the button; once loaded rows reach the total
			// it hides.
			if(count > mDataset.size()) {
				mHolder.mButton.setVisibility(View.VISIBLE);
			} else {
				mHolder.mButton.setVisibility(View.GONE);
			}
		} else {
			final CardViewHolder mHolder = (CardViewHolder) holder;
			// The holder keeps the user id, so the profile click and the checkbox listener act on
			// the user now bound rather than on a position.
			mHolder.mUserId = mDataset.get(position).getId();

			// Set data
			String name = mDataset.get(position).getName();
			mHolder.mUserName.setText(name);
			// Any failure reading or formatting this user's view date, including a missing entry,
			// leaves the text empty and is reported at PARSE level.
			try{
				String viewDate = mViewDates.get(String.valueOf(mHolder.mUserId)).toString();
				String formattedDate = BaseActivity.formatDateAndTime(viewDate);
				mHolder.mViewDate.setText(formattedDate);
			} catch(Exception e) {
				mHolder.mViewDate.setText("");
				Base.crashReport(e, CrashLoggingLevel.PARSE);
			}

			// Set logo
			Picasso
					.with(mHolder.mUserPhoto.getContext())
					.load(mDataset.get(position).getIcon().getImagePath("small"))
					.placeholder(bLogo).error(bLogo)
					.resize(70, 70)
					.transform(new CircleTransformation())
					.into(mHolder.mUserPhoto);

			// Set checkbox
			mHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					// The listener is attached before the setChecked calls below, so restoring a
					// tick on rebind re-adds the same id; the contains check stops a duplicate.
					if(isChecked && !mSelectedItems.contains(mHolder.mUserId)) {
						mSelectedItems.add(mHolder.mUserId);
					} else if(!isChecked && mSelectedItems.contains(mHolder.mUserId)) {
						mSelectedItems.remove((Integer) mHolder.mUserId);
					}
				}
			});

			// Set delete mode
			if(mDeleteMode) {
				// A recycled holder shows this user's tick, not its last user's; each id is kept once.
				mHolder.mDelete.setChecked(mSelectedItems.contains(mHolder.mUserId));
				mHolder.mDelete.setVisibility(View.VISIBLE);
			} else {
				// Outside delete mode boxes are unticked; setDeleteMode has already cleared the
				// selection, so the listener finds nothing to remove.
				mHolder.mDelete.setChecked(false);
				mHolder.mDelete.setVisibility(View.GONE);
			}

			mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the footer, which sits at index mDataset.size().
		return mDataset.size()+1;
	}

	@Override
	public int getItemViewType(int position) {
		return (position==mDataset.size()) ? TYPE_FOOTER : TYPE_CARD;
	}

	public void updateData(User[] data, int count) {
		this.count = count;
		for (User i : data) {
			mDataset.add(i);
			// The adapter observes each user, so a notification from any User redraws the whole
			// list through update.
			i.addObserver(this);
		}
		notifyDataSetChanged();
	}

	public boolean getDeleteMode() {
		return mDeleteMode;
	}

	public void setDeleteMode(boolean deleteMode) {
		// The selection is cleared on every mode change, whether entering or leaving delete mode.
		mSelectedItems.clear();
		mDeleteMode = deleteMode;
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list without the given ids and does not notify, so the caller has to trigger a
	 * refresh, as BlacklistActivity does through setDeleteMode.
	 */
	public void removeData(Integer[] selected) {
		ArrayList<User> users = new ArrayList<User>();
		for(User user : mDataset) {
			if(!Arrays.asList(selected).contains(user.getId()))
			users.add(user);
		}
		mDataset = users;
		// The total drops by the number of ids passed, e.g. 10 minus 3 gives 7, whether or not
		// each id matched a loaded row.
		count = count - selected.length;
	}

	public Integer[] getChecked() {
		return mSelectedItems.toArray(new Integer[0]);
	}

	@Override
	public void update(Observable observable, Object o) {
		notifyDataSetChanged();
	}

	public boolean isFooter(int position) {
		return (position==mDataset.size());
	}

	public void clearData() {
		mDataset.clear();
	}

	public static class MoreViewHolder extends ViewHolder {
		Button mButton;
		MoreViewHolder(View itemView) {
			super(itemView);
			mButton = (Button) itemView.findViewById(R.id.btMore);
			mButton.setVisibility(View.GONE);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The view's context is the BlacklistActivity that holds the list.
					((BlacklistActivity) view.getContext()).nextPage();
				}
			});
		}
	}

	public static class CardViewHolder extends ViewHolder {
		int mUserId;
		LinearLayout mCard;
		LinearLayout mUserCard;
		TextView mUserName;
		ImageView mUserPhoto;
		TextView mViewDate;
		CheckBox mDelete;

		CardViewHolder(final View itemView) {
			super(itemView);

			mCard = (LinearLayout) itemView.findViewById(R.id.contact_card);
			mUserCard = (LinearLayout) itemView.findViewById(R.id.blacklist_card);

			mUserName = (TextView) itemView.findViewById(R.id.user_name);
			mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
			mViewDate = (TextView) itemView.findViewById(R.id.view_date);
			mDelete = (CheckBox) itemView.findViewById(R.id.delete);

			// Tapping the card opens the profile of whichever user was last bound to this holder.
			mUserCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProfile(itemView);
				}
			});
		}

		@SuppressWarnings("UnusedParameters")
		public void showProfile(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", mUserId);
			// Starts the users module's ProfileActivity with the user id under the key "id".
			Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
		}

	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
			super(itemView);
		}
	}
}
