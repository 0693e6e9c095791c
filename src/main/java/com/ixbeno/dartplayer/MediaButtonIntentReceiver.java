/*
 * Turns each press or release of the headset hook button into a command intent for DartService,
 * carrying the up/down state, a click count of 1 and whether the key event was cancelled; the
 * receiver ignores all other media keys.
 */
package com.ixbeno.dartplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    		// Only the headset hook key is handled, and both its down and up events go to the
    		// service, so other media keys reach any later receivers untouched.
    		if (KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode()) {
    			boolean isUp = (keyEvent.getAction() == KeyEvent.ACTION_UP);
    			Log.i("DJNI", "MediaButtonIntentReceiver: PTT " + ((isUp)?"up":"down") + " event");
    			
    			Intent anonIntent = new Intent(context, DartService.class);
    			anonIntent.putExtra("com.ixbeno.dartplayer.command", 5);
    			anonIntent.putExtra("com.ixbeno.dartplayer.ptt.up", isUp);
    			anonIntent.putExtra("com.ixbeno.dartplayer.ptt.clicks", 1);
    			// FLAG_CANCELED is set on a key event whose press was cancelled, so the service
    			// can tell an aborted press from a real release.
    			anonIntent.putExtra("com.ixbeno.dartplayer.ptt.canceled",
    					(keyEvent.getFlags() & KeyEvent.FLAG_CANCELED) != 0);
    			context.startService(anonIntent);
    			// abortBroadcast is allowed only for ordered broadcasts; here it stops
    			// lower-priority receivers from also acting on the handled hook press.
    			if (isOrderedBroadcast()) abortBroadcast();
    		}
        }
	}

}
