/*
 * Drives a RecyclerView whose position 0 is always the account balance card, followed by rows that
 * setServices builds from the user's packages and standalone services. Each row is a HashMap
 * holding "type", "userService" and "offset", plus "package" for package rows, and adapter
 * position p reads mDataset index p - 1. getItemViewType maps a row's stored type to one of three
 * view holder classes, and onBindViewHolder fills that holder, using the offset to decide whether
 * a section heading shows. Activate clicks call AccountActivity.activateService, and updateService
 * swaps a changed service into its row by id.
 */
package com.selnorix.dpokeke.modules.users_payments.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.packages.models.UserPackage;
import com.selnorix.dpokeke.modules.services.models.UserService;
import com.selnorix.dpokeke.modules.users_payments.AccountActivity;
import com.selnorix.dpokeke.modules.users_payments.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
    private final int TYPE_ACCOUNT = 0;
    /**
     * These two values are also stored as each row's "type" entry, so isService and isPackage
     * compare against them.
     */
    private final int TYPE_SERVICE = 1;
    private final int TYPE_PACKAGE = 2;
    private AccountActivity mActivity;
    /**
     * Null makes the card show "..."; only setAccount can store null, because the constructor
     * replaces it.
     */
    private Double account = null;
    private ArrayList<HashMap<String,Object>> mDataset = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)
    public AccountAdapter(AccountActivity activity, Double account) {
        mActivity = activity;
        // A null balance becomes 0.0, so the card shows a zero amount rather than "..." until
        // setAccount is called.
        this.account = account != null ? account:0.0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        AccountAdapter.ViewHolder holder = null;

        if (viewType == TYPE_ACCOUNT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);

            // Each label comes from LanguagePages by key, falling back to the bundled string
            // resource.
            LanguagePages languagePages = LanguagePages.getInstance();
            ((TextView)v.findViewById(R.id.account_title)).setText(languagePages.get("services_your_account", mActivity.getString(R.string.text_account)));
            ((TextView)v.findViewById(R.id.services_add_money)).setText(languagePages.get("services_add_money", mActivity.getString(R.string.text_add_money)));

            holder = new AccountViewHolder(v);

        } else if (viewType == TYPE_SERVICE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_service_item, parent, false);

            holder = new ServiceViewHolder(v);

        } else if (viewType == TYPE_PACKAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_package_item, parent, false);

            holder = new PackageViewHolder(v);
        }

        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final AccountAdapter.ViewHolder holder, int position) {
        if (isAccount(position)) {
            AccountViewHolder mHolder = (AccountViewHolder) holder;

            // The abbreviation defaults to "USD" when there is no "currency" map or it has no
            // "abbr" entry.
            Map<String, Object> currency = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");
            String abbr;
            if(currency != null) {
                abbr = String.valueOf(currency.get("abbr"));
                // String.valueOf of a missing entry yields the text "null", so the missing case
                // has to be replaced after the conversion.
                if(currency.get("abbr") == null) {
                    abbr = "USD";
                }
            } else {
                abbr = "USD";
            }
            // The regex removes a trailing fraction of zeros, with no space after the prefix: 12.0
            // gives "USD12", while 12.5 stays "USD12.5".
            mHolder.mAccount.setText(account != null ? abbr+String.valueOf(account).replaceAll("\\.0*$", ""):"...");

            mHolder.mAddMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the payments module's GooglePaymentActivity by module and class name.
                    Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity");
                }
            });

            mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (isService(position)) {
            ServiceViewHolder mHolder = (ServiceViewHolder) holder;
            // Position 0 is the account card, so every data row sits one index lower in mDataset.
            final UserService userService = (UserService) mDataset.get(position - 1).get("userService");
            int offset = (int) mDataset.get(position - 1).get("offset");

            // Service rows come after all package rows and their offsets start at 0, so only the
            // first standalone service shows the services heading. The heading is set or hidden on
            // every bind because holders are recycled.
            if (offset == 0) {
                mHolder.mTitle.setText(mHolder.mTitle.getContext().getString(R.string.header_services));
                mHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                mHolder.mTitle.setVisibility(View.GONE);
            }
            mHolder.mName.setText(userService.getName());
            mHolder.mDescription.setText(userService.getDescription());

            // Exactly one of the activate button and the activated icon is visible, chosen from
            // the service's current state on each bind.
            if (!userService.isActive()) {
                mHolder.mActivate.setVisibility(View.VISIBLE);
                mHolder.mActivated.setVisibility(View.GONE);
            } else {
                mHolder.mActivate.setVisibility(View.GONE);
                mHolder.mActivated.setVisibility(View.VISIBLE);
            }
            // The listener is replaced on every bind so a recycled card always activates the
            // service of the row it now shows.
            mHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.activateService(userService);
                }
            });
            mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (isPackage(position)) {
            PackageViewHolder mHolder = (PackageViewHolder) holder;
            int offset = (int) mDataset.get(position - 1).get("offset");

            // Offsets for package rows restart at 0 for each package, so the first row of each
            // package shows its name.
            if (offset == 0) {
                // Every package row stores its package, but only the first row of each package
                // reads it.
                final UserPackage userPackage = (UserPackage) mDataset.get(position - 1).get("package");

                mHolder.mPackageName.setText(userPackage.getName());
                mHolder.mPackageName.setVisibility(View.VISIBLE);
            } else {
                mHolder.mPackageName.setVisibility(View.GONE);
            }
            final UserService userService = (UserService) mDataset.get(position - 1).get("userService");
            mHolder.mName.setText(userService.getName());
            mHolder.mDescription.setText(userService.getDescription());

            if (!userService.isActive()) {
                mHolder.mActivate.setVisibility(View.VISIBLE);
                mHolder.mActivated.setVisibility(View.GONE);
            } else {
                mHolder.mActivate.setVisibility(View.GONE);
                mHolder.mActivated.setVisibility(View.VISIBLE);
            }
            mHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.activateService(userService);
                }
            });
            mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The extra item is the account card, so an empty dataset still yields one item.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // isAccount must be tested first, because isService and isPackage read index position - 1,
        // which is -1 for position 0.
        int result = TYPE_ACCOUNT;
        if (isAccount(position)) {
            result = TYPE_ACCOUNT;
        } else if (isService(position)) {
            result = TYPE_SERVICE;
        } else if (isPackage(position)) {
            result = TYPE_PACKAGE;
        }
        return result;
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isService(int position) {
        // The "type" entry is an autoboxed Integer, so it is turned into text and parsed back
        // before comparing.
        return Integer.parseInt(String.valueOf(mDataset.get(position - 1).get("type"))) == TYPE_SERVICE;
    }

    public boolean isPackage(int position) {
        return Integer.parseInt(String.valueOf(mDataset.get(position - 1).get("type"))) == TYPE_PACKAGE;
    }

    public void setAccount(Double value) {
        account = value;

        // Rebinds every row, not only the card, because the whole dataset is reported as changed.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole list. Each service inside each package becomes a package row, then each
     * standalone service becomes a service row. The offset restarts at 0 for each package and for
     * the service rows.
     * Null arrays throw.
     */
    public void setServices(UserService[] userServices, UserPackage[] userPackages) {
        // Example: package A with two services, package B with one, and two standalone services
        // give rows A/0, A/1, B/0, S/0, S/1 (type/offset), at adapter positions 1 to 5, for an
        // item count of 6.
        mDataset.clear();

        int offset = 0;
        for (UserPackage userPackage: userPackages) {
            UserService[] packageServices = userPackage.getUserServices();
            offset = 0;

            for (UserService userService: packageServices) {
                HashMap<String,Object> hPackage = new HashMap<>();
                hPackage.put("type", TYPE_PACKAGE);
                hPackage.put("userService", userService);
                hPackage.put("package", userPackage);
                // Post-increment stores 0 for the first row, then counts up.
                hPackage.put("offset", offset++);

                mDataset.add(hPackage);
            }
        }

        offset = 0;
        for (UserService userService: userServices) {
            HashMap<String,Object> hService = new HashMap<>();
            hService.put("type", TYPE_SERVICE);
            hService.put("userService", userService);
            hService.put("offset", offset++);

            mDataset.add(hService);
        }

        notifyDataSetChanged();
    }

    /**
     * Linear scan that replaces only the first row whose service id matches. Because package rows
     * precede service rows, a service listed in both places is replaced only in its first package
     * row.
     */
    public void updateService(UserService userService) {
        for (int i = 0; i < mDataset.size(); ++i) {
            if (((UserService) mDataset.get(i).get("userService")).getId() == userService.getId()) {
                mDataset.get(i).put("userService", userService);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The rows are emptied without a notify call, so the list on screen changes only after a later
     * notify or setServices. The account card remains because the count is size + 1.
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

    public static class AccountViewHolder extends ViewHolder {
        private LinearLayout mCard;
        private TextView mAccount;
        private RelativeLayout mAddMoney;

        AccountViewHolder(View itemView) {
            super(itemView);

            mCard = (LinearLayout)itemView.findViewById(R.id.account_card);
            mAccount = (TextView)itemView.findViewById(R.id.account);
            // The whole account block is the add-money click target bound in onBindViewHolder.
            mAddMoney = (RelativeLayout)itemView.findViewById(R.id.account_block);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        LinearLayout mCard;
        TextView mTitle;
        TextView mName;
        TextView mDescription;
        TextView mActivate;
        ImageButton mActivated;

        ServiceViewHolder(View itemView) {
            super(itemView);

            mCard = (LinearLayout)itemView.findViewById(R.id.service_card);
            mTitle = (TextView)itemView.findViewById(R.id.services_title);
            mName = (TextView)itemView.findViewById(R.id.name);
            mDescription = (TextView)itemView.findViewById(R.id.description);
            mActivate = (TextView)itemView.findViewById(R.id.activate);
            mActivated = (ImageButton)itemView.findViewById(R.id.activated);
        }
    }

    public static class PackageViewHolder extends ViewHolder {
        LinearLayout mCard;
        TextView mPackageName;
        TextView mName;
        TextView mDescription;
        TextView mActivate;
        ImageButton mActivated;

        PackageViewHolder(View itemView) {
            super(itemView);

            mCard = (LinearLayout)itemView.findViewById(R.id.package_card);
            mPackageName = (TextView)itemView.findViewById(R.id.package_name);
            mName = (TextView)itemView.findViewById(R.id.name);
            mDescription = (TextView)itemView.findViewById(R.id.description);
            mActivate = (TextView)itemView.findViewById(R.id.activate);
            mActivated = (ImageButton)itemView.findViewById(R.id.activated);

        }
    }
}
