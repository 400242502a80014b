package com.selnorix.dpokeke.modules.spam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.selnorix.Driver;
import com.selnorix.dpokeke.application.FeedbackActivity;
import com.selnorix.dpokeke.modules.friendlist.Social;
import com.selnorix.server.ApiServer;
import com.selnorix.server.AppRunner;
import com.selnorix.server.SpamEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppRunner.class)
public class SpamActivityTest {
    /** The extras that a photo's report puts in. */
    private static Intent report(int objectId) {
        return new Intent(RuntimeEnvironment.getApplication(), SpamActivity.class)
            .putExtra("type_gid", "media_object").putExtra("object_id", objectId)
            .putExtra("user_id", 2).putExtra("user_name", "Boris");
    }

    @Test
    public void aReportWithTheChosenReasonIsStoredAndItsMessageShownBack() {
        Driver.signIn("anna@example.com", "anna123");
        Driver.launch(FeedbackActivity.class);
        SpamActivity spam = Driver.launch(report(7));
        Spinner reasons = (Spinner) spam.findViewById(R.id.reason);
        Driver.waitUntil(() -> reasons.getCount() == 3);
        reasons.setSelection(1);
        ((EditText) spam.findViewById(R.id.message)).setText("Not his photo");
        spam.findViewById(R.id.send_report_button).performClick();

        FeedbackActivity back = Driver.follow(FeedbackActivity.class);
        assertEquals(7, back.getIntent().getIntExtra("media_id", 0));
        Driver.waitUntil(() -> Driver.texts(back).contains("Thank you, your report has been sent"));
        synchronized (ApiServer.class) {
            List<SpamEndpoints.Report> reports = ApiServer.state().part(SpamEndpoints.Reports.class).reports;
            assertEquals(1, reports.size());
            assertEquals(2, reports.get(0).reasonId);
            assertEquals("Not his photo", reports.get(0).message);
        }
    }

    @Test
    public void aRefusedReportKeepsTheScreenWithTheError() {
        Driver.signIn("anna@example.com", "anna123");
        SpamActivity spam = Driver.launch(report(0));
        Driver.waitUntil(() -> ((Spinner) spam.findViewById(R.id.reason)).getCount() == 3);
        spam.findViewById(R.id.send_report_button).performClick();
        Driver.waitUntil(() -> Driver.texts(spam).contains("There is nothing to report"));
        assertFalse(spam.isFinishing());
    }
}
