package com.selnorix.application.dialog;

import android.content.DialogInterface;

/**
 * One entry of a Dialog: its text, and what a tap on it does (onClick).
 */
public abstract class DialogOption implements DialogInterface.OnClickListener {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
