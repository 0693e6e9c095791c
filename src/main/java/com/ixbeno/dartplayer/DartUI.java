/*
 * Activity that shows the engine's screen and passes touch, cursor, text and menu input on to
 * DartService. onCreate builds the layout, starts BluetoothControl, starts PreInitStartup when
 * launched with "go", and binds the service. When the connection arrives, the UI registers itself
 * with the service, gives the layout and DartScreen their service reference, and replays the
 * screen sizes queued in m_deferredActivities. Bit 8 of m_connectionFlags is set during an
 * orientation change until DartLayout calls lastInitializationComplete, which replays the queue
 * again. Input reaches the engine as native calls, each followed by a processing pass.
 */
package com.ixbeno.dartplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.ArrayList;

// The main screen: shows the engine's screen, binds DartService and hands the user's input
// to the engine.

public class DartUI extends Activity implements TextWatcher {
   private static final String TAG = "DJNI";

   // Options menu items
   private static final int MENU_BLUETOOTH = 1;
   private static final int MENU_STORAGE = 2;
   private static final int MENU_FINGERPRINT = 3;

   // GestureInfo.direction: the larger axis of the move since the previous event
   public static final int GESTURE_NO_DIRECTION = 0;
   public static final int GESTURE_RIGHT = 1;
   public static final int GESTURE_LEFT = 2;
   public static final int GESTURE_DOWN = 3;
   public static final int GESTURE_UP = 4;

   public DartService m_dServer = null;
   public DartLayout m_dartLayout;
   /**
    * Only screen-size entries are replayed; a replay clears every entry, including those of other
    * kinds.
    */
   public ArrayList<DeferredActivity> m_deferredActivities = new ArrayList<DeferredActivity>();
   /**
    * Bit 8 is set while an orientation change is in progress.
    */
   public int m_connectionFlags = 0;

   private BluetoothControl m_bluetoothControl;
   private CursorProcessor m_cursorProcessor = new CursorProcessor();
   /**
    * A copy made with MotionEvent.obtain, because the system may reuse the event it passes in once
    * dispatch returns.
    */
   private MotionEvent m_lastTouch = null;
   /**
    * Where the current gesture began, used for displacement.
    */
   private float m_downX, m_downY;

