package com.ixbeno.dartplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts DartPlayer as a device would: launches DartStarter and turns the screen as it asks, then
 * every activity and service the app asks for, gives the main screen its surface, and prints what
 * the app shows. Run it with -Dtest=DartPlayerStart -Drobolectric.logging=stdout to see the engine
 * stand-in's reports (tag DartEngine) beside the app's own log.
 */
@RunWith(RobolectricTestRunner.class)
public class DartPlayerStart {

    @Test
    public void start() {
        AndroidSystem<DartService> system = new AndroidSystem<DartService>(DartService.class);
        system.launchStarter();
        system.settle(1500);

        DartUI ui = system.find(DartUI.class);
        DartScreen screen = ui.findViewById(R.id.screen);
        Bitmap display = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.surfaceCreated(system.surface(new Canvas(display)));
        system.settle(500);

        System.out.println("== DartPlayer started ==");
        for (android.app.Activity a : system.activities) {
            System.out.println("activity " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : " (showing)"));
        }
        PreInitStartup preinit = system.find(PreInitStartup.class);
        if (null != preinit) {
            System.out.println("PreInitStartup banner: " + ((TextView) preinit.findViewById(R.id.banner)).getText());
        }
        System.out.println("engine context: " + (0 != system.service.get().m_engineContext ? "running" : "not started")
                           + ", home " + DartService.homeFolder(ui));
        Bitmap shown = screen.m_bitmapControl.m_screenBmp;
        System.out.println("screen view " + screen.getWidth() + "x" + screen.getHeight() + ", frames posted: "
                           + system.postedFrames
                           + (null == shown ? ", no engine bitmap"
                                            : ", engine bitmap " + shown.getWidth() + "x" + shown.getHeight()
                                              + " colour #" + Integer.toHexString(shown.getPixel(0, 0))));
    }
}
