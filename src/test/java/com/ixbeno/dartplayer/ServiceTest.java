/*
 * Covers the service's message handler, timers, media button, HTTP fetches, sound playing and
 * recording, wait notifications and resource locks. Each test checks RecordingService's call log
 * or a Robolectric shadow. setUp starts the engine; only the HTTP test starts a local HttpServer,
 * and the After method stops it. Timed behaviour is stepped with AndroidSystem.advance, and work
 * on other threads is waited for with await.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private AndroidSystem<RecordingService> system;
    private RecordingService service;
    private HttpServer server;

    @Before
    public void startEngine() {
        system = new AndroidSystem<RecordingService>(RecordingService.class);
        service = system.startEngine();
    }

    @After
    public void stop() {
        // Only the HTTP test sets server, so other tests have nothing to stop.
        if (null != server) {
            server.stop(0);
        }
    }

    @Test
    public void messagesReachTheEngine() {
        // The screen-size array becomes UiEvent 1 480 800 1, the server-ended message UiEvent 9
        // with zeros, and the unknown what 4242 goes on as a UiEvent with arg1, arg2 and 0.
        service.m_messageHandler.obtainMessage(DartService.SCREEN_SIZE_MSG, new int[] { 480, 800, 1 }).sendToTarget();
        service.m_messageHandler.obtainMessage(DartService.BT_SERVER_ENDED_MSG).sendToTarget();
        service.m_messageHandler.obtainMessage(4242, 7, 8).sendToTarget();
        // The feed message carries id 3 in arg1 and, as its object, an uptime deadline 200 ms
        // ahead.
        service.m_messageHandler.obtainMessage(DartService.AUDIO_FEED_MSG, 3, 0, SystemClock.uptimeMillis() + 200).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.calls.containsAll(java.util.Arrays.asList("UiEvent 1 480 800 1", "UiEvent 9 0 0 0", "UiEvent 4242 7 8 0")));
        // The feed request waits for its deadline
        assertTrue(service.calls("AudioFeedMe").isEmpty());
        // Advancing 200 ms reaches the deadline, and exactly one feed request follows.
        AndroidSystem.advance(200);
        assertEquals("[AudioFeedMe 3 0]", service.calls("AudioFeedMe").toString());
    }

    @Test
    public void timerReachesEngineAfterItsTime() {
        service.startTimer(77, 5, 6, 1000);
        // At 900 ms the timer has not fired; 200 ms more passes its 1000 ms and the engine gets
        // its id and two values with 0.
        AndroidSystem.advance(900);
        assertTrue(service.calls("UiEvent 77").isEmpty());
        AndroidSystem.advance(200);
        assertEquals("[UiEvent 77 5 6 0]", service.calls("UiEvent 77").toString());
    }

    @Test
    public void pushToTalkButtonReachesEngine() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Releasing the headset hook key reaches the engine as UiEvent 2 1 1 0.
        press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        new MediaButtonIntentReceiver().onReceive(system.app, press);
        system.settle(50);
        assertEquals("[UiEvent 2 1 1 0]", service.calls("UiEvent 2").toString());
    }

    private int startServer(final CountDownLatch slow) throws Exception {
        // Port 0 lets the system pick a free port, which is returned for building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // /slow is held until the latch counts down, keeping that fetch unfinished.
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                // A 40000-byte body, which the test expects to reach the engine in more than one
                // data call.
                byte[] body = new byte[40000];
                java.util.Arrays.fill(body, (byte) 'd');
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // A cached pool lets other requests be served while /slow is held.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    @Test
    public void httpFetchDeliversBodyThenStatus() throws Exception {
        CountDownLatch slow = new CountDownLatch(1);
        String base = "http://127.0.0.1:" + startServer(slow);
        service.httpFetch(1, base + "/slow", null);
        // The first fetcher is busy: the second fetch runs on another thread
        service.httpFetch(2, base + "/data", null);
        AndroidSystem.await(() -> service.calls.contains("Http 2 end 200"));
        // Fetch 2 finishes while fetch 1 is still held, so the two did not share one thread.
        assertTrue(service.calls("Http 1").isEmpty());
        int total = 0;
        for (String c : service.calls("Http 2 data ")) {
            total += Integer.parseInt(c.substring("Http 2 data ".length()));
        }
        // The data counts add up to the full 40000-byte body.
        assertEquals(40000, total);
        assertTrue(1 < service.calls("Http 2 data").size());
        slow.countDown();
        AndroidSystem.await(() -> service.calls.contains("Http 1 end 200"));

        service.httpFetch(3, base + "/missing", null);
        AndroidSystem.await(() -> service.calls.contains("Http 3 end 404"));
        // A 404 gives only the end call with its status, no data.
        assertTrue(service.calls("Http 3 data").isEmpty());
        service.httpFetch(4, "http://bad host/", null);
        // An unparseable host and a URL with no host both end with -1001 and no data.
        AndroidSystem.await(() -> service.calls.contains("Http 4 end -1001"));
        service.httpFetch(5, "/no/host", null);
        AndroidSystem.await(() -> service.calls.contains("Http 5 end -1001"));
    }

    @Test
    public void soundPlaysQueuedBlocksAndAsksForMore() {
        SoundDevice sound = service.soundOpen(5, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_OUT_MONO,
                                              AudioFormat.ENCODING_PCM_16BIT, 1600, 4, 0, 0);
        assertNotNull(sound);
        // The play track comes up initialized for an 8000 Hz mono 16-bit device.
        assertEquals(AudioTrack.STATE_INITIALIZED, sound.play.getState());
        // Left over from earlier playing: the ring starts with silence instead
        java.util.Arrays.fill(sound.playBuffer, (byte) 1);
        sound.startPlaying();
        // Every byte of the play ring is zero after startPlaying.
        for (byte b : sound.playBuffer) {
            assertEquals(0, b);
        }
        // Waits until at least one full ring of blocks has been played.
        AndroidSystem.await(() -> sound.playedBlockCount >= sound.blockCount);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sound.play.getPlayState());
        // Running dry, the pump asks the engine for data by the feed deadline
        AndroidSystem.await(() -> { AndroidSystem.advance(100); return !service.calls("AudioFeedMe 5 0").isEmpty(); });
        sound.stopPlaying();
        sound.close();

        // A stereo block holds half as many frames: once all is written the track runs dry at once
        SoundDevice stereo = service.soundOpen(7, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_OUT_STEREO,
                                               AudioFormat.ENCODING_PCM_16BIT, 1600, 4, 0, 0);
        stereo.startPlaying();
        AndroidSystem.await(() -> !service.calls("AudioFeedMe 7 0").isEmpty());
        stereo.stopPlaying();
        stereo.close();
    }

    @Test
    public void recordedBlocksAreAnnouncedAndHandedOverInOrder() {
        SoundDevice sound = service.soundOpen(6, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_OUT_MONO,
                                              AudioFormat.ENCODING_PCM_16BIT, 1600, 4, 320, 4);
        assertNotNull(sound);
        // No block is handed out before recording starts.
        assertNull(service.soundRecordedBlock(sound));
        sound.startRecording();
        // The engine is told of recorded blocks with a count of 2.
        AndroidSystem.await(() -> !service.calls("AudioUnloadMe 6 2").isEmpty());
        sound.stopRecording();
        AndroidSystem.await(() -> AudioRecord.RECORDSTATE_STOPPED == sound.record.getRecordingState());
        RecordBlockInfo first = service.soundRecordedBlock(sound);
        RecordBlockInfo second = service.soundRecordedBlock(sound);
        // Blocks are handed out in order, 0 then 1, each in its own buffer.
        assertEquals(0, first.index);
        assertEquals(1, second.index);
        assertTrue(first.buffer != second.buffer);
        sound.close();
    }

    @Test
    public void waitCursorShowsOnlyAfterItsDelay() {
        NotificationManager nm = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first addWait returns 0.
        assertEquals(0, service.addWait(1, 500, "Loading"));
        service.addWait(2, 300, "Saving");
        // Removed before its 300 ms passed, this wait never shows.
        service.removeWait(2);
        AndroidSystem.sleep(100);
        AndroidSystem.advance(400);
        AndroidSystem.sleep(100);
        // 400 ms in is short of the first wait's 500 ms, so no notification yet; the real sleeps
        // let the wait's threads run between steps.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        AndroidSystem.advance(200);
        // 600 ms has passed 500, so exactly one notification appears.
        AndroidSystem.await(() -> 1 == shadowOf(nm).getAllNotifications().size());
        service.removeWait(1);
        // Removing the last wait clears its notification.
        AndroidSystem.await(() -> shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void resourcesHoldTheWakeLockAndSoundTakesAudioFocus() {
        service.addResource("sound");
        service.addResource("cpu");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowAudioManager audio = shadowOf((android.media.AudioManager) system.app.getSystemService(Context.AUDIO_SERVICE));
        // Taking the sound resource requests audio focus, and removing it abandons that focus.
        assertNotNull(audio.getLastAudioFocusRequest());
        service.removeResource("sound");
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
        service.removeResource("cpu");
        // Released once nothing has been held for the timeout
        AndroidSystem.advance(ResourceUsageManager.DEFAULT_RELEASE_WAKE_LOCK_TIMEOUT - 1000);
        assertTrue(lock.isHeld());
        AndroidSystem.advance(1000);
        assertFalse(lock.isHeld());
    }
}
