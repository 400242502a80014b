package com.selnorix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.application.ApplicationDating;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Drives the app as a person would under Robolectric: waits for loopj's answers, follows the screens it starts. */
public final class Driver {
    private Driver() {
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds; loopj answers on
     * its own threads and posts to it.
     */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 45000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /**
     * Creates, starts and resumes the activity of the intent, as the system does for the app; like the system, it
     * goes no further with an activity that finished itself in onCreate.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next screen that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start a screen, checks its class and launches it. */
    public static <T extends Activity> T follow(final Class<T> expected) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted()) != null);
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            fail("started " + next[0].getComponent().getClassName() + ", not " + expected.getName());
        return launch(next[0]);
    }

    /** Signs in as the app does: a token for the user's credentials, then mobile/init; waits for both. */
    public static void signIn(String email, String password) {
        waitUntil(() -> !LanguagePages.getInstance().get().isEmpty());
        final boolean[] done = new boolean[1];
        ApiClient.getInstance().requestToken(email, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                ApplicationDating.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }
                });
            }
        });
        waitUntil(() -> done[0]);
    }

    /** The texts that the screen shows. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
