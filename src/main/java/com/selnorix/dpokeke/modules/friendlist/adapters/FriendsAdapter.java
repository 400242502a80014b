/*
 * Shows a paged list of friends and pending requests in a RecyclerView, with one card per friend
 * and one footer row after the last card whose button asks the hosting FriendsActivity for the
 * next page. Pages are appended through updateData, which also registers the adapter as an
 * observer of each friend's user, so any change to a user redraws the list. Delete mode, toggled
 * by setDeleteMode, shows checkboxes whose ticks collect user ids in a shared selection list.
 * getChecked hands those ids out, and removeData drops the matching friends and lowers the known
 * total. The footer position always equals the number of loaded friends, so the item count, the
 * view type and the footer test all depend on the same list size.
 */
package com.selnorix.dpokeke.modules.friendlist.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.util.CircleTransformation;
import com.selnorix.dpokeke.modules.friendlist.FriendsActivity;
import com.selnorix.dpokeke.modules.friendlist.R;
import com.selnorix.dpokeke.modules.friendlist.models.Friend;
import com.selnorix.dpokeke.modules.friendlist.models.IFriend;
import com.selnorix.dpokeke.modules.users.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> implements Observer
{
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any value other than
     * the footer code as a card.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Friends loaded so far, in display order; adapter position i shows mFriends.get(i) for every
     * i below the list size.
     */
    private ArrayList<IFriend> mFriends = new ArrayList<IFriend>();
    /**
     * One shared 60x60 placeholder avatar, shown while a user icon loads and when loading it
     * fails.
     */
    private Drawable bLogo;
    /**
     * Total number of friends as last given to updateData; the footer button shows only while this
     * exceeds the loaded count, e.g. 45 with 20 loaded shows it and 45 with 45 loaded hides it.
     */
    private int count = 0;
    /**
     * User ids ticked in delete mode, each held at most once; emptied whenever setDeleteMode is
     * called.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
    private boolean mDeleteMode = false;

    /**
     * Common base type, so the adapter can be declared on one holder class while it creates either
     * cards or the footer.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder
    {
        private LinearLayout mCard;
        private RelativeLayout mFriendCard;
        private ImageView mLogo;
        private ImageView mNewFriendMark;
        private TextView mName;
        private TextView mLastSeen;
        private TextView mComment;
        private CheckBox mDelete;
        private TextView mSeparator;
        /**
         * Id of the user most recently bound to this holder, set in onBindViewHolder and read when
         * the card is clicked.
         */
        private int mUserId;

        CardViewHolder(final View itemView)
        {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.friend_card);
            mFriendCard = (RelativeLayout) itemView.findViewById(R.id.card);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mNewFriendMark = (ImageView) itemView.findViewById(R.id.new_friend_mark);
            mName = (TextView) itemView.findViewById(R.id.name);
            mLastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            mComment = (TextView) itemView.findViewById(R.id.comment);
            mDelete = (CheckBox) itemView.findViewById(R.id.delete);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);
            // The id is read at click time rather than captured here, so a recycled holder opens
            // the profile of the friend it currently shows.
            mFriendCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showProfile(itemView);
                }
            });
        }

        /**
         * Вызываем активность с выбранным пользователем
         *
         * @param v
         */
        public void showProfile(View v)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }

        /**
         * Принудительно освобождаем память, занимаемую аватаркой
         *
         * @throws Throwable
         */
        @Override
        protected void finalize() throws Throwable
        {
            mLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    public static class MoreViewHolder extends ViewHolder
    {
        private Button mButton;

        MoreViewHolder(View itemView)
        {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // The button starts hidden; onBindViewHolder makes it visible only when more friends
            // exist than are loaded.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button's context is the FriendsActivity that holds the list.
                    ((FriendsActivity) view.getContext()).nextPage();
                }
            });
        }
    }

    public FriendsAdapter()
    {
        Resources res = Base.getInstance().getApplicationContext().getResources();
        // The dummy avatar is decoded once and scaled to 60x60, the same size Picasso resizes real
        // icons to, so the placeholder and the loaded image match.
        Bitmap logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy), 60, 60, true);
        bLogo = new BitmapDrawable(res, logo);
        // Starts with no friends and a total of zero, which leaves only the footer row, with its
        // button hidden.
        updateData(new Friend[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ViewHolder holder;
        View v;
        if (viewType == TYPE_FOOTER)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_more, parent, false);
            holder = new MoreViewHolder(v);
        } else
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_card, parent, false);
            holder = new CardViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // The footer is the position just past the last friend; every earlier position maps
        // directly to mFriends.
        if (isFooter(position))
        {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            if (count > mFriends.size())
            {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else
            {
                mHolder.mButton.setVisibility(View.GONE);
            }
        } else
        {
            CardViewHolder mHolder = (CardViewHolder) holder;
            final IFriend friend = mFriends.get(position);
            User user = friend.getUser();
            DateFormat.getDateFormat(Base.getInstance().getApplicationContext());
            String lastSeen = BaseActivity.formatDateAndTime(friend.getDateModified());
            mHolder.mLastSeen.setText(lastSeen);
            mHolder.mComment.setText(friend.getComment());
            // The listener is replaced on every bind because holders are recycled, and an old
            // listener would record the previously shown friend's id. It is set before the
            // setChecked calls below, so they go through this friend's listener, which keeps each
            // id once.
            mHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // These checks keep each id at most once and make unticking an absent id do
                    // nothing; the cast to Integer makes remove drop the id by value rather than
                    // by index.
                    if (isChecked && !mSelectedItems.contains(friend.getUserId()))
                    {
                        mSelectedItems.add(friend.getUserId());
                    } else if (!isChecked && mSelectedItems.contains(friend.getUserId()))
                    {
                        mSelectedItems.remove((Integer) friend.getUserId());
                    }
                }
            });
            if (mDeleteMode)
            {
                // A recycled holder shows this friend's tick, not its last friend's.
                mHolder.mDelete.setChecked(mSelectedItems.contains(friend.getUserId()));
                mHolder.mDelete.setVisibility(View.VISIBLE);
            } else
            {
                mHolder.mDelete.setChecked(false);
                mHolder.mDelete.setVisibility(View.GONE);
            }
            // Stored so the click handler in showProfile opens this friend's profile.
            mHolder.mUserId = friend.getUserId();
            // The avatar and name are set only when the friend carries a user; Picasso loads the
            // small icon, resizes it to 60x60 and crops it to a circle.
            if (user != null)
            {
                Picasso.with(mHolder.mLogo.getContext()).
                        load(user.getIcon().getImagePath("small"))
                        .placeholder(bLogo)
                        .error(bLogo)
                        .resize(60, 60)
                        .transform(new CircleTransformation())
                        .into(mHolder.mLogo);
                mHolder.mName.setText(user.getName());
            }
            // The new-friend mark depends on the runtime class name: only objects of the Request
            // model show it, and they hide it while delete mode is on.
            if (friend.getClass().getName().equals("com.selnorix.dpokeke.modules.friendlist.models.Request"))
            {
                if (mDeleteMode)
                {
                    mHolder.mNewFriendMark.setVisibility(View.GONE);
                } else
                {
                    mHolder.mNewFriendMark.setVisibility(View.VISIBLE);
                }
            } else
            {
                mHolder.mNewFriendMark.setVisibility(View.GONE);
            }

            // Every card shows a separator except the last friend's card, which the footer follows
            // directly.
            if (position == mFriends.size() - 1)
            {
                mHolder.mSeparator.setVisibility(View.GONE);
            } else
            {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }

            // Each bind resets the card to full width and content height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mHolder.mCard.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount()
    {
        // One row more than the loaded friends, for the footer; with no friends the count is 1.
        return mFriends.size() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // For example, with 3 friends, positions 0 to 2 are cards and position 3 is the footer.
        return position == mFriends.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends the page to the friends already loaded rather than replacing them, and overwrites
     * the total with the given count. Each friend that has a user gets this adapter as an
     * observer, so a later notification from that user redraws the list. An empty array still
     * refreshes the footer for the new count.
     */
    public void updateData(IFriend[] friends, int count)
    {
        this.count = count;
        for (IFriend friend : friends)
        {
            User user = friend.getUser();
            if (user != null)
            {
                user.addObserver(this);
            }
            mFriends.add(friend);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Any notification from an observed user rebinds every row, whatever the argument.
        notifyDataSetChanged();
    }

    public boolean isFooter(int position)
    {
        return position == mFriends.size();
    }

    public boolean getDeleteMode()
    {
        return mDeleteMode;
    }

    public void setDeleteMode(boolean deleteMode)
    {
        // Switching mode either way drops earlier ticks, so each delete session starts with
        // nothing selected.
        mSelectedItems.clear();
        mDeleteMode = deleteMode;
        notifyDataSetChanged();
    }

    public Integer[] getChecked()
    {
        // Ids come out in the order they were ticked.
        return mSelectedItems.toArray(new Integer[0]);
    }

    public void removeData(Integer[] selected)
    {
        // Builds a new list that holds only the friends whose user id is absent from selected; the
        // order of the kept friends is preserved.
        ArrayList<IFriend> friends = new ArrayList<IFriend>();
        for (IFriend friend : mFriends)
        {
            if (!Arrays.asList(selected).contains(friend.getUserId()))
            {
                friends.add(friend);
            }
        }
        mFriends = friends;
        // The total falls by the number of ids given, e.g. 45 with two ids gives 43.
        count -= selected.length;
    }

    public void clearData()
    {
        // Empties only the loaded friends; the total count and the selected ids are left as they
        // are.
        mFriends.clear();
    }
}
