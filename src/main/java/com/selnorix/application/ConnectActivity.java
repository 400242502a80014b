/*
 * Screen without a toolbar that shows a connect button; a tap opens MainActivity only when Utils
 * reports an internet connection, and otherwise does nothing.
 */
package com.selnorix.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.util.Utils;

public class ConnectActivity extends BaseActivity {
    /**
     * Read only by the isActionBar override, which the base onCreate calls to hide the toolbar.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        Button mConnectView = (Button) findViewById(R.id.btConnect);
        mConnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Utils.isConnectedToInternet()) {
                    Base.getInstance().startApplicationActivity("MainActivity");
                }
            }

        });

    }

    @Override
    public boolean isActionBar(){
        return actionBarEnabled;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_connect;
    }

    /**
     * Delegates unchanged to the base version, which refreshes the options menu.
     */
    protected  LanguagePages setLangs() {
        return super.setLangs();
    }
}
