/*
 * A worker thread with its own Looper that tracks pending waits by id and shows one status-bar
 * busy notification once any wait outlasts its delay. The public methods only post messages to
 * this thread's handler, so the map and the notification state are changed on this thread alone.
 * Each add schedules a timer message, and when that timer fires the entry is flagged as on. After
 * every handled message except quit, the map is scanned: the notification is shown if any entry is
 * on and cancelled if none is. Until run() has created the handler, the methods return -1 or do
 * nothing, so start() must be called first.
 */
package com.ixbeno.dartplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WaitCursor extends Thread {

	/* Message types */
	private final int ADD_CURSOR_CMD 				= 1;
	private final int REMOVE_CURSOR_CMD 			= 2;
	private final int TIMER_CURSOR_CMD 				= 3;
	private final int QUIT_THREAD_CMD 				= 4;
	private final int FLUSH_ALL_THREAD_CMD 			= 5;

	/**
	 * A fixed id, so notify and cancel always act on the same single notification.
	 */
	private final int BUSY_NOTIFICATION_ID = 1369;

	/* States data */
	public class WaitInfo {
    	WaitInfo (Context c, int i, int w,  String s) { id=i; message=s; context = c; atWhen = w; }
    	public Context context;
    	public String message;
    	public int id;
    	/**
    	 * Becomes true when this entry's own timer fires while it is still the entry stored for
    	 * its id.
    	 */
    	public boolean on = false;
        int atWhen;
	}

	/**
	 * 0 while no busy notification is posted, 1 while one is.
	 */
	private int m_waiter = 0;
	private NotificationManager m_NM = null;
	private HashMap<Integer,  WaitInfo> m_cursors = new HashMap<Integer,  WaitInfo>();
	private Handler m_msgHandler;
	private Context m_appContext = null;

    /**
     * Each PendingIntent wraps a fresh copy of this empty Intent.
     */
    private Intent DUMMY_PENDING_INTENT;

    public WaitCursor(Context appContext) {
    	m_appContext = appContext;
        DUMMY_PENDING_INTENT = new Intent ();
    }

    /**
     * API call to start waiting
     * @param atWhen delay in milliseconds after which the wait cursor is shown if the command has not completed.
     * @param message  message displayed to the user
     * @return 0 on success, -1 on failure
     */
    public int addWait(Context context, int id, int atWhen, String message) {
    	// The handler is null until run() has prepared the looper.
    	if (m_msgHandler == null)
    		return -1;
    	else {
    		WaitInfo waitInfo = new WaitInfo (context, id, atWhen, message);
    		// The entry travels in obj. Its timer is scheduled later on the worker thread, not by
    		// the caller.
    		Message msg = m_msgHandler.obtainMessage(ADD_CURSOR_CMD, 0, 0, waitInfo);
    		return m_msgHandler.sendMessage(msg)?0:-1;
    	}
    }

    
    public int removeWait(int id) {
    	if (m_msgHandler == null)
    		return -1;
    	else {
    		// The id travels in arg1.
    		Message msg = m_msgHandler.obtainMessage(REMOVE_CURSOR_CMD, id, 0, null);
    		return m_msgHandler.sendMessage(msg)?0:-1;
    	}
    }
    
    public void flushAll() {
    	if (m_msgHandler != null)
    		m_msgHandler.sendEmptyMessage(FLUSH_ALL_THREAD_CMD);
    }
    
    /**
     * Once the looper quits, later sendMessage calls return false, so addWait and removeWait then
     * report -1.
     */
    public void stopProcessing() {
    	if (m_msgHandler != null)
    		m_msgHandler.sendEmptyMessage(QUIT_THREAD_CMD);
    }

	@Override
	public void run() {
        // Must come before the Handler is created on this thread's looper.
        Looper.prepare ();
        m_msgHandler = new Handler (Looper.myLooper ()) {
            @Override
            public void handleMessage (Message msg) {
            	
            	switch (msg.what) {
            	
                case ADD_CURSOR_CMD:	{
            		WaitInfo info = (WaitInfo) msg.obj;
            		// An existing entry with the same id is replaced. An older timer message for
            		// that id carries the old entry, so it leaves the new one alone.
            		m_cursors.put(info.id, info);
            		Message msgOut = m_msgHandler.obtainMessage(TIMER_CURSOR_CMD, info.id, 0, info);
            		// For example, atWhen 500 posted at uptime 10000 fires at 10500.
            		m_msgHandler.sendMessageAtTime(msgOut, SystemClock.uptimeMillis() + info.atWhen);             		
            	}
                break;
                
                case REMOVE_CURSOR_CMD: {
                	// If this comes before the timer fires, the timer finds no entry and nothing
                	// is shown. If the entry was already on, the scan below cancels the
                	// notification unless another entry is on.
                	m_cursors.remove (msg.arg1);
                }
                break;
                
                case TIMER_CURSOR_CMD: {
                	WaitInfo info = m_cursors.get(msg.arg1);
                	// The identity check makes a timer from a replaced entry do nothing.
                	if (info != null && info == msg.obj)
                		info.on = true;
                }
                break;
                
                case QUIT_THREAD_CMD: { 
                	if (m_waiter != 0 && m_NM != null) {
    	                m_NM.cancel(BUSY_NOTIFICATION_ID);
    	                m_waiter = 0;
                	}
                	m_cursors.clear();
                	// The return skips the display scan, since the notification is already
                	// cancelled and the map is empty.
                	Looper.myLooper().quit();
                	return;
                }
                
                case FLUSH_ALL_THREAD_CMD: { 
                	if (m_waiter != 0 && m_NM != null) {
    	                m_NM.cancel(BUSY_NOTIFICATION_ID);
    	                m_waiter = 0;
                	}
                	// With the map empty, the scan below finds no entry on and leaves the
                	// notification off.
                	m_cursors.clear();                     	
                }
                break;
            }

            	/* Display cursor if one must be displayed */
            	boolean on = false;
            	String message=null;
            	Context context = null;
            	// The first entry that is on, in HashMap iteration order (unspecified), supplies
            	// the message and context.
            	Iterator<Map.Entry<Integer, WaitInfo>> i = m_cursors.entrySet ().iterator ();
            	while (i.hasNext ()) {
            		Map.Entry<Integer,  WaitInfo> e = i.next ();
                	WaitInfo info = e.getValue();
                	if (info.on) {
            			on = true;
            			message  = info.message;
            			context = info.context;
            			break;
            		}
            	}
        	
            	if (on == true) {
            		// The notification is built only once. While it is shown, entries that turn on
            		// later do not change its text.
            		if (m_waiter == 0) {
                        Notification notification = new Notification(R.drawable.dart_busy ,"wait...",  System.currentTimeMillis ());
                        // Uses the context of the chosen entry. FLAG_ACTIVITY_NEW_TASK is set on
                        // the copied intent.
                        PendingIntent pi = PendingIntent.getActivity(context, 0,  new Intent (DUMMY_PENDING_INTENT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                        notification.setLatestEventInfo(m_appContext, "...", message, pi);
                        if (m_NM == null)
                            m_NM = (NotificationManager) m_appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        m_NM.notify(BUSY_NOTIFICATION_ID, notification);
                        m_waiter = 1;
            		}
            	} else if (m_waiter != 0 && m_NM != null) {
                    m_NM.cancel(BUSY_NOTIFICATION_ID);
                    m_waiter = 0;
                }
            }
        };
        // Blocks this thread and handles messages until QUIT_THREAD_CMD quits the looper.
        Looper.loop ();
	}
	
}
