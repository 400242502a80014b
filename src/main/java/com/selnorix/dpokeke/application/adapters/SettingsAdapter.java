/*
 * Lists settings names and maps a tapped row to a screen. The row's position picks the screen,
 * shifted by one when the users module is active, so the first row then opens the user's own
 * profile. setData appends names and redraws. The order of names supplied must match the switch
 * below.
 */
package com.selnorix.dpokeke.application.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.dpokeke.application.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder>{
    private final int TYPE_ITEM = 0;
    private ArrayList<String> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mNameView;
        private RelativeLayout mCardView, mCardLayout;
        ViewHolder(View itemView) {
            super(itemView);
            mNameView = (TextView) itemView.findViewById(R.id.name);
            mCardView = (RelativeLayout) itemView.findViewById(R.id.settings_box);
            mCardLayout = (RelativeLayout) itemView.findViewById(R.id.settings_layout);
        }
    }
    public SettingsAdapter() {
        mDataset = new ArrayList<>();
    }

    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);
        return new SettingsAdapter.ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(SettingsAdapter.ViewHolder holder, final int position) {
        holder.mNameView.setText(mDataset.get(position));
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the users module active, position 0 becomes -1 (profile) and position 3
                // becomes 2 (language). Without it, position 0 opens change email. Any adjusted
                // value outside -1 to 4 does nothing.
                int adjustedPosition = position;
                if (Arrays.asList(Base.getActiveModules()).contains("users")) {
                    adjustedPosition--;
                }
                switch (adjustedPosition) {
                    case -1:
                        Base.getInstance().startModuleActivity("users","MyProfileActivity");
                        break;
                    case 0:
                        Base.getInstance().startModuleActivity("users","ChangeEmailActivity");
                        break;
                    case 1:
                        Base.getInstance().startModuleActivity("users","ChangePasswordActivity");
                        break;
                    case 2:
                        Base.getInstance().startApplicationActivity("LanguageActivity");
                        break;
                    case 3:
                        Base.getInstance().startApplicationActivity("FeedbackActivity");
                        break;
                    case 4:
                        Base.getInstance().startModuleActivity("users","LogoutActivity");
                        break;
                }
            }
        });
        // Each row's inner layout is forced to full width and content height.
        holder.mCardLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }
    public boolean isFooter(int position) {
        return position == mDataset.size();
    }
    /**
     * Appends to the existing names rather than replacing them; call clearData first to start a
     * fresh list.
     */
    public void setData(String [] data) {
        for (String name : data) {
            mDataset.add(name);
        }
        notifyDataSetChanged();
    }
    /**
     * Does not notify the RecyclerView; the following setData call redraws.
     */
    public void clearData() {
        mDataset.clear();
    }
}
