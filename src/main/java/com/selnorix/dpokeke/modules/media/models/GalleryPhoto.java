package com.selnorix.dpokeke.modules.media.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnorix.application.Base;
import com.selnorix.dpokeke.modules.media.R;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Gallery Photo Holder
 */
public class GalleryPhoto implements Observer {

    private ViewStub stub;
    /**
     * Media Object
     */
    private Media mMedia;
    /**
     * Image View
     */
    private ImageView mImageView;

    /**
     * Likes Box
     */
    public LinearLayout likesBox;

    /**
     * View for name
     */
    private TextView nameView;

    /**
     * Age
     */
    private TextView ageView;

    /**
     * View for likes
     */
    private ImageButton likesView;

    /**
     * View for likes Count
     */
    private TextView likesCountView;

    /**
     * Constructor
     * @param vFlipper ViewFlipper
     * @param name User Name
     * @param edit Edit mode, hides the likes panel
     * @param media Media Object
     * @param size Bitmap size
     */
    public GalleryPhoto(ViewFlipper vFlipper, String name, boolean edit, final Media media, final int size) {
        mMedia = media;
        LinearLayout frame = new LinearLayout(vFlipper.getContext());
        stub = new ViewStub(vFlipper.getContext());
        // The frame joins the flipper, and the stub joins the frame, before inflate(). A ViewStub
        // can only inflate when it has a parent.
        vFlipper.addView(frame);
        //layout params
        stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        //layout
        stub.setLayoutResource(R.layout.gallery_item);
        //inflate layout
        frame.addView(stub);
        View itemView = stub.inflate();
        //image
        mImageView = (ImageView)itemView.findViewById(R.id.photo);
        //likes box
        likesBox = (LinearLayout)itemView.findViewById(R.id.likesBox);
        //name
        Context context = Base.getInstance().getApplicationContext();

        // The format is a month abbreviation, a two-digit day and no space after the comma, in the
        // device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy");
        String dateCreated = dateFormat.format(media.getDateCreated());
        SpannableStringBuilder str = new SpannableStringBuilder(name+context.getString(R.string.separator)+" "+dateCreated);
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color));
        // The span starts at name.length(), so the name keeps the default colour and only the
        // separator and date take text_main_color. For a 4-character name it covers index 4 to the
        // end.
        str.setSpan(fcs, name.length(), str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        nameView = (TextView)itemView.findViewById(R.id.name);
        nameView.setText(str);
        //likes
        likesView = (ImageButton)itemView.findViewById(R.id.like);
        likesCountView = (TextView)itemView.findViewById(R.id.likesCount);
        //likes onclick
        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only asks Media to change. The icon and count are redrawn in update()
                // when Media notifies its observers.
                if(media.isLikesAdded()) {
                    media.unlike();
                } else {
                    media.like();
                }
            }
        });
        //hide likes in edit mode
        if(edit) {
            // This is the same view as likesBox. Hiding it leaves the click listener set.
            LinearLayout box = (LinearLayout)itemView.findViewById(R.id.likesBox);
            box.setVisibility(View.GONE);
        }

        //set likes
        setLikes(media);

        //subscribe about likes changes
        media.addObserver(this);

        //check image in cache
        Bitmap btm = media.getPhoto().get("great");
        if(btm!=null) {
            // The cached "great" bitmap is scaled to a size by size square, so non-square images
            // are stretched.
            mImageView.setImageBitmap(Bitmap.createScaledBitmap(btm, size, size, true));
        } else {
            //observe for image downloaded
            new GalleryPhotoImage(media, mImageView, size);
        }
    }

    /**
     * Get Media
     * @return mMedia
     */
    public Media getMedia() { return mMedia; }

    @Override
    public void update(Observable observable, Object o) {
        // Called for every Media notification, not only like changes. It simply redraws the like
        // state.
        Media media = (Media) observable;
        if(media.isLikesAdded()){
            likesView.setImageResource(R.drawable.ic_heart_white);
        } else {
            likesView.setImageResource(R.drawable.ic_heart_o_white);
        }
        likesCountView.setText(String.valueOf(media.getLikesCount()));
    }

    /**
     * Set Likes
     * @param media Media
     */
    private void setLikes(Media media) {
        if(media.isLikesAdded()){
            likesView.setImageResource(R.drawable.ic_heart_white);
        } else {
            likesView.setImageResource(R.drawable.ic_heart_o_white);
        }
        likesCountView.setText(String.valueOf(media.getLikesCount()));
    }

    /**
     * Release the image on finalize
     */
    @Override protected void finalize() throws Throwable {
        // This runs only when the garbage collector finalizes the holder, so the release time is
        // not fixed.
        mImageView.setImageDrawable(null);
        super.finalize();
    }

    /**
     * Gallery Photo Image holder class
     */
    class GalleryPhotoImage implements Observer {

        /**
         * Image
         */
        private ImageView mImageView;
        private int mSize;

        /**
         * ObserverClass for bitmaps
         * @param media Media
         * @param iView ImageView
         * @param size Bitmap size
         */
        public GalleryPhotoImage(Media media, ImageView iView, int size) {
            mImageView = iView;
            mSize = size;
            media.addObserver(this);
        }


        /**
         * Bitmap downloaded
         */
        @Override
        public void update(Observable observable, Object o) {
            Media media = (Media)observable;
            Bitmap btm = media.getPhoto().get("great");
            // Notifications that arrive before the bitmap is cached are ignored. Each later
            // notification scales the bitmap again.
            if(btm!=null) {
                mImageView.setImageBitmap(Bitmap.createScaledBitmap(btm, mSize, mSize, true));
            }
        }

        /**
         * Release the image on finalize
         */
        @Override
        protected void finalize() throws Throwable {
            mImageView.setImageDrawable(null);
            super.finalize();
        }
    }

}
