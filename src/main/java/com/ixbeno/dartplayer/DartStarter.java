/*
 * Measures the splash screen's canvas in portrait and then in landscape, saves those sizes and the
 * display density to the "dartplayer" shared preferences, and then starts DartUI. onCreate locks
 * the screen to portrait, saves the dpi and posts SET_VIEW_MSG. That message shows the splash
 * layout and starts a timed chain of messages on m_msgHandler. Sizes collect in m_scrSizes through
 * reportScreenDimentions. A UI_IS_DONE_MSG carrying portrait in arg1 turns the screen to landscape
 * and so repeats the cycle. One carrying landscape writes both orientations' sizes, launches
 * DartUI and finishes this activity.
 */
package com.ixbeno.dartplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

// Lowest level application stuff, basically just pack up and report size
// of the screen canvas area, then launch the DartUI which handles all 
// dart virtual machine intreractions.

public class DartStarter extends Activity {

   private static final String TAG="DJNI";

   // Display density
   private int m_xdpi = 0;
   /**
    * Like m_xdpi, this is the DisplayMetrics float truncated to an int in onCreate, so 240.9 is
    * stored as 240.
    */
   private int m_ydpi = 0;

   /**
    * Holds two rectangles for one orientation: the largest canvas reported so far and the
    * smallest, which is taken as the size with the soft keyboard up.
    */
   public class OrientationInfo {
      public Rect m_full;
      public Rect m_withKeyboard;
   }

   /**
    * Keyed by the Configuration.ORIENTATION_* value passed to reportScreenDimentions;
    * UI_IS_DONE_MSG reads the portrait and landscape entries.
    */
   private HashMap<Integer, OrientationInfo> m_scrSizes = new HashMap<Integer, OrientationInfo>();

   public Handler m_msgHandler;

   /**
    * Message codes for m_msgHandler; the timed ones are sent with SystemClock.uptimeMillis()
    * offsets, the clock that sendEmptyMessageAtTime expects.
    */
   public static final int UI_IS_SETTLED_MSG    = 101;
   public static final int UI_IS_DONE_MSG       = 102;
   public static final int UI_DEFOCUS_ME_MSG    = 103;
   public static final int UI_AFTER_FOCUS_MSG   = 104;
   public static final int SET_VIEW_MSG         = 105;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.i (TAG, "Starter: onCreate() " + this);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      requestWindowFeature(-2);

      // force onSizeChange() when keyboard is up
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      // Lock the orientation to portrait before the screen gets rendered at all in order
      // to get the width and height reported for the two orientations.

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // The density is saved at once, before any layout, so it does not depend on which
      // orientation the splash is in.
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      m_xdpi = (int) metrics.xdpi;
      m_ydpi = (int) metrics.ydpi;
      SharedPreferences prefs = getSharedPreferences("dartplayer", Context.MODE_PRIVATE);
      if (null == prefs) {
         Log.i (TAG, "NULL at getSharedPreferences(), cannot save");
      }
      else {
         SharedPreferences.Editor editor = prefs.edit();
         if (null == editor) {
            Log.i (TAG, "NULL at edit(), cannot save");
         }
         else {
            editor.putInt("screen.xdpi", m_xdpi);
            editor.putInt("screen.ydpi", m_ydpi);
            editor.commit();
         }
      }
 
