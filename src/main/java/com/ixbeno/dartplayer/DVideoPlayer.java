/*
 * Plays one video or audio clip for a native engine inside a SurfaceView, driven by string
 * commands passed to mediaCommand(). MediaPlayer callbacks record a state in m_mpState and post an
 * internal "-event" command. mediaCommand() turns that into the next step: starting playback once
 * prepared, or reporting playing, paused, completion or error to the engine through
 * sendMediaPlayerEventToEngine(). An error triggers "-recreate", which closes and destroys the
 * player and waits 500 ms while engine commands are queued. It then rebuilds, reopens and reloads
 * the clip and replays the queue. connectToUI() supplies the context and engine link used for
 * loading and event delivery, and the usual command order is "create", "open", then "load and
 * play".
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Acts as its own listener for every MediaPlayer callback and for surface lifecycle events, so the
 * callbacks and mediaCommand() read and write the same fields below.
 */
public class DVideoPlayer
extends SurfaceView
implements SurfaceHolder.Callback,
           MediaPlayer.OnPreparedListener,
           MediaPlayer.OnErrorListener,
           MediaPlayer.OnCompletionListener,
           MediaPlayer.OnInfoListener,
           MediaPlayer.OnBufferingUpdateListener,
           IVPlayer
{
    /**
     * Null until "create" and again after "destroy"; outside the settling period, every command
     * other than "create" returns -1 while it is null.
     */
    private MediaPlayer m_mediaPlayer = null;
    /**
     * Width over height of the video; 0 means not yet known, and then the fit leaves the engine's
     * box unchanged. onPrepared() sets it, and onInfo() fills it in later if it was 0.
     */
    private float       m_videoAspectRatio;
    /**
     * The rectangle layoutTheVideo() applies: the engine's box, narrowed to the video's aspect
     * ratio by repositionVideoViewForVideoAspectRatio().
     */
    private int         m_viewX, m_viewY, m_viewW, m_viewH;
    // The box the engine gave; each aspect fit starts again from it
    private int         m_boxX, m_boxY, m_boxW, m_boxH;

    /**
     * Engine-side id of this player, taken from "create" and passed back with every engine event.
     */
    private int   m_playerRef;
    /**
     * Media type taken from the viewX argument of "load and play"; 3 makes the fit paint the mp3
     * image as the background.
     */
    private int   m_viewMediaType;
    private DartUI m_dartUi;
    /**
     * Holds one of the MP_ constants below; callbacks set it, and the "-event" command acts on it.
     */
    private int   m_mpState;
    /**
     * Counts rebuilds. "create" zeroes it, but the rebuild timer restores it across its own
     * "create", so only a create from outside starts the count again.
     */
    private int   m_mpRetryCount;
    /**
     * Commands that arrive while settling, kept in arrival order; created lazily and dropped by
     * both "create" and "destroy".
     */
    private Queue<DeferredMediaCommand>  m_deferredMediaCommands;
    /**
     * Last clip path passed to "load and play"; reused by play after completion and by rebuilds.
     */
    private String m_videoPath;

    /**
     * Normal sequence: IDLE after create or close, OPEN after open, GOING after prepareAsync,
     * PREPARED in onPrepared, STARTING after start(), and PLAYING once rendering starts, followed
     * by COMPLETED or PAUSED. ERROR and FATAL_ERROR come from onError or a failed load, and
     * SETTLING covers the wait between destroying and rebuilding.
     */
    private static final int MP_IDLE = 1;
    private static final int MP_OPEN = 2;
    private static final int MP_GOING = 3;
    private static final int MP_PREPARED = 4;
    private static final int MP_STARTING = 5;
    private static final int MP_PLAYING = 6;
    private static final int MP_COMPLETED = 7;
    private static final int MP_PAUSED = 8;
    private static final int MP_ERROR= 9;
    private static final int MP_FATAL_ERROR= 10;
    private static final int MP_SETTLING = 11;

    /**
     * "-recreate" increments the count before comparing, so counts 1 to 4 rebuild and the fifth
     * request sends event 99 and stops.
     */
    private static final int MP_MAX_RECREATE_COUNT = 5;

    /**
     * True when "create" found a valid surface and attached it; otherwise surfaceCreated()
     * attaches the surface once it exists.
     */
    private boolean  m_displaySetInPlayer;

    public DVideoPlayer(Context context)
    {
        super(context);
    }

    public DVideoPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Drops any player left from an earlier connection and starts hidden; the view becomes visible
     * on "create" or "open". Registering the holder callback lets surfaceCreated() attach a
     * surface that arrives after "create".
     */
    @Override
    public void connectToUI(DartUI dartUi)
    {
        m_dartUi = dartUi;
        if (null != m_mediaPlayer)
        {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
        m_mpState = MP_IDLE;

        setVisibility(View.INVISIBLE);

        getHolder().addCallback(this);
     }

    @Override
    public void setLogTo(ErrorLogger elog){}

    /**
     * Fills in the aspect ratio if preparation had none. On the first rendered frame it moves to
     * MP_PLAYING and runs "-event" at once, which sends event 1 to the engine. Returning false
     * leaves the info unhandled as far as MediaPlayer is concerned.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        Log.i("DJNI", "DVideoView: MediaPlayer info: " + what+" "+extra);
        if (0.0f == m_videoAspectRatio) {
            // No width/height at time of preparation? We got it now?
            float width = mp.getVideoWidth();
            float height = mp.getVideoHeight();
            if (0.0f != width || 0.0f != height)
            {
                Log.i("DJNI", "DVideoView: MediaPlayer No width/height in onPrepared() but picked it up in onInfo()");
                m_videoAspectRatio = width / height;
                repositionVideoViewForVideoAspectRatio();
            }
        }
        if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
            m_mpState = MP_PLAYING;
            mediaCommand("-event", "", 0, 0, 0, 0, 0);
        }

        return false;
    }

    /**
     * A 25 ms CountDownTimer with a single 25 ms interval only fires onFinish, so the command runs
     * after the current listener callback has returned instead of inside it. The arguments are
     * captured as finals.
     */
    private void postEventToMediaControl(final String name, final String data, final int id, final int viewX, final int viewY, final int viewW, final int viewH)
    {
        // Delivers the command to mediaCommand() after a short delay.
        new CountDownTimer(25, 25) {
            public void onFinish() {
                mediaCommand(name, data, id, viewX, viewY, viewW, viewH);
            }
            public void onTick(long millisUntilFinished) {}
        }.start();
    }

    /**
     * The posted "-event" reports event 4; a later "play" reloads the clip from m_videoPath.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Log.i("DJNI", "DVideoView: MediaPlayer on completed");
        m_mpState = MP_COMPLETED;

        postEventToMediaControl("-event", "", 0, 0, 0, 0, 0);
    }

    /**
     * Server death counts as fatal and anything else as an ordinary error, but "-event" treats
     * both alike: it reports 4, then rebuilds. Returning true marks the error handled, so
     * MediaPlayer does not also call onCompletion().
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.i("DJNI", "DVideoView: MediaPlayer error: " + what+" "+extra);
        if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
            m_mpState = MP_FATAL_ERROR;
        } else {
            m_mpState = MP_ERROR;
        }

        postEventToMediaControl("-event", "", 0, 0, 0, 0, 0);

        return true;
    }

    /**
     * The posted "-event" sees MP_PREPARED and issues "play", which applies the fit and starts
     * playback.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        float width = mediaPlayer.getVideoWidth();
        float height = mediaPlayer.getVideoHeight();
        if (0.0f == width || 0.0f == height) {
            // No width/height at time of preparation? We'll hope we get it later in onInfo()
            m_videoAspectRatio = 0.0f;
        } else {
            // For example, 1920x1080 gives 1.777..., and 640x480 gives 1.333....
            m_videoAspectRatio = width / height;
        }
        Log.i("DJNI", "DVideoView: MediaPlayer prepared (" + width + "x" + height + ") ar=" + m_videoAspectRatio);
        m_mpState = MP_PREPARED;

        postEventToMediaControl("-event", "", 0, 0, 0, 0, 0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        Log.i("DJNI", "DVideoView: Buffering, "+percent+"%");
    }

    /**
     * Letterboxes or pillarboxes the video inside the box and centres it, then sets the background
     * and requests layout. Example, box 1000x500 at ratio 16/9: the height for full width is 562,
     * which is more than 500, so the width becomes 888 and x moves right by (1000-888)/2 = 56. Box
     * 800x800: the height for full width is 450, so the height becomes 450 and y moves down by
     * 175.
     */
    private void repositionVideoViewForVideoAspectRatio()
    {
        // Fitted inside the engine's box, not inside an earlier fit
        m_viewX = m_boxX; m_viewY = m_boxY; m_viewW = m_boxW; m_viewH = m_boxH;
        if (0.0 != m_videoAspectRatio) {
            int newViewHeightForVideoViewWidth = (int)(m_viewW / m_videoAspectRatio);
            int newViewWidthForVideoViewHeight = (int)(m_viewH * m_videoAspectRatio);

            // Full width would be too tall, so the height is the limit and the width shrinks
            // instead.
            if (m_viewH < newViewHeightForVideoViewWidth) {
                int diff = m_viewW - newViewWidthForVideoViewHeight;
                m_viewX += (diff / 2);
                m_viewW =  newViewWidthForVideoViewHeight;
            } else if (m_viewW < newViewWidthForVideoViewHeight) {
                int diff = m_viewH - newViewHeightForVideoViewWidth;
                m_viewY += (diff / 2);
                m_viewH =  newViewHeightForVideoViewWidth;
            }
        }
        // For media type 3, a grey bitmap the size of the fitted view is painted with the mp3
        // image centred. Bitmap.createBitmap rejects a zero width or height, so this branch needs
        // a non-empty fitted view.
        if (3 == m_viewMediaType)
        {
            Bitmap bmp = Bitmap.createBitmap(m_viewW, m_viewH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(0xffcccccc);
            Drawable mp3icon = getResources().getDrawable(R.drawable.mp3image);
            if (mp3icon instanceof BitmapDrawable)
            {
                Bitmap iconBmp = ((BitmapDrawable)mp3icon).getBitmap();
                // The difference is halved with integer division before it becomes a float, so an
                // odd difference rounds toward zero.
                float x = (m_viewW - iconBmp.getWidth()) / 2;
                float y = (m_viewH - iconBmp.getHeight()) / 2;
                canvas.drawBitmap(iconBmp, x, y, null);
            }


            BitmapDrawable drawable =  new BitmapDrawable(getResources(), bmp);
            setBackground(drawable);
        }
        else
        {
            // Other media types clear any mp3 background left from an earlier clip.
            setBackground(null);
        }

        requestLayout();
    }

    /**
     * Attaches the surface only if "create" could not, because the surface was not valid at that
     * time.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder sh)
    {
        Log.i("DJNI", "DVideoView: surfaceCreated() mp="+m_mediaPlayer);
        if (null != m_mediaPlayer && !m_displaySetInPlayer)
        {
            m_mediaPlayer.setDisplay(sh);
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder sh, int format, int w, int h)
    {
        Log.i("DJNI", "DVideoView: surfaceChanged()");
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder sh)
    {
        Log.i("DJNI", "DVideoView: surfaceChanged()");
    }

    /**
     * Central dispatcher for engine commands and for internal ones whose names start with "-".
     * Returns 1 for a successful create, -1 on failure or when no player exists, a value for the
     * get commands, and 0 otherwise, including for queued and unrecognised commands. Several
     * branches call it recursively to reuse other commands.
     */
    @Override
    public long mediaCommand(String cmd, final String data, final int id, int viewX, int viewY, int viewW, int viewH)
    {
        long result = 0;

        // While settling, internal commands are dropped because the rebuild sends its own. Engine
        // commands wait in the queue until the rebuild timer replays them.
        if (MP_SETTLING == m_mpState)
        {
             if (cmd.startsWith("-"))
             {
                 Log.i("DJNI", "DVideoView: Discarding \""+cmd +"\" during settle time");
             }
             else
             {
                 if (null == m_deferredMediaCommands) {
                     m_deferredMediaCommands = new LinkedList<DeferredMediaCommand>();
                     if (null == m_deferredMediaCommands) {
                         Log.i("DJNI", "DVideoView: can't allocate deferred media command queue");
                         return -1;
                     }
                 }
                 m_deferredMediaCommands.add(new DeferredMediaCommand(cmd, data, id, viewX, viewY, viewW, viewH));
                 Log.i("DJNI", "DVideoView: deferring media command \"" + cmd +"\"");
             }
        }
        else if (cmd.equals("create"))
        {
            // Only a single player instance is supported
            if (null != m_mediaPlayer)
            {
                result = -1;
            }
            else
            {
                m_mediaPlayer = new MediaPlayer();
                if (null == m_mediaPlayer) {
                    result = -1;
                } else {
                    m_displaySetInPlayer = false;

                    m_mediaPlayer.setOnErrorListener(this);
                    m_mediaPlayer.setOnCompletionListener(this);
                    m_mediaPlayer.setOnPreparedListener(this);
                    m_mediaPlayer.setOnInfoListener(this);
                    m_mediaPlayer.setOnBufferingUpdateListener(this);

                    m_mediaPlayer.setScreenOnWhilePlaying(true);

                    // The surface may not exist yet; in that case surfaceCreated() attaches it
                    // later.
                    Surface s = getHolder().getSurface();
                    if (s != null && s.isValid())
                    {
                        m_mediaPlayer.setDisplay(getHolder());
                        m_displaySetInPlayer = true;
                    }
                    // Resetting the state, retry count and queue makes each create a fresh start;
                    // the rebuild timer puts the retry count back afterwards.
                    m_playerRef = id;
                    m_deferredMediaCommands = null;
                    m_mpState = MP_IDLE;
                    m_mpRetryCount = 0;
                    setVisibility(View.VISIBLE);
                    requestLayout();
                    result = 1;
                 }
             }
        }
        else
        {
            if (null == m_mediaPlayer)
            {
                result = -1;
            }
            else
            {
                // Acts on the state a callback left: PREPARED starts playback, the other listed
                // states report to the engine, and errors also rebuild. Any other state sends
                // nothing.
                if (cmd.equals("-event"))
                {
                    switch (m_mpState)
                    {
                    case MP_PREPARED : // ready to play
                        mediaCommand("play", "", 0, 0, 0, 0, 0);
                        break;
                    case MP_PLAYING: // playing okay
                        sendMediaPlayerEventToEngine (m_playerRef, 1, 0);
                        break;
                    case MP_COMPLETED: // completed okay
                        sendMediaPlayerEventToEngine (m_playerRef, 4, 0);
                        break;
                    case MP_ERROR:     // error
                    case MP_FATAL_ERROR:
                        // The error reaches the engine as a completion (4) before the rebuild
                        // starts.
                        sendMediaPlayerEventToEngine (m_playerRef, 4, 0);
                        mediaCommand("-recreate", "", 0, 0, 0, 0, 0);
                        break;
                    case MP_PAUSED: // paused
                        sendMediaPlayerEventToEngine (m_playerRef, 2, 0);
                        break;
                    }
                }
                else if (cmd.equals("-recreate"))
                {
                    if (++m_mpRetryCount >= MP_MAX_RECREATE_COUNT)
                    {
                        Log.i("DJNI", "DVideoView: Exceeded "+MP_MAX_RECREATE_COUNT+" recreate count. Delcaring fatal error.");
                        sendMediaPlayerEventToEngine (m_playerRef, 99, 0);
                        m_mpState = MP_FATAL_ERROR;
                    }
                    else
                    {
                        Log.i("DJNI", "DVideoView: Recreating media player...");
                        // Copy the engine's box and reference now, because "close" below zeroes
                        // the box. The timer then restores them.
                        final int x = m_boxX;
                        final int y = m_boxY;
                        final int w = m_boxW;
                        final int h = m_boxH;
                        final int savedId = m_playerRef;

                        mediaCommand("close", "", 0, 0, 0, 0, 0);
                        mediaCommand("destroy", "", 0, 0, 0, 0, 0);
                        // SETTLING is set only after destroy, so commands arriving from now on are
                        // queued until the timer fires.
                        m_mpState = MP_SETTLING;
                        new CountDownTimer(500, 500) {
                            public void onFinish() {
                                // Leaves SETTLING first, so the commands below reach their
                                // branches instead of being queued again.
                                m_mpState = MP_IDLE;
                                int saveRetry = m_mpRetryCount;
                                // "create" clears the queue, so replay the one that stood before it.
                                Queue<DeferredMediaCommand> deferred = m_deferredMediaCommands;
                                // m_playerRef survives close and destroy, so the rebuilt player
                                // keeps its engine id.
                                mediaCommand("create", "", m_playerRef, 0, 0, 0, 0);
                                m_mpRetryCount = saveRetry;
                                mediaCommand("open",  "", savedId, x, y, w, h); // the view is lost with the destroyed player, so re-open it
                                // m_videoPath survives "destroy": the same media is loaded again,
                                // or the clip that a "load and play" asked for.
                                mediaCommand("load and play", m_videoPath, savedId, m_viewMediaType, 0, 0, 0);
                                // Replay queued commands in arrival order, after the player is
                                // rebuilt and reloaded. A replayed command that rebuilds again
                                // queues the rest anew.
                                if (null != deferred)
                                {
                                    DeferredMediaCommand c;
                                    while (null != (c = deferred.poll()))
                                    {
                                        Log.i("DJNI", "DVideoView: Processing deferred \""+c.cmd +"\"");
                                        mediaCommand(c.cmd, c.data, c.id, c.viewX, c.viewY, c.viewW, c.viewH);
                                    }
                                }
                            }
                            public void onTick(long millisUntilFinished) {}
                        }.start();
                    }
                }
                else if (cmd.equals("open"))
                {
                    // Stores the box both as the engine's box and as the current view. The aspect
                    // fit is applied later, at play or move, and the OPEN state set below is what
                    // "load and play" requires.
                    m_boxX = m_viewX = viewX;
                    m_boxY = m_viewY = viewY;
                    m_boxW = m_viewW = viewW;
                    m_boxH = m_viewH = viewH;

                    setVisibility(View.VISIBLE);

                    m_mpState = MP_OPEN;
                    Log.i("DJNI", "DVideoView: MediaPlayer open (" + m_viewX + "," + m_viewY + ") " + m_viewW + "x" + m_viewH);
                }
                else if (cmd.equals("close"))
                {
                    // Zeroing the view makes layoutTheVideo() lay out an empty rectangle.
                    m_boxY = m_boxX = m_boxW = m_boxH = m_viewY = m_viewX = m_viewW = m_viewH = 0;
                    // An idle or failed player can't be stopped, and needs no stop
                    try {
                        m_mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                    }

                    requestLayout();
                    // IDLE, not OPEN, so a "load and play" without a new "open" goes through a
                    // rebuild.
                    m_mpState = MP_IDLE;
                    Log.i("DJNI", "DVideoView: MediaPlayer close");
                }
                else if (cmd.equals("load and play"))
                {
                    Log.i("DJNI", "DVideoView: MediaPlayer load and play (" + viewX + ") \"" + data + "\"");

                    if (MP_OPEN != m_mpState)
                    {
                        // Not in MP_OPEN, so rebuild the player first. The rebuild loads
                        // m_videoPath once settling ends, so it loads this clip.
                        m_videoPath = data;
                        mediaCommand("-recreate", "", 0, 0, 0, 0, 0);
                    }
                    else
                    {
                        // Reset so a new clip never keeps the previous clip's fit before its own
                        // onPrepared().
                        m_videoAspectRatio = 0.0f;
                        m_viewMediaType = viewX;
                        m_videoPath = data;

                        // viewX carries the media type here; 3 shows the mp3 image
                        final Uri uri;
                        // Paths starting with rtsp: are passed as URIs; anything else is treated
                        // as a local file path.
                        if (data.startsWith("rtsp:"))
                        {
                            uri = Uri.parse(data);
                        }
                        else
                        {
                            uri = Uri.fromFile(new File(data));
                        }

                        try
                        {
                            m_mediaPlayer.setDataSource(m_dartUi, uri);
                            // Preparation is asynchronous; onPrepared() continues the sequence.
                            m_mediaPlayer.prepareAsync();
                            m_mpState = MP_GOING;
                        }
                        catch(IOException e)
                        {
                            Log.i("DJNI", "DVideoView: can't play: " + e.getMessage());
                            result = -1;
                            m_mpState = MP_FATAL_ERROR;
                        }
                        catch(IllegalArgumentException e)
                        {
                            Log.i("DJNI", "DVideoView: bad arg at setDataSource/prepareAsyn: " + e.getMessage());
                            result = -1;
                            m_mpState = MP_FATAL_ERROR;
                        }
                        catch(SecurityException e)
                        {
                            Log.i("DJNI", "DVideoView: security violation at setDataSource/prepareAsyn: " + e.getMessage());
                            result = -1;
                            m_mpState = MP_FATAL_ERROR;
                        }
                        catch(IllegalStateException e)
                        {
                            Log.i("DJNI", "DVideoView: bad state at setDataSource/prepareAsyn: " + e.getMessage());
                            result = -1;
                            m_mpState = MP_FATAL_ERROR;
                        }
                    }
                }
                else if (cmd.equals("play"))
                {
                    // From OPEN, play loads m_videoPath first; from PREPARED it fits the view and
                    // starts; from COMPLETED it reloads; any other state reports event 1 as though
                    // playing.
                    if (MP_OPEN == m_mpState)
                    {
                        Log.i("DJNI", "DVideoView: Turning play into load-and-play due to state");
                        mediaCommand("load and play", m_videoPath, m_viewMediaType, 0, 0, 0, 0);
                    }
                    else if (MP_PREPARED == m_mpState)
                    {
                        Log.i("DJNI", "DVideoView: Play video");
                        repositionVideoViewForVideoAspectRatio();

                        try
                        {
                            m_mediaPlayer.start();
                            // Stays STARTING until onInfo() reports the first rendered frame,
                            // which moves it to PLAYING.
                            m_mpState = MP_STARTING;
                        } catch (IllegalStateException e) {
                            Log.i("DJNI", "DVideoView: Bad state at play command. Write better code");
                            result = -1;
                        }
                    }
                    else if (MP_COMPLETED == m_mpState)
                    {
                        // Playing again after completion reloads the media from scratch
                        Log.i("DJNI", "DVideoView: Play at completed, turning into load-and-play");
                        // The state is COMPLETED, not OPEN, so this "load and play" stores the
                        // path and goes through a full rebuild.
                        mediaCommand("load and play", m_videoPath, m_playerRef, 0, 0, 0, 0);
                    }
                    else
                    {
                        Log.i("DJNI", "DVideoView: Skipped play command. Already playing");
                        sendMediaPlayerEventToEngine(m_playerRef, 1, 0);
                    }
                }
                else if (cmd.equals("pause"))
                {
                    // Works as a toggle: it pauses a playing player and otherwise starts it, then
                    // posts "-event" so the engine hears 2 or 1.
                    if (m_mediaPlayer.isPlaying()) {
                        try {
                            m_mediaPlayer.pause();
                            m_mpState = MP_PAUSED;
                            postEventToMediaControl("-event", "", 0, 0, 0, 0, 0);
                        } catch (IllegalStateException e) {
                            Log.i("DJNI", "DVideoView: Bad state at pause command. Write better code");
                            result = -1;
                        }
                    } else {
                        try {
                            m_mediaPlayer.start();
                            m_mpState = MP_PLAYING;
                            postEventToMediaControl("-event", "", 0, 0, 0, 0, 0);
                        } catch (IllegalStateException e) {
                            Log.i("DJNI", "DVideoView: Bad state at play command. Write better code");
                            result = -1;
                        }
                    }
                }
                else if (cmd.equals("set volume") || cmd.equals("set position") ||
                        cmd.equals("fast forward") || cmd.equals("rewind"))
                {
                }
                else if (cmd.equals("unload"))
                {
                    Log.i("DJNI", "DVideoView: MediaPlayer unload");
                    try {
                        // Stops without releasing, so the player stays allocated; the next "load
                        // and play" from IDLE rebuilds it.
                        m_mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        Log.i("DJNI", "DVideoView: Bad state at unload command. Write better code");
                        result = -1;
                    }
                    m_mpState = MP_IDLE;
                }
                else if (cmd.equals("move"))
                {
                    Log.i("DJNI", "DVideoView: MediaPlayer move");
                    m_boxX = m_viewX = viewX;
                    m_boxY = m_viewY = viewY;
                    m_boxW = m_viewW = viewW;
                    m_boxH = m_viewH = viewH;

                    // An all-zero box skips the aspect fit and only requests layout, so the view
                    // collapses to an empty rectangle.
                    if (0 == m_viewX  && 0 == m_viewY && 0 == m_viewW && 0 == m_viewH)
                    {
                        requestLayout();
                    }
                    else
                    {
                        repositionVideoViewForVideoAspectRatio();
                    }
                }
                else if (cmd.equals("mute"))
                {
                }
                else if (cmd.equals("destroy"))
                {
                    // Each step that can fail on a player in the wrong state is wrapped, so
                    // release() is still reached. m_mpState is left unchanged; the rebuild sets
                    // SETTLING itself.
                    try {
                        m_mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                    }

                    try {
                        m_mediaPlayer.setDataSource(m_dartUi, (Uri)null);
                    } catch (Exception e) {
                    }

                    m_mediaPlayer.reset();
                    m_mediaPlayer.release();
                    m_mediaPlayer = null;

                    setVisibility(View.INVISIBLE);
                    m_deferredMediaCommands = null;

                    Log.i("DJNI", "DVideoView: MediaPlayer destroyed");
                }
                else if (cmd.equals("get position"))
                {
                    // In milliseconds, as MediaPlayer reports it.
                    result = m_mediaPlayer.getCurrentPosition();
                }
                else if (cmd.equals("get play state"))
                {
                    // STARTING counts as not playing until the first frame renders.
                    result = (MP_PLAYING == m_mpState) ? 1 : 0;
                }
                else if (cmd.equals("get duration"))
                {
                    result = m_mediaPlayer.getDuration();
                }
                else if (cmd.equals("gui exiting"))
                {
                    mediaCommand("destroy", "", 0, 0, 0, 0, 0);
                    // destroy keeps m_playerRef, so event 3 still carries this player's id.
                    sendMediaPlayerEventToEngine (m_playerRef, 3, 0);
                }
            }
        }

        return result;
    }

    /**
     * Does nothing until connectToUI() has supplied a UI with a server. parm1 carries the event
     * code: 1 playing, 2 paused, 4 completed or error, 3 gui exiting, 99 too many rebuilds.
     */
    private void sendMediaPlayerEventToEngine (final int ref, final int parm1, final int parm2)
    {
        if (null != m_dartUi && null != m_dartUi.m_dServer)
        {
            m_dartUi.m_dServer.CDartEngineUiEvent(m_dartUi.m_dServer.m_engineContext, DartService.UI_EVENT_MEDIA_PLAYER, ref, parm1, parm2);
        }
    }

    /*
     * Call this in the UI thread.
     */
    @Override
    public void layoutTheVideo()
    {
        // Right and bottom edges are x+w and y+h of the fitted rectangle.
        layout(m_viewX, m_viewY, m_viewX+m_viewW, m_viewY+m_viewH);
    }

    /**
     * Snapshot of one queued command's arguments, replayed unchanged by the rebuild timer.
     */
    private class DeferredMediaCommand
    {
        public String cmd;
        public String data;
        public int id, viewX, viewY, viewW, viewH;

        DeferredMediaCommand(String _cmd, final String _data, int _id, int _viewX, int _viewY, int _viewW, int _viewH)
        {
            cmd = _cmd; data = _data;
            id = _id;
            viewX = _viewX; viewY = _viewY; viewW = _viewW; viewH = _viewH;
        }
    }
}
