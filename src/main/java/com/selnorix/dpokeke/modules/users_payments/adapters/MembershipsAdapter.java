/*
 * Shows memberships as cards in a RecyclerView, each with a name, a description and either an
 * "Active" label or a tap target. onBindViewHolder decides which from the membership's purchased
 * and default flags and the static MembershipsFragment.isPurchasedGroup. Tapping an eligible card
 * opens the users_payments GroupActivity with the membership's gid. updateData appends to the
 * existing rows, so replacing the list means calling clearData first.
 */
package com.selnorix.dpokeke.modules.users_payments.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.users_payments.MembershipsFragment;
import com.selnorix.dpokeke.modules.users_payments.R;
import com.selnorix.dpokeke.modules.users_payments.models.Membership;

import java.util.ArrayList;

public class MembershipsAdapter extends RecyclerView.Adapter<MembershipsAdapter.ViewHolder> {

    private ArrayList<Membership> mDataset = new ArrayList<>();
    private int count = 0;

    public MembershipsAdapter() {
        // Adds nothing; it only sets the count to 0 and notifies.
        updateData(new ArrayList<Membership>(), 0);
    }

    @Override
    public MembershipsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.membership_card, parent, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MembershipsAdapter.ViewHolder holder, final int position) {
        CardViewHolder mHolder = (CardViewHolder) holder;

        final Membership membership = mDataset.get(position);

        mHolder.mName.setText(membership.getName());
        mHolder.mDescription.setText(membership.getDescription());
        // Purchased is compared as the string "true", and a null value throws. A purchased
        // membership always shows "Active". A recycled card drops the previous row's click handler.
        mHolder.mCard.setOnClickListener(null);
        if(membership.getPurchased().equals("true")){
            mHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
            mHolder.mPurchasedGroup.setVisibility(View.VISIBLE);

        }else {
            // A membership that is neither purchased nor the default hides the label and becomes
            // tappable. A null default flag throws here.
            if(!membership.getDefault().equals("1")) {
                mHolder.mPurchasedGroup.setVisibility(View.GONE);
                mHolder.mCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putString("group_gid", membership.getGid());
                        Base.getInstance().startModuleActivity("users_payments", "GroupActivity", extras);
                    }
                });
            }else if (membership.getDefault().equals("1")&&!MembershipsFragment.isPurchasedGroup){
                mHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
                mHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
            }else {
                mHolder.mPurchasedGroup.setVisibility(View.GONE);
            }
        }

        // Reapplied on every bind so each card fills the list's width and wraps its height.
        mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The default type is the same for every position, so onCreateViewHolder always builds a
        // CardViewHolder.
        return super.getItemViewType(position);
    }

    /**
     * Appends rather than replaces: calling it with three memberships and then two leaves five
     * rows. The count argument is only stored.
     */
    public void updateData(ArrayList<Membership> data, int count) {
        this.count = count;

        for (Membership membership: data) {
            mDataset.add(membership);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the rows without notifying, so the list refreshes only on a later updateData or
     * notify call.
     */
    public void clearData() {
        mDataset.clear();
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private TextView mName;
        private TextView mDescription;
        private TextView mPurchasedGroup;
        private ImageButton mPay;
        private RelativeLayout mCard;

        CardViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.membership_name);
            mDescription = (TextView) itemView.findViewById(R.id.membership_description);
            mPurchasedGroup = (TextView) itemView.findViewById(R.id.tvPurchasedGroup);
            mPay = (ImageButton) itemView.findViewById(R.id.pay);
            mCard = (RelativeLayout) itemView.findViewById(R.id.membership_box);
        }
    }
}
