package com.selnorix.application.models;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Texts queued for the next screen: BaseActivity takes them in onResume and shows them.
 */
public class Messages {
    private static Messages instance = null;
    private ArrayList<String> messages = new ArrayList<>();

    public static synchronized Messages getInstance() {
        if (Messages.instance == null) {
            Messages.instance = new Messages();
        }

        return Messages.instance;
    }

    public void add(String message) {
        messages.add(message);
    }

    /**
     * Replaces the queued texts.
     */
    public void set(String[] messages) {
        this.messages = new ArrayList<>(Arrays.asList(messages));
    }

    /**
     * Returns the queued texts and empties the queue.
     */
    public String[] get() {
        String[] result = messages.toArray(new String[messages.size()]);
        messages.clear();

        return result;
    }
}
