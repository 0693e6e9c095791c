/*
 * Robolectric tests of engine start-up through an AndroidSystem harness whose RecordingService
 * logs each engine call as a string. One test goes through the launcher with a stored storage path
 * and follows it to the visible DartUI and its first drawn frame. The other checks that repeated
 * engine starts lead to one Start call, made in the first default install location.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsEngineInHomeFolderAndShowsItsScreen() {
        AndroidSystem<RecordingService> system = new AndroidSystem<RecordingService>(RecordingService.class);
        // Stored before the launch so that Start receives this path instead of a default location;
        // commit writes it synchronously, before the starter can read it.
        system.app.getSharedPreferences("dartplayer", Context.MODE_PRIVATE).edit()
              .putString("com.ixbeno.dartplayer.storagePath", "/data/chosen").commit();
        system.launchStarter();
        system.settle(300);

        RecordingService service = system.service.get();
        assertEquals("[Start /data/chosen]", service.calls("Start").toString());
        DartUI ui = system.find(DartUI.class);
        assertNotNull(ui);
        // The pre-init activity must be finishing once DartUI is up.
        assertTrue(system.find(PreInitStartup.class).isFinishing());
        DartScreen screen = ui.findViewById(R.id.screen);
        // The size event carries the screen view's own width and height, so it is matched against
        // the live values rather than fixed numbers.
        assertTrue(service.calls.contains("UiEvent 1 " + screen.getWidth() + " " + screen.getHeight() + " 0"));

        // The engine asked for a draw before there was a surface: it is shown once there is one
        screen.surfaceCreated(system.surface(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))));
        // One frame is posted for the pending draw request, and DrawScreen uses the screen view's
        // size, not the 10x10 bitmap behind the test surface.
        assertEquals(1, system.postedFrames);
        assertEquals("[DrawScreen " + screen.getWidth() + "x" + screen.getHeight() + "]", service.calls("DrawScreen").toString());
        assertEquals(0xff1e5ac8, screen.m_bitmapControl.m_screenBmp.getPixel(0, 0));
    }

    @Test
    public void engineStartsOnceInTheDefaultHomeFolder() {
        AndroidSystem<RecordingService> system = new AndroidSystem<RecordingService>(RecordingService.class);
        system.startEngine();
        system.startEngine();
        // Two startEngine calls must produce a single Start, and with no storage path stored in
        // this test it uses the first entry of defaultInstallLocations; a nonzero m_engineContext
        // afterwards shows the start went through.
        assertEquals("[Start " + InstallInfo.defaultInstallLocations(system.app)[0] + "]",
                     system.service.get().calls("Start").toString());
        assertFalse(0 == system.service.get().m_engineContext);
    }
}
