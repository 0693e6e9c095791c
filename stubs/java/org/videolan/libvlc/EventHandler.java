// Stand-in for the libvlc Android binding: hands player events to the registered Handlers as a
// message whose data holds the event under "event".
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    public static final int MediaPlayerPlaying = 0x104;
    public static final int MediaPlayerPaused = 0x105;
    public static final int MediaPlayerStopped = 0x106;
    public static final int MediaPlayerEndReached = 0x109;

    private static final EventHandler s_instance = new EventHandler();
    private final ArrayList<Handler> m_handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return s_instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!m_handlers.contains(handler))
            m_handlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        m_handlers.remove(handler);
    }

    synchronized void callback(int event) {
        for (Handler h : m_handlers) {
            Bundle b = new Bundle();
            b.putInt("event", event);
            Message msg = Message.obtain(h);
            msg.setData(b);
            msg.sendToTarget();
        }
    }
}
