/*
 * Builds a multi-choice alert dialog from option labels and the first checked indexes, both kept
 * in the fragment arguments. The check state lives in a local array that is updated on each tap,
 * and OK reports the checked positions to the listener. The listener is held in a field rather
 * than in the arguments, so a fragment that the system recreates from its arguments has none, and
 * its OK then reports nothing.
 */
package com.selnorix.application.dialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selnorix.application.models.LanguagePages;

import java.util.ArrayList;

/**
 * A list of options with a check box each; OK hands the indexes of the checked ones to the
 * OnSetListener.
 */
public class MultiselectFragment extends DialogFragment {
    private static final String OPTIONS_KEY = "options";
    private static final String SELECTED_KEY = "selected";

    private OnSetListener listener;

    public interface OnSetListener {
        void onSet(Integer[] indexes);
    }

    /**
     * selectedIndexes holds the indexes of the options checked at first, as strings.
     */
    public static MultiselectFragment newInstance(String[] options, String[] selectedIndexes, OnSetListener listener) {
        MultiselectFragment fragment = new MultiselectFragment();
        Bundle args = new Bundle();
        args.putStringArray(OPTIONS_KEY, options);
        args.putStringArray(SELECTED_KEY, selectedIndexes);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] options = getArguments().getStringArray(OPTIONS_KEY);
        final boolean[] checked = new boolean[options.length];
        // Each selected string must parse as an int from 0 to options.length - 1. For example,
        // {"0", "2"} over three options checks the first and third, while "3" or "a" throws here.
        for (String index : getArguments().getStringArray(SELECTED_KEY)) {
            checked[Integer.parseInt(index)] = true;
        }
        return new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // This array is kept in step with the boxes on every tap, because only
                        // this array is read when OK is pressed.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(LanguagePages.getInstance().get("btn_ok", getString(android.R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indexes come out ascending: with boxes 2 and 0 checked, the listener
                        // gets [0, 2]. Leaving the dialog without OK calls nothing.
                        ArrayList<Integer> indexes = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                indexes.add(i);
                            }
                        }
                        if (listener != null) {
                            listener.onSet(indexes.toArray(new Integer[indexes.size()]));
                        }
                    }
                })
                .create();
    }
}
