/*
 * Screen that shows one service's details and cost in a grid and lets a logged-in user buy it.
 * onCreate checks login, sets up the RecyclerView with a PaymentAdapter, reads "service_gid" from
 * the intent extras and loads that service; without a gid it opens MainActivity instead. The
 * balance is first read by reflection from the optional users_payments module when the adapter
 * field is initialised. After that, AuthUser notifications to this observer push a new balance to
 * the adapter. The adapter calls paymentService once the user confirms. A successful payment
 * stores the server messages, sends an analytics event and opens the users_payments services
 * screen.
 */
package com.selnorix.dpokeke.modules.services;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.google.android.gms.analytics.HitBuilders;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.dpokeke.modules.services.adapters.PaymentAdapter;
import com.selnorix.dpokeke.modules.services.api.ServicesApiClient;
import com.selnorix.dpokeke.modules.services.handlers.ServicesResponseHandler;
import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class PaymentActivity extends BaseActivity implements Observer {

    /**
     * Grid column counts, chosen by setRecyclerViewLayout from the current orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 4;
    private final int COLUMN_OF_PORTRAIT = 2;

    /**
     * Public because the adapter reads it when it sends the user to GooglePaymentActivity.
     */
    public String serviceGid = "";

    /**
     * Field initialisers run during construction, before onCreate, so the reflective balance
     * lookup happens even when the login check later fails. The balance is null when that lookup
     * yields nothing.
     */
    private PaymentAdapter adapter = new PaymentAdapter(PaymentActivity.this, (Double)getAccount());
    private RecyclerView mPaymentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Проверяем авторизацию пользователя
        if(!checkUserLogin(true)){
            // A user who is not logged in gets no observer registration, list or data request.
            return;
        }
        // Registered here and removed again in onDestroy, so account changes reach update while
        // the screen exists.
        AuthUser.getInstance().addObserver(this);

        // Показ списка
        mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
        mPaymentForm.setHasFixedSize(true);
        mPaymentForm.setAdapter(adapter);
        // Must come after mPaymentForm is assigned, because setRecyclerViewLayout sets the layout
        // manager on it.
        setRecyclerViewLayout();

        // Получаем Id seriviceGid
        Bundle bundle = getIntent().getExtras();
        // The list is already set up at this point, but with no extras the screen is replaced by
        // MainActivity.
        if (bundle != null) {
            serviceGid = bundle.getString("service_gid");
        } else {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        // Отрисовка активити
        if(serviceGid == null || serviceGid.isEmpty()){
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        } else {
            populateData(serviceGid);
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

    @Override
    public void setHistory() {
        super.setHistory();
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int numberOfColumns;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRAIT;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, LinearLayoutManager.VERTICAL, false);
        mPaymentForm.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Account, name and submit rows span the full width, while parameter and cost rows
                // take one column each. Example in portrait with 3 parameters: positions 0 and 1
                // are full rows, 2 and 3 share a row, 4 and cost 5 share the next, and submit 6 is
                // full.
                final PaymentAdapter mAdapter = (PaymentAdapter) mPaymentForm.getAdapter();
                return (mAdapter.isAccount(position) || mAdapter.isName(position) || mAdapter.isSubmit(position))
                        ? manager.getSpanCount()
                        : 1;
            }
        });
    }

    // Получение данных
    private void populateData(String serviceGid) {
        // The progress indicator stays on until either callback fires.
        showProgress(true);
        ServicesApiClient.getInstance().getService(serviceGid, new ServicesResponseHandler() {
            @Override
            public void onSuccess(Service service) {
                if (PaymentActivity.this == null)
                    return;

                showProgress(false);
                // Hands the service to the adapter, which appends its admin parameters and redraws
                // every row.
                adapter.setService(service);
            }

            @Override
            public void onFailure(String[] errors) {
                if (PaymentActivity.this == null)
                    return;

                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * Finds the users_payments Account class by name and invokes its getValue with no receiver, so
     * it must be static. Returns null when the module is not active. Returns null and
     * crash-reports the error when any of the four caught reflection steps fails.
     */
    public Double getAccount() {
        Double account = null;
        // getActiveModules is wrapped in a list only to test membership of "users_payments".
        if(Arrays.asList(Base.getActiveModules()).contains("users_payments")){
            try {
                Class accountClass = Class.forName("com.selnorix.dpokeke.modules.users_payments.models.Account");
                Method method = accountClass.getDeclaredMethod("getValue");
                account = (Double)method.invoke(null);
            } catch (ClassNotFoundException e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            } catch (NoSuchMethodException e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            } catch (IllegalAccessException e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            } catch (InvocationTargetException e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            }
        }
        return account;
    }

    // Оплата услуги с немедленной активацией или без неё
    public void paymentService(final String serviceGid, boolean activateImmediately) {
        showProgress(true);
        ServicesApiClient.getInstance().payment(serviceGid, activateImmediately, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                if (PaymentActivity.this == null)
                    return;

                showProgress(false);

                // The server messages are stored in the Messages singleton rather than shown on
                // this screen.
                Messages.getInstance().set(messages);

                // Если это активация в поиске, отмечаем пользователя активным
                if (serviceGid.equals("user_activate_in_search")) {
                    AuthUser.getInstance().setActivity(true);
                }

                // A tracker failure is only logged as a warning, so the navigation below still
                // runs.
                try {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Event").setAction("Service bought: " + serviceGid).build());
                } catch (Exception e) {
                    Base.crashReport(e, CrashLoggingLevel.WARNING);
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("select_group", false);
                // ServicesActivity of users_payments opens with "select_group" set to false.
                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
            }
            @Override
            public void onFailure(String[] errors) {
                if (PaymentActivity.this == null)
                    return;

                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs(){
        LanguagePages lang = super.setLangs();
        // The title comes from the "page_payment" language entry, falling back to the current
        // title.
        getSupportActionBar().setTitle(lang.get("page_payment", getTitle().toString()));
        return lang;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every option menu item is hidden on this screen.
        for (int index = 0; index < menu.size(); index++) {
            menu.getItem(index).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer before clearing the adapter's parameter rows.
        AuthUser.getInstance().deleteObserver(this);
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    // Обновление данных аккаунта
    public void update(Observable obj, Object arg) {
        // Both arguments are ignored. The balance is read from AuthUser, not through the
        // reflective lookup used at construction.
        adapter.setAccount(AuthUser.getInstance().getAccount());
    }
}
