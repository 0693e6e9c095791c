/*
 * Robolectric tests of DartUI and its parts against a RecordingService started before each test,
 * whose calls list records what reaches the engine as text such as UiEvent followed by numbers.
 * The tests drive the starter's screen measuring, the screen view's size and draw requests, the
 * overlay text box, touch and trackpad gestures, both video players, the options menu and headset
 * broadcasts, and check the recorded calls and the views. Time is moved with AndroidSystem.advance
 * and main-looper work is run with an explicit idle, so each check sees only what those steps have
 * released.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /**
     * Made anew for each test; service is the engine's recorder whose calls and gestures lists the
     * assertions read.
     */
    private AndroidSystem<RecordingService> system;
    private RecordingService service;

    @Before
    public void startEngine() {
        system = new AndroidSystem<RecordingService>(RecordingService.class);
        // The engine is started before any activity is built in every test.
        service = system.startEngine();
    }

    private DartUI showUi() {
        DartUI ui = Robolectric.buildActivity(DartUI.class).setup().get();
        // Idling the main looper lets the activity's posted start-up work run before the test
        // acts.
        shadowOf(Looper.getMainLooper()).idle();
        return ui;
    }

    @Test
    public void starterSavesDensityThenMeasuresBothOrientationsOnConfigurationChange() {
        ActivityController<DartStarter> starter = Robolectric.buildActivity(DartStarter.class).setup();
        // setup alone stores the screen density under screen.xdpi.
        assertTrue(system.app.getSharedPreferences("dartplayer", Context.MODE_PRIVATE).contains("screen.xdpi"));
        // Nothing is started before the screen is measured
        assertNull(shadowOf(system.app).getNextStartedActivity());

        // 3100 ms in total releases the portrait measurement, after which the starter asks for
        // landscape.
        AndroidSystem.advance(1000 + 2000 + 100);
        // Portrait is measured, then landscape is asked for
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, starter.get().getRequestedOrientation());
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        // Switching the qualifiers to landscape and sending the configuration change lets the
        // second measurement happen.
        starter.configurationChange(new Configuration(system.app.getResources().getConfiguration()));
        // A further 3600 ms releases the landscape measurement and then the start of DartUI.
        AndroidSystem.advance(500 + 1000 + 2000 + 100);
        android.content.SharedPreferences prefs = system.app.getSharedPreferences("dartplayer", Context.MODE_PRIVATE);
        assertTrue(0 < prefs.getInt("screen.portrait.full.height", 0));
        assertTrue(0 < prefs.getInt("screen.landscape.full.width", 0));
        Intent ui = shadowOf(system.app).getNextStartedActivity();
        assertEquals(DartUI.class.getName(), ui.getComponent().getClassName());
        // The UI is started with the go command in its extra.
        assertEquals("go", ui.getStringExtra("com.ixbeno.dartservice.gocmd"));
    }

    @Test
    public void screenSizesWaitForTheServiceAndForTheEndOfAnOrientationChange() {
        // Only created, not started, so the UI has no server yet, as m_dServer being null
        // confirms.
        ActivityController<DartUI> controller = Robolectric.buildActivity(DartUI.class).create();
        DartUI ui = controller.get();
        DartScreen screen = ui.findViewById(R.id.screen);
        assertNull(ui.m_dServer);
        screen.onSizeChanged(300, 400, 0, 0);
        // With no server the size is not sent but kept as one deferred task.
        assertEquals(1, ui.m_deferredActivities.size());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the deferred size reaches the engine.
        assertTrue(service.calls.contains("UiEvent 1 300 400 0"));
        screen.surfaceCreated(system.surface(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))));
        assertEquals("[DrawScreen 300x400]", service.calls("DrawScreen").toString());

        ui.onConfigurationChanged(new Configuration());
        screen.onSizeChanged(460, 450, 300, 400);
        shadowOf(Looper.getMainLooper()).idle();
        // After a configuration change a size change alone is not reported; the new size waits for
        // the layout that ends the orientation change.
        assertFalse(service.calls.contains("UiEvent 1 460 450 0"));
        // Laying out the root at 460x450 completes the change and releases the size.
        ui.m_dartLayout.layout(0, 0, 460, 450);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.calls.toString(), service.calls.contains("UiEvent 1 460 450 0"));
        // The flag with value 8 in m_connectionFlags must be clear after the layout.
        assertEquals(0, ui.m_connectionFlags & 8);
        // The old-size bitmap is refused, and the screen is drawn again at the new size
        assertEquals("[DrawScreen 300x400, DrawScreen 300x400, DrawScreen 460x450]", service.calls("DrawScreen").toString());
        // The far corner pixel of a 460x450 bitmap shows the new screen bitmap spans the new size.
        assertEquals(0xff1e5ac8, screen.m_bitmapControl.m_screenBmp.getPixel(459, 449));
    }

    @Test
    public void overlayEditReportsTypingAndSurvivesAnOrientationChange() {
        DartUI ui = showUi();
        OverlayEdit box = ui.findViewById(R.id.overlay_textbox);
        // beginTextEdit returns 0 and shows the box; the second argument, 8, is the length limit.
        assertEquals(0, service.beginTextEdit("hello", 8, 0, 0, 1, 10, 20, 200, 40));
        assertEquals(View.VISIBLE, box.getVisibility());
        // hello plus world would be ten characters; the limit cuts it to hellowor.
        box.append("world");
        // The length limit holds
        assertEquals("hellowor", service.getEditText());
        // The single UiEvent 5 carries 8 in its first number, the new text length; later reports
        // carry 7, 8 and 3, matching the length each time.
        assertEquals(1, service.calls("UiEvent 5").size());

        ui.onConfigurationChanged(new Configuration());
        assertEquals(View.INVISIBLE, box.getVisibility());
        box.getText().clear();
        // The rotation hides the box, and clearing its text while hidden sends no report.
        assertEquals(1, service.calls("UiEvent 5").size());
        assertEquals(0, service.moveEditTextTo(5, 6, 100, 30));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("hellowor", service.getEditText());
        // moveEditTextTo shows the box again with its earlier text and a width of 100.
        assertEquals(100, box.getLayoutParams().width);
        // Each keystroke after the rotation is reported once
        box.getText().delete(7, 8);
        // Deleting the last character gives hellowo, length 7, and appending r gives 8 again; each
        // change is recorded once, not doubled by the rotation.
        box.append("r");
        assertEquals("[UiEvent 5 8 0 0, UiEvent 5 7 0 0, UiEvent 5 8 0 0]", service.calls("UiEvent 5").toString());

        service.hideTextEdit();
        box.setText("gone");
        assertEquals(View.INVISIBLE, box.getVisibility());
        // After hideTextEdit, setting text on the hidden box adds no report, leaving the count at
        // 3.
        assertEquals(3, service.calls("UiEvent 5").size());
        // A new edit reports its keystrokes, not its initial text, once each
        service.beginTextEdit("Hi", 10, 0, 0, 1, 10, 20, 200, 40);
        // Beginning the same edit twice must not double the reports: Hi plus ! gives one event
        // with 3, and the initial text is not reported.
        service.beginTextEdit("Hi", 10, 0, 0, 1, 10, 20, 200, 40);
        box.append("!");
        assertEquals("[UiEvent 5 8 0 0, UiEvent 5 7 0 0, UiEvent 5 8 0 0, UiEvent 5 3 0 0]", service.calls("UiEvent 5").toString());
        // An edit with no length limit takes all that is typed
        service.beginTextEdit("", 0, 0, 0, 0, 10, 20, 200, 40);
        box.append("longer than ten");
        assertEquals("longer than ten", service.getEditText());
    }

    @Test
    public void touchesReachTheEngineAsGestures() {
        DartUI ui = showUi();
        // Down at (10,10) at time 100, a move to (10,50) 10 ms later, then to (4,50) 20 ms after
        // that.
        ui.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ui.onTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_MOVE, 10, 50, 0));
        ui.onTouchEvent(MotionEvent.obtain(0, 130, MotionEvent.ACTION_MOVE, 4, 50, 0));
        // Index 1 is the first move: 40 px down in 10 ms, so delta 40 and velocity 4 px per ms.
        GestureInfo down = service.gestures.get(1);
        assertEquals(MotionEvent.ACTION_MOVE, down.type);
        assertEquals(DartUI.GESTURE_DOWN, down.direction);
        assertEquals(40.0f, down.delta, 0.01f);
        assertEquals(4.0f, down.velocity, 0.01f);
        // The second move goes 6 px left, but its displacement is taken from the down point,
        // hypot(6, 40), with one finger counted.
        GestureInfo left = service.gestures.get(2);
        assertEquals(DartUI.GESTURE_LEFT, left.direction);
        assertEquals((float) Math.hypot(6, 40), left.displacement, 0.01f);
        assertEquals(1, left.fingerCount);
    }

    /**
     * Builds a two-pointer event; only pointer 0 gets coordinates, (x, 10), and the trailing
     * arguments leave meta state, buttons, device, edge flags, source and flags at zero with
     * precision 1.
     */
    private static MotionEvent twoFingers(int action, float x) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        // Pointer ids must differ, so the second gets id 1.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = x;
        coords[0].y = 10;
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void trackPadSecondFingerIsTheCursorButton() {
        DartUI ui = showUi();
        ui.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        ui.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 85, 10, 0));
        // One finger moving 15 px sends no cursor-button event.
        assertTrue(service.calls("UiEvent 4").isEmpty());
        // The action carries pointer index 1 in its index bits, marking the second finger as the
        // one going down.
        ui.onGenericMotionEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 85));
        ui.onGenericMotionEvent(twoFingers(MotionEvent.ACTION_MOVE, 70));
        ui.onGenericMotionEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70));
        // Second finger down, move and up each give one UiEvent 4, with 1, 2 and 3 in first place.
        assertEquals("[UiEvent 4 1 10 0, UiEvent 4 2 20 0, UiEvent 4 3 20 0]", service.calls("UiEvent 4").toString());
    }

    @Test
    public void engineDrivesTheVideoPlayerAndHearsItsEvents() {
        ActivityController<DartUI> controller = Robolectric.buildActivity(DartUI.class).setup();
        DartUI ui = controller.get();
        File clip = new File(system.app.getFilesDir(), "clip.mp4");
        // Registers the clip with Robolectric's media player shadow as 3000 ms long with a 10 ms
        // preparation delay, so the player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ui, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(3000, 10));
        View player = ui.findViewById(R.id.dvideo_player);
        assertEquals(1, service.mediaCommand("create", "", 9, 0, 0, 0, 0));
        // create with id 9 returns 1 the first time and -1 for the same id again.
        assertEquals(-1, service.mediaCommand("create", "", 9, 0, 0, 0, 0));
        service.mediaCommand("open", "", 9, 10, 10, 200, 100);
        service.mediaCommand("load and play", clip.getPath(), 9, 1, 0, 0, 0);
        // 100 ms covers the 10 ms preparation, after which the player is playing.
        AndroidSystem.advance(100);
        MediaPlayer mp = ReflectionHelpers.getField(player, "m_mediaPlayer");
        assertTrue(mp.isPlaying());
        ((DVideoPlayer) player).onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(1, service.mediaCommand("get play state", "", 9, 0, 0, 0, 0));
        service.mediaCommand("pause", "", 9, 0, 0, 0, 0);
        assertFalse(mp.isPlaying());
        AndroidSystem.advance(50);
        service.mediaCommand("pause", "", 9, 0, 0, 0, 0);
        AndroidSystem.advance(3100);
        // Recorded: 1 at playback, 2 at the first pause, 1 again after the second pause, and 4
        // once 3100 ms passes the clip's 3000 ms length.
        assertEquals("[UiEvent 11 9 1 0, UiEvent 11 9 2 0, UiEvent 11 9 1 0, UiEvent 11 9 4 0]",
                     service.calls("UiEvent 11").toString());

        // An error is reported, and the player is made anew and loads the same media
        ((DVideoPlayer) player).onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AndroidSystem.advance(50);
        assertEquals("UiEvent 11 9 4 0", service.calls("UiEvent 11").get(4));
        // The error adds a fifth event, again 4, within 50 ms; 600 ms later a new MediaPlayer is
        // playing the same clip.
        AndroidSystem.advance(600);
        MediaPlayer remade = ReflectionHelpers.getField(player, "m_mediaPlayer");
        assertTrue(remade != mp && remade.isPlaying());
        ((DVideoPlayer) player).onInfo(remade, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        service.mediaCommand("unload", "", 9, 0, 0, 0, 0);
        // After unload the play state reads 0.
        assertEquals(0, service.mediaCommand("get play state", "", 9, 0, 0, 0, 0));

        // Another clip: the player is made anew and loads it
        File other = new File(system.app.getFilesDir(), "other.mp4");
        DataSource otherSource = DataSource.toDataSource(ui, Uri.fromFile(other));
        ShadowMediaPlayer.addMediaInfo(otherSource, new ShadowMediaPlayer.MediaInfo(3000, 10));
        service.mediaCommand("load and play", other.getPath(), 9, 1, 0, 0, 0);
        AndroidSystem.advance(600);
        MediaPlayer third = ReflectionHelpers.getField(player, "m_mediaPlayer");
        assertTrue(third.isPlaying());
        // The new player's data source is the other clip.
        assertEquals(otherSource, shadowOf(third).getDataSource());
        // A command sent while the player is made anew runs once it is made
        service.mediaCommand("unload", "", 9, 0, 0, 0, 0);
        service.mediaCommand("load and play", other.getPath(), 9, 1, 0, 0, 0);
        service.mediaCommand("destroy", "", 9, 0, 0, 0, 0);
        AndroidSystem.advance(800);
        // After 800 ms the destroy has taken effect: no player, a hidden view, and commands for id
        // 9 return -1.
        assertNull(ReflectionHelpers.getField(player, "m_mediaPlayer"));
        assertEquals(View.INVISIBLE, player.getVisibility());
        assertEquals(-1, service.mediaCommand("play", "", 9, 0, 0, 0, 0));

        // Closing the screen ends the player and detaches the UI
        service.mediaCommand("create", "", 9, 0, 0, 0, 0);
        // Destroying the activity sends the event with 3 for the player just created and detaches
        // the UI, so a later create returns -1.
        controller.destroy();
        assertTrue(service.calls.contains("UiEvent 11 9 3 0"));
        assertEquals(-1, service.mediaCommand("create", "", 9, 0, 0, 0, 0));
    }

    @Test
    public void vlcPlayerRunsAgainstItsStandIn() {
        DartUI ui = showUi();
        // Built and connected by hand instead of taken from the layout.
        DVlcPlayer vlc = new DVlcPlayer(ui);
        vlc.connectToUI(ui);
        // open before create fails with -1.
        assertEquals(-1, vlc.mediaCommand("open", "", 4, 0, 0, 100, 50));
        assertEquals(1, vlc.mediaCommand("create", "", 4, 0, 0, 0, 0));
        vlc.mediaCommand("open", "", 4, 0, 0, 100, 50);
        vlc.mediaCommand("load and play", "rtsp://127.0.0.1/live", 4, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, vlc.mediaCommand("get play state", "", 4, 0, 0, 0, 0));
        // Each new picture shape is fitted inside the box the engine gave
        vlc.setSurfaceLayout(100, 100, 100, 100, 1, 1);
        // The second shape, 200x50, is fitted into the 100x50 box given to open: width is capped
        // at 100 and height scaled by the same half to 25.
        vlc.setSurfaceLayout(200, 50, 200, 50, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        vlc.layoutTheVideo();
        assertEquals(100, vlc.getWidth());
        assertEquals(25, vlc.getHeight());
        vlc.mediaCommand("unload", "", 4, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, vlc.mediaCommand("get play state", "", 4, 0, 0, 0, 0));
        // Only two events: 1 when playing starts and 3 after unload.
        assertEquals("[UiEvent 11 4 1 0, UiEvent 11 4 3 0]", service.calls("UiEvent 11").toString());
        vlc.mediaCommand("destroy", "", 4, 0, 0, 0, 0);
        assertEquals(-1, vlc.mediaCommand("play", "", 4, 0, 0, 0, 0));
    }

    @Test
    public void menuTogglesBluetoothAndOpensStorageAndFingerprint() {
        DartUI ui = showUi();
        AudioManager am = (AudioManager) ui.getSystemService(Context.AUDIO_SERVICE);
        // SCO is marked available off call before the menu is prepared.
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        RoboMenu menu = new RoboMenu(ui);
        ui.onPrepareOptionsMenu(menu);
        // Item 1 is the Bluetooth toggle; its title follows the current SCO state, flipping after
        // each selection.
        assertEquals("Enable Bluetooth", menu.findItem(1).getTitle().toString());
        ui.onOptionsItemSelected(menu.findItem(1));
        assertEquals("Starting...", ShadowToast.getTextOfLatestToast());
        assertTrue(am.isBluetoothScoOn());
        ui.onPrepareOptionsMenu(menu);
        assertEquals("Disable Bluetooth", menu.findItem(1).getTitle().toString());
        ui.onOptionsItemSelected(menu.findItem(1));
        assertFalse(am.isBluetoothScoOn());

        // Earlier starts are cleared so the next started activity is the one from item 2.
        shadowOf(system.app).clearNextStartedActivities();
        ui.onOptionsItemSelected(menu.findItem(2));
        assertEquals(InstallInfo.class.getName(), shadowOf(system.app).getNextStartedActivity().getComponent().getClassName());
        ui.onOptionsItemSelected(menu.findItem(3));
        Intent fingerprint = shadowOf(system.app).getNextStartedActivity();
        assertEquals(Fingerprinter.class.getName(), fingerprint.getComponent().getClassName());
        // The fingerprint intent carries the service's home folder under the preinitstartup extra
        // key.
        assertEquals(DartService.homeFolder(ui), fingerprint.getStringExtra("com.ixbeno.preinitstartup.homedir"));
    }

    @Test
    public void headsetBroadcastsReachBluetoothControl() {
        DartUI ui = showUi();
        Intent connected = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        connected.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        ui.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        // A SCO connected broadcast is shown as a toast.
        assertEquals("Bluetooth Connected", ShadowToast.getTextOfLatestToast());

        AndroidSystem.advance(2000);
        Intent button = new Intent(DartUiBroadcastReceiver.VENDOR_HEADSET_EVENT);
        // The vendor event arguments are an Object array holding the command name and a number.
        button.putExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS", new Object[] { "BUTTON", 3 });
        ui.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        // A headset button 2000 ms after the connection is not sent to the engine.
        assertTrue(service.calls("UiEvent 3").isEmpty());
        AndroidSystem.advance(500);
        ui.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        // The same button 500 ms later is sent once as UiEvent 3 0 0 0.
        assertEquals("[UiEvent 3 0 0 0]", service.calls("UiEvent 3").toString());
    }
}
