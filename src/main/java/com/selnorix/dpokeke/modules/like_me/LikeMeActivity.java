/*
 * Shows a stack of candidate users as cards and lets the user like or skip the front card with a
 * button or a horizontal swipe. onCreate sends logged-in but inactive accounts to
 * MyProfileActivity. Otherwise it wires the controls and calls populateData, which fills users
 * through LikeMeApiClient and shows either the cards or the no-users panel. The front card is
 * users index 0 and flipper child 0; removeUser drops both together and decrements count, which
 * gates every like and skip. A like that the server reports as a match opens MatchActivity with
 * the matched user's icon, name and id.
 */
package com.selnorix.dpokeke.modules.like_me;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.modules.like_me.api.LikeMeApiClient;
import com.selnorix.dpokeke.modules.like_me.handlers.LikeMeResponseHandler;
import com.selnorix.dpokeke.modules.like_me.models.LikeMeUser;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users.models.User;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class LikeMeActivity extends BaseActivity  {

    private LinearLayout mLikeMeLayout;
    private LinearLayout mNoUsersLayout;
    private ViewFlipper mCardView;
    private Button mBtnInfo;
    private Button mSkipView;
    private Button mLikeView;
    private TextView mNoUsers;
    private Button mSearch;
    private Button mReloadBtn;

    /**
     * Created only for an active, logged-in user; dispatchTouchEvent checks it for null because
     * the other paths leave it unset.
     */
    private GestureDetector detector;

    /**
     * Number of cards left. It is set from each response, decremented by removeUser and reset on
     * reload. Like and skip do nothing while it is 0.
     */
    private int count = 0;

    /**
     * Cards in display order. Index 0 is the card on top and matches child 0 of mCardView.
     */
    private ArrayList<LikeMeUser> users = new ArrayList<>();
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkUserLogin(true) gates the whole setup. When it returns false, no views are wired
        // and detector stays null.
        if (checkUserLogin(true)){
            if(!AuthUser.getInstance().getActivity()) {

                Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate)));
                Base.getInstance().startModuleActivity("users", "MyProfileActivity");

            } else {
                detector = new GestureDetector(this, new SwipeGestureDetector());

                mLikeMeLayout = (LinearLayout) findViewById(R.id.like_me_layout);
                mLikeMeLayout.setVisibility(View.GONE);

                mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
                mNoUsersLayout.setVisibility(View.GONE);

                mCardView = (ViewFlipper) findViewById(R.id.card);

                mCardView.setInAnimation(this,android.R.anim.fade_in);
                mCardView.setOutAnimation(this,android.R.anim.fade_out);

                mCardView.getInAnimation().setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                });

                mReloadBtn = (Button) findViewById(R.id.reloadBtn);

                mReloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reload hides the empty panel, clears the old list and count, then calls
                        // getUsers with reload set to true; the first load passes false.
                        mNoUsersLayout.setVisibility(View.GONE);
                        users.clear();
                        count = 0;

                        showProgress(true);

                        populateData(true);
                    }
                });

                mNoUsers = (TextView) findViewById(R.id.no_users);

                mSearch = (Button) findViewById(R.id.button_search);

                mSearch.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Base.getInstance().startModuleActivity("users", "SearchActivity");
                    }

                });

                mLikeView = (Button) findViewById(R.id.like);

                mLikeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // count guards against a like or skip on an empty stack, where
                        // users.get(0) would throw.
                        if (count > 0) {
                            actionLike();
                        }
                    }
                });

                mSkipView = (Button) findViewById(R.id.skip);

                mSkipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (count > 0) {
                            removeUser();
                        }
                    }
                });

                mBtnInfo = (Button) findViewById(R.id.btnInfo);

                mBtnInfo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();

                        // Opens the profile of the front card's user, identified by id.
                        bundle.putInt("id", users.get(0).getUser().getId());

                        Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                    }
                });

                showProgress(true);
                populateData(false);
            }
        }

    }

    private void actionLike(){

        // Both are captured at tap time, so the callback acts on the card that was liked even if
        // the stack has moved on by the time the answer arrives.
        final User user = users.get(0).getUser();

        final LikeMeUser likeMeUser = users.get(0);

        LikeMeApiClient.getInstance().likeUser(user, new LikeMeResponseHandler() {
            @Override
            public void onSuccess(boolean match) {

                // A second tap on the same card sends a second like; only the first answer that
                // finds the card still in the stack takes it.
                if (LikeMeActivity.this != null && users.contains(likeMeUser)){

                    removeUser();

                    if(match){

                        // The "big" icon is sent as lossless PNG bytes, for which the quality
                        // value 100 has no effect, so that MatchActivity can decode it from the
                        // bundle.
                        Bitmap bmp = likeMeUser.getUser().getIcon().get("big");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        final String userName = likeMeUser.getUser().getName();

                        final int userId = likeMeUser.getUser().getId();

                        // These keys must match the ones MatchActivity reads: "user_icon", "name"
                        // and "user_id".
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("user_icon",byteArray);
                        bundle.putString("name", userName);
                        bundle.putInt("user_id",userId);


                        Base.getInstance().startModuleActivity("like_me", "MatchActivity", bundle);
                    }
                }
            }

            @Override
            public void onFailure(String[] errors) {

                if (LikeMeActivity.this != null){

                    showMessages(errors);
                }
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_like_me;
    }

    @Override
    protected LanguagePages setLangs(){

        LanguagePages languagePages = super.setLangs();

        // The page title is looked up with the activity's current title as the default.
        getSupportActionBar().setTitle(languagePages.get("page_like_me", getTitle().toString()));

        mNoUsers.setText(languagePages.get("no_like_me_users", getString(R.string.no_like_me_users)));

        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        mReloadBtn.setText(languagePages.get("action_reload", getString(R.string.action_reload)));

        return languagePages;
    }

    private void populateData(Boolean reload){

        LikeMeApiClient.getInstance().getUsers(reload,new LikeMeResponseHandler() {

            @Override
            public void onSuccess(User[] users) {

                if (LikeMeActivity.this != null){

                    // count follows the response length. The users list itself is only appended to
                    // by addUser below, so a reload depends on the reload click handler having
                    // cleared it first.
                    count = users.length;

                    Log.d("LikeMe","LikeMeCount = " + count);

                    if(count == 0) {
                        Log.d("LikeMe","LikeMeCount 0");
                        showProgress(false);
                        mLikeMeLayout.setVisibility(View.GONE);
                        mNoUsersLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNoUsersLayout.setVisibility(View.GONE);
                        mLikeMeLayout.setVisibility(View.VISIBLE);

                        mCardView.invalidate();

                        // Every card receives 200 as its photo size.
                        final int photoSize = 200;

                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);

                        for(User user : users) {
                            addUser(user, photoSize);
                        }

                        showProgress(false);

                        // Shows child 0, which is the front of users.
                        mCardView.setDisplayedChild(0);

                        // Sets the selected state on the first name view in the flipper's tree,
                        // the state a TextView needs for marquee scrolling.
                        mCardView.findViewById(R.id.name).setSelected(true);
                    }
                }
            }

            @Override
            public void onFailure(String[] errors) {

                if (LikeMeActivity.this != null){
                    showProgress(false);
                    showMessages(errors);
                    // On failure the no-users panel is shown, with its reload button, so the user
                    // can retry.
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    protected int getActiveMenuItemId(){
        return R.id.nav_like_me;
    }

    private void addUser(User user, int photoSize) {
        users.add(new LikeMeUser(mCardView, user, photoSize));
    }

    /**
     * Hides the front card and removes it from both the list and the flipper in one step, keeping
     * index 0 aligned in each. When the last card goes, the no-users panel replaces the stack;
     * otherwise the new front card's name is selected.
     */
    private void removeUser() {
        users.get(0).getView().setVisibility(View.GONE);
        users.remove(0);
        mCardView.removeViewAt(0);
        count--;

        if (count == 0) {
            mLikeMeLayout.setVisibility(View.GONE);
            mNoUsersLayout.setVisibility(View.VISIBLE);
        } else {
            mCardView.findViewById(R.id.name).setSelected(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.like_me_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Every inflated item is hidden first, so that only the matches item is visible.
        for(int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }

        LanguagePages languagePages = LanguagePages.getInstance();

        menu.findItem(R.id.action_like_me_my_matches).setVisible(true).setTitle(languagePages.get("page_matches", getString(R.string.title_activity_matches)));


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;

        if (id == R.id.action_like_me_my_matches) {
            Base.getInstance().startModuleActivity("like_me", "MatchesActivity");

            // Makes onPrepareOptionsMenu run again, which reapplies the visibility rules above.
            invalidateOptionsMenu();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Turns a mainly horizontal fling into a like when it goes leftward or a skip when it goes
     * rightward.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels from MotionEvent coordinates; velocities are in pixels per
         * second.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true on down lets the detector keep tracking the gesture through to
            // onFling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float e1X = e1.getX();
            float e1Y = e1.getY();

            float e2X = e2.getX();
            float e2Y = e2.getY();

            final float distanceX = e2X - e1X;
            final float distanceY = e2Y - e1Y;

            Log.d("Distance", "DistanceX = " + distanceX);

            Boolean like = false;

            // A swipe to the left means "like", to the right means "skip"
            if (distanceX < 0){
                like = true;
            }

            // A fling qualifies when it moves more sideways than vertically, covers more than 100
            // px and is faster than 100 px/s. Example: dx = -150, dy = 40, vx = -800 gives a like;
            // dx = -80 is ignored whatever the speed.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (Math.abs(distanceX) > 0){
                    if(count > 0) {
                        if (like) {
                            actionLike();
                        } else {
                            removeUser();
                        }
                    }
                }


            }

            // dispatchTouchEvent does not use this result and passes the event on regardless.
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the detector before normal dispatch, so swipes are seen anywhere on
        // the screen while buttons still get their clicks.
        if (detector != null) detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy(){

        // Drops the card list when the screen is destroyed.
        users.clear();

        super.onDestroy();
        getDelegate().onDestroy();
    }
}