   private ServiceConnection m_connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         Log.i (TAG, "DartUI: service connected");
         // The cast holds because the binder comes from DartService in this same process.
         m_dServer = ((DartService.DartServiceBinder) service).getService();
         m_dServer.setUI(DartUI.this);
         m_dartLayout.setServiceRef(m_dServer);
         ((DartScreen) findViewById(R.id.screen)).setDartUI(DartUI.this);
         replayDeferredActivities();
      }

      public void onServiceDisconnected(ComponentName className) {
         // Only the reference is cleared; input then takes the unbound paths.
         m_dServer = null;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.i (TAG, "DartUI: onCreate() " + this);
      setContentView(R.layout.main);
      m_dartLayout = findViewById(R.id.gui);
      m_dartLayout.initComponents(this);
      // Until the service is bound, screen sizes wait in m_deferredActivities
      ((DartScreen) findViewById(R.id.screen)).setDartUI(this);

      m_bluetoothControl = new BluetoothControl(this);
      m_bluetoothControl.start();

      if ("go".equals(getIntent().getStringExtra("com.ixbeno.dartservice.gocmd"))) {
         Intent intent = new Intent(this, PreInitStartup.class);
         intent.putExtra("com.ixbeno.preinitstartup.homedir", DartService.homeFolder(this));
         startActivity(intent);
      }
      // BIND_AUTO_CREATE creates the service if needed, so its handler exists before
      // onServiceConnected runs.
      bindService(new Intent(this, DartService.class), m_connection, Context.BIND_AUTO_CREATE);
   }

   @Override
   public void onResume() {
      super.onResume();
      m_bluetoothControl.resume();
   }

   @Override
   public void onPause() {
      m_bluetoothControl.pause();
      super.onPause();
   }

   @Override
   public void onDestroy() {
      m_bluetoothControl.finishUp();
      // The layout's media side is told before the layout is torn down.
      m_dartLayout.mediaCommand("gui exiting", "", 0, 0, 0, 0, 0);
      m_dartLayout.destroying();
      if (null != m_dServer) {
         // Detaching stops the service from calling into this activity's layout after it is gone.
         m_dServer.setUI(null);
      }
      unbindService(m_connection);
      m_dServer = null;
      super.onDestroy();
   }

   public void sendServerMessage(int what, int arg1, int arg2, Object obj) {
      // Requires a bound service; with a null m_dServer this call would throw.
      Message msg = m_dServer.m_messageHandler.obtainMessage(what, arg1, arg2, obj);
      m_dServer.m_messageHandler.sendMessage(msg);
   }

   /**
    * Sends the screen sizes kept while no service was bound or an orientation change was going on.
    */
   private void replayDeferredActivities() {
      // While unbound, the queue is kept for onServiceConnected to replay.
      if (null != m_dServer) {
         for (DeferredActivity da : m_deferredActivities) {
            if (DeferredActivity.SCREEN_SIZE_UPDATE_NOTIFICATION_ID == da.m_id) {
               sendServerMessage(DartService.SCREEN_SIZE_MSG, 0, 0, da.m_data);
            }
         }
         m_deferredActivities.clear();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // DartLayout clears the bit through lastInitializationComplete; m_dServer can still be null
      // here.
      m_connectionFlags |= 8;
      m_dartLayout.saveAnyOverlay(m_dServer);
   }

   /**
    * Called by DartLayout at the first layout after an orientation change.
    */
   public void lastInitializationComplete() {
      m_connectionFlags &= ~8;
      replayDeferredActivities();
   }

   //#########################################
   //     INPUT
   //#########################################

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Before binding, touches get the default handling and are not forwarded.
      if (null == m_dServer) {
         return super.onTouchEvent(event);
      }
      GestureInfo gesture = new GestureInfo();
      gesture.type = event.getActionMasked();
      gesture.fingerCount = event.getPointerCount();
      // A down event, or the first touch ever seen, starts a new base, so the move measured below
      // is zero and the direction is none.
      if (MotionEvent.ACTION_DOWN == gesture.type || null == m_lastTouch) {
         m_downX = event.getX();
         m_downY = event.getY();
         if (null != m_lastTouch) {
            m_lastTouch.recycle();
         }
         m_lastTouch = MotionEvent.obtain(event);
      }
      float dx = event.getX() - m_lastTouch.getX();
      float dy = event.getY() - m_lastTouch.getY();
      long dt = event.getEventTime() - m_lastTouch.getEventTime();
      gesture.oldFingerCount = m_lastTouch.getPointerCount();
      gesture.delta = (float) Math.hypot(dx, dy);
      gesture.displacement = (float) Math.hypot(event.getX() - m_downX, event.getY() - m_downY);
      // Velocity is pixels per millisecond since the last event; a zero time gap gives 0 instead
      // of a division by zero. For example, 30 px right and 10 px up in 15 ms gives a delta of
      // about 31.6, a velocity of about 2.1 and GESTURE_RIGHT.
      gesture.velocity = (dt > 0) ? gesture.delta / dt : 0.0f;
      if (0 == dx && 0 == dy) {
         gesture.direction = GESTURE_NO_DIRECTION;
      }
      else if (Math.abs(dx) >= Math.abs(dy)) {
         gesture.direction = (dx > 0) ? GESTURE_RIGHT : GESTURE_LEFT;
      }
      else {
         gesture.direction = (dy > 0) ? GESTURE_DOWN : GESTURE_UP;
      }
      // The old copy is freed and this event becomes the base for the next one.
      m_lastTouch.recycle();
      m_lastTouch = MotionEvent.obtain(event);

      m_dServer.CDartEngineGesture(m_dServer.m_engineContext, gesture);
      m_dServer.returnToEngineProcessing();
      return true;
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      // Set on every event so the cursor is tracked against the layout's current size.
      m_cursorProcessor.setScreenSize(m_dartLayout.getWidth(), m_dartLayout.getHeight());
      int action = m_cursorProcessor.onUiGenericMotionEvent(event);
      // -1 means the processor found no cursor action to report.
      if (-1 != action && null != m_dServer) {
         m_dServer.uiEvent(DartService.UI_EVENT_CURSOR, action,
                           m_cursorProcessor.m_cursorPos[0], m_cursorProcessor.m_cursorPos[1]);
      }
      return true;
   }

   // TextWatcher of the overlay edit box; the engine reads the text with getEditText()
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

   public void onTextChanged(CharSequence s, int start, int before, int count) {}

   public void afterTextChanged(Editable s) {
      if (null != m_dServer) {
         // Only the new length goes to the engine; it reads the text itself.
         m_dServer.uiEvent(DartService.UI_EVENT_TEXT_CHANGED, s.length(), 0, 0);
      }
   }

   //#########################################
   //     MENU
   //#########################################

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Rebuilt each time so the Bluetooth item appears only when available and shows the current
      // label.
      menu.clear();
      if (m_bluetoothControl.available()) {
         menu.add(Menu.NONE, MENU_BLUETOOTH, Menu.NONE, m_bluetoothControl.getMenuString());
      }
      menu.add(Menu.NONE, MENU_STORAGE, Menu.NONE, R.string.do_change_storage);
      menu.add(Menu.NONE, MENU_FINGERPRINT, Menu.NONE, R.string.fingerprint);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case MENU_BLUETOOTH:
            m_bluetoothControl.toggle();
            return true;
         case MENU_STORAGE:
            startActivity(new Intent(this, InstallInfo.class));
            return true;
         case MENU_FINGERPRINT: {
            Intent intent = new Intent(this, Fingerprinter.class);
            intent.putExtra("com.ixbeno.preinitstartup.homedir", DartService.homeFolder(this));
            startActivity(intent);
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }
}
