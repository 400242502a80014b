/*
 * Error screen without a toolbar whose back button opens MainActivity through Base; its content
 * comes from the content_error layout that the base activity inflates.
 */
package com.selnorix.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnorix.application.models.LanguagePages;

public class ErrorActivity extends BaseActivity {

    /**
     * Returned by isActionBar, which the base onCreate reads to hide the toolbar.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button mBackView = (Button) findViewById(R.id.btBack);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startApplicationActivity("MainActivity");
            }
        });
    }

    @Override
    public boolean isActionBar(){
        return actionBarEnabled;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_error;
    }

    protected  LanguagePages setLangs() {
        return super.setLangs();
    }
}
