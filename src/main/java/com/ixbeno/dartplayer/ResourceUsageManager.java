/*
 * Reference-counts named resources so that a partial wake lock stays held while any resource is in
 * use, and requests transient exclusive audio focus when the "sound" resource is added. init must
 * run first, because it creates the wake lock, the Handler and the release runnable that the other
 * methods use. addResource cancels any pending release, raises the count and acquires the lock.
 * removeResource lowers the count, drops entries that reach zero, and schedules the lock release
 * after the timeout once the map is empty. clear releases the lock at once and forgets every
 * count.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;

class ResourceUsageManager implements AudioManager.OnAudioFocusChangeListener
{
	//2 min default timeout
	public static final int DEFAULT_RELEASE_WAKE_LOCK_TIMEOUT = 120000;
	
	private PowerManager m_powerManager = null;
	private int m_wakeLockTimeout = DEFAULT_RELEASE_WAKE_LOCK_TIMEOUT;
	private PowerManager.WakeLock m_wakeLock = null;
	private HashMap<String,ResourceInfo> m_resources = new HashMap<String, ResourceUsageManager.ResourceInfo>();
	private boolean m_wakeLockAcquired;
	private boolean m_audioFocusHeld;
	private Handler m_timerHandler = null;
	private Runnable m_timerRunnable = null;
	private Context m_context;
	
	public void init(Context theContext, PowerManager powerManager, int timeout)
	{
		m_context = theContext;
		// A timeout of zero keeps the 120000 ms default, and any other value replaces it.
		if(timeout != 0)
			m_wakeLockTimeout = timeout;
		m_powerManager = powerManager;
		m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"com.ixbeno.dartplayer.resource_wake_lock");
		m_wakeLockAcquired = false;
		m_audioFocusHeld = false;
		// The no-argument Handler binds to the calling thread's Looper, so init must run on a
		// thread that has one.
		m_timerHandler = new Handler();
		m_timerRunnable = new Runnable() 
		{
			@Override
			public void run() {
				// The lock is released only if nothing was added during the delay and the lock is
				// still held.
				if(m_resources.isEmpty() && m_wakeLockAcquired)
				{
					m_wakeLock.release();
					m_wakeLockAcquired = false;
				}
			}
		};
	}
	
	public void clear()
	{
		if(m_wakeLockAcquired)
		{
			m_wakeLock.release();
			m_wakeLockAcquired = false;
		}
		m_resources.clear();
	}
	
	public void addResource(String theId)
	{
		// This cancels a delayed release that is already posted, so a resource added within the
		// timeout keeps the current lock.
		m_timerHandler.removeCallbacks(m_timerRunnable);
		
		ResourceInfo existingInfo = m_resources.get(theId);
		if(existingInfo!=null)
			existingInfo.retain();
		else
		{
			existingInfo = new ResourceInfo();
			existingInfo.retain();
			m_resources.put(theId, existingInfo);
		}
		
		if(!m_wakeLockAcquired)
		{
			m_wakeLock.acquire();
			m_wakeLockAcquired = true;
		}
		
		// Focus is requested on every add of "sound", even when its count was already above zero.
		if(theId.equals("sound"))
		{
			AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) 
			{
			    // could not get audio focus
				Log.i("DJNI", "Service: can't get audio focus");
			}
			else
			{
				m_audioFocusHeld = true;
				Log.i("DJNI", "Service: audio focus achieved");
			}
		}
	}
	public void removeResource(String theId)
	{
		ResourceInfo existingInfo = m_resources.get(theId);
		if(existingInfo!=null)
		{
			existingInfo.release();
			// The entry is dropped only when its count reaches zero: for example, two adds and one
			// remove leave a count of 1, so the entry and the audio focus stay.
			if(!existingInfo.isHeld())
			{
				m_resources.remove(theId);
				if(theId.equals("sound"))
				{
					//We're removing sound too
					if(m_audioFocusHeld)
					{
						AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
						audioManager.abandonAudioFocus(this);
						m_audioFocusHeld = false;
						Log.i("DJNI", "Service: audio focus released");
					}
				}
			}
			
			// Removing an id that was never added does nothing and does not schedule a release.
			if(m_resources.isEmpty())
				m_timerHandler.postDelayed(m_timerRunnable, m_wakeLockTimeout);
		}
		
		
	}

	
	/**
	 * Counts the outstanding adds of one id, and release never lets the count go below zero.
	 */
	class ResourceInfo
	{
		public int m_instanceCount;
		
		public ResourceInfo() 
		{
			m_instanceCount = 0;
		}
		public boolean isHeld()
		{
			return m_instanceCount>0;
		}
		
		public void retain()
		{
			m_instanceCount++;
		}
		
		public void release()
		{
			if(m_instanceCount>0)
				m_instanceCount--;
		}
	}

@Override
	public void onAudioFocusChange(int theChange) 
	{
		Log.i("DJNI", "Service: audio focus change to " + theChange);
	}
}
