/*
 * Lists video chats in a RecyclerView, followed by one footer row with a button for the next page.
 * The button shows while fewer chats are loaded than the server-reported total. updateData appends
 * chats, stores that total and the incoming flag, then notifies; as an Observer, update only
 * notifies again. In incoming mode, tapping a card checks camera and microphone permissions,
 * fetches the chat from the API and starts VideoChatActivity through goToChat. Otherwise a tap
 * opens the other user's profile.
 */
package com.selnorix.dpokeke.modules.videochat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.util.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder>
		implements Observer {

	/**
	 * Cards take every position before mChats.size(), and the footer takes that single last
	 * position.
	 */
	private final int TYPE_CARD = 0;
	private final int TYPE_FOOTER = 1;
	private Context mContext;
	private ArrayList<VideoChat> mChats = new ArrayList<>();
	/**
	 * Total chat count from the last updateData call; it is compared with the loaded count to
	 * decide whether the footer button shows.
	 */
	private int count = 0;
	/**
	 * Set at construction and by each updateData call. It decides whether tapping a card joins the
	 * chat or opens a profile.
	 */
	private Boolean isIncoming = true;

	/**
	 * Placeholder avatar, decoded and scaled to 150x150 once and shared by all card rows as
	 * Picasso's placeholder and error image.
	 */
	private Drawable bLogo;

	public ChatsListAdapter(Boolean isIncoming, Context context){
		mContext = context;

		Resources resources = Base.getInstance().getApplicationContext().getResources();

		bLogo = new BitmapDrawable(resources,
				Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources,
						R.drawable.user_logo_dummy), 150, 150, true));

		// Starts the adapter with no chats and a total of 0, and stores isIncoming.
		updateData(new VideoChat[]{}, 0, isIncoming);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView){
			super(itemView);
		}
	}

	public static class CardViewHolder extends ViewHolder{
		private LinearLayout mCard;
		private LinearLayout mChatCard;
		private TextView mDuration;
		private TextView mDateCreated;
		private TextView mName;
		private TextView mSeparator;
		private ImageView mLogo;

		private String mInviterPeerId;
		private String mChatId;

		CardViewHolder(final View itemView){
			super(itemView);

			mCard = (LinearLayout) itemView.findViewById(R.id.videochat_card);
			mChatCard = (LinearLayout) itemView.findViewById(R.id.card);
			mLogo = (ImageView) itemView.findViewById(R.id.logo);
			mName = (TextView) itemView.findViewById(R.id.name);
			mDateCreated = (TextView) itemView.findViewById(R.id.tvDateCreated);
			mDuration = (TextView) itemView.findViewById(R.id.tvDuration);
			mSeparator = (TextView) itemView.findViewById(R.id.separator);
		}

		@Override
		protected void finalize() throws Throwable {
			mLogo.setImageDrawable(null);
			super.finalize();
		}
	}

	public static class MoreViewHolder extends ViewHolder {
		private Button mButton;

		MoreViewHolder(View itemView){
			super(itemView);

			mButton = (Button) itemView.findViewById(R.id.btMore);
			// The button starts hidden and onBindViewHolder sets its visibility. A tap casts the
			// view's context to VideoChatsListActivity to call nextPage, so the host must be that
			// activity.
			mButton.setVisibility(View.GONE);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((VideoChatsListActivity) view.getContext()).nextPage();
				}
			});
		}
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
										 int viewType) {
		View v;
		ViewHolder vh = null;

		// if it's footer
		if (viewType == TYPE_FOOTER){
			// create a new view
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.chats_more, parent, false);
			vh = new MoreViewHolder(v);
		}
		else {
			// create a new view
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.chats_card, parent, false);
			vh = new CardViewHolder(v);
		}

		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder rawHolder, final int position) {
		// - get element from your data set at this position
		// - replace the contents of the view with that element
		// in case it's footer
		if (isFooter(position)){
			MoreViewHolder holder = (MoreViewHolder) rawHolder;
			// The button shows only while the total exceeds the loaded count. With count 25 and 10
			// loaded it is visible; with 10 of 10 it is hidden.
			if (count > mChats.size()) {
				holder.mButton.setVisibility(View.VISIBLE);
			}
			else {
				holder.mButton.setVisibility(View.GONE);
			}
		}
		// in case it's card view
		else {
			final CardViewHolder holder = (CardViewHolder) rawHolder;
			final VideoChat chat = mChats.get(position);

			holder.mName.setText(chat.name);
			holder.mDateCreated.setText(chat.dateCreated);
			holder.mDuration.setText(chat.duration);
			holder.mInviterPeerId = chat.inviterPeerId;
			holder.mChatId = chat.chatId;

			// Picasso fetches the avatar, resizes it to 150x150 and crops it with
			// CircleTransformation. The shared dummy image shows while loading and on error.
			Picasso.with(mContext)
					.load(chat.imgUrl)
					.placeholder(bLogo)
					.error(bLogo)
					.resize(150, 150)
					.transform(new CircleTransformation())
					.into(holder.mLogo);

			Log.d("Initiator", "Initiator = "+chat.inviterPeerId);
			if (isIncoming) {
				holder.mChatCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// From API 23, camera and audio are runtime permissions, so the chat opens
						// only when both are granted. Earlier versions go straight to the API
						// call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
									|| ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

								// Only the missing permissions are requested, through the
								// BaseActivity that mContext is cast to. This tap does not open
								// the chat.
								ArrayList<String> perms = new ArrayList<>();
								if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
										!= PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.CAMERA);
								if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
										!= PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.RECORD_AUDIO);

								BaseActivity baseActivity = (BaseActivity) mContext;
								baseActivity.getPermissions(perms);
							} else {
								// The success and failure handlers both call goToChat, so the chat
								// screen opens with whichever response map arrives, as long as the
								// adapter still holds a context.
								ApiClient.getInstance()
										.post("chats/getChat/" + chat.chatId,
												new RequestParams(), new ApiResponseHandler() {
											@Override
											public void onSuccess(Map<String, Object> response) {
												if (mContext != null) {
													goToChat(chat, response);
												}
											}

											@Override
											public void onFailure(Map<String, Object> response) {
												if (mContext != null) {
													goToChat(chat, response);
												}
											}
										});
							}
						} else {
							ApiClient.getInstance()
									.post("chats/getChat/" + chat.chatId,
											new RequestParams(), new ApiResponseHandler() {
										@Override
										public void onSuccess(Map<String, Object> response) {
											if (mContext != null) {
												goToChat(chat, response);
											}
										}

										@Override
										public void onFailure(Map<String, Object> response) {
											if (mContext != null) {
												goToChat(chat, response);
											}
										}
									});
						}
					}
				});
			}
			else {
				holder.mChatCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// Outgoing entries open the profile of viewUserId, which Integer.parseInt
						// must be able to parse.
						bundle.putInt("id", Integer.parseInt(chat.viewUserId));
						Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
					}
				});
			}

			// The separator is hidden under the last card, so no line sits directly above the
			// footer.
			if (position == (mChats.size() - 1)) {
				holder.mSeparator.setVisibility(View.GONE);
			}
			else {
				holder.mSeparator.setVisibility(View.VISIBLE);
			}


			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT);

			holder.mCard.setLayoutParams(layoutParams);
		}
	}

	private void goToChat(VideoChat chat, Map<String, Object> response) {
		// Reads the chat map from the response's data.chat entry; the same parse runs for failure
		// responses.
		Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>)response.get("data")).get("chat");

		Bundle bundle = new Bundle();
		String inviterPeerId = null;

		// inviter_peer_id counts only when it is a String; a value of any other type is treated as
		// absent.
		if(result.containsKey("inviter_peer_id") && result.get("inviter_peer_id") instanceof String) {
			inviterPeerId = (String)result.get("inviter_peer_id");
		}

		Log.d("Initiator", "Initiator = "+inviterPeerId);

		Boolean initiator = false;
		// A non-empty inviter peer id sets initiator to true and is passed on. Otherwise the
		// bundle carries invited=true instead.
		if (inviterPeerId != null && !(inviterPeerId.equals(""))){
			initiator = true;
			bundle.putString("inviter_peer_id", inviterPeerId);
		}
		else {
			Log.d("Initiator", "Initiator false");
			initiator = false;
			bundle.putBoolean("invited", true);
		}

		// Both cases also pass chat_id, the user id parsed from viewUserId, and the initiator
		// flag.
		bundle.putString("chat_id", chat.chatId);
		bundle.putInt("user_id", Integer.valueOf(chat.viewUserId));
		bundle.putBoolean("initiator", initiator);
		Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", bundle);
	}

	// Return the size of your data set (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// One extra row for the footer, so the count is at least 1 even with no chats.
		return (mChats.size() + 1);
	}

	@Override
	public int getItemViewType(int position) {
		return (position == mChats.size()) ? TYPE_FOOTER : TYPE_CARD;
	}

	/**
	 * Chats are appended to those already loaded, not swapped in. To start from an empty list,
	 * clearData empties it before this call.
	 */
	public void updateData(VideoChat[] chats, int count, Boolean isIncoming) {
		this.count = count;
		this.isIncoming = isIncoming;
		for (VideoChat chat : chats){
			mChats.add(chat);
		}
		notifyDataSetChanged();
	}

	@Override
	public void update(Observable observable, Object data) {
		notifyDataSetChanged();
	}

	public boolean isFooter(int position){
		return (position == mChats.size());
	}

	/**
	 * Empties only the chat list. count and isIncoming keep their values and no notify is sent.
	 */
	public void clearData(){
		mChats.clear();
	}
}
