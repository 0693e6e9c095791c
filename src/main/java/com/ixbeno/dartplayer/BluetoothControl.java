/*
 * Routes the owning DartUI activity's audio over Bluetooth SCO and reacts to headset broadcasts.
 * start() builds the intent filter and the receiver once, and resume() and pause() then register
 * and unregister that pair with the activity, so start() must come first. toggle() switches
 * between starting SCO and restoring the audio mode saved when it started, and finishUp() performs
 * only the stopping half. SCO state changes become toasts, and a repeated vendor headset button
 * press is passed on to the master's m_dServer.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

class BluetoothControl
{
    static final String BUTTON_EVENT = "BUTTON";

    private DartUI m_master = null;
    /**
     * Set when SCO is requested, not when the link reports connected, so isConnected() and the
     * menu text show the requested state.
     */
    private boolean m_scoOn = false;
    /**
     * Audio mode read just before switching to MODE_IN_COMMUNICATION, so stopping can put the
     * device back as it was.
     */
    private int m_amStartingMode = 0;
    private final IntentFilter m_broadcastIntentFilter = new IntentFilter();
    private DartUiBroadcastReceiver m_broadcastReceiver;
    /**
     * Uptime in ms of the previous button command 3; it starts at 0, so the first press after
     * creation compares against the whole uptime and does not fire.
     */
    private long m_lastPttButton = 0;
    /**
     * Stays false until the first toggle(), so a DISCONNECTED state received before the user ever
     * acted is not announced.
     */
    private boolean m_calledOnce = false;

    BluetoothControl(DartUI master) { m_master = master; }

    public boolean available() { return true; }

    public boolean isConnected() { return m_scoOn; }

    /**
     * The label offers the opposite of the current request state: "Disable" while SCO is
     * requested, otherwise "Enable".
     */
    public String getMenuString()
    {
        String ret;
        if (m_scoOn)
        {
            ret = "Disable Bluetooth";
        }
        else
        {
            ret = "Enable Bluetooth";
        }
        return ret;
    }

    /**
     * Must run before resume(), which registers the receiver created here with this filter.
     */
    public void start()
    {
        m_broadcastIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        m_broadcastIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        m_broadcastIntentFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        m_broadcastReceiver = new DartUiBroadcastReceiver(this);
    }

    public void resume() { m_master.registerReceiver(m_broadcastReceiver, m_broadcastIntentFilter); }

    /**
     * Only valid after resume(): Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    public void pause() { m_master.unregisterReceiver(m_broadcastReceiver); }

    /**
     * Undoes the enable path of toggle(): routing off, SCO stopped, then the saved audio mode is
     * restored.
     */
    public void finishUp()
    {
        if (m_scoOn)
        {
            AudioManager am = (AudioManager)m_master.getSystemService(Context.AUDIO_SERVICE);
            am.setBluetoothScoOn(false);
            m_scoOn = false;
            // Balances the start request, connected or still connecting
            am.stopBluetoothSco();
            am.setMode(m_amStartingMode);
        }
    }

    /**
     * Does nothing but toast when SCO is unavailable outside a call; otherwise stops or starts
     * depending on m_scoOn, and in every case marks that the user has acted.
     */
    public void toggle()
    {
        AudioManager am = (AudioManager)m_master.getSystemService(Context.AUDIO_SERVICE);
        if (!am.isBluetoothScoAvailableOffCall())
        {
            Toast.makeText(m_master, "No Bluetooth", Toast.LENGTH_LONG).show();
        }
        else if (m_scoOn)
        {
            Toast.makeText(m_master, "Stopping...", Toast.LENGTH_SHORT).show();
            am.setBluetoothScoOn(false);
            m_scoOn = false;
            // Balances the start request, connected or still connecting
            am.stopBluetoothSco();
            am.setMode(m_amStartingMode);
        }
        else
        {
            Toast.makeText(m_master, "Starting...", Toast.LENGTH_SHORT).show();
            // Must be read before setMode below, otherwise the restore on stop would bring back
            // MODE_IN_COMMUNICATION.
            m_amStartingMode = am.getMode();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setBluetoothScoOn(true);
            m_scoOn = true;
            am.startBluetoothSco();
        }
        m_calledOnce = true;
    }

    public void onScoChange(Intent intent)
    {
        // A missing extra reads as 0, which matches SCO_AUDIO_STATE_DISCONNECTED.
        int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", 0);
        String msg = null;
        switch (state)
        {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED : { if (m_calledOnce) { msg = "Bluetooth Disconnected"; }; break; }
            case AudioManager.SCO_AUDIO_STATE_CONNECTED : { msg = "Bluetooth Connected"; break; }
            case AudioManager.SCO_AUDIO_STATE_CONNECTING : {  msg = "Bluetooth Connecting..."; break; }
            case AudioManager.SCO_AUDIO_STATE_ERROR : { msg = "Bluetooth ERROR"; break; }
            default : { msg = "Error"; break; }
        }
        if (msg != null)
        {
            Toast.makeText(m_master, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void onPlantronicsEvent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        Object[] args = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
        // args[0] must be a String and args[1] a value whose text parses as an int; other event
        // types are ignored.
        if (((String)args[0]).equals(BluetoothControl.BUTTON_EVENT))
        {
            int cmdId = Integer.parseInt(args[1].toString());
            if (3 == cmdId)
            {
                long now = SystemClock.uptimeMillis();
                // Fires on the second of two presses less than 1000 ms apart: presses at 5000 and
                // 5700 fire (700 ms), and a third at 7000 does not (1300 ms). Every press updates
                // the timestamp, so three quick presses fire twice.
                if (1000 > now - m_lastPttButton) { m_master.m_dServer.pttSpecificEvent(); }
                m_lastPttButton = now;
            }
        }
    }
}
