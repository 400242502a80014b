/*
 * Tests the like game: a match and the way back, a left swipe, a double tap before the server
 * answers, the inactive-user message and the matches list from the menu. start seeds user 1's
 * activity flag, a photo for user 2 and any likes under the ApiServer class lock, then signs in
 * user 1. play opens the game and waits until user 2's card and photo show. Outcomes are checked
 * on screen, through the started activities and through the server's like sets.
 */
package com.selnorix.dpokeke.modules.like_me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnorix.Driver;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.R;
import com.selnorix.dpokeke.application.ApplicationDating;
import com.selnorix.dpokeke.modules.kisses.KissesTest;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.LikeMeEndpoints;
import com.selnorix.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;

@RunWith(AppRunner.class)
public class LikeMeTest {
    /** Anna active or not, Boris with a photo, the given likes (liker, liked pairs); then Anna signs in. */
    private static void start(boolean annaActive, int... likes) {
        // Builds a 20 by 20 PNG to serve as user 2's photo, so the card's image view gets a
        // drawable.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        synchronized (ApiServer.class) {
            State state = ApiServer.state();
            state.account(1).fields.put("activity", annaActive ? 1 : 0);
            state.files.put("boris.png", new State.Upload("boris.png", "image/png", png.toByteArray()));
            state.account(2).fields.put("logo", "boris.png");
            // Likes come in liker, liked pairs: start(true, 2, 1) records that user 2 likes user
            // 1.
            for (int i = 0; i < likes.length; i += 2) {
                state.part(LikeMeEndpoints.Likes.class).liked(likes[i]).add(likes[i + 1]);
            }
        }
        Driver.signIn("anna@example.com", "anna123");
    }

    private static Set<Integer> likedByAnna() {
        synchronized (ApiServer.class) {
            return ApiServer.state().part(LikeMeEndpoints.Likes.class).liked(1);
        }
    }

    private static LikeMeActivity open() {
        ApplicationDating.getInstance().onNavigationItemSelected(new RoboMenuItem(R.id.nav_like_me), null);
        return Driver.follow(LikeMeActivity.class);
    }

    /** Opens the game from the drawer and waits for Boris's card with his photo. */
    private static LikeMeActivity play() {
        LikeMeActivity game = open();
        Driver.waitUntil(() -> Driver.texts(game).contains("Boris, 31") && ((ImageView) game.findViewById(R.id.photo)).getDrawable() != null);
        return game;
    }

    @Test
    public void likingSomeoneWhoLikesMeOpensTheMatchAndKeepSurfingGoesBack() {
        // User 2 already likes user 1, so liking back makes a match.
        start(true, 2, 1);
        play().findViewById(R.id.like).performClick();
        MatchActivity match = Driver.follow(MatchActivity.class);
        assertTrue(Driver.texts(match).containsAll(Arrays.asList("It's a match!", "Start a conversation", "Keep surfing")));

        match.findViewById(R.id.btnSurf).performClick();
        LikeMeActivity game = Driver.follow(LikeMeActivity.class);
        // After the match no other card is left.
        Driver.waitUntil(() -> Driver.texts(game).contains("No users to show"));
    }

    @Test
    public void aLeftSwipeLikesWithoutAMatchAndTheCardGoes() {
        start(true);
        LikeMeActivity game = play();
        long t = SystemClock.uptimeMillis();
        // Down at x 300, two moves, then up at x 100, all at y 200 and 10 ms apart, make the swipe
        // the game reads here.
        float[] xs = {300, 250, 150, 100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            game.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 200, 0));
        }
        Driver.waitUntil(() -> Driver.texts(game).contains("No users to show"));
        // The swipe recorded a like for user 2, and with no like back no screen is started.
        assertTrue(likedByAnna().contains(2));
        assertNull(Driver.nextStarted());
    }

    @Test
    public void aSecondTapOnLikeBeforeTheAnswerTakesNoOtherCard() {
        // User 3 likes user 1 and gets the same photo, so the second card loads like the first.
        start(true, 3, 1);
        synchronized (ApiServer.class) {
            ApiServer.state().account(3).fields.put("logo", "boris.png");
        }
        LikeMeActivity game = play();
        game.findViewById(R.id.like).performClick();
        // This tap comes before the first answer and must not skip the next card.
        game.findViewById(R.id.like).performClick();
        Driver.waitUntil(() -> Driver.texts(game).contains("Clara, 24") && ((ImageView) game.findViewById(R.id.photo)).getDrawable() != null);
        // Liking user 3 makes a match, since user 3 likes user 1.
        game.findViewById(R.id.like).performClick();
        Driver.follow(MatchActivity.class);
        assertTrue(likedByAnna().containsAll(Arrays.asList(2, 3)));
    }

    @Test
    public void anInactiveUserIsToldToActivateAndGetsNoCards() {
        start(false);
        // The activity only needs creating, because the inactive message is already queued by
        // then.
        Robolectric.buildActivity(LikeMeActivity.class).create();
        assertArrayEquals(new String[] {"Activate your profile to be seen in search"}, Messages.getInstance().get());
        synchronized (ApiServer.class) {
            // No card was shown to the inactive user.
            assertTrue(ApiServer.state().part(LikeMeEndpoints.Likes.class).shown.isEmpty());
        }
    }

    @Test
    public void theMenuOpensMyMatches() {
        // Likes 1→2, 2→1 and 1→3 mean only users 1 and 2 match, and with both others already liked
        // the game has no card.
        start(true, 1, 2, 2, 1, 1, 3);
        LikeMeActivity game = open();
        Driver.waitUntil(() -> Driver.texts(game).contains("No users to show"));
        org.robolectric.Shadows.shadowOf(game).clickMenuItem(R.id.action_like_me_my_matches);
        MatchesActivity matches = Driver.follow(MatchesActivity.class);
        Driver.waitUntil(() -> ((ListView) matches.findViewById(R.id.matches_list)).getCount() == 1);
        // The first two texts are the screen title and the one matched user.
        assertEquals(Arrays.asList("Matches", "Boris"), Driver.texts(matches).subList(0, 2));
    }
}
