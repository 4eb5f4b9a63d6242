/*
 * Tests push handling: a broadcast reaches the manifest's receiver, which starts GCMIntentService,
 * and deliver runs that service through Robolectric. The service works on its own thread, so tests
 * poll with await. A message becomes a notification, a registration id is kept in the static
 * GCMIntentService.regId, and an unregistration or error leaves it null.
 */
package com.king.petrescuesaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.king.AppTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // regId is static and outlives each test, so it is reset first.
        GCMIntentService.regId = null;
    }

    /** Sends the push broadcast to the manifest's receiver and runs the service it starts. */
    public static void deliver(Application app, String action, String key, String value) {
        // The category is the app's package name, which the receiver's filter must match.
        Intent push = new Intent(action).addCategory(app.getPackageName()).putExtra(key, value);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have started exactly GCMIntentService for delivery to go on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services itself, so the service is created and given
        // start id 1 by hand.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    /** The intent service works on its own thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike the looper-idling polls elsewhere, this only sleeps, since the service thread
        // needs no main looper.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void messageIsShownAsNotification() throws Exception {
        // The "msg" extra becomes the notification text, with the title "Back end".
        deliver(app, "com.google.android.c2dm.intent.RECEIVE", "msg", "Your lives are full");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your lives are full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Back end", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void registrationKeepsIdAndUnregistrationClearsIt() throws Exception {
        deliver(app, "com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
        await(() -> "reg-1".equals(GCMIntentService.regId));

        // An "unregistered" extra clears the kept registration id.
        deliver(app, "com.google.android.c2dm.intent.REGISTRATION", "unregistered", "reg-1");
        await(() -> GCMIntentService.regId == null);
    }

    @Test
    public void registrationErrorIsLoggedWithoutId() throws Exception {
        deliver(app, "com.google.android.c2dm.intent.REGISTRATION", "error", "ACCOUNT_MISSING");
        String tag = "GameClient:GCMIntentService";
        // An "error" extra is logged as "Error " plus its value under this tag, and no id is kept.
        await(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals("Error ACCOUNT_MISSING")));
        assertNull(GCMIntentService.regId);
    }
}
