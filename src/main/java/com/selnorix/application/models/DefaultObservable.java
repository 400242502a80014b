package com.selnorix.application.models;

import java.util.Observable;

/**
 * Tells its observers that something changed, e.g. the count of video chats.
 */
public class DefaultObservable extends Observable {
    private static DefaultObservable instance = null;

    public static synchronized DefaultObservable getInstance() {
        if (DefaultObservable.instance == null) {
            DefaultObservable.instance = new DefaultObservable();
        }

        return DefaultObservable.instance;
    }

    public void setChanges() {
        setChanged();
        notifyObservers();
    }
}
