/*
 * Points the push-messaging broadcast receiver at the intent service whose class name is returned
 * below.
 */
package com.king.petrescuesaga;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver
{
    @Override
    public String getGCMIntentServiceClassName(Context context)
    {
        return GCMIntentService.class.getName();
    }
}
