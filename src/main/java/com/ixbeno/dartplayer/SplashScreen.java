/*
 * A RelativeLayout that drives the soft keyboard through its target_edit_text field and reports
 * its own size to the hosting DartStarter. startTextTest fills, shows and focuses the field. The
 * focus listener then shows the keyboard and asks DartStarter's handler for a defocus message 2 s
 * later. On focus loss it hides the keyboard and sends UI_IS_DONE_MSG carrying the orientation.
 * The view's context is cast to DartStarter, so it must be inflated inside one.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class SplashScreen extends RelativeLayout implements View.OnFocusChangeListener {
    
    private static final String TAG = "DJNI";

    public SplashScreen (Context viewContext, AttributeSet attrs) {
        super(viewContext, attrs);
        Log.i (TAG, "SplashScreen() this=" + this);
    }

    /**
     * The listener is registered before requestFocus so that this focus gain reaches
     * onFocusChange. The field is made visible first, because a view that is not visible cannot
     * take focus.
     */
    public void startTextTest() {
        EditText et = findViewById(R.id.target_edit_text);
        et.setOnFocusChangeListener(this);
        et.setText("enc");
        et.setVisibility(EditText.VISIBLE);
        et.requestFocus();
    }

    /**
     * Selects all current text and, if the cursor lies outside the visible area, moves it into
     * view.
     */
    public void activateCursor() {
        EditText et = findViewById(R.id.target_edit_text);
        et.setSelected(true);
        et.selectAll();
        et.moveCursorToVisibleOffset();
    }

    /**
     * Only hides the field. Hiding the keyboard and sending the done message belong to the
     * lost-focus branch of onFocusChange.
     */
    public void defocus() {
        EditText et = findViewById(R.id.target_edit_text);
        et.setVisibility(EditText.INVISIBLE);
    }

    public void onFocusChange(View v, boolean hasFocus) {
        EditText et = findViewById(R.id.target_edit_text);

        // The same listener may be attached elsewhere, so events from any view other than the
        // field are ignored.
        if (et == v) {
            // Throws ClassCastException if the view lives in any context other than a DartStarter.
            DartStarter parent = (DartStarter) getContext ();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                imm.showSoftInput(v, 0);
                // Posts UI_DEFOCUS_ME_MSG to the DartStarter handler 2000 ms after focus is gained.
                parent.m_msgHandler.sendEmptyMessageAtTime(DartStarter.UI_DEFOCUS_ME_MSG, SystemClock.uptimeMillis() + 2000);
            }
            else {
                // The keyboard is dismissed through both window tokens, the field's and this
                // layout's.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

                // Holds a Configuration.ORIENTATION_* constant.
                int orientation = getContext().getResources().getConfiguration().orientation;
                // The current orientation goes in arg1 of UI_IS_DONE_MSG.
                Message msg = parent.m_msgHandler.obtainMessage(DartStarter.UI_IS_DONE_MSG, orientation, 0);
                parent.m_msgHandler.sendMessage (msg); 
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {

        super.onSizeChanged(w, h, ow, oh);

        int o = getContext().getResources().getConfiguration().orientation;

        // The rectangle is in this view's own coordinates, so a 1080x1920 layout reports Rect(0,
        // 0, 1080, 1920).
        Rect r = new Rect (0, 0, w, h);
        ((DartStarter) getContext()).reportScreenDimentions(o, r);
    }
}
