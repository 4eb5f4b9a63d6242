/*
 * Stand-in for the Facebook SDK 3 session (a sign-in service, not rebuilt). Opening for read or
 * reauthorizing starts the login activity (action LOGIN_ACTION) for a result; the result handed to
 * onActivityResult opens the session with the token, permissions and profile that it carries
 * (extras "access_token", "permissions", "profile"), or fails it: with the result's "error" extra
 * when it has one, else as cancelled. The token and the
 * profile are cached per app id in SharedPreferences, so a later session loads them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Login here makes no network call: whatever activity answers LOGIN_ACTION supplies the token,
 * permissions and profile, and they are taken as given. Only the callback of the latest open or
 * reauthorize request hears a state change, and only from startLogin or onActivityResult. In the
 * SDK, by contrast, the session's status callbacks hear each state change.
 */
public class Session {
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String CACHE = "com.facebook.TokenCache";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final SharedPreferences cache;
    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final List<String> permissions = new ArrayList<>();
    Bundle profile;
    private StatusCallback pendingCallback;

    private Session(Context context, String applicationId) {
        this.applicationId = applicationId;
        cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        if (cache.getString(applicationId + ".token", null) != null) {
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class ReauthorizeRequest extends OpenRequest {
        public ReauthorizeRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /** Opens with the cached token, without UI. */
    public void open() {
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            accessToken = cache.getString(applicationId + ".token", null);
            profile = new Bundle();
            for (String key : new String[] {"id", "name", "first_name", "last_name", "link", "username"}) {
                profile.putString(key, cache.getString(applicationId + ".profile." + key, null));
            }
            state = SessionState.OPENED;
        }
    }

    public void openForRead(OpenRequest request) {
        startLogin(request, SessionState.OPENING);
    }

    public void reauthorizeForPublish(ReauthorizeRequest request) {
        startLogin(request, state);
    }

    private void startLogin(OpenRequest request, SessionState during) {
        state = during;
        pendingCallback = request.callback;
        Intent login = new Intent(LOGIN_ACTION)
                .putExtra("app_id", applicationId)
                .putStringArrayListExtra("permissions", new ArrayList<>(request.permissions));
        request.activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
        if (during == SessionState.OPENING) {
            pendingCallback.call(this, state, null);
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || pendingCallback == null) {
            return false;
        }
        StatusCallback callback = pendingCallback;
        pendingCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            if (!isOpened()) {
                state = SessionState.CLOSED_LOGIN_FAILED;
            }
            String error = data == null ? null : data.getStringExtra("error");
            callback.call(this, SessionState.CLOSED_LOGIN_FAILED, error != null ? new RuntimeException(error)
                    : new FacebookOperationCanceledException("login cancelled"));
            return true;
        }
        boolean wasOpen = isOpened();
        accessToken = data.getStringExtra("access_token");
        for (String permission : data.getStringArrayListExtra("permissions")) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        if (data.getBundleExtra("profile") != null) {
            profile = data.getBundleExtra("profile");
        }
        state = wasOpen ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
        SharedPreferences.Editor editor = cache.edit().putString(applicationId + ".token", accessToken);
        for (String key : profile.keySet()) {
            editor.putString(applicationId + ".profile." + key, profile.getString(key));
        }
        editor.apply();
        callback.call(this, state, null);
        return true;
    }

    /**
     * This clears every key in the shared token cache, those of other app ids included, and tells
     * no callback that the session closed, whereas the SDK notifies the session's status callbacks
     * of the closed state.
     */
    public void closeAndClearTokenInformation() {
        cache.edit().clear().apply();
        accessToken = null;
        profile = null;
        permissions.clear();
        state = SessionState.CLOSED;
    }
}
