/*
 * Lets the user report an object as spam. The object's type, id and owning user come from the
 * launching intent's extras; without extras the activity starts MainActivity and loads nothing.
 * The reason list is fetched from the server into a spinner, and the send button posts the chosen
 * reason id and the typed message through SpamApiClient. On success the server messages are stored
 * in the Messages singleton and History goes back, carrying the media and user identifiers when
 * the type is "media_object". On failure the messages are shown here. reasonId links the spinner
 * listener to the send request.
 */
package com.selnorix.dpokeke.modules.spam;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.History;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.modules.spam.api.SpamApiClient;
import com.selnorix.dpokeke.modules.spam.handlers.SpamResponseHandler;
import com.selnorix.dpokeke.modules.spam.models.Reason;

import java.util.ArrayList;

public class SpamActivity extends BaseActivity {

    private boolean isBackNavigation = true;

    private EditText mMessageView;
    private Spinner mReasonView;

    /**
     * Reason id sent with the report. It stays 0 until setReasons receives a non-empty array, and
     * then it follows the spinner selection.
     */
    private int reasonId = 0;
    /**
     * Object type from the "type_gid" extra. After a successful send it is compared with
     * "media_object" to decide what History.back receives.
     */
    private String typeGid = "";
    /**
     * Read from the "object_id" extra with a default of 0. It is sent as the reported object and
     * returned as "media_id" for media objects.
     */
    private int objectId = 0;
    private int userId = 0;
    private String userName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReasonView = (Spinner) findViewById(R.id.reason);
        mMessageView = (EditText) findViewById(R.id.message);
        Button mSendReportButton = (Button) findViewById(R.id.send_report_button);
        mSendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });

        // With no extras the fields keep their defaults, and control passes to MainActivity
        // instead of loading reasons.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            typeGid = bundle.getString("type_gid");
            objectId = bundle.getInt( "object_id",0);
            userId = bundle.getInt("user_id",0);
            userName = bundle.getString("user_name","");

            // Reasons arrive asynchronously. Until then the spinner is empty and reasonId is 0.
            populateReasons();
        }
    }

    public int getActivityLayout() {
        return R.layout.content_spam;
    }

    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    /**
     * Only onSuccess(Reason[]) is overridden. A failed request reaches the handler's empty
     * onFailure, so the spinner stays empty and no message is shown.
     */
    private void populateReasons() {
        SpamApiClient.getInstance().getReasons(new SpamResponseHandler() {
            @Override
            public void onSuccess(final Reason[] reasons) {
                if (SpamActivity.this != null) {
                    setReasons(reasons);
                }
            }
        });
    }

    /**
     * Spinner labels are added in the same order as the reasons array, so a spinner position
     * indexes straight back into it. For example, with reasons [{id 3, "Spam"}, {id 7, "Abuse"}],
     * choosing position 1 sets reasonId to 7.
     */
    public void setReasons(final Reason[] reasons) {
        ArrayList<String> values = new ArrayList<>();
        for (Reason reason : reasons) {
            values.add(reason.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mReasonView.setAdapter(adapter);

        // Takes the first reason's id, so a report sent without touching the spinner uses the item
        // shown. An empty array leaves reasonId unchanged.
        if (reasons.length > 0) {
            reasonId = reasons[0].getId();
        }

        mReasonView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                reasonId = reasons[position].getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The message is sent as typed, including an empty one. No field is checked before sending.
     */
    private void attemptSend() {
        // Store values at the time of the send attempt.
        String message = mMessageView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the report.
            showProgress(true);
            // Sends typeGid, objectId, the current reasonId and the message. Progress is not
            // hidden on success because the screen then navigates away.
            SpamApiClient.getInstance().markAsSpam(typeGid, objectId, reasonId, message, new SpamResponseHandler() {
                @Override
                public void onSuccess(final String[] messages) {
                    if (SpamActivity.this != null) {
                        // The server messages are stored in the shared Messages singleton rather
                        // than shown here, because this screen is left right after.
                        Messages.getInstance().set(messages);

                        // For media objects, History.back gets a bundle with media_id (the
                        // reported objectId), user_id and user_name. Any other type goes back
                        // without arguments.
                        if (typeGid.equals("media_object")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("media_id", objectId);
                            bundle.putInt("user_id",userId);
                            bundle.putString("user_name", userName);
                            History.getInstance().back(bundle);
                        } else {
                            History.getInstance().back();
                        }
                    }
                }

                @Override
                public void onFailure(final String[] messages) {
                    if (SpamActivity.this != null) {
                        // Progress is hidden and the errors are shown, with the form still filled
                        // in for another attempt.
                        showProgress(false);
                        showMessages(messages);
                    }
                }
            });
        }
    }

    /**
     * Replaces the title, both labels and the button text with LanguagePages entries. The current
     * title or a string resource is passed as each default.
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("action_spam_mark", getTitle().toString()));

        TextView lbReason = (TextView) findViewById(R.id.lbReason);
        lbReason.setText(languagePages.get("field_spam_reason", getString(R.string.field_spam_reason)));

        TextView lbMessage = (TextView) findViewById(R.id.lbMessage);
        lbMessage.setText(languagePages.get("message", getString(R.string.field_message)));

        Button button = (Button) findViewById(R.id.send_report_button);
        button.setText(languagePages.get("btn_send", getString(R.string.bt_send)));


        return languagePages;
    }

    /**
     * Hides every options-menu item on this screen before the base class prepares the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the base cleanup, the AppCompat delegate is told that the activity is destroyed.
        getDelegate().onDestroy();
    }

}
