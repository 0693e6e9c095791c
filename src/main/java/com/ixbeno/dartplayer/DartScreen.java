package com.ixbeno.dartplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

// The screen canvas

class DartScreen extends SurfaceView implements SurfaceHolder.Callback {
   final private boolean DRAW_GRID = false;
   private static final String TAG="DJNI";

   // Kinds of size change reported along with the canvas size
   public static final int ACTUAL_SIZE_CHANGED = 0;
   public static final int KEYBOARD_WENT_UP = 1;
   public static final int KEYBOARD_WENT_DOWN = 2;

   public DartLayout m_layoutRef;

   private boolean m_keyboardIsUp = false;

   private SurfaceHolder m_surfaceHolder = null;

   public ScreenBitmapControl m_bitmapControl = null;

   private DartUI m_dartUi = null;
   private boolean m_drawPending = false;

   /**
    * Registers this view for its own surface lifecycle callbacks; an opaque surface format means
    * nothing behind it shows through.
    */
   public DartScreen(Context context, AttributeSet attrs) {
      super (context, attrs);
      getHolder().addCallback(this);
      getHolder().setFormat(PixelFormat.OPAQUE);
   }

   /**
    * Drawing needs both a bitmap control and a live surface. Whichever of setDartUI() and
    * surfaceCreated() arrives second replays a draw requested before both were present.
    */
   public void setDartUI(DartUI dui) {
      m_dartUi = dui;
      // Each call replaces any earlier bitmap control.
      m_bitmapControl = new ScreenBitmapControl(m_dartUi.m_dServer);

      // Sometimes there is a stale doDraw() pending...
      if (m_drawPending && null != m_surfaceHolder) {
         doDraw();
         m_drawPending = false;
      }
   }

   public void resetScreenBitmap() {
      if (null != m_bitmapControl) {
         m_bitmapControl.resetScreenBitmap();
      }
   }

   public void releaseScreenBitmap() {
      if (null != m_bitmapControl) {
         m_bitmapControl.releaseScreenBitmap();
      }
   }

   //#########################################
   //     DRAWING 
   //#########################################

