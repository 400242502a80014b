/*
 * Shows the image named by the "image_url" intent extra full size, with a progress indicator while
 * Picasso loads it into the layout's image view.
 */
package com.selnorix.dpokeke.modules.media;

import android.os.Bundle;
import android.widget.ImageView;

import com.selnorix.application.BaseActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Full-size view of the image at the "image_url" extra.
 */
public class ViewImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imageUrl = getIntent().getStringExtra("image_url");
        // With a null or empty URL nothing is loaded, no progress is shown, and the view stays
        // blank.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            showProgress(true);
            // Both callbacks hide the progress, so a failed load does not leave the indicator
            // spinning.
            Picasso.with(this).load(imageUrl).into((ImageView) findViewById(R.id.image), new Callback() {
                @Override
                public void onSuccess() {
                    showProgress(false);
                }

                @Override
                public void onError() {
                    showProgress(false);
                }
            });
        }
    }

    @Override
    public int getActivityLayout() {
        // The layout must contain R.id.image, which onCreate casts to ImageView.
        return R.layout.content_view_image;
    }

    @Override
    public boolean isBackNavigation() {
        // Shows back navigation instead of a top-level menu.
        return true;
    }
}
