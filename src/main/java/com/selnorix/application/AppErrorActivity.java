/*
 * Screen offering a refresh button that reruns Base initialization and, on success, opens the
 * activity named "MainActivity". The progress indicator is shown before the call and hidden in
 * both outcomes. On failure the errors are ignored and the user stays here to press again. The
 * action bar is turned off for this screen.
 */
package com.selnorix.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.LanguagePages;

public class AppErrorActivity extends BaseActivity {

    /**
     * Never changed, so isActionBar always reports false.
     */
    private boolean actionBarEnabled = false;
    private Button mRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRefresh = (Button) findViewById(R.id.btRefresh);
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppErrorActivity.this.showProgress(true);

                // This handler overrides the no-argument onSuccess and onFailure(String[]), not
                // the map-based callbacks.
                Base.getInstance().init(new MobileResponseHandler(){

                    @Override
                    public void onSuccess(){
                        AppErrorActivity.this.showProgress(false);
                        Base.getInstance().startApplicationActivity("MainActivity");

                    }

                    @Override
                    public void onFailure(String[] errors){
                        AppErrorActivity.this.showProgress(false);

                    }

                });

            }
        });

    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_app_error;
    }

    @Override
    public boolean isActionBar() {
        return actionBarEnabled;
    }

    @Override
    protected LanguagePages setLangs(){
        // Returns the parent's language pages unchanged.
        return super.setLangs();
    }

}
