/*
 * Shows the users near a point as cards followed by one footer row, appending each page that
 * updateData() delivers and keeping the total found in count. The footer's button stays visible
 * only while count exceeds the cards shown. Tapping a card opens ProfileActivity with that card's
 * user id. Tapping the button unwraps the view's context until it reaches NearestUsersListActivity
 * and calls its nextPage().
 */
package com.selnorix.dpokeke.modules.users.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.util.CircleTransformation;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.users.NearestUsersListActivity;
import com.selnorix.dpokeke.modules.users.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The cards of the users near a point (photo, name, location) and one footer row whose "more"
 * button asks NearestUsersListActivity for the next page while count exceeds the cards shown.
 */
public class NearestUsersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType() returns one of these two view types, and onCreateViewHolder() picks the
     * layout by it.
     */
    private static final int TYPE_CARD = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * updateData() only appends, and nothing in the adapter removes cards, so the list grows page
     * by page.
     */
    private final ArrayList<User> mDataset = new ArrayList<>();
    /**
     * The total the last updateData() reported. onBindViewHolder compares it with mDataset.size()
     * to decide whether the footer button is shown.
     */
    private int count = 0;

    static class CardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind, because holders are recycled. The click listener is built once per
         * holder and reads this field, so it always opens the user the card currently shows.
         */
        private int mUserId;
        private final TextView mUserName, mUserLocation;
        private final ImageView mUserPhoto;

        CardViewHolder(View itemView) {
            super(itemView);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserLocation = (TextView) itemView.findViewById(R.id.user_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            // The status view is hidden on every card this holder makes.
            itemView.findViewById(R.id.user_status).setVisibility(View.GONE);
            itemView.findViewById(R.id.user_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The profile screen gets the user id under the key "id".
                    bundle.putInt("id", mUserId);
                    Base.getInstance().startActivityWithoutFinishing("users", "ProfileActivity", bundle);
                }
            });
        }
    }

    static class MoreViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    // The button's context may be a ContextWrapper around the activity, so the
                    // loop follows base contexts until it finds NearestUsersListActivity or
                    // reaches a context that is not a wrapper. The cast below needs the footer to
                    // live inside that activity.
                    while (!(context instanceof NearestUsersListActivity) && context instanceof ContextWrapper) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    ((NearestUsersListActivity) context).nextPage();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new MoreViewHolder(inflater.inflate(R.layout.users_more, parent, false));
        }
        return new CardViewHolder(inflater.inflate(R.layout.users_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer always sits at the last position, one past the final card.
        if (isFooter(position)) {
            Button button = ((MoreViewHolder) holder).mButton;
            // Uses the localized "view_more" text, or the string resource when there is none.
            button.setText(LanguagePages.getInstance().get("view_more", button.getContext().getString(R.string.btn_more)));
            // Example: count 45 with 20 cards gives VISIBLE, while count 45 with 45 cards gives
            // GONE. With count 0 and no cards, 0 > 0 is false, so the button is hidden.
            button.setVisibility(count > mDataset.size() ? View.VISIBLE : View.GONE);
        } else {
            CardViewHolder card = (CardViewHolder) holder;
            User user = mDataset.get(position);
            card.mUserId = user.getId();
            card.mUserName.setText(user.getName());
            card.mUserLocation.setText(user.getLocation());
            // Loads the "big" thumbnail at 200x200 and crops it to a circle. The dummy logo shows
            // while loading and on error.
            Picasso.with(card.mUserPhoto.getContext())
                    .load(user.getIcon().getImagePath("big"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(200, 200)
                    .transform(new CircleTransformation())
                    .into(card.mUserPhoto);
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so even an empty list has one row.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends a page of users; count is the number of all the users found.
     */
    public void updateData(ArrayList<User> users, int count) {
        // Replaces the total rather than adding to it, while the users are added to the existing
        // cards.
        this.count = count;
        mDataset.addAll(users);
        // Rebinds every row, including the footer, so the button's visibility follows the new
        // count.
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }
}
