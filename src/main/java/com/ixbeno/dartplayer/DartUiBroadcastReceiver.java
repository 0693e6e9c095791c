package com.ixbeno.dartplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Hands the headset broadcasts that BluetoothControl registers for back to it: SCO audio state
 * changes and vendor-specific headset events.
 */
class DartUiBroadcastReceiver extends BroadcastReceiver
{
    static final String VENDOR_HEADSET_EVENT = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";

    private BluetoothControl m_control;

    DartUiBroadcastReceiver(BluetoothControl control) { m_control = control; }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action))
        {
            m_control.onScoChange(intent);
        }
        else if (VENDOR_HEADSET_EVENT.equals(action))
        {
            m_control.onPlantronicsEvent(intent);
        }
    }
}
