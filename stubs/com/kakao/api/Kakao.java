/*
 * Stand-in for the Kakao SDK client (a sign-in service, not rebuilt and not served by any
 * registry). It keeps the login state and tokens in memory and answers each call at once through
 * the handler it is given, with JSON made from the call's arguments and that state: the signed-in
 * account and its friends are what `account`, `appFriends` and `friends` hold. Calls made while
 * logged out get an error with status STATUS_NOT_LOGGED_IN.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NOT_LOGGED_IN = -400;
    public static final int STATUS_INVALID_REQUEST = -500;
    public static final int STATUS_CANCELED = -777;

    /**
     * The service's side: the account that login signs in (null: none) and its friends; a null
     * list is left out of the friends response.
     */
    public static JSONObject account;
    public static List<JSONObject> appFriends = new ArrayList<>();
    public static List<JSONObject> friends = new ArrayList<>();
    /** Each message the service accepted, as echoed to the sender. */
    public static final List<JSONObject> sentMessages = new ArrayList<>();

    public interface KakaoTokenListener {
        void onSetTokens(String accessToken, String refreshToken);
    }

    private final String clientId;
    private KakaoTokenListener tokenListener;
    private String accessToken;
    private String refreshToken;

    public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
        this.clientId = clientId;
    }

    public void setTokenListener(KakaoTokenListener listener) {
        tokenListener = listener;
    }

    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public boolean hasTokens() {
        return accessToken != null && refreshToken != null;
    }

    private void storeTokens(String access, String refresh) {
        setTokens(access, refresh);
        if (tokenListener != null) {
            tokenListener.onSetTokens(access, refresh);
        }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    private boolean refuseLoggedOut(KakaoResponseHandler handler) {
        if (hasTokens() && account != null) {
            return false;
        }
        handler.onError(401, STATUS_NOT_LOGGED_IN, json("error", "not logged in"));
        return true;
    }

    public void login(Activity activity, KakaoResponseHandler handler) {
        authorize(handler);
    }

    /** Signs the service's account in and hands the new tokens to the token listener. */
    public void authorize(KakaoResponseHandler handler) {
        handler.onStart();
        if (account == null) {
            handler.onError(401, STATUS_NOT_LOGGED_IN, json("error", "no account for client " + clientId));
            return;
        }
        storeTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        handler.onComplete(200, STATUS_SUCCESS, json("access_token", accessToken, "refresh_token", refreshToken));
    }

    /** A login finished in another activity: RESULT_OK signs in, anything else is a cancel. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
            KakaoResponseHandler handler) {
        if (resultCode == Activity.RESULT_OK) {
            authorize(handler);
        } else {
            handler.onError(0, STATUS_CANCELED, json("error", "login canceled"));
        }
    }

    public void logout(KakaoResponseHandler handler) {
        if (!refuseLoggedOut(handler)) {
            storeTokens(null, null);
            handler.onComplete(200, STATUS_SUCCESS, new JSONObject());
        }
    }

    /** Removes the account from the service: later logins find none. */
    public void unregister(KakaoResponseHandler handler) {
        if (!refuseLoggedOut(handler)) {
            String userId = account.optString("user_id");
            account = null;
            storeTokens(null, null);
            handler.onComplete(200, STATUS_SUCCESS, json("user_id", userId));
        }
    }

    public void localUser(KakaoResponseHandler handler) {
        if (!refuseLoggedOut(handler)) {
            handler.onComplete(200, STATUS_SUCCESS, account);
        }
    }

    public void friends(KakaoResponseHandler handler) {
        if (!refuseLoggedOut(handler)) {
            handler.onComplete(200, STATUS_SUCCESS,
                    json("app_friends_info", appFriends == null ? null : new JSONArray(appFriends),
                            "friends_info", friends == null ? null : new JSONArray(friends)));
        }
    }

    /** Accepts a message to a friend of the account, and echoes it. */
    public void sendMessage(Context context, KakaoResponseHandler handler, String receiverId, boolean directSend,
            String message, ArrayList<Map<String, String>> executeUrlInfo) {
        if (refuseLoggedOut(handler)) {
            return;
        }
        List<JSONObject> all = new ArrayList<>(appFriends);
        all.addAll(friends);
        for (JSONObject friend : all) {
            if (friend.optString("user_id").equals(receiverId)) {
                JSONArray urls = new JSONArray();
                for (Map<String, String> info : executeUrlInfo) {
                    urls.put(new JSONObject(info));
                }
                JSONObject echo = json("receiver_id", receiverId, "message", message, "executeurl", urls);
                sentMessages.add(echo);
                handler.onComplete(200, STATUS_SUCCESS, echo);
                return;
            }
        }
        handler.onError(400, STATUS_INVALID_REQUEST, json("error", "unknown receiver " + receiverId));
    }

    public void sendPaymentInfo(KakaoResponseHandler handler, String platformName, float price, String currency) {
        if (!refuseLoggedOut(handler)) {
            handler.onComplete(200, STATUS_SUCCESS, json("platform", platformName, "price", (double) price, "currency", currency));
        }
    }
}
