/*
 * Shows user cards followed by one footer row holding a "more" button. updateData appends each
 * page of users and stores the total count. The footer button is visible only while that total
 * exceeds the loaded users, and a tap asks MainActivity for the next page. Each added user is
 * observed, so a change to any of them redraws the list. A card shows name and age, a
 * circle-cropped photo, online status and a highlight colour, and a tap opens that user's profile.
 */
package com.selnorix.dpokeke.application.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.util.CircleTransformation;
import com.selnorix.dpokeke.application.MainActivity;
import com.selnorix.dpokeke.application.R;
import com.selnorix.dpokeke.modules.users.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> implements Observer {
    /**
     * View types; the footer always sits at the position equal to the dataset size.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private ArrayList<User> mDataset;
    /**
     * Placeholder decoded and scaled once in the constructor and shared by every card for loading
     * and error states.
     */
    private Drawable bLogo;
    /**
     * Total user count from the last updateData call, compared with the loaded size to decide
     * whether the footer button shows.
     */
    private int count;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
    public static class CardViewHolder extends ViewHolder {
        /**
         * Set on every bind, so the click listener, created once per holder, opens the user
         * currently shown after recycling.
         */
        private int mUserId;
        private LinearLayout mUserLayout;
        private CardView mUserCard;
        private TextView mUserName, mUserAge;
        private ImageView mUserPhoto, mUserStatus;
        CardViewHolder(View itemView) {
            super(itemView);

            mUserLayout = (LinearLayout) itemView.findViewById(R.id.user_card_layout);
            mUserCard = (CardView) itemView.findViewById(R.id.user_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mUserStatus = (ImageView) itemView.findViewById(R.id.user_status);
            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
        }
        public void showProfile(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);
            // Opens the profile without finishing the current activity, passing the user id under
            // "id".
            Base.getInstance().startActivityWithoutFinishing("users", "ProfileActivity", bundle);
        }
    }
    public static class MoreViewHolder extends ViewHolder {
        Button mButton;
        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Starts hidden; onBindViewHolder decides visibility on each bind.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    // Unwraps one ContextWrapper level before casting to MainActivity.
                    if (!(context instanceof MainActivity)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.nextPage();
                }
            });
        }
    }
    public MainAdapter() {
        mDataset = new ArrayList<>();
        count = 0;
        Resources resources = Base.getInstance().getApplicationContext().getResources();
        // Decodes the dummy logo and scales it to 200x200 with filtering, the same size Picasso
        // resizes photos to.
        bLogo = new BitmapDrawable(resources, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.user_logo_dummy), 200, 200, true));
        // An empty page sets count to 0 and notifies, so the list starts as the footer alone with
        // its button hidden.
        updateData(new User[]{}, 0);
    }

    @Override
    public MainAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MainAdapter.ViewHolder vh;
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_more, parent, false);
            vh = new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_card, parent, false);
            vh = new CardViewHolder(v);
        }
        return vh;
    }
    @Override
    public void onBindViewHolder(MainAdapter.ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            // For example, count 45 with 20 loaded shows the button; once 45 are loaded it is
            // hidden, and count 0 always hides it.
            if (count > mDataset.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;
            mHolder.mUserId = mDataset.get(position).getId();
            Context context = Base.getInstance().getApplicationContext();
            String name = mDataset.get(position).getName();
            // Unboxed in the if, so getHighlightInSearch must return non-null.
            Boolean isHighlightInSearch = mDataset.get(position).getHighlightInSearch();
            if (isHighlightInSearch) {
                mHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.highlight));
            } else {
                mHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.background));
            }
            // A non-breaking space joins name and age. The colour span runs from the end of the
            // name to the end of the text, so for "Sam" aged 25 it covers offsets 3 to 6, the
            // space and "25".
            SpannableStringBuilder text = new SpannableStringBuilder(name + "\u00A0" + mDataset.get(position).getAge());
            ForegroundColorSpan style = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color));
            text.setSpan(style, name.length(), text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mHolder.mUserName.setText(text);
            // Loads the "big" image, resized to 200x200 and circle-cropped, showing bLogo while
            // loading and on error.
            Picasso.with(mHolder.mUserPhoto.getContext())
                    .load(mDataset.get(position).getIcon().getImagePath("big"))
                    .placeholder(bLogo)
                    .error(bLogo)
                    .resize(200, 200)
                    .transform(new CircleTransformation())
                    .into(mHolder.mUserPhoto);
            // Any status code other than "online" shows the offline drawable.
            if (mDataset.get(position).getOnlineStatusCode().equals("online")) {
                mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.online));
            } else {
                mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.offline));
            }
            mHolder.mUserLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
    @Override
    public int getItemCount() {
        // One extra item for the footer, so an empty dataset still yields a count of 1.
        return mDataset.size() + 1;
    }
    @Override
    public int getItemViewType(int position) {
        return position == mDataset.size() ? TYPE_FOOTER : TYPE_CARD;
    }
    public void updateData(User[] data, int count) {
        this.count = count;
        // Users are appended, not replacing earlier pages; callers use clearData first to start
        // over. Each user gets this adapter as an observer.
        for (User user : data) {
            mDataset.add(user);
            user.addObserver(this);
        }
        notifyDataSetChanged();
    }
    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }
    public boolean isFooter(int position) {
        return position == mDataset.size();
    }
    /**
     * Does not notify the RecyclerView; the next updateData call triggers the redraw.
     */
    public void clearData() {
        mDataset.clear();
    }
}
