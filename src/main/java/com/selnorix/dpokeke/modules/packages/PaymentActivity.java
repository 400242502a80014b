/*
 * Shows a payment screen for one package, identified by the "package_gid" intent extra, and lets
 * the signed-in user pay for it. On create it subscribes to AuthUser, attaches a PaymentAdapter to
 * the RecyclerView and loads the package through PackagesApiClient. The adapter is then filled by
 * setPackage. Each AuthUser notification re-reads the balance into the adapter through getAccount.
 * The adapter's submit row calls back into paymentPackage. Observer registration and adapter data
 * are released in onDestroy.
 */
package com.selnorix.dpokeke.modules.packages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.modules.packages.adapters.PaymentAdapter;
import com.selnorix.dpokeke.modules.packages.api.PackagesApiClient;
import com.selnorix.dpokeke.modules.packages.handlers.PackagesResponseHandler;
import com.selnorix.dpokeke.modules.packages.models.Package;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class PaymentActivity extends BaseActivity implements Observer {

    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;

    private RecyclerView mPaymentForm;

    /**
     * The balance is read here, when the activity object is built, so the account row can show it
     * before any AuthUser notification arrives; a null value makes the adapter show "...".
     */
    private PaymentAdapter adapter = new PaymentAdapter(this, getAccount());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below runs only when checkUserLogin(true) returns true.
        if (checkUserLogin(true)) {
            // Registering here pairs with deleteObserver in onDestroy; until then AuthUser keeps a
            // reference to this activity.
            AuthUser.getInstance().load().addObserver(this);

            mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
            mPaymentForm.setHasFixedSize(true);
            mPaymentForm.setAdapter(adapter);
            // This must follow findViewById and setAdapter, because the span lookup reads the
            // adapter back from mPaymentForm.
            setRecyclerViewLayout();

            String packageGid = getIntent().getStringExtra("package_gid");
            // A missing or empty extra sends the user to MainActivity instead of requesting a
            // package.
            if (packageGid != null && !packageGid.isEmpty()) {
                populateData(packageGid);
            } else {
                Base.getInstance().startApplicationActivity("MainActivity");
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    private void setRecyclerViewLayout() {
        int ORIENTATION = getResources().getConfiguration().orientation;
        int ORIENTATION_LAYOUT = getResources().getConfiguration().orientation;

        // Both constants are 1, so the grid has a single column in either orientation.
        int COLUMN =
                (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) ?
                        ((ORIENTATION_LAYOUT == Configuration.ORIENTATION_LANDSCAPE)?
                                COLUMN_OF_PORTRAIT : COLUMN_OF_PORTRAIT) :
                        ((ORIENTATION_LAYOUT == Configuration.ORIENTATION_LANDSCAPE)?
                                COLUMN_OF_LANDSCAPE : COLUMN_OF_LANDSCAPE);

        final GridLayoutManager manager = new GridLayoutManager(this, COLUMN, GridLayoutManager.VERTICAL, false);
        mPaymentForm.setLayoutManager(manager);
        // Account, name and submit rows span the full width; service and cost rows take one column
        // each.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                PaymentAdapter mAdapter = (PaymentAdapter) mPaymentForm.getAdapter();
                if (!mAdapter.isAccount(position) && !mAdapter.isName(position) && !mAdapter.isSubmit(position)) {
                    return 1;
                } else {
                    return manager.getSpanCount();
                }
            }
        });
    }

    private void populateData(String packageGid) {
        showProgress(true);
        // The progress indicator shown above is hidden in both callbacks, whether the request
        // succeeds or fails.
        PackagesApiClient.getInstance().getPackage(packageGid, new PackagesResponseHandler() {
            @Override
            public void onSuccess(Package mPackage) {
                if (PaymentActivity.this != null) {
                    showProgress(false);
                    // setPackage copies the package's services into the adapter and rebuilds the
                    // list, so the service, cost and submit rows are bound only from this point.
                    adapter.setPackage(mPackage);
                }
            }

            @Override
            public void onFailure(String[] strings) {
                if (PaymentActivity.this != null) {
                    showProgress(false);
                    showMessages(strings);
                }
            }
        });
    }

    /**
     * Called by the adapter's submit button with the gid of the loaded package.
     */
    public void paymentPackage(String packageGid) {
        showProgress(true);
        PackagesApiClient.getInstance().payment(packageGid, new PackagesResponseHandler() {
            @Override
            public void onSuccess(String[] strings) {
                if (PaymentActivity.this != null) {
                    showProgress(false);
                    showMessages(strings);
                    // After a successful payment the server messages are shown and the app moves
                    // to MainActivity; a failure keeps the user on this screen.
                    Base.getInstance().startApplicationActivity("MainActivity");
                }
            }

            @Override
            public void onFailure(String[] strings) {
                if (PaymentActivity.this != null) {
                    showProgress(false);
                    showMessages(strings);
                }
            }
        });
    }

    // Balance comes from the optional users_payments module, looked up by reflection
    public Double getAccount() {
        // Returns null without touching reflection when the users_payments module is not active.
        if (!Arrays.asList(Base.getActiveModules()).contains("users_payments")) return null;
        try {
            Class accountClass = Class.forName("com.selnorix.dpokeke.modules.users_payments.models.Account");
            Method getValue = accountClass.getDeclaredMethod("getValue");

            // The null receiver means getValue is called as a static method.
            return (Double) getValue.invoke(null);
        } catch (ClassNotFoundException e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        } catch (NoSuchMethodException e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        } catch (IllegalAccessException e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        } catch (InvocationTargetException e) {
            Base.crashReport(e, CrashLoggingLevel.ERROR);
        }

        // Reached after any of the four reflection failures has been reported, so callers get null
        // and the account row shows "...".
        return null;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Each AuthUser change re-reads the balance; setAccount then rebinds every row.
        adapter.setAccount(getAccount());
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langPages = super.setLangs();
        // The title is looked up under "page_payment", with the current title passed alongside the
        // key.
        getSupportActionBar().setTitle(langPages.get("page_payment", getTitle().toString()));
        return langPages;
    }

    @Override
    protected void onDestroy() {
        // Removing the observer first stops update from reaching this activity while it is being
        // torn down.
        AuthUser.getInstance().deleteObserver(this);
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
