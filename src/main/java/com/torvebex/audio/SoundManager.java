/*
 * Tracks whether a headset with a microphone is plugged in, through one static receiver for
 * headset-plug broadcasts shared by every caller. A caller registers it with a Context, reads the
 * flag through isExternalMicConnected, and unregisters it with a Context; the flag stays false
 * until a broadcast arrives.
 */
package com.torvebex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvebex.log.AppLogger;

public final class SoundManager {
	private static boolean headsetMic = false;
	private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                
            if (Intent.ACTION_HEADSET_PLUG.equals(action))
            {
                // Both extras default to -1 when absent, so a missing value counts as unplugged;
                // the flag is true only when both are positive.
                int headphones = intent.getIntExtra("state", -1);
                int mic = intent.getIntExtra("microphone", -1);
                headsetMic =  headphones > 0 && mic>0;
            }
        }
    };
    
    public static void registerReceiver(Context context) {
        try
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Failures are logged and swallowed, so the flag then keeps its last value.
            context.registerReceiver(mReceiver, filter);
        } catch(Exception e)
        {
            AppLogger.e("Can not register sound receiver", e);
        }    
    }
    
    public static void deregisterReceiver(Context context) {
        try
        {
            context.unregisterReceiver(mReceiver);
        } catch(Exception e)
        {
            AppLogger.e("Can not deregister sound receiver", e);
        }    
    }
    
    public static boolean isExternalMicConnected()
    {
        return SoundManager.headsetMic;
    }    
}
