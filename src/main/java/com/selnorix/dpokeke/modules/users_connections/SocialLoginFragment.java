/*
 * A fragment with Google and Facebook sign-in buttons. Each button first shows the host activity's
 * progress indicator, then gets the provider's user id and sends it as a Service to
 * UsersConnectionsApiClient.login. That call has three outcomes. On success, Base is initialised
 * and MainActivity opens. On register, profile data is packed into a Bundle and AuthActivity in
 * the users_connections module opens. On failure, an analytics event is sent and progress is
 * hidden. Both flows return through onActivityResult, which routes request code 1 to Google and
 * any other code to the Facebook CallbackManager.
 */
package com.selnorix.dpokeke.modules.users_connections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.dpokeke.modules.users_connections.api.UsersConnectionsApiClient;
import com.selnorix.dpokeke.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.selnorix.dpokeke.modules.users_connections.models.Service;
import com.selnorix.dpokeke.modules.users_connections.models.services.Facebook;
import com.selnorix.dpokeke.modules.users_connections.models.services.Google;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so it is built once and reused by every instance of this fragment; it stays null
     * until the first Google attempt.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * The request code that onActivityResult uses to pick out the Google sign-in result.
     */
    private final int RC_GOOGLE_SIGN_IN = 1;
    /**
     * Null until attemptFacebookLogin runs, and replaced on each Facebook attempt.
     */
    private CallbackManager callbackManager;

    private Button googleButton;
    private Button facebookButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not the Google code goes to Facebook, but only once a Facebook
        // attempt has created the CallbackManager; before that it is dropped.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so Facebook app events track the time this
        // fragment is visible.
        AppEventsLogger.activateApp(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK is initialised here, before the LoginManager calls below and in
        // attemptFacebookLogin.
        FacebookSdk.sdkInitialize(Base.getInstance().getApplicationContext());
        View view = inflater.inflate(R.layout.social_login_fragment, container, false);

        googleButton = (Button) view.findViewById(R.id.google_sign_in);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptGoogleLogin(v);
            }
        });

        facebookButton = (Button) view.findViewById(R.id.facebook_sign_in);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptFacebookLogin(v);
            }
        });

        // Logs out any earlier Facebook session each time the view is created, so a later Facebook
        // attempt starts a new login; any exception is only printed.
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Progress stays visible until one of the handleSignInResult branches hides it.
     */
    private void attemptGoogleLogin(View view) {
        ((BaseActivity)getActivity()).showProgress(true);
        // Built only once, on the first attempt. enableAutoManage ties the client to the host
        // activity's lifecycle and reports failures to onConnectionFailed in this fragment.
        if (mGoogleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(view.getContext())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The result comes back through onActivityResult under RC_GOOGLE_SIGN_IN.
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }


    private void attemptFacebookLogin(View view) {
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress(true);
        // A fresh manager for each attempt; onActivityResult forwards non-Google results to
        // whichever manager was created last.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("email", "user_photos", "public_profile"));
        // The callback is registered after the login is started. This still works because the
        // login result only arrives later, through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Final, so the onRegister branch can reuse the same token for the Graph request
                // and the registration Bundle.
                final AccessToken accessToken = loginResult.getAccessToken();
                Service service = new Service();
                service.setGID(Facebook.getGid());
                service.setUserId(accessToken.getUserId());
                // The server is identified only by the Facebook gid and the Facebook user id; the
                // token is sent only on the registration path.
                UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
                    @Override
                    public void onSuccess() {
                        // The getContext check skips all UI work if the fragment has been detached
                        // while the request was running.
                        if (getContext() != null) {
                        // MainActivity opens whether init succeeds or fails; failure only adds an
                        // analytics event.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                activity.showProgress(false);
                                Base.getInstance().startApplicationActivity("MainActivity");
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                // just call MainActivity
                                try {
                                    BaseActivity activity =((BaseActivity)getActivity());
                                    BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Event")
                                            .setAction("Failure init after facebook registration")
                                            .build());
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                activity.showProgress(false);
                                Base.getInstance().startApplicationActivity("MainActivity");

                            }
                        });
                        }
                    }

                    @Override
                    public void onRegister() {
                        // Registration path: the Graph "me" profile is fetched first, and
                        // AuthActivity opens only in its callback.
                        if (getContext() != null) {
                            // Request the user's profile from the Graph API
                            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject jsonObject,
                                                                GraphResponse response) {
                                            Log.d("Facebook", "FB jsonObject = " + jsonObject.toString() );
                                            Bundle bundle = new Bundle();
                                            bundle.putString("service_gid", Facebook.getGid());
                                            bundle.putString("service_token", accessToken.getToken());
                                            // The expiry is stored as epoch milliseconds.
                                            bundle.putLong("service_token_expires", accessToken.getExpires().getTime());
                                            bundle.putString("service_token_secret","");
                                            try {
                                                // Only id is read without a has() check. If it is
                                                // missing, a JSONException jumps to the catch below
                                                // and skips every later key, so the Bundle keeps
                                                // only the four service entries.
                                                bundle.putString("service_user_id", String.valueOf(jsonObject.get("id")));
                                                if (jsonObject.has("email")) {
                                                    bundle.putString("email", String.valueOf(jsonObject.get("email")));
                                                }
                                                if (jsonObject.has("gender")) {
                                                    bundle.putString("gender", String.valueOf(jsonObject.get("gender")));
                                                }
                                                if (jsonObject.has("first_name")) {
                                                    bundle.putString("first_name", String.valueOf(jsonObject.get("first_name")));
                                                }
                                                if (jsonObject.has("last_name")) {
                                                    // Facebook's last_name is stored under second_name,
                                                    // the same key the Google path fills.
                                                    bundle.putString("second_name", String.valueOf(jsonObject.get("last_name")));
                                                }
                                                if (jsonObject.has("birthday")) {
                                                    bundle.putString("birth_date", String.valueOf(jsonObject.get("birthday")));
                                                }
                                                if (jsonObject.has("location")) {
                                                    // location is a nested object; only its name field
                                                    // is kept.
                                                    bundle.putString("location", String.valueOf(((JSONObject) jsonObject.get("location")).get("name")));
                                                }
                                                bundle.putString("icon","http://graph.facebook.com/"+jsonObject.get("id")+"/picture?type=large");
                                            } catch (JSONException ex ) {
                                                // The parse failure is reported, and the flow goes
                                                // on with the Bundle as far as it was filled.
                                                Base.crashReport(ex, CrashLoggingLevel.PARSE);
                                            }
                                            // Reached whether or not parsing failed, so
                                            // AuthActivity always opens once the Graph request
                                            // completes.
                                            activity.showProgress(false);
                                            Base.getInstance().startModuleActivity("users_connections", "AuthActivity", bundle);
                                        }
                                    });

                            try {
                                BaseActivity activity =((BaseActivity)getActivity());
                                BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Event")
                                        .setAction("Facebook registration")
                                        .build());
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            // These field names match the keys the callback above checks; nothing
                            // is sent until executeAsync, so the analytics event goes out before
                            // the profile arrives.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,location");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        if (getContext() != null) {
                            try {
                                BaseActivity activity =((BaseActivity)getActivity());
                                BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Event")
                                        .setAction("Failure login after facebook registration")
                                        .build());
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            activity.showProgress(false);
                            activity.showMessages(errors);
                        }
                    }

                });
            }

            @Override
            public void onCancel() {
                if (getContext() != null) {
                    activity.showProgress(false);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (getContext() != null) {
                    try {
                        BaseActivity activity =((BaseActivity)getActivity());
                        BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("Error facebook registration via callback")
                                .build());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    activity.showProgress(false);
                    activity.showMessages(new String[]{"Error"});
                }
            }
        });

    }


    /**
     * Receives the result routed from onActivityResult. The outer activity is taken once here and
     * used by every branch below.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        final BaseActivity activity = (BaseActivity) getActivity();
        Log.d("social Logging", "social Logging = " + result.getStatus());
        // On success, the profile comes straight from the account, so no second request is needed
        // as it is for Facebook.
        if (result.isSuccess()) {
            // Signed in successfully
            final GoogleSignInAccount acct = result.getSignInAccount();
            Service service = new Service();
            service.setGID(Google.getGid());
            service.setUserId(acct.getId());

            UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
                @Override
                public void onSuccess() {
                    if (getContext() != null) {
                        // Unlike the Facebook path, both init outcomes check getContext again
                        // before touching the UI.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                if (getContext() != null) {
                                    activity.showProgress(false);
                                    Base.getInstance().startApplicationActivity("MainActivity");
                                }
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                // just call MainActivity
                                if (getContext() != null) {
                                    activity.showProgress(false);
                                    Base.getInstance().startApplicationActivity("MainActivity");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRegister() {
                    if (getContext() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("service_user_id", acct.getId());
                        bundle.putString("service_gid", Google.getGid());
                        bundle.putString("service_token", acct.getId());
                        bundle.putString("service_token_secret", "");
                        // There is no expiry from the account, so the current time is stored.
                        bundle.putLong("service_token_expires", new Date().getTime());
                        bundle.putString("email", acct.getEmail());
                        Uri photoUrl = acct.getPhotoUrl();
                        if (photoUrl != null) {
                            bundle.putString("icon", photoUrl.toString());
                        } else {
                            bundle.putString("icon", "");
                        }

                        // birth_date and location are always present but empty for Google.
                        bundle.putString("birth_date", "");
                        bundle.putString("location", "");
                        String name = acct.getDisplayName();

                        // The last word goes to second_name unless the next-to-last word has two
                        // or fewer letters, in which case the last two words go there. For
                        // example, "Anna Maria Souza" gives Anna Maria / Souza, and "Anna Maria de
                        // Souza" gives Anna Maria / de Souza. Exactly two words split one each,
                        // one word becomes first_name only, and an empty name puts no name keys at
                        // all.
                        if (!name.isEmpty()) {
                            String names[] = name.split(" ");
                            if (names.length>2) {
                                if (names[names.length-2].length()>2) {
                                    bundle.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(names, 0, names.length-1)));
                                    bundle.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(names, names.length-1, names.length)));
                                } else {
                                    bundle.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(names, 0, names.length-2)));
                                    bundle.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(names, names.length-2, names.length)));
                                }
                            } else if (names.length == 2) {
                                bundle.putString("first_name", names[0]);
                                bundle.putString("second_name", names[1]);
                            } else {
                                bundle.putString("first_name", name);
                            }
                        }

                        try {
                            BaseActivity activity =((BaseActivity)getActivity());
                            BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Event")
                                    .setAction("Google registration")
                                    .build());
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        activity.showProgress(false);
                        Base.getInstance().startModuleActivity("users_connections", "AuthActivity", bundle);

                    }
                }

                @Override
                public void onFailure(String[] errors) {
                    if (getContext() != null) {
                        try {
                            BaseActivity activity =((BaseActivity)getActivity());
                            BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Event")
                                    .setAction("Failure login after google registration")
                                    .build());
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        activity.showProgress(false);
                    }
                }
            });
        } else {
            // Any unsuccessful sign-in status, including a cancelled one, ends here with an
            // analytics event and hidden progress.
            try {
                BaseActivity currentActivity =((BaseActivity)getActivity());
                BaseActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Failure registration via Google Sign-In")
                        .build());
            } catch (Exception e){
                e.printStackTrace();
            }
            activity.showProgress(false);
        }
    }

    /**
     * Receives connection failures from the client that attemptGoogleLogin registers through
     * enableAutoManage.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


}
