/*
 * A singleton polling loop driven by an Android Handler. Each tick runs execute: while inactive it
 * only reschedules itself after timeout seconds. While active it collects every registered
 * request's getData under its getName, sends the map through BackendApiClient, and reschedules
 * only when that call finishes. handleResponse passes each request the part of the reply stored
 * under its name. The isRunning flag is shared between execute and setTimeout so that changing the
 * timeout never starts a second loop while a call is in flight.
 */
package com.selnorix.backend.models;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.selnorix.backend.api.BackendApiClient;
import com.selnorix.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Периодически отправляет зарегистрированные запросы на сервер
 * и передаёт ответы их обработчикам.
 */
public class BackendManager {

    /**
     * In seconds; the value is multiplied by 1000 wherever a tick is scheduled.
     */
    private final static int DEFAULT_TIMEOUT = 10; // 10 seconds
    protected ArrayList<ARequest> requests = new ArrayList<>();
    private boolean active = false;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean isRunning = false;
    private static BackendManager instance = null;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that first
     * calls getInstance; that thread needs a Looper, and every tick runs on it.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    private BackendManager() {
        // The loop starts inactive, so until start() is called each tick only reschedules itself
        // 10 seconds later.
        execute();
    }

    public static synchronized BackendManager getInstance() {
        if (instance == null) {
            instance = new BackendManager();
        }
        return instance;
    }

    public static void addRequest(ARequest request) {
        getInstance().requests.add(request);
    }

    public static void addRequests(ARequest[] requests) {
        for (ARequest req : requests) {
            addRequest(req);
        }
    }

    public static void setRequests(ArrayList<ARequest> requests) {
        // Stores the caller's list itself, so later changes the caller makes to that list affect
        // what gets sent.
        getInstance().requests = requests;
    }

    public static void removeRequests(ARequest[] requests) {
        for (ARequest req : requests) {
            removeRequest(req);
        }
    }

    public static void removeRequest(ARequest request) {
        // Removal uses equals and drops only the first matching entry.
        getInstance().requests.remove(request);
    }

    public void handleResponse(Map<String, Object> response) {
        for (ARequest req : this.requests) {
            if (response.containsKey(req.getName())) {
                // The reply value is cast to a map without a check. A value of another type throws
                // ClassCastException, which the onSuccess callback in execute catches and reports.
                req.handler((Map<String, Object>) response.get(req.getName()));
            }
        }
    }

    public void start() {
        // Nothing is sent right away; the first request goes out on the next scheduled tick.
        this.active = true;
    }

    public void stop() {
        this.active = false;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
        // When no call is in flight, the pending tick is cancelled and a new one runs at once. For
        // example, setTimeout(30) while active sends now and then every 30 seconds. During a call,
        // the new value is picked up by the reschedule in onFinish.
        if (!isRunning) {
            handler.removeCallbacks(runnable);
            execute();
        }
    }

    public void resetTimeout() {
        // Only the stored value changes; it takes effect the next time a tick is scheduled.
        timeout = DEFAULT_TIMEOUT;
    }

    private void execute() {
        if (!this.active) {
            handler.postDelayed(runnable, this.timeout * 1000);
        } else {
            Map<String, Object> requestsMap = new HashMap<>();

            for (ARequest req : this.requests) {
                // Requests that share a name overwrite each other here, so only the last one's
                // data is sent, yet handleResponse still calls each of them.
                requestsMap.put(req.getName(), req.getData());
            }

            // Set before the call so that setTimeout leaves the loop alone until onFinish clears
            // the flag.
            isRunning = true;

            BackendApiClient.getInstance().backend(requestsMap, new BackendResponseHandler() {
                @Override
                public void onSuccess(Map<String, Object> data) {
                    try {
                        handleResponse(data);
                    } catch (Exception e) {
                        // A failing request handler is reported rather than thrown, so the loop
                        // still reschedules in onFinish.
                        FirebaseCrash.report(e);
                    }
                }

                @Override
                public void onFailure(String[] errors) {
                    Log.e("Heartbeat show", TextUtils.join(", ", errors));
                }

                @Override
                public void onFinish() {
                    isRunning = false;
                    // This is the only place an active loop schedules its next tick, so at most
                    // one backend call is in flight at a time.
                    handler.postDelayed(runnable, timeout * 1000);
                    super.onFinish();
                }
            });
        }
    }
}
