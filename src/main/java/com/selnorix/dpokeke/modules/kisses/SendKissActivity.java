/*
 * Lets the user pick one kiss image for another user and send it with an optional comment.
 * onCreate reads the recipient id from the intent extra "user_id", asks the server for the kiss
 * list and, if checkPermissions accepts the response, hands the list to populateKisses, which lays
 * the images out in wrapped rows. Tapping an image stores its id in kissId and moves the highlight
 * to it. The send button posts kissId, the recipient id and the escaped comment, then shows the
 * server's message and closes the screen. A kiss must be tapped before sending, since kissId stays
 * null until then.
 */
package com.selnorix.dpokeke.modules.kisses;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.application.models.Notifications;
import com.selnorix.dpokeke.R;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class SendKissActivity extends BaseActivity {

    private LinearLayout kissesContainer;
    private EditText comment;
    /**
     * Relative API paths. getKissesMethod gets the recipient id appended, for example
     * "kisses/getKisses/42". setKissesMethod is posted unchanged, with the ids carried in the
     * request body.
     */
    private String getKissesMethod = "kisses/getKisses/";
    private String setKissesMethod = "kisses/setKisses/";
    /**
     * The image view that is currently highlighted, kept so the next tap can reset its background;
     * null until the first tap.
     */
    private ImageView lastChosenKiss = null;
    /**
     * Id of the chosen kiss as the server sent it; null until an image is tapped, and the send
     * button will not post while it is null.
     */
    private String kissId;
    private Integer userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kissesContainer = (LinearLayout) findViewById(R.id.kisses_container);

        comment = (EditText) findViewById(R.id.comment_kiss);

        // A missing extra yields 0, which the send button treats as having no recipient; the list
        // request still goes out with 0 in the path.
        userId = getIntent().getIntExtra("user_id", 0);


        RequestParams params = new RequestParams();

        // The request carries no body parameters; the recipient travels only in the path.
        ApiClient.getInstance().post(getKissesMethod + userId, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {

                if (SendKissActivity.this !=null){
                    Log.d("Kisses", "response onSuccess = " + response);

                    // If checkPermissions rejects the response, nothing happens here: the screen
                    // stays open and empty.
                    if(Base.getInstance().checkPermissions(response)){

                        ArrayList<Map<String, Object>> kisses = null;

                        try {

                            // A missing "data" map, or values of the wrong type, throw here. The
                            // exception is reported at API level and kisses stays null, so the
                            // empty-list branch below runs.
                            kisses = (ArrayList<Map<String, Object>>) ((Map<String, Object>) response.get("data")).get("kisses");

                        } catch (Exception e) {

                            Base.crashReport(e, CrashLoggingLevel.API);

                        }

                        if (kisses != null){

                            populateKisses(kisses);

                        }else {

                            // This branch covers both an absent list and a malformed response. A
                            // list that is present but empty goes to populateKisses and simply
                            // shows no images.
                            Messages.getInstance().add("There is no kisses yet!");

                            onBackPressed();

                        }

                    }

                }

            }

            @Override
            public void onFailure(Map<String, Object> response) {

                if (SendKissActivity.this !=null){
                    Log.d("Kisses", "response onFailure = " + response);
                }
            }
        });

        Button sendBtn = (Button) findViewById(R.id.btn_send);

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both conditions must hold: an image has been tapped, and the intent supplied a
                // non-zero recipient.
                if (kissId != null && userId != 0){

                    final String message = comment.getText().toString();

                    RequestParams params = new RequestParams();
                    params.put("kiss",kissId);
                    params.put("object_id",userId);
                    // escapeJava turns quotes, backslashes, control characters and non-ASCII
                    // characters into Java escape sequences, so a comment such as He said "hi" is
                    // sent as He said \"hi\".
                    params.put("message", StringEscapeUtils.escapeJava(message));

                    ApiClient.getInstance().post(setKissesMethod, params, new ApiResponseHandler() {

                        @Override
                        public void onSuccess(Map<String, Object> response) {

                            if (SendKissActivity.this != null){

                                Map<String, Object> data = (Map<String, Object>) response.get("data");

                                // A success response with no "data" map only shows "Error" and
                                // leaves the screen open, so the user can try again.
                                if (data == null)
                                    showMessage("Error");
                                else
                                    try {
                                        // A missing "success" key gives null rather than an
                                        // exception. Only a value that is not a String, or a
                                        // failure inside add, falls through to the "error" key
                                        // below.
                                        String message = (String) data.get("success");
                                        Messages.getInstance().add(message);

                                        onBackPressed();
                                    } catch (Exception e) {
                                        Base.crashReport(e, CrashLoggingLevel.API);

                                        // Fallback path: show the server's "error" text instead.
                                        // If that also fails, the crash is reported and the screen
                                        // still closes.
                                        try {
                                            String message = (String) data.get("error");
                                            Messages.getInstance().add(message);

                                            onBackPressed();
                                        } catch (Exception ex) {
                                            Base.crashReport(ex, CrashLoggingLevel.API);

                                            onBackPressed();
                                        }
                                    }
                            }

                        }

                        @Override
                        public void onFailure(Map<String, Object> response) {

                            if (SendKissActivity.this != null){

                                try {
                                    // The failure text comes from the top-level "message" key, not
                                    // from "data". The screen closes whether or not that text
                                    // could be read.
                                    String message = (String) response.get("message");
                                    Messages.getInstance().add(message);
                                } catch (Exception e) {
                                    Base.crashReport(e, CrashLoggingLevel.API);
                                }

                                onBackPressed();
                            }
                        }
                    });


                } else{
                    Notifications.getInstance().toast(getResources().getString(R.string.error_kiss_send));
                }

            }
        });

    }

    /**
     * Adds 50 dp to a running width for each kiss and starts a new row once that total reaches the
     * container width minus 20 px. Example with a 500 px container at density 2: step is 100 px
     * and the limit is 480. The running width reaches 100, 200, 300 and 400, and the fifth image
     * makes 500, which opens a new row with the width reset to 100. That gives four images per
     * row.
     */
    private void populateKisses(ArrayList<Map<String, Object>> kisses) {

        // If the container has not been measured yet, getWidth returns 0 and the limit becomes
        // -20. The first row then stays empty and every image opens a row of its own.
        final int width = kissesContainer.getWidth() - 20;

        int lineWidth = 0;

        LinearLayout mainLayout = new LinearLayout(SendKissActivity.this);
        LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(firstRowParams);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        kissesContainer.addView(mainLayout);

        int step = Base.dipToPixels(this,50);

        for (Map<String, Object> item : kisses) {


            String id = (String) item.get("id");
            String image = (String) item.get("image");

            // Final locals let the click listener below read this particular kiss's id and view.
            final Kiss kiss = new Kiss(id, image, this);

            final ImageView imgView = new ImageView(this);

            lineWidth += step;

            // The image that overflows opens the new row, so lineWidth restarts at one step rather
            // than at zero.
            if (lineWidth >= width) {
                lineWidth = step;

                mainLayout = new LinearLayout(SendKissActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mainLayout.setLayoutParams(params);
                mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                kissesContainer.addView(mainLayout);
            }

            mainLayout.addView(imgView);

            kiss.setImage(imgView);

            imgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The highlight is applied first. Tapping the same image again keeps it
                    // highlighted, because the reset below skips the current view.
                    v.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                    kissId = kiss.id;

                    if (lastChosenKiss != null && lastChosenKiss != v) {
                        lastChosenKiss.setBackgroundColor(getResources().getColor(R.color.colorBackground));
                    }

                    lastChosenKiss = (ImageView)v;
                }
            });
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_send_kiss;
    }

    @Override
    public boolean isBackNavigation() { return true; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Puts server-provided labels on the title, the comment hint and the send button, passing the
     * bundled string resource as the default for each key.
     */
    @Override
    protected LanguagePages setLangs(){
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("title_send_kiss", getString(R.string.send_kiss_activity)));

        comment.setHint(languagePages.get("text_comment", getString(R.string.enter_comment)));

        Button sendBtn = (Button) findViewById(R.id.btn_send);
        sendBtn.setText(languagePages.get("btn_send", getString(R.string.btn_send)));


        return languagePages;
    }

}
