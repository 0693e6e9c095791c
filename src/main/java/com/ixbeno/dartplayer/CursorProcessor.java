package com.ixbeno.dartplayer;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Turns touch-pad motion into a clamped relative cursor. A second finger acts as the mouse button.
 */
public class CursorProcessor {
    // Track pad sensitivity
    public static final float X_TRACK_CLICKS_PER_PIXEL = 1.5f;
    public static final float Y_TRACK_CLICKS_PER_PIXEL = 1.3f;
    public static final float MAX_TRAVERSE_IN_ONE_EVENT = 10f;

    // Current maintained state of the cursors
    public int[] m_cursorPos = new int[2];
    public boolean m_cursorAtCorner = false;
    public boolean m_cursorDown = false;

    // Specifics on screen size we need to keep the cursors in bounds
    private int m_screenWidth;
    private int m_screenHeight;

    // Last position of the cursor event
    private float[] m_last = new float[2];

    // Used to ignore some MOVE_ACTIONs
    private long m_lastMoveReportedTime = 0;

    public static final int DOWN_ACTION = 1;
    public static final int MOVE_ACTION = 2;
    public static final int UP_ACTION = 3;
    public static final int CANCEL_ACTION = 4;
    public static final String TAG = "DJNI";

    public CursorProcessor() {
        m_cursorPos[1] = m_cursorPos[0] = 0;
    }

    public void setScreenSize(int width,
                              int height) {
        m_screenWidth = width;
        m_screenHeight = height;
    }

    // Calculates the track pad clicks based on the difference from the
    // last co-ordinate
    private void adjustCursor(float eventX,
                              float eventY) {
        float xTrack;
        float yTrack;

        // X is reversed (last minus new), Y is not. Example: a finger moving 15 px left gives 15 /
        // 1.5 = 10 clicks right.
        xTrack = Math.round(m_last[0] - eventX);
        yTrack = Math.round(eventY - m_last[1]);

        // click per pixel conversion factor
        xTrack /= X_TRACK_CLICKS_PER_PIXEL;
        yTrack /= Y_TRACK_CLICKS_PER_PIXEL;

        // Limit the track distances so that we cannot go too large
        if (MAX_TRAVERSE_IN_ONE_EVENT < xTrack) {
            xTrack = MAX_TRAVERSE_IN_ONE_EVENT;
        } else if (-MAX_TRAVERSE_IN_ONE_EVENT > xTrack) {
            xTrack = -MAX_TRAVERSE_IN_ONE_EVENT;
        }
        if (MAX_TRAVERSE_IN_ONE_EVENT < yTrack) {
            yTrack = MAX_TRAVERSE_IN_ONE_EVENT;
        } else if (-MAX_TRAVERSE_IN_ONE_EVENT > yTrack) {
            yTrack = -MAX_TRAVERSE_IN_ONE_EVENT;
        }

        // The int cast truncates. A 1 px Y move gives 1 / 1.3 = 0.77, which becomes 0, so
        // single-pixel moves are dropped.
        m_cursorPos[0] += (int) xTrack;
        // The position is kept within 0..screen size inclusive. setScreenSize must be called
        // first, or both limits are 0.
        if (m_cursorPos[0] < 0) {
            m_cursorPos[0] = 0;
        } else if (m_cursorPos[0] > m_screenWidth) {
            m_cursorPos[0] = m_screenWidth;
        }

        m_cursorPos[1] += (int) yTrack;
        if (m_cursorPos[1] < 0) {
            m_cursorPos[1] = 0;
        } else if (m_cursorPos[1] > m_screenHeight) {
            m_cursorPos[1] = m_screenHeight;
        }

        // If at bottom right of the screen it is like we were at top left
        m_cursorAtCorner = (m_cursorPos[0] == m_screenWidth) &&
                           (m_cursorPos[1] == m_screenHeight);
        if (m_cursorAtCorner) {
            m_cursorPos[1] = m_cursorPos[0] = 0;
        }
    }

    // Primary function called on a generic motion event
    public int onUiGenericMotionEvent(MotionEvent event) {
        float eventX = 0;
        float eventY = 0;

        // No special action
        int actionToTake = -1;

        int action = event.getActionMasked();

        // Index of the pointer that changed, used for the pointer down/up events
        int index = event.getActionIndex();

        eventX = event.getX();
        eventY = event.getY();

        // ACTION_DOWN only records the start point. Movement is measured from the previous event,
        // so the first move does not jump.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only care about pointer 0, never at this point will the "mouse
                // button" be depressed on the track pad
                m_last[0] = eventX;
                m_last[1] = eventY;
                break;

            case MotionEvent.ACTION_CANCEL:
                actionToTake = CANCEL_ACTION;
                break;

            case MotionEvent.ACTION_MOVE:
                // Adjust the cursor by the movement performed
                adjustCursor(eventX, eventY);

                // Remember our point
                m_last[0] = eventX;
                m_last[1] = eventY;

                // If the mouse is down post a MOVE_ACTION
                if (m_cursorDown) {
                    actionToTake = MOVE_ACTION;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the last finger also releases the button if the second finger was still
                // down.
                if (m_cursorDown) {
                    m_cursorDown = false;
                    actionToTake = UP_ACTION;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only care about pointer 1, we'll fake pointer 0 is down
                // when we see "mouse pointer down"
                if (1 == index) {
                    m_cursorDown = true;
                    actionToTake = DOWN_ACTION;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Only care about pointer 1, we'll fake pointer 0 is up
                // when we see "mouse pointer up"
                if (1 == index) {
                    m_cursorDown = false;
                    actionToTake = UP_ACTION;
                }
                break;

            default:
                Log.i(TAG, "Cursor: unknown generic motion event " + action);
                break;
        }

        // If this is a move and we don't have a button
        // down, generate one event per 80 milliseconds max
        if ((MOVE_ACTION == action) && !m_cursorDown) {
            long timeNow = System.currentTimeMillis();
            if (80 > (timeNow - m_lastMoveReportedTime)) {
                actionToTake = -1;
            } else {
                m_lastMoveReportedTime = timeNow;
            }
        }

        return actionToTake;
    }
}
