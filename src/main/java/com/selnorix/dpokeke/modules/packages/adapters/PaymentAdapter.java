/*
 * Lays out the payment screen as one RecyclerView list whose rows all derive from the loaded
 * package. The rows are the balance row, the package name, one row per service, a cost summary and
 * a submit button. Row positions are computed from the size of mServices by the isX predicates.
 * getItemViewType, onBindViewHolder and PaymentActivity's span lookup all rely on these
 * predicates. The activity feeds data in through setAccount and setPackage, and the submit row
 * calls back into PaymentActivity.paymentPackage.
 */
package com.selnorix.dpokeke.modules.packages.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.packages.PaymentActivity;
import com.selnorix.dpokeke.modules.packages.R;
import com.selnorix.dpokeke.modules.packages.models.Package;
import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.services.models.TemplateParameter;

import java.util.ArrayList;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder to pick a layout
     * and holder class.
     */
    private final int
            TYPE_ACCOUNT = 0,
            TYPE_NAME = 1,
            TYPE_SERVICES = 2,
            TYPE_COST = 3,
            TYPE_SUBMIT = 4;

    private PaymentActivity mActivity;

    /**
     * The balance in currency units; null is shown as "...".
     */
    private Double account = null;
    private Package mPackage = null;
    /**
     * Services copied from mPackage by setPackage; its size fixes where the cost and submit rows
     * fall.
     */
    private ArrayList<Service> mServices = new ArrayList<>();

    public PaymentAdapter(PaymentActivity activity, Double account) {
        super();
        mActivity = activity;
        this.account = account;
    }

    @Override
    public PaymentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder = null;

        if (viewType == TYPE_ACCOUNT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.packages_account_item, parent, false);
            holder = new AccountViewHolder(v);
        } else if (viewType == TYPE_NAME) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_name, parent, false);
            holder = new NameViewHolder(v);
        } else if (viewType == TYPE_SERVICES) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_services, parent, false);
            holder = new ServicesViewHolder(v);
        } else if (viewType == TYPE_COST) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_form, parent, false);
            holder = new CostViewHolder(v);
        } else if (viewType == TYPE_SUBMIT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
            holder = new SubmitViewHolder(v);
        }

        // getItemViewType only returns the five known types, so one of the branches above always
        // assigns the holder.
        return holder;
    }

    @Override
    public void onBindViewHolder(PaymentAdapter.ViewHolder holder, int position) {
        if (isAccount(position)) {
            AccountViewHolder mHolder = (AccountViewHolder) holder;

            // The currency abbreviation comes from the "currency" map in the app settings and is
            // prefixed to the amount without a space.
            String abbr = String.valueOf(((Map) Settings.getInstance().getProperties().get("currency")).get("abbr"));

            // Trailing ".0" of the balance is dropped
            mHolder.mAccount.setText(account != null ? abbr + String.valueOf(account).replaceAll("\\.0*$", "") : "...");

            mHolder.mAddMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base.getInstance().startModuleActivity("users_payments", "PaymentSystemsActivity");
                }
            });
        } else if (mPackage == null) {
            // Until setPackage runs, the other rows are created but not bound, so they show their
            // layout defaults and the submit button has no listener.
        } else if (isName(position)) {
            NameViewHolder mHolder = (NameViewHolder) holder;
            mHolder.mName.setText(mPackage.getName());
        } else if (isServices(position)) {
            ServicesViewHolder mHolder = (ServicesViewHolder) holder;
            // Service rows start at position 2, so position 2 maps to mServices index 0.
            Service service = mServices.get(position - 2);
            mHolder.mName.setText(service.getName());

            TemplateParameter[] options = service.getTemplate().getAdminData();
            ArrayList<String> value = new ArrayList<>();
            // Each admin parameter is shown as "name: value" and joined with ", "; a service
            // without parameters hides the options line.
            if (options.length > 0) {
                for (TemplateParameter option: options) {
                    value.add(option.getName() + ": " + option.getValue().toString());
                }
                mHolder.mOptions.setText(TextUtils.join(", ", value));
                mHolder.mOptions.setVisibility(View.VISIBLE);
            } else {
                mHolder.mOptions.setVisibility(View.GONE);
            }
        } else if (isCost(position)) {
            CostViewHolder mHolder = (CostViewHolder) holder;

            String abbr = String.valueOf(((Map) Settings.getInstance().getProperties().get("currency")).get("abbr"));

            // The full price is the sum of the service prices as a float, e.g. 2.5 and 3 give
            // "5.5", and it is shown next to the package's own price.
            float full = 0;
            for (Service service: mPackage.getServices())
                full += service.getPrice();

            mHolder.mFull.setText(abbr + String.valueOf(full));
            mHolder.mValue.setText(abbr + String.valueOf(mPackage.getPrice()));
        } else if (isSubmit(position)) {
            SubmitViewHolder mHolder = (SubmitViewHolder) holder;
            mHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click reads mPackage when it fires, not when it is bound.
                    mActivity.paymentPackage(mPackage.getGid());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per service; with 3 services the count is 7 (0 account, 1 name,
        // 2–4 services, 5 cost, 6 submit).
        return mServices.size() + 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to the account type, though the predicates below cover every position from 0
        // to getItemCount() - 1.
        int viewType = TYPE_ACCOUNT;
        if (isAccount(position)) {
            viewType = TYPE_ACCOUNT;
        } else if (isName(position)) {
            viewType = TYPE_NAME;
        } else if (isServices(position)) {
            viewType = TYPE_SERVICES;
        } else if (isCost(position)) {
            viewType = TYPE_COST;
        } else if (isSubmit(position)) {
            viewType = TYPE_SUBMIT;
        }
        return viewType;
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isName(int position) {
        return position == 1;
    }

    public boolean isServices(int position) {
        // True for positions 2 through mServices.size() + 1, so with no services it is never true.
        return position > 1 && position < mServices.size() + 2;
    }

    public boolean isCost(int position) {
        // Directly after the last service row, e.g. position 2 when there are no services.
        return position == mServices.size() + 2;
    }

    public boolean isSubmit(int position) {
        return position == mServices.size() + 3;
    }

    public void setAccount(Double value) {
        this.account = value;
        // Rebinds every row, not only the account row.
        notifyDataSetChanged();
    }

    public void setPackage(Package value) {
        mPackage = value;
        // Services are appended to mServices, which is not cleared here.
        for (Service service: mPackage.getServices()) {
            mServices.add(service);
        }
        notifyDataSetChanged();
    }

    /**
     * Resets to the state before any package was loaded; no notify call follows, so views keep
     * their current content.
     */
    public void clearData() {
        this.mPackage = null;
        this.mServices.clear();
    }

    /**
     * Common base that lets onCreateViewHolder return any of the five row holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AccountViewHolder extends ViewHolder {

        private TextView mAccount, mAddMoney;

        AccountViewHolder(View itemView) {
            super(itemView);

            mAccount = (TextView) itemView.findViewById(R.id.account);
            mAddMoney = (TextView) itemView.findViewById(R.id.packages_add_money);
        }
    }

    public static class NameViewHolder extends ViewHolder {

        private TextView mName;

        NameViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public static class ServicesViewHolder extends ViewHolder {

        private TextView mName, mOptions;

        ServicesViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
            mOptions = (TextView) itemView.findViewById(R.id.options);
        }
    }

    public static class CostViewHolder extends ViewHolder {

        TextView mFull, mValue;

        CostViewHolder(View itemView) {
            super(itemView);

            mFull = (TextView) itemView.findViewById(R.id.full);
            mValue = (TextView) itemView.findViewById(R.id.value);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {

        Button mSubmit;

        SubmitViewHolder(View itemView) {
            super(itemView);

            // The button is found under R.id.write_off in the service_submit layout.
            mSubmit = (Button) itemView.findViewById(R.id.write_off);
        }
    }
}
