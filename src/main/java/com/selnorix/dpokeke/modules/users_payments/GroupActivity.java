/*
 * Shows one access group, named by the "group_gid" intent extra, and lets the user buy one of its
 * periods from their account balance. onCreate binds the views, builds a confirmation dialog and
 * wires the Buy button, then populateData fetches the group page and fills the name, the
 * description, the period spinner and the list of modules the group grants. Choosing a spinner
 * entry stores that period's id and price in currentPeriodId and currentPrice, which the Buy
 * button and the dialog's confirm button read later. When the balance is below the price the user
 * is sent to top up; otherwise confirming posts a payment and then opens ServicesActivity on its
 * group tab.
 */
package com.selnorix.dpokeke.modules.users_payments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.api.models.ApiMessage;
import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Messages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

public class GroupActivity extends BaseActivity {
    /**
     * The group gid is appended to this path, so each request fetches the page of exactly one
     * group.
     */
    private String getGroupMethod = "access_permissions/groupPage/";
    private String buyGroupMethod = "access_permissions/payment";
    private ArrayList<Map<String,Object>> periodArray = new ArrayList<>();
    /**
     * periodStrArray, periodPriceArray and periodIdArray are parallel lists filled in one loop, so
     * index i in each describes the same period, and a spinner position indexes all three.
     */
    private ArrayList<String> periodStrArray = new ArrayList<>();
    private ArrayList<String> periodPriceArray = new ArrayList<>();
    private ArrayList<String> periodIdArray = new ArrayList<>();
    /**
     * Id of the period chosen in the spinner; while it is empty the confirm button sends no
     * request.
     */
    private String currentPeriodId = "";
    /**
     * Holds the selected period's price as text; the Buy button parses it as a double to compare
     * with the balance, and does nothing while it is empty.
     */
    private String currentPrice = "";
    private TextView tvName, tvDescription;
    private Spinner periodSpinner;
    private ListView lvList;
    private String mGroupGid;
    private Button buyBtn;
    /**
     * Built once in onCreate and shown again on every Buy press that the balance covers.
     */
    private AlertDialog.Builder ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGroupGid = getIntent().getStringExtra("group_gid");
        // Without a group gid no view is bound, no listener is set and no request is made; only
        // the error message appears.
        if ((mGroupGid != null) && (!mGroupGid.isEmpty())) {
            // activity content initialization
            tvName = (TextView) findViewById(R.id.tvName);
            tvDescription = (TextView) findViewById(R.id.tvDescription);
            periodSpinner = (Spinner) findViewById(R.id.periodSpinner);
            buyBtn = (Button) findViewById(R.id.buyBtn);
            lvList = (ListView) findViewById(R.id.lvList);

            // alert dialog
            ad = new AlertDialog.Builder(GroupActivity.this);
            ad.setMessage(LanguagePages.getInstance().get("text_payment_approve","Do you really want to buy this group?"));
            final String btnOk = LanguagePages.getInstance().get("btn_ok","Ok");
            String btnCancel = LanguagePages.getInstance().get("action_cancel");
            ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    // send request to buy selected group
                    if (!currentPeriodId.equals("")) {
                        RequestParams params = new RequestParams();
                        params.put("send", "1");
                        params.put("group_gid", mGroupGid);
                        params.put("period_id", currentPeriodId);
                        // The pay system is fixed to "account", which matches the Buy button: it
                        // only opens this dialog when the balance covers the price.
                        params.put("pay_system_gid","account");
                        ApiClient.getInstance().post(buyGroupMethod, params, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                                if (GroupActivity.this != null) {
                                    // error
                                    for (ApiMessage _error : error) {
                                        Messages.getInstance().add(_error.getText());
                                    }

                                    // success
                                    for (ApiMessage _success : success) {
                                        Messages.getInstance().add(_success.getText());
                                    }

                                    // Analytics
                                    try {
                                        // A tracking failure is only reported at WARNING level, so
                                        // it never stops the navigation below.
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Event")
                                                .setAction("Membership bought: " + mGroupGid)
                                                .build());
                                    } catch (Exception e) {
                                        Base.crashReport(e, CrashLoggingLevel.WARNING);
                                    }

                                    // Whatever messages came back, a reply leads to
                                    // ServicesActivity with select_group set, so it opens on the
                                    // memberships tab.
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("select_group", true);
                                    Base.getInstance().startModuleActivity("users_payments","ServicesActivity", bundle);
                                }
                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {
                                if (GroupActivity.this != null) {
                                    // A failed request only queues a generic "Error" message; the
                                    // user stays on this screen.
                                    Messages.getInstance().add("Error");
                                }
                            }
                        });
                    }
                }
            });
            ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            // Back or a touch outside the dialog just dismisses it, and no request is sent.
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentPrice stays empty until the spinner reports a selection, so pressing
                    // Buy before the group data arrives does nothing.
                    if (currentPrice.isEmpty()) return;
                    // The price text is parsed and compared with the balance. Example: balance 5.0
                    // and price "9.99" open GooglePaymentActivity with this group's gid; balance
                    // 10.0 shows the confirmation dialog.
                    if (AuthUser.getInstance().getAccount() < Double.parseDouble(currentPrice)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("group_gid", mGroupGid);
                        Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                    } else  ad.show();
                }
            });

            // retrieve group data
            populateData();
        } else {
            showMessage("Error! Group not defined!");
        }
    }

    /**
     * Posts to getGroupMethod plus the gid with empty parameters and reads the "data" map of the
     * reply. Name, description, periods and access each sit in their own try block, so one
     * malformed field is reported and the others are still shown.
     */
    private void populateData() {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getGroupMethod + mGroupGid, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (GroupActivity.this != null) {
                    Log.d("Group activity", "Group = " + response);
                    @SuppressWarnings("unchecked")
                    Map<String,Object> data = (Map<String,Object>)response.get("data");
                    // A missing or empty data map shows "Error data!" and leaves every view blank.
                    if ((data != null) && (!data.isEmpty())) {
                        // set group name
                        try {
                            final String name = (String)data.get("name");
                            tvName.setText(name);
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        // set group description
                        try {
                            final String description = (String)data.get("description");
                            tvDescription.setText(description);
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        // set group period
                        try {
                            // "periods" is read as a list of maps, each with period_str, price and
                            // id. If an exception stops the loop, the periods added before it stay
                            // in the lists.
                            periodArray = (ArrayList<Map<String,Object>>) data.get("periods");
                            for (final Map<String,Object> periodItem: periodArray) {
                                String _periodStr = (String)periodItem.get("period_str");
                                // Html.fromHtml turns any markup or entities in the period text
                                // into plain text for the spinner.
                                String periodStr = Html.fromHtml(_periodStr).toString();
                                periodStrArray.add(periodStr);

                                // The price is taken through toString, so a number from the parsed
                                // reply becomes text such as "9.99". That text is shown on the
                                // button and parsed again when Buy is pressed.
                                String priceStr = periodItem.get("price").toString();
                                periodPriceArray.add(priceStr);

                                String periodId = (String)periodItem.get("id");
                                periodIdArray.add(periodId);
                            }
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }
                        // The spinner shows periodStrArray, so spinner positions match the indices
                        // of the id and price lists.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(GroupActivity.this, android.R.layout.simple_spinner_item, periodStrArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        periodSpinner.setAdapter(adapter);
                        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // The same position selects the period's id and price from the
                                    // parallel lists.
                                    currentPeriodId = periodIdArray.get(position);
                                    currentPrice = periodPriceArray.get(position);

                                    // "USD" is the label used when the settings hold no "currency"
                                    // entry.
                                    String abbr = "USD";
                                    if (Settings.getInstance().getProperties().containsKey("currency")) {
                                        abbr = String.valueOf(((Map<String,Object>)Settings.getInstance().getProperties().get("currency")).get("abbr"));
                                    }
                                    // The label is built with no space before the currency.
                                    // Example: price "9.99" with abbr "USD" gives "Write off
                                    // 9.99USD".
                                    buyBtn.setText(LanguagePages.getInstance().get("btn_write_off","Write off")+" "+currentPrice+abbr);
                                } catch (Exception e) {
                                    Base.crashReport(e, CrashLoggingLevel.ERROR);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        // Selects the first period, so that once the spinner reports it the id,
                        // price and button label are filled without any user action.
                        periodSpinner.setSelection(0);

                        // set group permissions
                        try {
                            // "access" maps each module key to a map with is_available, name and
                            // description; only the values are used.
                            final Map<String,Object> accessModules = (Map<String,Object>)data.get("access");
                            ArrayList<ListElement> elementArrayList = new ArrayList<>();
                            for (Map.Entry<String,Object> entry: accessModules.entrySet()) {
                                Map<String,Object> module = (Map<String,Object>)entry.getValue();

                                String isAvailable = module.get("is_available").toString();
                                // is_available is compared as text, so both "0" and "0.0" (a
                                // number parsed as a double) hide the module; any other value,
                                // such as "1.0", lists it.
                                if (!isAvailable.equals("0.0") && !isAvailable.equals("0")) {
                                    String name = (String)module.get("name");
                                    String description = (String)module.get("description");
                                    ListElement listElement = new ListElement(name, description);
                                    elementArrayList.add(listElement);
                                }
                            }

                            ListAdapter listAdapter = new ListAdapter(GroupActivity.this, elementArrayList);
                            lvList.setAdapter(listAdapter);
                        } catch (Exception e) {
                            // Any failure while building the list is logged at PARSE level, and
                            // the list then stays as it was.
                            Base.crashReport(e, CrashLoggingLevel.PARSE);
                        }
                    } else {
                        showMessage("Error data!");
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                if (GroupActivity.this != null) {
                    // Shows the error that Base holds for the last API call instead of the reply's
                    // content.
                    showMessages(Base.getApiError());
                }
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_group;
    }

    @Override
    public boolean isBackNavigation(){
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close this screen: it always opens ServicesActivity on its
        // memberships tab.
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_group", true);
        Base.getInstance().startModuleActivity("users_payments","ServicesActivity", bundle);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // Uses the localized "title_buy_group" text, falling back to the title the activity
        // already has.
        this.getSupportActionBar().setTitle(languagePages.get("title_buy_group", getTitle().toString()));

        return languagePages;
    }

    /**
     * One row of the permissions list: a module's name and description.
     */
    private class ListElement {
        public String name;
        public String description;

        public ListElement(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    private class ListAdapter extends ArrayAdapter<ListElement> {
        public ListAdapter(Context context, ArrayList<ListElement> listElements) {
            super(context, R.layout.permission_item, listElements);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ListElement element = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // The row is inflated only when there is no recycled view, and then both text
                // fields are overwritten for the current item.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, null);
            }

            // Populate the data into the template view using the data object
            ((TextView)convertView.findViewById(R.id.item_name)).setText(element.name);
            ((TextView)convertView.findViewById(R.id.item_description)).setText(element.description);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
