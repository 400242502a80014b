package com.selnorix.dpokeke.modules.videochat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.dpokeke.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The call screen of one video chat, opened from an incoming chat with the extras chat_id,
 * user_id, initiator and either inviter_peer_id or invited. It shows who calls whom and whether
 * this side calls the inviter's peer or waits for its call; hanging up leaves the screen. It
 * holds no camera, microphone or peer connection.
 */
public class VideoChatActivity extends BaseActivity {

    private TextView mCallers;
    private TextView mCallState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkUserLogin(true)) {
            mCallers = (TextView) findViewById(R.id.callers);
            mCallState = (TextView) findViewById(R.id.call_state);
            Button hangUp = (Button) findViewById(R.id.hang_up);
            hangUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            Bundle extras = getIntent().getExtras();
            if (extras == null || extras.getString("chat_id") == null) {
                Base.getInstance().startModuleActivity("videochat", "VideoChatsListActivity");
                return;
            }
            // With the inviter's peer id this side connects to it, otherwise it waits for the call.
            mCallState.setText(extras.getBoolean("initiator", false)
                    ? getString(R.string.text_connecting) : getString(R.string.text_waiting));
            populateData(extras.getString("chat_id"));
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_videochat;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Loads the chat to name its two sides.
     */
    private void populateData(String chatId) {
        showProgress(true);
        ApiClient.getInstance().post("chats/getChat/" + chatId, new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                showProgress(false);
                Object data = response.get("data");
                Object chat = data instanceof Map ? ((Map) data).get("chat") : null;
                if (errors.isEmpty() && chat instanceof Map) {
                    mCallers.setText(getString(R.string.text_calls)
                            .replace("[inviter]", nickname(((Map) chat).get("invite")))
                            .replace("[invited]", nickname(((Map) chat).get("invited"))));
                } else {
                    showMessages(errors.isEmpty() ? Base.getApiError() : new String[]{errors.get(0).getText()});
                }
                super.onSuccess(response, errors, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                showProgress(false);
                showMessages(Base.getApiError());
                super.onFailure(response, errors, success);
            }
        });
    }

    private static String nickname(Object user) {
        Object name = user instanceof Map ? ((Map) user).get("nickname") : null;
        return name == null ? "" : String.valueOf(name);
    }
}
