package com.selnorix.dpokeke.modules.im.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.dpokeke.modules.im.R;
import com.selnorix.dpokeke.modules.im.models.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Adapter to feed messages list.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
	private final int TYPE_INPUT = 0;
	private final int TYPE_OUTPUT = 1;
	private ArrayList<ChatMessage> mDataset;

	public ChatAdapter() {
		mDataset = new ArrayList<>();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = null;
		if (viewType == TYPE_INPUT) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_input, parent, false);
			holder = new InputViewHolder(v);
		} else if (viewType == TYPE_OUTPUT) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_output, parent, false);
			holder = new OutputViewHolder(v);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ChatMessage message = mDataset.get(position);

		// Depending on message type, bind information to its corresponding view holder.
		if (message.getType() == ChatMessage.Type.INPUT) {
			InputViewHolder mHolder = (InputViewHolder)holder;

			if (message.getFormatDateCreated() != null) {
				mHolder.mDate.setText(message.getFormatDateCreated());
				mHolder.mDate.setVisibility(View.VISIBLE);
			} else {
				mHolder.mDate.setVisibility(View.GONE);
			}

			String messageText = StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(message.getText().replaceAll("\\\\", "\\\\\\\\")));
			mHolder.mText.setText(messageText);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mHolder.mCard.setLayoutParams(layoutParams);
		} else if (message.getType() == ChatMessage.Type.OUTPUT) {
			OutputViewHolder mHolder = (OutputViewHolder)holder;

			mHolder.mDate.setText(message.getFormatDateCreated());

			String messageText = StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(message.getText().replaceAll("\\\\", "\\\\\\\\")));
			mHolder.mText.setText(messageText);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mHolder.mCard.setLayoutParams(layoutParams);
		}
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage message = mDataset.get(position);

		if (message.getType() == ChatMessage.Type.INPUT) {
			return TYPE_INPUT;
		} else if (message.getType() == ChatMessage.Type.OUTPUT) {
			return TYPE_OUTPUT;
		} else {
			return TYPE_INPUT;
		}
	}

	/**
	 * Update information in data set and refresh view.
	 *
	 * @param data data set
	 */
	public void updateData(ChatMessage[] data) {
		mDataset.clear();

		for (ChatMessage message: data) {
			mDataset.add(message);
		}

		notifyDataSetChanged();
	}

	/**
	 * Add a message in data set and refresh view. If the message is already on list, it is not added.
	 *
	 * @param message new message to put on dataset
	 */
	public void addMessage(ChatMessage message) {
		if (message.getId() > 0) {
			int messageId = message.getId();

			for (ChatMessage chatMessage: mDataset) {
				if (messageId == chatMessage.getId()) {
					return;
				}
			}
			mDataset.add(message);
			notifyDataSetChanged();
		} else {
			mDataset.add(message);
			notifyDataSetChanged();
		}
	}

	public void addMessages(ChatMessage[] messages) {
		HashMap<Integer, ChatMessage> messagesById = new HashMap<>();
		for (ChatMessage message: mDataset) {
			int messageId = message.getId();
			if (messageId > 0) { messagesById.put(messageId, message); }
		}

		for (ChatMessage message: messages) {
			int messageId = message.getId();
			if (messageId > 0 && messagesById.containsKey(messageId)) {
				messagesById.get(messageId).replace(message);
			} else {
				mDataset.add(message);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Remove a message from dataset and refresh view.
	 *
	 * @param message message to remove.
	 */
	public void removeMessage(ChatMessage message) {
		mDataset.remove(message);
		notifyDataSetChanged();
	}

	/**
	 * Clear messages in dataset.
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
	 * Output View Holder.
	 */
	public static class OutputViewHolder extends ViewHolder {
		RelativeLayout mCard;
		TextView mDate;
		TextView mText;

		OutputViewHolder(View itemView) {
			super(itemView);
			mCard = itemView.findViewById(R.id.output_card);
			mDate = itemView.findViewById(R.id.date);
			mText = itemView.findViewById(R.id.text);
		}
	}

	/**
	 * Input View Holder.
	 */
	public static class InputViewHolder extends ViewHolder {
		RelativeLayout mCard;
		TextView mDate;
		TextView mText;

		InputViewHolder(View itemView) {
			super(itemView);
			mCard = itemView.findViewById(R.id.input_card);
			mDate = itemView.findViewById(R.id.date);
			mText = itemView.findViewById(R.id.text);
		}
	}

// </editor-fold>

}
