package com.selnorix.dpokeke.modules.media.models;

import android.view.View;

import com.selnorix.application.models.Slider;

/**
 * The photo slider of a profile, built in the inflated content_slider view.
 */
public class MediaSlider extends Slider {

    public MediaSlider(int userId, String userName, View view) {
        super(view);
    }
}
