/*
 * Shows a feedback screen prefilled with app and device details. The send button hands that text,
 * plus a prompt, to the system chooser as an email to the address in R.string.feedback_email.
 * getActivityLayout supplies the layout and setLangs the translated labels. onCreate looks up
 * views right after super.onCreate, so the layout must already be set by then.
 */
package com.selnorix.dpokeke.application;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;

public class FeedbackActivity extends BaseActivity {

    /**
     * A fixed subject that is not passed through LanguagePages.
     */
    private String messageSubject = "Dating Pro Native 2017 app feedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvMessage = (TextView) findViewById(R.id.messageText);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Both stay null if the package lookup fails, and the text then shows "null" for them.
        String versionName = null;
        String versionCode = null;

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode =  String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Built once per onCreate and declared final so the click listener can capture it. The
        // user's own text goes after this block.
        final String messageText =
                "--------------------- \n" +
                        "App Version: "+versionName+"\n" +
                        "Code Version: "+versionCode+"\n" +
                        "SDK Version: "+Build.VERSION.SDK + "\n" +
                        "Android version: "+Build.VERSION.RELEASE + "\n" +
                        "Device: " + Build.DEVICE + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "Product: " + Build.PRODUCT + "\n" +
                        "Display: "+Build.DISPLAY+"\n" +
                        "Density(dpi): "+dm.densityDpi+"\n" +
                        "Screen resolution: "+ dm.widthPixels + "*" + dm.heightPixels + "\n" +
                        "Hardware: "+Build.HARDWARE+"\n" +
                        "Processor(cores): "+Runtime.getRuntime().availableProcessors()+"\n" +
                        "Manufacturer: "+Build.MANUFACTURER+"\n" +
                        "User: "+Build.USER+"\n" +
                        "--------------------- \n";

        tvMessage.setText(messageText);

        Button sendMsgBtn = (Button) findViewById(R.id.sendMsgBtn);
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The type set below replaces this data, so the chooser matches on the rfc822
                // type.
                emailIntent.setData(Uri.parse("mailto"));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);
                String msgText = messageText + "Type your message below.\n";
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                emailIntent.setType("message/rfc822");
                // The chooser title is translated, falling back to the string resource.
                startActivity(Intent.createChooser(emailIntent, LanguagePages.getInstance().get("action_send_email", getString(R.string.action_send_email)) ));
            }
        });
    }

    @Override
    public int getActivityLayout()
    {
        return R.layout.content_feedback;
    }

    @Override
    public boolean isBackNavigation()
    {
        return true;
    }

    @Override
    protected LanguagePages setLangs()
    {
        // Sets the action bar title and button label from LanguagePages with resource fallbacks.
        // The action bar and sendMsgBtn must already exist when this runs.
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(
                languagePages.get("text_feedback", getString(R.string.text_feedback))
        );

        Button btnSend = (Button) findViewById(R.id.sendMsgBtn);
        btnSend.setText(
                languagePages.get("btn_send", getString(R.string.btn_send))
        );

        return languagePages;
    }

}
