/*
 * Stand-in for the Facebook SDK's dialog host (not rebuilt). The app-request dialog is a plain
 * AlertDialog naming the recipients, with Send and Cancel: Send answers onComplete with the
 * recipients given in "to" as to[0], to[1], ...; Cancel answers onCancel. Without an open session
 * the dialog answers onFacebookError; an action it does not know answers onError.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private final String appId;
    private Session session;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
        if (!"apprequests".equals(action)) {
            listener.onError(new DialogError("unknown dialog " + action + " for app " + appId));
            return;
        }
        if (session == null || !session.isOpened()) {
            listener.onFacebookError(new FacebookError("session is not open", "OAuthException", 190));
            return;
        }
        final String to = parameters.getString("to", "");
        new AlertDialog.Builder(context)
                .setTitle(parameters.getString("title"))
                .setMessage(parameters.getString("message") + "\n" + to)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle values = new Bundle();
                        values.putString("request", Integer.toHexString(parameters.hashCode()));
                        int i = 0;
                        for (String id : to.split(",")) {
                            if (!id.trim().isEmpty()) {
                                values.putString("to[" + i++ + "]", id.trim());
                            }
                        }
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
