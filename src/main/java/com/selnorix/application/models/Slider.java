/*
 * Abstract observable counter whose setCount stores the value, notifies observers and returns this
 * for chaining; the constructor does not keep its view.
 */
package com.selnorix.application.models;

import android.view.View;

import java.util.Observable;

public abstract class Slider extends Observable {
    private int count = 0;

    public Slider(View v) {
    }

    public int getCount() {
        return count;
    }

    public Slider setCount(int count) {
        this.count = count;
        setChanged();
        notifyObservers();

        return this;
    }
}
