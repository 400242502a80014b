/*
 * Offers two buttons that open activities of the "payments" module: one opens PaymentActivity and
 * the other GooglePaymentActivity, both without extras.
 */
package com.selnorix.dpokeke.modules.users_payments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;

public class PaymentSystemsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button stripe = (Button) findViewById(R.id.stripe);
        Button googlePayments = (Button) findViewById(R.id.google_payments);

        stripe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("payments","PaymentActivity");
            }
        });

        googlePayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("payments","GooglePaymentActivity");
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment_systems;
    }

    @Override
    public boolean isBackNavigation(){
        // Enables back navigation for this screen in BaseActivity.
        return true;
    }
}
