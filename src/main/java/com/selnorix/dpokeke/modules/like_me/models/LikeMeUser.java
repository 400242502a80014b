/*
 * Builds one card inside a ViewFlipper. The constructor adds a LinearLayout to the flipper,
 * inflates like_me_item into it through a ViewStub, writes the name and age, and sets a square
 * photo. If the user's "big" icon is not loaded yet, a UserLogo observer waits for the User to
 * notify and then sets the scaled photo. getView returns the added layout and getUser returns the
 * user the card was built for.
 */
package com.selnorix.dpokeke.modules.like_me.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnorix.dpokeke.modules.like_me.R;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.Observable;
import java.util.Observer;

public class LikeMeUser {

    private ViewStub stub;
    private LinearLayout layout;
    private TextView nameView;
    private User mUser;

    /**
     * size is the photo's side in pixels; every bitmap is scaled to size by size with filtering,
     * so a non-square icon is stretched.
     */
    public LikeMeUser(ViewFlipper view, User user, int size) {

        Context context = view.getContext();
        this.mUser = user;

        layout = new LinearLayout(context);
        stub = new ViewStub(context);

        view.addView(layout);
        stub.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        stub.setLayoutResource(R.layout.like_me_item);
        layout.addView(stub);

        View itemView = stub.inflate();
        ImageView imageView = (ImageView) itemView.findViewById(R.id.photo);

        String name = user.getName();
        SpannableStringBuilder text = new SpannableStringBuilder(name + context.getString(R.string.separator) + " " + user.getAge());
        ForegroundColorSpan style = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color));
        // The color span starts right after the name, so only the separator and age take
        // text_main_color; for a 3-letter name it covers index 3 to the end.
        text.setSpan(style, name.length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        nameView = (TextView) itemView.findViewById(R.id.name);
        nameView.setText(text);

        Bitmap bm = user.getIcon().get("big");

        if (bm != null) {
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bm, size, size, true));
        }else {
            // The UserLogo is not stored here; the User's observer list is what holds it.
            new UserLogo(user, imageView, size);
        }

    }

    class UserLogo implements Observer
    {

        private ImageView mImageView;
        private int mSize;

        public UserLogo(User user, ImageView imageView, int size)
        {
            mImageView = imageView;
            mSize = size;
            user.addObserver(this);

        }

        @Override
        public void update(Observable o, Object arg) {

            User user = (User) o;
            Bitmap bm = user.getIcon().get("big");

            if (bm != null) {
                mImageView.setImageBitmap(Bitmap.createScaledBitmap(bm, mSize, mSize, true));
            }
        }

        /**
         * When this observer is collected, the image view's drawable is cleared.
         */
        @Override
        protected void finalize() throws Throwable {

            mImageView.setImageDrawable(null);
            super.finalize();
        }
    }

    public View getView()
    {
        return layout;
    }
    public User getUser()
    {
        return mUser;
    }
}
