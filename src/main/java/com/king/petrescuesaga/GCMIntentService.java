/*
 * Handles push-messaging callbacks. Registration and unregistration set or clear the shared static
 * regId, errors are logged, and each incoming message has its extras read and logged before its
 * msg text is shown through Notifier.
 */
package com.king.petrescuesaga;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
    private static final String TAG = "GameClient:" + GCMIntentService.class.getSimpleName();
    
    /**
     * Read by other code; null until registration succeeds and null again after unregistration.
     */
    public static String regId = null;
    
    protected void onError(Context context, String err)
    {
        Log.d(TAG, String.format("Error %s", err));
    }
    
    protected void onMessage(Context context, Intent i)
    {
        Log.d(TAG, String.format("MESSAGE INTENT %s", i.toString()));
        
        String title = i.getStringExtra("title");
        String msg = i.getStringExtra("msg");
        // Set to -1 when the extra is absent, and type likewise stays -1 without its extra.
        long timestamp = i.getLongExtra("timestamp", -1);
        int type = -1;
        String typeString = i.getStringExtra("type");
        if (typeString != null)
        {
            // A non-numeric type string makes parseInt throw NumberFormatException.
            type = Integer.parseInt(typeString);
        }
        Log.d(TAG, String.format("GOT %s/%s TYPE %d TIME %d", title, msg, type, timestamp));
        
        // Only msg reaches the notification; title, type and timestamp are just logged.
        Notifier.showNotification(context, msg);
    }
    
    protected void onRegistered(Context context, String id)
    {
        Log.d(TAG, String.format("Registered %s", id));
        regId = id;
    }
    
    protected void onUnregistered(Context context, String id)
    {
        Log.d(TAG, String.format("Unregistered %s", id));
        regId = null;
    }
    
    protected boolean onRecoverableError(Context context, String id)
    {
        Log.d(TAG, String.format("ERROR %s", id));
        // The base class decides whether the error is retried.
        return super.onRecoverableError(context, id);
    }
}
