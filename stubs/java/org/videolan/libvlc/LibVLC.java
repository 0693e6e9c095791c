// Stand-in for the libvlc Android binding: no decoder and no video output. It reports Playing on
// playMRL and Stopped on stop to the registered handlers, as the real player does once the media
// starts and stops; the settings calls have nothing to set.
package org.videolan.libvlc;

import android.content.Context;
import android.view.Surface;

public class LibVLC {
    private static LibVLC s_instance;

    private boolean m_playing;

    public static synchronized LibVLC getInstance() {
        if (null == s_instance)
            s_instance = new LibVLC();
        return s_instance;
    }

    public void init(Context context) throws LibVlcException {
        if (null == context)
            throw new LibVlcException("no context");
    }

    public void destroy() {
        stop();
        synchronized (LibVLC.class) {
            s_instance = null;
        }
    }

    public void setVout(int vout) {}

    public void setHardwareAcceleration(int hardwareAcceleration) {}

    public void eventVideoPlayerActivityCreated(boolean created) {}

    public void attachSurface(Surface surface, IVideoPlayer player) {}

    public void detachSurface() {}

    /** The options this instance adds to every media: none in this stand-in. */
    public String[] getMediaOptions(int flags) {
        return new String[0];
    }

    public void playMRL(String mrl, String[] mediaOptions) {
        m_playing = true;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
    }

    public void stop() {
        if (m_playing) {
            m_playing = false;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
        }
    }

    public boolean isPlaying() {
        return m_playing;
    }

    /** No native player exists in this stand-in. */
    public long getNativeMediaPlayerPtr() {
        return 0;
    }
}