      //============================
      // message handler
      //============================
      m_msgHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            // All splash steps run here on the thread that created the handler, so the views are
            // touched only from that thread.
            switch (msg.what) {
               // Posted 1000 ms after SET_VIEW_MSG; it starts the splash text test and 500 ms
               // later sends UI_AFTER_FOCUS_MSG.
               case UI_IS_SETTLED_MSG:
                  ((SplashScreen) findViewById(R.id.splash)).startTextTest();
                  // Do can cursor blinking after a delay to allow text test to start
                  m_msgHandler.sendEmptyMessageAtTime(UI_AFTER_FOCUS_MSG, SystemClock.uptimeMillis() + 500);
                  break;
               // arg1 holds the orientation in which the splash finished measuring; portrait goes
               // to the else branch and asks for landscape.
               case UI_IS_DONE_MSG: {
                  if (msg.arg1 == Configuration.ORIENTATION_LANDSCAPE) {
                     SharedPreferences prefs = getSharedPreferences("dartplayer", Context.MODE_PRIVATE);
                     if (null == prefs) {
                        Log.i (TAG, "NULL at getSharedPreferences(), cannot save");
                     }
                     else {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (null == editor) {
                           Log.i (TAG, "NULL at edit(), cannot save");
                        }
                        else {
                           // Width and height are the rectangle's extents, so a full rect of
                           // (0,0,480,800) saves 480 and 800.
                           OrientationInfo oi = m_scrSizes.get(Configuration.ORIENTATION_PORTRAIT);
                           if (null != oi) {
                              editor.putInt("screen.portrait.full.width", oi.m_full.right - oi.m_full.left);
                              editor.putInt("screen.portrait.full.height", oi.m_full.bottom - oi.m_full.top);
                              editor.putInt("screen.portrait.withkeyboard.width", oi.m_withKeyboard.right - oi.m_withKeyboard.left);
                              editor.putInt("screen.portrait.withkeyboard.height", oi.m_withKeyboard.bottom - oi.m_withKeyboard.top);
                              Log.i (TAG, "portrait : full="+oi.m_full+" small="+oi.m_withKeyboard);
                           }
                           oi = m_scrSizes.get(Configuration.ORIENTATION_LANDSCAPE);
                           if (null != oi) {
                              editor.putInt("screen.landscape.full.width", oi.m_full.right - oi.m_full.left);
                              editor.putInt("screen.landscape.full.height", oi.m_full.bottom - oi.m_full.top);
                              editor.putInt("screen.landscape.withkeyboard.width", oi.m_withKeyboard.right - oi.m_withKeyboard.left);
                              editor.putInt("screen.landscape.withkeyboard.height", oi.m_withKeyboard.bottom - oi.m_withKeyboard.top);
                              Log.i (TAG, "landscape: full="+oi.m_full+" small="+oi.m_withKeyboard);
                           }
                           editor.commit();
                        }
                     }
                     // The "go" extra is passed to DartUI; this starter is finished so it does not
                     // remain behind the UI.
                     Intent intent = new Intent(DartStarter.this, DartUI.class);
                     intent.putExtra("com.ixbeno.dartservice.gocmd", "go");
                     startActivity(intent);
                     finish();
                  }
                  else {
                     // Changing the orientation leads through onConfigurationChanged to a new
                     // SET_VIEW_MSG, so the measuring repeats in landscape.
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                  }
                  break;
               }
               case UI_DEFOCUS_ME_MSG:
                  ((SplashScreen) findViewById(R.id.splash)).defocus();
                  break;
               case UI_AFTER_FOCUS_MSG:
                  ((SplashScreen) findViewById(R.id.splash)).activateCursor();
                  break;
               // Reloading the layout rebuilds the splash views for the current orientation before
               // the settle delay starts.
               case SET_VIEW_MSG:
                  setContentView(R.layout.splash);
                  m_msgHandler.sendEmptyMessageAtTime(UI_IS_SETTLED_MSG, SystemClock.uptimeMillis() + 1000);
                  break;
            }
         }
      };

      // Show the splash and measure it; the landscape report saves the sizes and starts DartUI.
      m_msgHandler.sendEmptyMessage(SET_VIEW_MSG);
   }

   @Override
   public void onConfigurationChanged (Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The 500 ms delay gives the new orientation time before the splash layout is set again.
      m_msgHandler.sendEmptyMessageAtTime(SET_VIEW_MSG, SystemClock.uptimeMillis() + 500);
   }

   /**
    * Keeps the largest and smallest canvas rectangles seen for each orientation; a rectangle that
    * is neither larger than full nor smaller than withKeyboard is ignored.
    */
   public void reportScreenDimentions(int canvasOrientation, Rect r) {
      Integer key = canvasOrientation;
      if (!m_scrSizes.containsKey(key)) {
         OrientationInfo oi = new OrientationInfo();
         // On the first report both fields refer to the same Rect, so later reports are compared
         // against it in both directions.
         oi.m_withKeyboard = r;
         oi.m_full = r;
         m_scrSizes.put(key, oi);
      }
      else {
         OrientationInfo oi = m_scrSizes.get(key);
         // Example: starting from (0,0,480,800), a report of (0,0,480,400) fails this test and is
         // contained in withKeyboard, so it becomes withKeyboard.
         if (r.contains(oi.m_full)) {
            // got a bigger one
            oi.m_full = r; 
         }
         else if (oi.m_withKeyboard.contains(r)) {
            // got a smaller one
            oi.m_withKeyboard = r;
         }
         m_scrSizes.put(key, oi);
      }
   }
}
