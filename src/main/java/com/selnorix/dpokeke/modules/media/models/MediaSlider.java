/*
 * Fills a profile's photo slider from the user's gallery. The constructor wires the prev and next
 * arrows to the ViewFlipper and then asks MediaApiClient for the gallery. The callback adds one
 * GalleryPhoto page per item and sets the arrows' visibility and the total count. When the profile
 * belongs to the signed-in user, each page's photo also opens the edit screen.
 */
package com.selnorix.dpokeke.modules.media.models;

import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import com.selnorix.application.Base;
import com.selnorix.application.models.Slider;
import com.selnorix.dpokeke.modules.media.R;
import com.selnorix.dpokeke.modules.media.api.MediaApiClient;
import com.selnorix.dpokeke.modules.media.handlers.MediaResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.util.ArrayList;

/**
 * The photo slider of a profile, built in the inflated content_slider view.
 */
public class MediaSlider extends Slider {

    /**
     * Holds the GalleryPhoto of each page, in the same order as the media array.
     */
    private final ArrayList<GalleryPhoto> photos = new ArrayList<>();

    /**
     * Loads the user's gallery into one page per photo; on the own profile the likes are hidden and
     * a tap on a photo opens it for editing.
     */
    public MediaSlider(int userId, final String userName, final View view) {
        super(view);
        // All three views come from the inflated slider layout; the final copies are used by the
        // listeners and the callback.
        final ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.slider_flipper);
        final View prev = view.findViewById(R.id.slider_prev);
        final View next = view.findViewById(R.id.slider_next);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.showPrevious();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.showNext();
            }
        });
        // Edit mode only when the profile's id equals the signed-in user's id.
        final boolean edit = userId == AuthUser.getInstance().load().getId();

        // The gallery arrives asynchronously; until then the flipper has no pages.
        MediaApiClient.getInstance().getUserGallery(userId, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] media, int count) {
                // The screen width in pixels is passed to every page as its size.
                int size = view.getResources().getDisplayMetrics().widthPixels;
                for (final Media item : media) {
                    photos.add(new GalleryPhoto(flipper, userName, edit, item, size));
                    if (edit) {
                        // The page for this item is taken to be the flipper's last child right
                        // after its GalleryPhoto is built, so pages must be added one by one in
                        // loop order.
                        flipper.getChildAt(flipper.getChildCount() - 1).findViewById(R.id.photo)
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", item.getId());
                                bundle.putString("user_name", userName);
                                // The edit screen gets the photo id and the owner's name in its
                                // bundle.
                                Base.getInstance().startModuleActivity("media", "EditImageGalleryActivity", bundle);
                            }
                        });
                    }
                }
                // The arrows show only with two or more photos; with 0 or 1 photo both are GONE.
                prev.setVisibility(media.length > 1 ? View.VISIBLE : View.GONE);
                next.setVisibility(media.length > 1 ? View.VISIBLE : View.GONE);
                // The count is the server's total, which can differ from media.length.
                setCount(count);
            }
        });
    }
}
