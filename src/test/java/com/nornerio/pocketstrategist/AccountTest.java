/*
 * Drives MainActivity's account features end to end through the host's find and settle helpers,
 * against a stub identity server started on a free port before each test and stopped after it.
 * Each click settles the worker and main looper, so the status line already holds the job's result
 * when a test reads it, and signIn chains Send code and Verify email using the dev code the stub
 * returns.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.nornerio.identityapi.IdentityApiStub;
import com.sun.net.httpserver.HttpServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The same preferences file MainActivity opens, so the URL written here reaches it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("pocket-strategist", Context.MODE_PRIVATE);
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port.
        server = IdentityApiStub.start(0);
        launch("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void launch(String url) {
        // commit writes synchronously, so the URL is in place before the activity is built.
        prefs.edit().putString("identity_api_url", url).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void type(String hint, String text) {
        ((EditText) AppHost.find(activity, hint)).setText(text);
    }

    private void click(String label) throws Exception {
        AppHost.find(activity, label).performClick();
        AppHost.settle(activity);
    }

    private String status() {
        return activity.status.getText().toString();
    }

    private void signIn() throws Exception {
        type("Email", "ana@example.com");
        click("Send code");
        // The code must be exactly six digits; group 1 is typed into the Code field.
        Matcher sent = Pattern.compile("Code sent by email to ana@example.com, valid until \\S+\\. Dev code: (\\d{6})").matcher(status());
        assertTrue(status(), sent.matches());
        type("Code", sent.group(1));
        click("Verify email");
    }

    @Test
    public void sendCodeAndVerifyEmailKeepTheSession() throws Exception {
        // Read before the relaunch below, which must keep the same id.
        String installId = prefs.getString("install_id", "");
        type("Email", "ana@example.com");
        click("Send code");
        type("Code", "not-it");
        click("Verify email");
        // A failed call shows the server's error and detail, joined by a colon, in the status
        // line.
        assertEquals("invalid_code: Unknown challenge or wrong code", status());
        signIn();
        assertEquals("Signed in as ana@example.com", status());
        assertTrue(prefs.getString("access_token", "").startsWith("at_"));
        assertTrue(prefs.getString("device_id", "").startsWith("dev_"));
        launch("http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals(installId, prefs.getString("install_id", ""));
    }

    @Test
    public void verifyWithoutASessionIsAFailedSignIn() throws Exception {
        // This server answers ok with no tokens, and no Send code ran, so the challenge id sent is
        // empty.
        try (CastIdentityClientTest.FakeServer fake = new CastIdentityClientTest.FakeServer(200, "{\"ok\": true}")) {
            launch(fake.url());
            click("Verify email");
            assertEquals("Sign-in failed: the server gave no session.", status());
        }
    }

    @Test
    public void feedbackIsReviewedThenSentUnderTheFeedbackConsent() throws Exception {
        signIn();
        type("Describe the problem", "The reply was too long");
        click("Include room excerpt");
        click("Send feedback");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String preview = shadowOf(dialog).getMessage().toString();
        assertTrue(preview.contains("\"note\": \"The reply was too long\""));
        assertTrue(preview.contains("\"room_excerpt\": true"));
        // find searches the showing dialog first, so this clicks the dialog's Send, not the
        // activity's.
        click("Send");
        assertTrue(status(), status().startsWith("Feedback sent: eb_"));
    }

    @Test
    public void dataRequestsAreFiled() throws Exception {
        signIn();
        click("Request my data");
        assertTrue(status().startsWith("Data request (export): dr_"));
        click("Delete my data");
        assertTrue(status().startsWith("Data request (delete): dr_"));
    }

    @Test
    public void privateModeRecordsThePermissionOnlyWhenSignedIn() throws Exception {
        // The first click turns private mode on without a session, so no job runs and the status
        // stays empty; after sign-in the second click turns it off, which records the permission
        // as granted.
        click("Private mode");
        assertEquals("", status());
        signIn();
        click("Private mode");
        assertEquals("Personal Data Net permission granted", status());
    }
}
