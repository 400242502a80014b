/*
 * Shows the match screen opened from LikeMeActivity: the user's own logo and the matched user's
 * icon, each in a round frame, a translated match sentence and two choices. It reads "name",
 * "user_id" and PNG bytes under "user_icon" from the intent, and sets nothing up when the id is
 * missing or 0. Keep surfing returns to LikeMeActivity; start a conversation opens ChatActivity in
 * the im module with the matched id and name.
 */
package com.selnorix.dpokeke.modules.like_me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.R;

public class MatchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class
        // runs its own onCreate.
        noHistory = true;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null){

            final String matchName = intent.getStringExtra("name");

            final int contactId = intent.getIntExtra("user_id", 0);

            // A missing "user_id" extra reads as 0 and leaves the layout without content or click
            // handlers.
            if(contactId != 0) {
                ImageView userLogo = (ImageView) findViewById(R.id.user_logo_1);
                ImageView userLogoMatch = (ImageView) findViewById(R.id.user_logo_2);
                ImageView round1 = (ImageView) findViewById(R.id.round_1);
                ImageView round2 = (ImageView) findViewById(R.id.round_2);

                TextView tvMatchText = (TextView) findViewById(R.id.matchText);
                TextView tvStartConv = (TextView) findViewById(R.id.tvStartConv);
                TextView tvKeepSurf = (TextView) findViewById(R.id.tvKeepSurf);
                TextView tvOr = (TextView) findViewById(R.id.tvOr);


                LanguagePages languagePages = LanguagePages.getInstance();

                getSupportActionBar().setTitle(languagePages.get("title_match", getString(R.string.title_activity_match)));

                String matchText = languagePages.get("text_match", getString(R.string.text_match));

                // Every "[name]" token in the translated text is replaced with the matched user's
                // name.
                matchText = matchText.replace("[name]", matchName);

                tvMatchText.setText(matchText);

                String textStartConv = languagePages.get("text_start_conv", getString(R.string.start_conv));
                String textKeepSurf = languagePages.get("text_keep_surf", getString(R.string.keep_surf));
                String textOr = languagePages.get("text_or", getString(R.string.or));

                tvStartConv.setText(textStartConv);
                tvKeepSurf.setText(textKeepSurf);
                tvOr.setText(textOr);

                // Logos and frames are scaled to 100 by 100 pixels, with filtering.
                int logoSize = 100;

                Bitmap bmRound = BitmapFactory.decodeResource(getResources(), R.drawable.ava_round);
                bmRound = Bitmap.createScaledBitmap(bmRound, logoSize, logoSize, true);

                // The user's own logo and its frame are drawn only when a logo bitmap is held in
                // Settings. The matched side is drawn in every case.
                if (Settings.mUserLogoBitmap != null) {

                    Bitmap bmUser = Bitmap.createScaledBitmap(Settings.mUserLogoBitmap, logoSize, logoSize, true);

                    userLogo.setImageBitmap(bmUser);
                    round1.setImageBitmap(bmRound);
                }

                // These bytes are the PNG that LikeMeActivity wrote for the matched user.
                byte[] bitmapdata = intent.getByteArrayExtra("user_icon");
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                userLogoMatch.setImageBitmap(Bitmap.createScaledBitmap(bitmap, logoSize, logoSize, true));
                round2.setImageBitmap(bmRound);

                LinearLayout btnConv = (LinearLayout) findViewById(R.id.btnConversation);
                LinearLayout btnSurf = (LinearLayout) findViewById(R.id.btnSurf);

                btnSurf.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
                    }
                });

                btnConv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();

                        // ChatActivity receives the matched user under "contact_id" and
                        // "contact_name".
                        bundle.putInt("contact_id", contactId );

                        bundle.putString("contact_name", matchName );

                        Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);

                    }
                });
            }
        }

    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_match;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean isBackNavigation() {return true;}

}
