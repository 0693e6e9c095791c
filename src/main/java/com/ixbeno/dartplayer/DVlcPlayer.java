/*
 * Hosts a libVLC video player on a SurfaceView and drives it through string commands sent to
 * mediaCommand, which keeps the player's lifecycle in m_mpState and reports changes to the engine
 * through sendMediaPlayerEventToEngine. libVLC callbacks reach the view as Handler messages, and
 * VlcEventHandler turns them back into "-event" commands, so every state change passes through the
 * same method. connectToUI must run first, then "create"; until "create" succeeds every other
 * command returns -1. "open" and "move" set the engine's box, size events refit the view to the
 * stream's aspect ratio, and the parent layout places the view through layoutTheVideo.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class DVlcPlayer extends SurfaceView implements 
                                                                SurfaceHolder.Callback,
                                                                IVPlayer,
                                                                IVideoPlayer
{
	/**
	 * Internal event codes passed as i1 with "-event"; MP_SIZE_CHANGED is also the Message.what of
	 * the size messages posted by setSurfaceLayout.
	 */
	private static final int MP_STOPPED = 1, MP_PLAYING = 2, MP_ERROR = 3, MP_END = 4, MP_PAUSED = 5,
    MP_SIZE_CHANGED = 6;
    
    /**
     * Lifecycle values for m_mpState; "play" starts playback only from OPEN, AT_END or PAUSED, and
     * SPIN_DOWN marks a stop that was asked for through "unload".
     */
    private static final int MP_STATE_IDLE = 1, MP_STATE_CREATED = 2, MP_STATE_OPEN = 3,
    MP_STATE_SPIN_UP = 4, MP_STATE_PLAYING = 5, MP_STATE_SPIN_DOWN = 6, MP_STATE_PAUSED = 7,
    MP_STATE_STOPPED = 8, MP_STATE_AT_END = 9, MP_STATE_ERROR = 10, MP_STATE_CLOSED = 11;

    /**
     * Null until "create" succeeds and again after "destroy"; every command except "create" needs
     * it.
     */
    private LibVLC m_vlcPlayer;
    /**
     * The m_view fields are the rectangle layoutTheVideo lays out; m_streamW and m_streamH hold
     * the last nonzero video size and are zeroed at each play so the next size event always
     * refits.
     */
    private int m_playerRef, m_viewX, m_viewY, m_viewW, m_viewH, m_mpState,
        m_streamW, m_streamH;
    // The box the engine gave; each aspect fit starts again from it
    private int m_boxX, m_boxY, m_boxW, m_boxH;
    /**
     * Set by "load and play"; paths beginning with "rtsp:" are played as URIs and anything else as
     * a local file.
     */
    private String m_videoPath;
    /**
     * The surface last handed to libVLC, kept so surfaceChanged attaches each new surface only
     * once.
     */
    private Surface m_currentSurface;
    /**
     * Receives libVLC events and size messages; built in the constructors so it exists before
     * "create" registers it.
     */
    private Handler m_handler;
    private DartUI m_dartUi;
    private ErrorLogger m_dbg;
    // extra VLC media options: RTSP over TCP and network caching
    private final String[] m_vlcOptions = {":rtsp-tcp=true", ":network-caching=400"};
    
	public DVlcPlayer(Context context) 
	{
	    super(context);
	    // The handler is built on the calling thread, so its handleMessage runs on that thread's
	    // Looper.
	    m_handler = new VlcEventHandler(this);
    }
    
    public DVlcPlayer(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        m_handler = new VlcEventHandler(this);
    }

    /**
     * Must run before any command: it resets the state to idle, registers this view for surface
     * callbacks and initialises the LibVLC instance with the UI context. A failed initialisation
     * is only logged and does not stop the method.
     */
    public void connectToUI(DartUI ui)
    {
        m_dartUi = ui;
        m_dbg = null;
        m_mpState = MP_STATE_IDLE;
        getHolder().addCallback(this);
        try
        {
            // get the VLC instance
            LibVLC vlc = LibVLC.getInstance();
            // set android display
            vlc.setVout(2);
            // initialize VLC
            vlc.init(m_dartUi);
        }
        catch (LibVlcException e)
        {
            Log.i("DJNI", "DVlcView: can't initialize VLC");
        }
        m_currentSurface = null;
    }
    
    public void setLogTo(ErrorLogger logger)
    {
        m_dbg = logger;
    }
    
    private void dbgLog(String s)
    {
        if (m_dbg != null)
            m_dbg.Log(s);
    }
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
	    // will use surface change event instead
	}

	/**
	 * Attaches the surface only when a player exists, the surface is valid and it differs from the
	 * one already attached, so repeated size changes of the same surface do nothing.
	 */
	public void surfaceChanged(SurfaceHolder holder, 
	        int format, 
	        int width,
	        int height) 
	{
	    if (m_vlcPlayer != null && holder.getSurface().isValid()
	            && holder.getSurface() != m_currentSurface)
	    {
	        m_currentSurface = holder.getSurface();
	        m_vlcPlayer.attachSurface(m_currentSurface, this);
	    }
	}

	/**
	 * Forgetting the surface lets the next surfaceChanged attach again even if it hands back the
	 * same object.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	    if (m_vlcPlayer != null)
	    {
	        m_vlcPlayer.detachSurface();
	    }
	    m_currentSurface = null;
	}
	
	/**
	 * Letterboxes or pillarboxes the stream inside the engine's box and centres the result.
	 * Example: a 1000x500 box and a 640x480 stream give ar 1.333; the height for full width is
	 * about 750, more than 500, so the width becomes 500 * 1.333 = 666 and x moves right by (1000
	 * - 666) / 2 = 167. A box that already matches the ratio takes neither branch.
	 */
	private void repositionViewForAspectRatio()
	{
	    // compute view rectangle, fitted inside the engine's box and not an earlier fit
	    m_viewX = m_boxX; m_viewY = m_boxY; m_viewW = m_boxW; m_viewH = m_boxH;
	    float ar = (float)m_streamW / m_streamH;
        int videoHeightForVideoViewWidth = (int)(m_viewW / ar);
        int videoWidthForVideoViewHeight = (int)(m_viewH * ar);
        if (m_viewH < videoHeightForVideoViewWidth)
        {
            int horizontalDiff = m_viewW - videoWidthForVideoViewHeight;
            m_viewX += horizontalDiff / 2;
            m_viewW = videoWidthForVideoViewHeight;
        }
        else if (m_viewW < videoWidthForVideoViewHeight)
        {
            int verticalDiff = m_viewH - videoHeightForVideoViewWidth;
            m_viewY += verticalDiff / 2;
            m_viewH = videoHeightForVideoViewWidth;
        }
        // The new rectangle takes effect when the parent's onLayout calls layoutTheVideo.
        requestLayout();
	}
	
	/**
	 * Returns 0 unless a branch sets otherwise: 1 for a successful "create", -1 for refusal or
	 * failure, the playing flag for "get play state" and the native pointer for "get C ptr". The
	 * integer arguments mean different things per command, for example the box for "open" and
	 * "move" and the event code and size for "-event".
	 */
	public long mediaCommand(String cmd, 
	        String s, int playerId, int i1, int i2, int i3, int i4)
	{
	    long result = 0;
	    if (cmd.equals("create"))
	    {
	        // A second "create" without a "destroy" in between is refused.
	        if (m_vlcPlayer != null)
	        {
	            return -1;
	        }
	        try
	        {
	            m_vlcPlayer = LibVLC.getInstance();
	            m_vlcPlayer.setHardwareAcceleration(-1);
	            // Registers for libVLC events; "destroy" removes the same handler.
	            EventHandler.getInstance().addHandler(m_handler);
	            getHolder().setKeepScreenOn(true);
	            m_vlcPlayer.eventVideoPlayerActivityCreated(true);
	        }
	        catch (Exception e)
	        {
	            dbgLog("DVlcView: Exception at create: " + e.getMessage());
	            // Leaves the player null so every later command except "create" keeps returning
	            // -1.
	            m_vlcPlayer = null;
	            return -1;
	        }
	        // The engine's id for this player, sent back with each event.
	        m_playerRef = playerId;
            requestLayout();
	        m_mpState = MP_STATE_CREATED;
	        dbgLog("DVlcView: created VLC media player");
	        result = 1;
	    }
	    else
	    {
	        // Commands other than "create" are refused before "create" and after "destroy", which
	        // resets the state to idle.
	        if (m_vlcPlayer == null || m_mpState == MP_STATE_IDLE)
	            return -1;
	        if (cmd.equals("-event"))
	        {
	            switch (i1)
	            {
	            case MP_STOPPED:
	                // A stop seen while spinning down came from "unload" and is reported with code
	                // 3; any other stop is reported with code 5.
	                if (MP_STATE_SPIN_DOWN == m_mpState)
	                {
	                    dbgLog("DVlcView: Stopped as commanded");
	                    sendMediaPlayerEventToEngine(m_playerRef, 3, 0);
	                }
	                else
	                {
	                    dbgLog("DVlcView: Unsolicited stopped");
	                    sendMediaPlayerEventToEngine(m_playerRef, 5, 0);
	                    
	                }
	                m_mpState = MP_STATE_STOPPED;
	                break;
	            case MP_PLAYING:
	                dbgLog("DVlcView: Playing");
	                m_mpState = MP_STATE_PLAYING;
	                sendMediaPlayerEventToEngine(m_playerRef, 1, 0);
	                break;
	            case MP_ERROR:
	                dbgLog("DVlcView: Error");
	                m_mpState = MP_STATE_ERROR;
	                sendMediaPlayerEventToEngine(m_playerRef, 99, 0);
	                break;
	            case MP_END:
	                dbgLog("DVlcView: End");
                    m_mpState = MP_STATE_AT_END;
                    sendMediaPlayerEventToEngine(m_playerRef, 4, 0);
	                break;
	            case MP_PAUSED:
	                dbgLog("DVlcView: Paused");
	                m_mpState = MP_STATE_PAUSED;
                    sendMediaPlayerEventToEngine(m_playerRef, 2, 0);
	                break;
                case MP_SIZE_CHANGED:
                    dbgLog("DVlcView: Video size change: " + i2 + "x" + i3);
                    // Zero dimensions and repeats of the current size are ignored, so the view is
                    // refitted only when the stream size really changes.
                    if (i2 * i3 != 0 
                            && (m_streamW != i2 || m_streamH != i3))
                    {
                        m_streamW = i2;
                        m_streamH = i3;
                        repositionViewForAspectRatio();
                    }
                    break;
	            default:
	                break;
	            }
	        }
	        else if (cmd.equals("open"))
	        {
	            // Box and view both start as the engine's rectangle; the fit to the stream happens
	            // once a size event arrives.
	            m_boxX = m_viewX = i1;
	            m_boxY = m_viewY = i2;
	            m_boxW = m_viewW = i3;
	            m_boxH = m_viewH = i4;
	            setVisibility(VISIBLE);
	            requestLayout();
	            m_mpState = MP_STATE_OPEN;
	            dbgLog("DVlcView: MediaPlayer open (" + m_viewX + "," + m_viewY + ")"
	                    + " " + m_viewW + "x" + m_viewH);
	        }
	        else if (cmd.equals("close"))
	        {
	            // Zero sizes make layoutTheVideo give the view an empty rectangle.
	            m_boxX = m_boxY = m_boxW = m_boxH = m_viewX = m_viewY = m_viewW = m_viewH = 0;
	            m_vlcPlayer.stop();
	            requestLayout();
	            m_mpState = MP_STATE_CLOSED;
	            dbgLog("DVlcView: MediaPlayer close");
	        }
	        else if (cmd.equals("load and play"))
	        {
                dbgLog("DVlcView: MediaPlayer load and play (" + i1 + ")"
                        + " \"" + s + "\"");
                m_videoPath = s;
                // Reuses "play", so playback starts only from the states "play" accepts and its
                // result is returned.
                result = mediaCommand("play", "", 0,  0, 0, 0, 0);
	        }
	        else if (cmd.equals("play"))
	        {
                if (MP_STATE_OPEN == m_mpState 
                        || MP_STATE_AT_END == m_mpState
                        || MP_STATE_PAUSED == m_mpState)
                {
                    dbgLog("DVlcView: MediaPlayer play");
                    // Cleared so the first size event of this media always differs and triggers a
                    // refit.
                    m_streamH = m_streamW = 0;
                    Uri uri;
                    if (m_videoPath.startsWith("rtsp:"))
                        uri = Uri.parse(m_videoPath);
                    else
                        uri = Uri.fromFile(new File(m_videoPath)); // local file
                    // libVLC's own media options come first, followed by the fixed extra options.
                    String internalOptions[] = m_vlcPlayer.getMediaOptions(0);
                    int totalOptions = internalOptions.length + m_vlcOptions.length;
                    String opts[] = new String[totalOptions];
                    if (opts != null)
                    {
                        System.arraycopy(internalOptions, 0, opts, 0, 
                                         internalOptions.length);
                        System.arraycopy(m_vlcOptions, 0, opts, internalOptions.length,
                                         m_vlcOptions.length);
                    }
                    m_vlcPlayer.playMRL(uri.toString(), opts);
                    // SPIN_UP lasts until libVLC's playing event arrives through "-event".
                    m_mpState = MP_STATE_SPIN_UP;
                }
                else if (MP_STATE_PLAYING == m_mpState
                        || MP_STATE_SPIN_UP == m_mpState)
                {
                    // Already playing: report the play event again
                    dbgLog("DVlcView: Play while playing. Signalling play event again");
                    sendMediaPlayerEventToEngine(m_playerRef, 1, 0);
                }
                else
                {
                    dbgLog("DVlcView: Play at bad state(" + m_mpState + ");"
                            + " returning error");
                    result = -1;
                }
	        }
            else if
            ( 
                    cmd.equals("pause")
                    || cmd.equals("set volume")
                    || cmd.equals("set position")
                    || cmd.equals("fast forward")
                    || cmd.equals("rewind")
            )
            {
            }
	        else if (cmd.equals("unload"))
	        {
	            dbgLog("DVlcView: MediaPlayer unload");
	            // Set before stop so the stopped event that follows is reported as commanded.
	            m_mpState = MP_STATE_SPIN_DOWN;
	            m_vlcPlayer.stop();
	        }
	        else if (cmd.equals("move"))
	        {
	            dbgLog("DVlcView: MediaPlayer move to (" + i1 + "," + i2 + ") "
	                    + i3 + "x" + i4);
	            m_boxX = m_viewX = i1;
	            m_boxY = m_viewY = i2;
	            m_boxW = m_viewW = i3;
	            m_boxH = m_viewH = i4;
	            repositionViewForAspectRatio();
	        }
	        else if (cmd.equals("mute"))
	        {
	        }
	        else if (cmd.equals("destroy"))
            {
                dbgLog("DVlcView: MediaPlayer destroy...");
                // Going idle first makes every later command except "create" return -1; dropping
                // the player reference lets "create" run again.
                m_mpState = MP_STATE_IDLE;
                if (m_vlcPlayer != null)
                {
                    m_vlcPlayer.stop();
                    m_vlcPlayer.detachSurface();
                    EventHandler.getInstance().removeHandler(m_handler);
                    m_vlcPlayer = null;
                }
                setVisibility(INVISIBLE);
                dbgLog("DVlcView: MediaPlayer destroyed");
            }
            else if (cmd.equals("get position"))
            {
            }
            else if (cmd.equals("get play state"))
            {
                result = m_vlcPlayer.isPlaying() ? 1 : 0;
            }
            else if (cmd.equals("get duration"))
            {
            }
            else if (cmd.equals("gui exiting"))
            {
                // Bring down VLC
                mediaCommand("destroy", "", 0,  0, 0, 0, 0);
                
                // Unblock anything blocked on VLC
                sendMediaPlayerEventToEngine(m_playerRef, 3, 0);

                // There will be no more dbg log messages
                m_dbg = null;
            }
            else if (cmd.equals("finalize"))
            {
                // After the player is destroyed, the LibVLC instance itself is released.
                mediaCommand("destroy", "", 0,  0, 0, 0, 0);
                LibVLC.getInstance().destroy();
            }
            else if (cmd.equals("get C ptr"))
            {
                // native media player pointer
                result = m_vlcPlayer != null ? m_vlcPlayer.getNativeMediaPlayerPtr() : 0;
            }
	    }
	    return result;
	}
	
    /**
     * Holds the view only weakly so queued messages do not keep a discarded view alive; it maps
     * libVLC events and size messages to "-event" commands on the handler's thread.
     */
    private static class VlcEventHandler extends Handler
    {
        private WeakReference<DVlcPlayer> m_owner;
        
        public VlcEventHandler(DVlcPlayer owner)
        {
            m_owner = new WeakReference<DVlcPlayer>(owner);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            DVlcPlayer player = m_owner.get();
            // The view may be gone while libvlc still posts to this handler
            if (null == player)
            {
                return;
            }
            
            // Surface size events
            if (MP_SIZE_CHANGED == msg.what)
            {
                player.mediaCommand("-event", "",0,  MP_SIZE_CHANGED, msg.arg1, msg.arg2, 0);
                return;
            }
            
            // Libvlc events
            Bundle b = msg.getData();
            // libVLC events carry their type in the bundle under "event"; types other than the
            // four handled here are ignored.
            switch (b.getInt("event"))
            {
            case EventHandler.MediaPlayerPlaying:
                player.mediaCommand("-event", "", 0, MP_PLAYING, 0, 0, 0);
                break;
                
            case EventHandler.MediaPlayerPaused:
                player.mediaCommand("-event", "", 0, MP_PAUSED, 0, 0, 0);
                break;
                
            case EventHandler.MediaPlayerStopped:
                player.mediaCommand("-event", "", 0, MP_STOPPED, 0, 0, 0);
                break;
                
            case EventHandler.MediaPlayerEndReached:
                player.mediaCommand("-event", "", 0, MP_END, 0, 0, 0);
                break;
            }
        }       
    }

	/**
	 * Called from the parent layout's onLayout; places the view at its fitted rectangle in the
	 * parent's coordinates.
	 */
	public void layoutTheVideo() 
	{
	    layout(m_viewX, m_viewY, m_viewX + m_viewW, m_viewY + m_viewH);
	}
	
    /**
     * Events are dropped while no UI or service is connected.
     */
    private void sendMediaPlayerEventToEngine(int playerRef, 
                                                     int event, int value)
    {
        if (m_dartUi != null && m_dartUi.m_dServer != null)
        {
            m_dartUi.m_dServer.CDartEngineUiEvent(
                                           m_dartUi.m_dServer.m_engineContext,
                                           DartService.UI_EVENT_MEDIA_PLAYER,
                                           playerRef, event, value);
        }
    }

    /**
     * Called by libVLC with the decoded size; it posts a message instead of refitting directly so
     * the work runs on the handler's thread. Zero sizes are not posted.
     */
    @Override
    public void setSurfaceLayout(int width
                                ,int height
                                ,int visible_width
                                ,int visible_height
                                ,int sar_num
                                ,int sar_den)
    {
        if (width * height != 0)
        {           
            Message msg = Message.obtain(m_handler, MP_SIZE_CHANGED, width, height);
            msg.sendToTarget();
        }      
    }

    @Override
    public int configureSurface(Surface surface
                               ,int width
                               ,int height
                               ,int hal)
    {
        // Returns -1 without touching the surface.
        return -1;
    }

    @Override
    public void eventHardwareAccelerationError()
    {
        dbgLog("DVlcView: hardware acceleration error");
    }
}
