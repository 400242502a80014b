/*
 * Tests the spam report screen: a report sent from another profile's menu is stored on the server
 * with the chosen reason and message and confirmed on the profile screen, while an empty report is
 * refused and the screen stays. Both tests wait for the reason spinner to hold three entries
 * before acting.
 */
package com.selnorix.dpokeke.modules.spam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.selnorix.Driver;
import com.selnorix.dpokeke.modules.users.ProfileActivity;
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
    @Test
    public void aReportWithTheChosenReasonIsStoredAndItsMessageShownBack() {
        Driver.signIn("anna@example.com", "anna123");
        Social.menu(Social.profile(2), R.id.action_spam);
        SpamActivity spam = Driver.follow(SpamActivity.class);
        Spinner reasons = (Spinner) spam.findViewById(R.id.reason);
        Driver.waitUntil(() -> reasons.getCount() == 3);
        // Selecting position 1 stores reason id 2, one above the spinner position.
        reasons.setSelection(1);
        ((EditText) spam.findViewById(R.id.message)).setText("Not his photo");
        spam.findViewById(R.id.send_report_button).performClick();

        ProfileActivity back = Driver.follow(ProfileActivity.class);
        Driver.waitUntil(() -> Driver.texts(back).contains("Thank you, your report has been sent"));
        synchronized (ApiServer.class) {
            List<SpamEndpoints.Report> reports = ApiServer.state().part(SpamEndpoints.Reports.class).reports;
            assertEquals(1, reports.size());
            // The report names the object by its type gid and user id 2.
            assertEquals("users_object 2", reports.get(0).typeGid + " " + reports.get(0).objectId);
            assertEquals(2, reports.get(0).reasonId);
            assertEquals("Not his photo", reports.get(0).message);
        }
    }

    @Test
    public void aRefusedReportKeepsTheScreenWithTheError() {
        Driver.signIn("anna@example.com", "anna123");
        // Opened directly with type, user id and name extras instead of through the profile menu.
        SpamActivity spam = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SpamActivity.class)
            .putExtra("type_gid", "users_object").putExtra("user_id", 2).putExtra("user_name", "Boris"));
        Driver.waitUntil(() -> ((Spinner) spam.findViewById(R.id.reason)).getCount() == 3);
        // Sending without choosing a reason or typing a message is refused, and the screen must
        // not finish.
        spam.findViewById(R.id.send_report_button).performClick();
        Driver.waitUntil(() -> Driver.texts(spam).contains("There is nothing to report"));
        assertFalse(spam.isFinishing());
    }
}
