/*
 * Lays out the payment screen as one list: the balance card at position 0, the service name at 1,
 * one row per admin template parameter, then a cost row and a submit row. The is* position
 * predicates drive both getItemViewType and the activity's span lookup, and getItemCount is the
 * parameter count plus 4. Rows stay unbound until setService supplies the service. The balance
 * comes from the constructor and from setAccount. The submit row either sends the user to
 * GooglePaymentActivity or, after a confirmation dialog, asks the activity to pay from the
 * balance. That request includes the activate-immediately switch state.
 */
package com.selnorix.dpokeke.modules.services.adapters;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Settings;
import com.selnorix.dpokeke.modules.services.PaymentActivity;
import com.selnorix.dpokeke.modules.services.R;
import com.selnorix.dpokeke.modules.services.models.Service;
import com.selnorix.dpokeke.modules.services.models.Template;
import com.selnorix.dpokeke.modules.services.models.TemplateParameter;

import java.util.ArrayList;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_NAME = 1;
    private final int TYPE_SERVICE = 2;
    private final int TYPE_COST = 3;
    private final int TYPE_SUBMIT = 4;

    private PaymentActivity mActivity;
    /**
     * Null means the balance is unknown. The account row then shows "...", and the submit button
     * goes to GooglePaymentActivity.
     */
    private Double account = null;
    private Service mService = null;
    /**
     * Mirrors the submit switch and starts as true, matching the setChecked(true) in
     * SubmitViewHolder.
     */
    private boolean mActivateImmediately = true;
    
    /**
     * Parameter rows from setService; list position p shows element p - 2.
     */
    private ArrayList<TemplateParameter> mDataset = new ArrayList<>();

    // Constructor
    public PaymentAdapter(PaymentActivity activity, Double account) {
        mActivity = activity;
        this.account = account;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AccountViewHolder extends ViewHolder {
        private LinearLayout mCard;
        private TextView mAccount;
        private TextView mAddMoney;
        private RelativeLayout mCardView;

        AccountViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.account_card);
            mAccount = (TextView) itemView.findViewById(R.id.account);
            mAddMoney = (TextView) itemView.findViewById(R.id.services_add_money);
            mCardView = (RelativeLayout) itemView.findViewById(R.id.account_block);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        LinearLayout mCard;
        TextView mName;

        NameViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.name_card);
            mName = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        LinearLayout mCard;
        TextView mName;
        TextView mValue;

        ServiceViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.form_card);
            mName = (TextView) itemView.findViewById(R.id.name);
            mValue = (TextView) itemView.findViewById(R.id.value);            
        }
    }

    public static class CostViewHolder extends ViewHolder {
        LinearLayout mCard;
        TextView mName;
        TextView mValue;

        CostViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.form_card);
            mName = (TextView) itemView.findViewById(R.id.name);
            mValue = (TextView) itemView.findViewById(R.id.value);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {
        RelativeLayout mCard;
        Button mSubmit;
        Switch mActivateImmediately;

        SubmitViewHolder(View itemView) {
            super(itemView);
            mCard = (RelativeLayout) itemView.findViewById(R.id.submit_card);
            mActivateImmediately = (Switch) itemView.findViewById(R.id.activate_immediately);
            // Checked before any listener is attached, so this initial state does not reach
            // mActivateImmediately.
            mActivateImmediately.setChecked(true);
            mSubmit = (Button) itemView.findViewById(R.id.write_off);
        }
    }

    // Создание View
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        if (viewType == TYPE_ACCOUNT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_account_item, parent, false);
            vh = new AccountViewHolder(v);
        } else if (viewType == TYPE_NAME) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_name, parent, false);
            vh = new NameViewHolder(v);                       
        } else if (viewType == TYPE_SERVICE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
            vh = new ServiceViewHolder(v);
        } else if (viewType == TYPE_COST) {
            // Cost rows reuse the service_form layout and ServiceViewHolder, which the cost branch
            // of onBindViewHolder casts to.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
            vh = new ServiceViewHolder(v);                       
        } else if (viewType == TYPE_SUBMIT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
            vh = new SubmitViewHolder(v);
        }
        return vh;
    }

    // Присоединение данный к View
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Until setService runs, every row is inflated but left unbound, showing only its layout
        // defaults.
        if (mService != null) {

            if (isAccount(position)) {
                AccountViewHolder mHolder = (AccountViewHolder)holder;

                // Отображение иконки валюты и самого баланса
                String abbr = String.valueOf(((Map)Settings.getInstance().getProperties().get("currency")).get("abbr"));

                // The regex drops a trailing ".0" and any further zeros. A balance of 25.0 shows
                // as abbr + "25", while 12.5 stays abbr + "12.5".
                String sAccountValue = account != null ? abbr + String.valueOf(account).replaceAll("\\.0*$", "") : "...";

                mHolder.mAccount.setText(sAccountValue);

                // При нажатии на баланс запускается окно выбора платежной системы
                mHolder.mCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("service_gid", mService.getGid());
                        Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                    }
                });

                // Layout params are reset on every bind, so a recycled card always fills the
                // width.
                mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (isName(position)) {
                NameViewHolder mHolder = (NameViewHolder)holder;
                mHolder.mName.setText(mService.getName());
                mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (isService(position)) {
                ServiceViewHolder mHolder = (ServiceViewHolder)holder;

                // The offset of 2 skips the account and name rows.
                TemplateParameter data = mDataset.get(position - 2);
                mHolder.mName.setText(data.getName());
                Object value = data.getValue();
                // A parameter with a null value shows "-".
                mHolder.mValue.setText(value != null ? String.valueOf(value) : "-");

                mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (isCost(position)) {
                ServiceViewHolder mHolder = (ServiceViewHolder)holder;

                String abbr = String.valueOf(((Map)Settings.getInstance().getProperties().get("currency")).get("abbr"));
                mHolder.mName.setText(mHolder.mName.getContext().getString(R.string.field_cost));
                // The price is appended straight after the currency abbreviation, with no
                // formatting.
                mHolder.mValue.setText(abbr + mService.getPrice());

                mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (isSubmit(position)) {
                SubmitViewHolder mHolder = (SubmitViewHolder)holder;

                // Запоминаем состояние переключателя немедленной активации
                mHolder.mActivateImmediately.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        mActivateImmediately = b;
                    }
                });

                // Оплата услуги
                mHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // если баланс неизвестен или меньше цены - включаем стандартный пеймент
                        if (account == null || account < mService.getPrice()) {
                            Bundle bundle = new Bundle();
                            // This path takes the gid from the activity, while the balance card
                            // takes it from mService.
                            bundle.putString("service_gid", mActivity.serviceGid);
                            Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                        } else {
                            // Показываем алерт с информацией о списании средств
                            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                            ad.setMessage(LanguagePages.getInstance().get("text_payment_approve", "Do you really want to buy this service?"));
                            String btnOk = LanguagePages.getInstance().get("btn_ok", "Ok");
                            String btnCancel = LanguagePages.getInstance().get("action_cancel");

                            // Кнопка продолжить
                            ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    // mActivateImmediately is read when Ok is pressed, so the
                                    // switch state at that moment is the one sent.
                                    mActivity.paymentService(mService.getGid(), mActivateImmediately);
                                }
                            });
                            // Кнопка отмена
                            ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });
                            // Back or an outside touch closes the dialog without paying.
                            ad.setCancelable(true);

                            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });

                            ad.show();
                        }
                    }
                });
                mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    // Сколько элементв всего в View
    @Override
    public int getItemCount() {
        // The four fixed rows are account, name, cost and submit.
        final int ADDITIONAL_ITEM_COUNT = 4;
        return mDataset.size() + ADDITIONAL_ITEM_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position below getItemCount matches an earlier check, so the fallback is not
        // reached.
        return isAccount(position) ? TYPE_ACCOUNT
                : isName(position) ? TYPE_NAME
                : isService(position) ? TYPE_SERVICE
                : isCost(position) ? TYPE_COST
                : isSubmit(position) ? TYPE_SUBMIT
                : TYPE_ACCOUNT;
    }

    // Проверка на тип данных
    public boolean isAccount(int position) {
        // Example with 3 parameters: account is 0, name 1, services 2 to 4, cost 5 and submit 6,
        // for an item count of 7.
        return position == 0;
    }

    public boolean isName(int position) {
        return position == 1;
    }

    public boolean isService(int position) {
        return position > 1 && position < mDataset.size() + 2;
    }

    public boolean isCost(int position) {
        return position == mDataset.size() + 2;
    }

    public boolean isSubmit(int position) {
        return position == mDataset.size() + 3;
    }

    // Установка данных о сумме на счете
    public void setAccount(Double value) {
        // Rebinds every row, so the balance text and the submit decision use the new value.
        account = value;
        notifyDataSetChanged();
    }

    // Установка данных об услуге
    public void setService(Service service) {
        // Parameters are appended to whatever mDataset already holds. Only clearData empties it.
        mService = service;

        Template template = service.getTemplate();

        for (TemplateParameter data : template.getAdminData()) {
            mDataset.add(data);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        // Does not call notifyDataSetChanged, so a visible list is not redrawn by this call.
        mDataset.clear();
    }
}
