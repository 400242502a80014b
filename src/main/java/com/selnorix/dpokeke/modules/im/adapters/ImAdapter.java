package com.selnorix.dpokeke.modules.im.adapters;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.util.CircleTransformation;
import com.selnorix.dpokeke.modules.im.ImActivity;
import com.selnorix.dpokeke.modules.im.R;
import com.selnorix.dpokeke.modules.im.models.Contact;
import com.selnorix.dpokeke.modules.users.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Adapter to feed contacts list.
 */
public class ImAdapter extends RecyclerView.Adapter<ImAdapter.ViewHolder> implements Observer {
	private final int TYPE_CARD = 0;
	private final int TYPE_FOOTER = 1;
	private Drawable bLogo;
	private ArrayList<Contact> mDataset;
	private int count;

	public ImAdapter() {
		mDataset = new ArrayList<>();
		count = 0;
		Resources resources = Base.getInstance().getApplicationContext().getResources();
		bLogo = new BitmapDrawable(resources, Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(resources, R.drawable.user_logo_dummy), 150, 150, true));
		updateData(new Contact[0], 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder;
		if (viewType == TYPE_FOOTER) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_more, parent, false);
			holder = new MoreViewHolder(v);
		} else {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_card, parent, false);
			holder = new CardViewHolder(v);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (isFooter(position)) {
			MoreViewHolder mHolder = (MoreViewHolder)holder;
			if (count > mDataset.size()) {
				mHolder.mButton.setVisibility(View.VISIBLE);
			} else {
				mHolder.mButton.setVisibility(View.GONE);
			}
		} else {
			CardViewHolder mHolder = (CardViewHolder)holder;
			final User user = mDataset.get(position).getUser();
			mHolder.mContactCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					bundle.putInt("contact_id", user.getId());
					bundle.putString("contact_name", user.getName());
					Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
				}
			});
			if (mDataset.get(position).unreadCount > 0) {
				mHolder.mMsgCntLayout.setVisibility(View.VISIBLE);
				mHolder.mMsgCnt.setText(String.valueOf(mDataset.get(position).unreadCount));
			} else {
				mHolder.mMsgCntLayout.setVisibility(View.GONE);
			}
			if (mDataset.get(position).isOnline()) {
				mHolder.mOnlineStatus.setVisibility(View.VISIBLE);
			} else {
				mHolder.mOnlineStatus.setVisibility(View.GONE);
			}

			Picasso.with(mHolder.mContactPhoto.getContext())
					.load(user.getIcon().getImagePath("small"))
					.placeholder(bLogo)
					.error(bLogo).resize(150, 150).transform(new CircleTransformation())
					.into(mHolder.mContactPhoto);
			String formattedDate = BaseActivity.formatDateAndTime(mDataset.get(position).getDateModified());
			mHolder.mContactDate.setText(formattedDate);
			mHolder.mContactName.setText(mDataset.get(position).name);
			String lastMessage = StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(mDataset.get(position).lastMessage.replaceAll("\\\\", "\\\\\\\\")));
			mHolder.mLastMessage.setText(lastMessage);
			if(position == (mDataset.size()-1)){
				mHolder.mSeparator.setVisibility(View.GONE);
			} else {
				mHolder.mSeparator.setVisibility(View.VISIBLE);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mHolder.mCard.setLayoutParams(layoutParams);
		}
	}

	@Override
	public int getItemCount() {
		return mDataset.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == mDataset.size() ? TYPE_FOOTER : TYPE_CARD;
	}

	/**
	 * Update information in data set and refresh view.
	 *
	 * @param data data set
	 */
	public void updateData(Contact[] data, int count) {
		this.count = count;
		for (Contact contact: data){
			mDataset.add(contact);
			contact.getUser().addObserver(this);
		}
		notifyDataSetChanged();
	}

	@Override
	public void update(Observable o, Object arg) {
		notifyDataSetChanged();
	}

	/**
	 * Check if we are at the end of the list.
	 *
	 * @param position element position on list.
	 * @return position equal to data set size.
	 */
	public boolean isFooter(int position) {
		return position == mDataset.size();
	}

	/**
	 * Clear contacts in dataset.
	 */
	public void clearData() {
		mDataset.clear();
	}

// <editor-fold desc="ViewHolders">

	/**
	 * Generic View Holder.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		ViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Card View Holder.
	 */
	public static class CardViewHolder extends ViewHolder {
		private LinearLayout mCard;
		private LinearLayout mContactCard;
		private TextView mContactName;
		private TextView mContactDate;
		private ImageView mContactPhoto;
		private ImageView mOnlineStatus;
		private TextView mLastMessage;
		private TextView mSeparator;
		private RelativeLayout mNameAndDate;
		private FrameLayout mPhotoLayout;
		private FrameLayout mMsgCntLayout;
		private TextView mMsgCnt;

		CardViewHolder(View itemView) {
			super(itemView);
			mCard = itemView.findViewById(R.id.user_card);
			mContactCard = itemView.findViewById(R.id.contact_card);
			mContactName = itemView.findViewById(R.id.contact_name);
			mContactDate = itemView.findViewById(R.id.contact_date);
			mContactPhoto = itemView.findViewById(R.id.contact_photo);
			mOnlineStatus = itemView.findViewById(R.id.onlineStatusIndicator);
			mLastMessage = itemView.findViewById(R.id.tvLastMessage);
			mSeparator = itemView.findViewById(R.id.separator);
			mNameAndDate = itemView.findViewById(R.id.nameAndDate);
			mPhotoLayout = itemView.findViewById(R.id.photoLayout);
			mMsgCntLayout = itemView.findViewById(R.id.msgCntLayout);
			mMsgCnt = itemView.findViewById(R.id.tvMessageCount);
		}

		@Override
		protected void finalize() throws Throwable {
			mContactPhoto.setImageDrawable(null);
			super.finalize();
		}
	}

	/**
	 * Footer View Holder.
	 */
	public static class MoreViewHolder extends ViewHolder {
		Button mButton;

		MoreViewHolder(View itemView) {
			super(itemView);
			mButton = itemView.findViewById(R.id.btMore);
			mButton.setVisibility(View.GONE);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ImActivity)view.getContext()).nextPage();
				}
			});
		}
	}

// </editor-fold>

}
