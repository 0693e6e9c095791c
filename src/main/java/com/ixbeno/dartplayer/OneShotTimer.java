/*
 * Delivers a single message to a Handler once a given delay has run out, carrying a message type
 * and two integer arguments. The countdown's tick interval equals its whole length, and ticks are
 * ignored, so only the finish matters.
 */
package com.ixbeno.dartplayer;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class OneShotTimer extends CountDownTimer {

	int m_type;
	int m_data;
	int m_data2;
	Handler m_returnEventTo;
	
	public OneShotTimer(int type, int data, int data2, long millis, Handler returnEventTo) {
		super(millis, millis);
		m_type = type;
		m_data = data;
		m_data2 = data2;
		m_returnEventTo = returnEventTo;
	}

	@Override
	public void onFinish() {
		// The message's what, arg1 and arg2 come from the constructor's type, data and data2
		// arguments, and it is handled on the target Handler's own thread.
		Message msg = Message.obtain(m_returnEventTo, m_type, m_data, m_data2, null);
		if (msg == null) {
			Log.i("DJNI", "Timer can't get message from pool, msg=" + m_type + " not sent");
		}
		else {
			boolean rc = m_returnEventTo.sendMessage(msg);
			if (!rc) {
				Log.i("DJNI", "Tiemr can't send messagg=" + m_type);
			}
		}

	}

	@Override
	public void onTick(long arg0) {
		// we are single event timers we ignore ticks
	}

}
