/*
 * Stand-in for the Facebook SDK 3 Graph request (the Graph service is not rebuilt): the me request
 * answers with the profile that the session's login gave, or with an error when the session is not
 * open.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** Answers later on the main thread, as the SDK's async requests do. */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session == null || !session.isOpened() || session.profile == null) {
                    callback.onCompleted(null, new Response("session is not open"));
                } else {
                    callback.onCompleted(user(session.profile), new Response(null));
                }
            }
        });
    }

    private static GraphUser user(final Bundle profile) {
        return new GraphUser() {
            public String getId() { return profile.getString("id"); }
            public String getName() { return profile.getString("name"); }
            public String getFirstName() { return profile.getString("first_name"); }
            public String getLastName() { return profile.getString("last_name"); }
            public String getLink() { return profile.getString("link"); }
            public String getUsername() { return profile.getString("username"); }
        };
    }
}
