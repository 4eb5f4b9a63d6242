/*
 * Tests KakaoLib against the Kakao double, whose static account, appFriends, friends and
 * sentMessages fields stand for the service's data. Each test clears recorded calls, rebuilds the
 * account and logs in through loggedIn, which sets the static activity hook, builds the lib, calls
 * login and moves the main looper 2 s ahead so the login chain runs. The login callback lists app
 * friends first, then other friends marked "(not in app)".
 */
package com.king.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.kakao.api.Kakao;
import com.king.AppTestRunner;
import com.king.Natives;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.KakaoNatives.class)
public class KakaoLibTest {
    private KakaoLib lib;

    /**
     * Builds one user record; the image URL and hashed id are derived from the id, so each user's
     * fields differ.
     */
    static JSONObject user(String id, String nickname) throws Exception {
        return new JSONObject().put("user_id", id).put("nickname", nickname)
                .put("profile_image_url", "http://img/" + id).put("hashed_talk_user_id", "h" + id)
                .put("message_blocked", false);
    }

    /** The service's account with one app friend and one friend who has not joined the app. */
    public static void setUpAccount() throws Exception {
        // The Kakao fields are static and tests change them, so every test rebuilds them from
        // scratch.
        Kakao.account = user("100", "Mina");
        Kakao.appFriends = new ArrayList<>();
        Kakao.friends = new ArrayList<>();
        Kakao.sentMessages.clear();
        Kakao.appFriends.add(user("200", "Joon"));
        Kakao.friends.add(user("-300", "Hana"));
    }

    /** As the engine starts it: the activity hook, then login, whose chain runs after 2 s. */
    public static KakaoLib loggedIn() {
        // The activity hook is static and must be set before the lib is built and login is called.
        KakaoLib.CCSActivity = Robolectric.buildActivity(Activity.class).setup().get();
        KakaoLib lib = new KakaoLib(1, "client", "secret");
        lib.login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return lib;
    }

    @Before
    public void setUp() throws Exception {
        Natives.calls.clear();
        setUpAccount();
        lib = loggedIn();
    }

    @Test
    public void loginDeliversTokenUserAndFriends() {
        assertEquals(List.of("loginOnComplete(true, Mina, [Joon, Hana (not in app)])"), Natives.calls);
        Natives.calls.clear();

        lib.sendTextMessage("Help me!", "200", "game://help");
        assertEquals(List.of("sendMessageOnComplete()"), Natives.calls);
        assertEquals("Help me!", Kakao.sentMessages.get(0).optString("message"));
    }

    @Test
    public void savedTokensSkipLoginAndLogoutClearsThem() {
        Natives.calls.clear();
        // A second lib logs in from the tokens the first one saved and reports the same
        // completion.
        KakaoLib again = loggedIn();
        assertEquals(List.of("loginOnComplete(true, Mina, [Joon, Hana (not in app)])"), Natives.calls);

        again.logout();
        assertNull(again.getAccessToken());
        // The second logout, with tokens already cleared, fails with -400; it is the third call,
        // after the login and the first logout's one callback.
        again.logout();
        assertEquals("logoutOnError(-400)", Natives.calls.get(2));
    }

    @Test
    public void profilesWithoutImageAndResponseWithoutAppFriendsStillLogIn() {
        Kakao.account.remove("profile_image_url");
        Kakao.friends.get(0).remove("profile_image_url");
        // With no app-friend list the login still succeeds and lists only the other friend.
        Kakao.appFriends = null;
        Natives.calls.clear();
        loggedIn();
        assertEquals(List.of("loginOnComplete(true, Mina, [Hana (not in app)])"), Natives.calls);
    }

    @Test
    public void unknownReceiverAndUnregisteredAccountReportErrors() {
        Natives.calls.clear();
        // An unknown receiver id gives -500; after unregister both sending and logging in fail
        // with -400.
        lib.sendTextMessage("hi", "999", "game://");
        lib.unregister();
        lib.sendTextMessage("hi", "200", "game://");
        loggedIn();
        assertEquals(List.of("sendMessageOnError(-500)", "unregisterOnComplete()", "sendMessageOnError(-400)",
                "loginOnError(-400)"), Natives.calls);
    }
}
