/*
 * Collects options in the order they are added, then shows them as a titled AlertDialog list. The
 * row index the list reports is used to pick back the matching DialogOption, whose own listener
 * then runs.
 */
package com.selnorix.application.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * A titled list of options; a tap on one runs that option's onClick and closes the list.
 */
public class Dialog {
    private Context context;
    private String title;
    private ArrayList<DialogOption> options = new ArrayList<>();

    public Dialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addOption(DialogOption option) {
        options.add(option);
    }

    public AlertDialog show() {
        // Row i shows the text of the i-th added option, so the tapped index maps straight back
        // into options. The texts are copied at this point, so an option added after show() is not
        // in the shown list.
        String[] texts = new String[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = options.get(i).getText();
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The option receives the dialog and its row index, just as a plain
                        // OnClickListener would.
                        options.get(which).onClick(dialog, which);
                    }
                })
                .show();
    }
}
