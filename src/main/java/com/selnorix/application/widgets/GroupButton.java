/*
 * Rebuilds the buttons of a RadioGroup from a key-to-label map. Each option becomes an equal-width
 * radio button whose checked look comes from its background and text colour. setOptions records
 * which position was checked, clears the group, adds one button per entry in the map's order, then
 * restores that position through setSelectedIndex. Each button created in addOption keeps its key
 * as its tag and carries its own listener that swaps colours when the button is checked or
 * unchecked.
 */
package com.selnorix.application.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selnorix.application.Base;
import com.selnorix.application.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupButton {

    private RadioGroup mRadioGroupView = null;

    public GroupButton(RadioGroup radioGroupView) {
        this.mRadioGroupView = radioGroupView;
    }

    public void setOptions(LinkedHashMap<String, String> options) {
        // With nothing checked the id is -1, findViewById finds no view and indexOfChild returns
        // -1, so setSelectedIndex later checks the first button.
        int selectedIndex = mRadioGroupView.indexOfChild(mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId()));
        mRadioGroupView.removeAllViews();
        // Zero width plus a weight splits the row's width among the buttons. Every button shares
        // this one params object with the same weight, so the shares are equal whatever the
        // weight's value.
        LinearLayout.LayoutParams llp = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);
        llp.setMargins(5, 4, 5, 4);
        llp.weight = options.size();
        int textColor = ContextCompat.getColor(Base.getInstance().getApplicationContext(), R.color.main_color_red);
        for (Map.Entry<String, String> entry : options.entrySet()) {
            mRadioGroupView.addView(addOption(entry.getKey(), String.valueOf(entry.getValue()), llp, textColor));
        }
        Log.d("selectedIndex", "selectedIndex=" + selectedIndex);
        setSelectedIndex(selectedIndex);
    }

    public void setSelectedIndex(int position) {
        int size = mRadioGroupView.getChildCount();
        if (size != 0) {
            // An out-of-range position, such as 5 with three buttons or -1, falls back to the
            // first button.
            int index = position >= 0 && position < size ? position : 0;
            ((RadioButton) mRadioGroupView.getChildAt(index)).setChecked(true);
        }
    }

    private RadioButton addOption(String key, String value, LinearLayout.LayoutParams lp, final int textColor) {
        final Context context = Base.getInstance().getApplicationContext();
        RadioButton rb = new RadioButton(context);
        rb.setBackground(ContextCompat.getDrawable(context, R.drawable.imate_button));
        rb.setLayoutParams(lp);
        rb.setGravity(Gravity.CENTER);
        rb.setTextColor(textColor);
        // The map key is kept only as the view tag, while the visible text is the map value.
        rb.setTag(key);
        rb.setText(value);
        // An empty StateListDrawable hides the radio circle, leaving the background as the only
        // check indicator.
        rb.setButtonDrawable(new StateListDrawable());
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked buttons get the background colour and the second drawable; unchecked
                // buttons return to the red passed in as textColor.
                compoundButton.setTextColor(isChecked ? ContextCompat.getColor(context, R.color.background) : textColor);
                compoundButton.setBackground(isChecked ? ContextCompat.getDrawable(context, R.drawable.imate_button2) : ContextCompat.getDrawable(context, R.drawable.imate_button));
            }
        });
        return rb;
    }
}