   public void surfaceCreated(SurfaceHolder holder) {
      m_surfaceHolder = holder;
      // Same replay as in setDartUI(); the pending flag clears only after a draw was attempted.
      if (m_drawPending && null != m_bitmapControl) {
         doDraw();
         m_drawPending = false;
      }
   }

   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      // do nothing
   }

   public void surfaceDestroyed(SurfaceHolder holder) {
      // With a null holder, later doDraw() calls are recorded as pending instead of locking a dead
      // surface.
      m_surfaceHolder = null;
   }

   /**
    * Draws now if possible, otherwise marks one pending draw; any number of requests collapse into
    * that single flag.
    */
   protected void doDraw() {
      if (null != m_bitmapControl && null != m_surfaceHolder) {
         Canvas canvas = m_surfaceHolder.lockCanvas();
         // lockCanvas() can return null while the surface is not ready; that draw is dropped, not
         // marked pending.
         if (null != canvas) {
            m_bitmapControl.doDraw(canvas);
            m_surfaceHolder.unlockCanvasAndPost(canvas);
         }
         else {
            Log.i (TAG, "No draw, no canvas");
         }
      }
      else {
         m_drawPending = true;
      }
   }

   // It appears from the screen's POV that the SurfaceView always takes the 
   // entire window size.  The SurfaceView being undebateably correct here,
   // all means to modify SurfaceView behaviour appear to be bogus (the only
   // more reliable indication is the soft keyboard event).  What's on the
   // SurfaceView must thus be fast-draw type things only.
   //
   // In order to get the full SurfaceView size we need to have first set it 
   // to something small (dart-set canvas size), then call setMeasuredSize() 
   // to the bummer.  Respective overriding methods are onMeasure(), where you 
   // get the full extent measures and can call setMeasuredSize().  But you do
   // that after you know what to call setMeasuredSize() with, onSizeChanged().
   // But, once again, the whole idea of calling setMeasuredSize() is bogus 
   // because there is no chance in hell of making it stick. 
   //
   // All we can do is respond to the onSizeChanged() event and supply our best
   // estimate of screen size, a value we will need for drawing intenerary 
   // generation now and later.

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Always takes the full size offered by the parent, whatever the measure mode.
      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      int height = View.MeasureSpec.getSize(heightMeasureSpec);
      super.setMeasuredDimension(width, height);
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // Size events that arrive before the UI is attached are ignored, and m_keyboardIsUp is not
      // updated for them.
      if (null != m_dartUi) {
         super.onSizeChanged(w, h, oldw, oldh);
         Rect windowRect = new Rect();
         m_dartUi.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
         int topOfWindow = windowRect.top;
         int ht = m_dartUi.getWindowManager().getDefaultDisplay().getHeight();
         // Space left below this view on the display. Example: display height 1280, window top 50,
         // h 700 leaves 530, read as keyboard up; h 1230 leaves 0.
         int roomLeftOver = ht - topOfWindow - h; 

         // More than 100 pixels unaccounted for is taken to be the soft keyboard.
         boolean keyboardIsUp = (100 < roomLeftOver) ? true : false;
         // connection flag 8 marks an orientation change in progress
         boolean orientating = (0 != (m_dartUi.m_connectionFlags & 8)) ? true : false;
         
         if (!orientating) {
            // Compares previous with current keyboard state: up then up still reports
            // KEYBOARD_WENT_UP, down then down reports ACTUAL_SIZE_CHANGED.
            int whatHappened = KEYBOARD_WENT_UP;
            if (false == m_keyboardIsUp && true == keyboardIsUp) {
               whatHappened = KEYBOARD_WENT_UP;
            }
            else if (true == m_keyboardIsUp && false == keyboardIsUp) {
               whatHappened = KEYBOARD_WENT_DOWN;
            }
            else if (true == m_keyboardIsUp && true == keyboardIsUp) {
               // did tht orientation really just end?
               whatHappened = KEYBOARD_WENT_UP;
            }
            else { // false == m_keyboardIsUp && false == keyboardIsUp
               whatHappened = ACTUAL_SIZE_CHANGED;
            }

            // Payload order is width, height, event kind.
            int canvasInfo[] = { w, h, whatHappened };
            if (null == m_dartUi.m_dServer) {
               // No server yet, save until the UI is ready
               DeferredActivity dat = new DeferredActivity(DeferredActivity.SCREEN_SIZE_UPDATE_NOTIFICATION_ID, canvasInfo);
               m_dartUi.m_deferredActivities.add(dat);
            }
            else {
               // Server is connected, report right away
               m_dartUi.sendServerMessage(DartService.SCREEN_SIZE_MSG, 0, 0, canvasInfo);
            }
         }
         else 
         if (!keyboardIsUp) {
            // There is no keyboard waiting for starter orientation reporting
            // So, while we are orienting any sizing event callback is of
            // event type ACTUAL_SIZE_CHANGED.  Its important that this does not
            // get reported up the Dart ui until orientation is complete,
            // however.

            Log.i (TAG, String.format("DartUI: screen reorientation without a keyboard showing, triggering report of new window size at orientation complete"));
            m_layoutRef.m_setMeToReportWindowSize = true;     // Set the trigger for later

            // Put the new size on the deferredActivities list where it will
            // be replayed later.

            int[] canvasInfo = { w, h, ACTUAL_SIZE_CHANGED };
            DeferredActivity dat = new DeferredActivity(DeferredActivity.SCREEN_SIZE_UPDATE_NOTIFICATION_ID, canvasInfo);
            m_dartUi.m_deferredActivities.add(dat);
         }
         else {
            // Keyboard up during orientation: this size is neither sent nor deferred.
            Log.i (TAG, String.format("DartUI: supressing onSizeChanged"));
         }
         // Recorded in every branch, suppressed ones included, so the next event compares against
         // this state.
         m_keyboardIsUp = keyboardIsUp;
      }
   }
}
