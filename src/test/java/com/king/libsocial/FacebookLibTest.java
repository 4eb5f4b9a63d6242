/*
 * Tests FacebookLib's session, sign-in and request dialog flows. signIn and reauthorizeForPublish
 * start a login activity for result; the helpers answer it through onActivityResult or press a
 * dialog button, then idle the main looper so the posted me request runs, then call poll, which
 * hands queued results to the native side. Calls follow the order startSession, signIn, answer,
 * poll. Sign-in completion carries the six profile fields; the last three are empty because the
 * answered profile leaves them out.
 */
package com.king.libsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.king.AppTestRunner;
import com.king.Natives;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.FacebookNatives.class)
public class FacebookLibTest {
    private Activity activity;
    private FacebookLib lib;

    @Before
    public void setUp() {
        Natives.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lib = new FacebookLib(1);
        // The activity must be set before any session work so the login activity can be started
        // from it.
        lib.setActivity(activity);
    }

    /** Answers the login activity that the session started, as the user would. */
    public static void answerLogin(Activity activity, FacebookLib lib, boolean accept) {
        // Takes the login activity started for result, so a sign-in or reauthorization must have
        // started one first.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = null;
        if (accept) {
            Bundle profile = new Bundle();
            profile.putString("id", "1234");
            profile.putString("name", "Ana Lima");
            profile.putString("first_name", "Ana");
            // The token is built from the intent's app id, so "app1" gives "token-app1"; the
            // permissions are echoed back and the profile is what the me request later returns.
            result = new Intent().putExtra("access_token", "token-" + login.intent.getStringExtra("app_id"))
                    .putStringArrayListExtra("permissions", login.intent.getStringArrayListExtra("permissions"))
                    .putExtra("profile", profile);
        }
        // A refusal is sent as RESULT_CANCELED with no data, which the lib reports as a cancel.
        lib.onActivityResult(login.requestCode, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing reaches Natives.calls until poll delivers the queued result.
        lib.poll();
    }

    /** Presses a button of the request dialog and hands its result on. */
    public static void pressDialogButton(FacebookLib lib, int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lib.poll();
    }

    @Test
    public void signInThenRequestDialogReportsFriendIds() {
        lib.startSession("app1");
        lib.signIn(new String[] {"public_profile"});
        answerLogin(activity, lib, true);
        assertTrue(lib.isSessionValid());
        assertEquals("token-app1", lib.getAccessToken());

        // Recipient ids go in as one comma-separated string and come back unchanged in the
        // completion; the returned 1 is this lib's first request id.
        int id = lib.sendRequest("11,22", "Lives", "Send me a life", "life");
        pressDialogButton(lib, DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("signInOnComplete(1234, Ana Lima, Ana, , , )", "sendRequestOnComplete(1, 11,22)"),
                Natives.calls);
        assertEquals(1, id);
    }

    @Test
    public void cancelledLoginAndDialogReportCancel() {
        // Without an open session sendRequest returns -1 and records no call.
        assertEquals(-1, lib.sendRequest("11", "t", "m", "d"));
        lib.startSession("app1");
        lib.signIn(new String[] {"public_profile"});
        answerLogin(activity, lib, false);
        assertFalse(lib.isSessionValid());

        lib.signIn(new String[] {"public_profile"});
        answerLogin(activity, lib, true);
        lib.sendRequest("11", "t", "m", "d");
        pressDialogButton(lib, DialogInterface.BUTTON_NEGATIVE);
        // Even the positive button gives a cancel when no recipients were given; it is request 2.
        lib.sendRequest("", "t", "m", "d");
        pressDialogButton(lib, DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("signInOnCancel()", "signInOnComplete(1234, Ana Lima, Ana, , , )",
                "sendRequestOnCancel(1)", "sendRequestOnCancel(2)"), Natives.calls);
    }

    /** Answers the login activity with an error other than a cancel. */
    private void failLogin() {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel that carries an "error" extra is reported as an error, wrapped as a
        // RuntimeException, not as a cancel.
        lib.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("error", "network down"));
        shadowOf(Looper.getMainLooper()).idle();
        lib.poll();
    }

    @Test
    public void failedLoginAndReauthorizationReportError() {
        lib.startSession("app1");
        lib.signIn(new String[] {"public_profile"});
        failLogin();
        lib.signIn(new String[] {"public_profile"});
        answerLogin(activity, lib, true);
        // A failed publish reauthorization is reported through the same sign-in error callback.
        lib.reauthorizeForPublish(new String[] {"publish_actions"});
        failLogin();
        assertEquals(List.of("signInOnError(java.lang.RuntimeException: network down)",
                "signInOnComplete(1234, Ana Lima, Ana, , , )", "signInOnError(java.lang.RuntimeException: network down)"),
                Natives.calls);
    }

    @Test
    public void savedTokenReopensUntilSignOut() {
        lib.startSession("app1");
        lib.signIn(new String[] {"public_profile"});
        answerLogin(activity, lib, true);
        lib.reauthorizeForPublish(new String[] {"publish_actions"});
        answerLogin(activity, lib, true);

        // A new lib with the same app id reuses the saved token, so its session is valid right
        // after startSession.
        FacebookLib next = new FacebookLib(2);
        next.setActivity(activity);
        next.startSession("app1");
        assertTrue(next.isSessionValid());
        // With a saved token no login activity is started; idling and polling alone deliver the
        // completion, the third one after the first lib's sign-in and reauthorization.
        next.signIn(new String[] {"public_profile"});
        shadowOf(Looper.getMainLooper()).idle();
        next.poll();

        // Signing out clears the token, so the next session is not valid and a request fails with
        // Facebook error 190 as this lib's request 1.
        next.signOut();
        assertNull(next.getAccessToken());
        next.startSession("app1");
        assertFalse(next.isSessionValid());
        next.sendRequest("11", "t", "m", "d");
        next.poll();
        assertEquals(List.of("signInOnComplete(1234, Ana Lima, Ana, , , )", "signInOnComplete(1234, Ana Lima, Ana, , , )",
                "signInOnComplete(1234, Ana Lima, Ana, , , )", "sendRequestOnFacebookError(1, 190, OAuthException)"),
                Natives.calls);
    }
}
