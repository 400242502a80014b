/*
 * Builds a dialog whose image view fills a full-size layout and is loaded from the given link with
 * Picasso. The view has a red background until the image is drawn, and the only button is a close
 * button labeled from LanguagePages.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

class PreviewDialog extends AlertDialog.Builder {

    protected PreviewDialog(Context context, String link) {
        super(context);

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT );
        layout.setLayoutParams(params);

        ImageView imageView = new ImageView(context);

        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(ivParams);
        imageView.setBackgroundColor(Color.RED);
        layout.addView(imageView);

        this.setView(layout).setNegativeButton(LanguagePages.getInstance().get("btn_close", context.getString(R.string.action_close)), null);

        // fit() waits until the image view has been measured and then scales the image to its
        // size, so loading begins only after the dialog has been laid out.
        RequestCreator requestCreator = Picasso.with(Base.getInstance().getApplicationContext()).load(link).fit();

        requestCreator.into(imageView);
    }
}
