/*
 * Lays out the engine's drawing screen, an overlay text edit box and the video player, all found
 * by id among this group's children, and routes UI calls from the engine to them. initComponents
 * must run first, since most methods reach the screen through m_dartUi. saveAnyOverlay can store
 * the overlay edit box in the service's transition info, and moveEditTextTo rebuilds it from there
 * at a new place. onLayout fills the group with the screen, places the overlay and video, and
 * calls lastInitializationComplete once when m_setMeToReportWindowSize is set.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

class DartLayout extends ViewGroup implements View.OnFocusChangeListener
{
    private DartService m_serviceRef;
    /**
     * When true, the next onLayout calls lastInitializationComplete and clears it, so the report
     * happens once.
     */
    public boolean m_setMeToReportWindowSize;
    
    private DartUI m_dartUi = null;

	public DartLayout(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
    }
	
	/**
	 * Also gives the video player a logger tied to the service.
	 */
	public void setServiceRef(DartService ref)
	{
	    m_serviceRef = ref;
        IVPlayer v = (IVPlayer)findViewById(R.id.dvideo_player);
        v.setLogTo(new ErrorLogger(m_serviceRef, "DartUI: ", true, true, false));
	}
	
	/**
	 * When the edit box is hidden, the saved edit state is cleared; when it is shown, its text,
	 * rectangle and settings are copied into the service's transition info, then it is hidden and
	 * stops reporting changes.
	 */
	public void saveAnyOverlay(DartService srvc)
    {
        if (srvc != null)
        {
            OverlayEdit editBox = findViewById(R.id.overlay_textbox);
            
            if (editBox.getVisibility() != VISIBLE)
                srvc.m_transitionInfo.m_editInfo.clear();
            else
            {
                srvc.m_transitionInfo.m_editInfo.active = true;
                srvc.m_transitionInfo.m_editInfo.currentValue = editBox.getText().toString();
                srvc.m_transitionInfo.m_editInfo.pos =  new Rect(editBox.x, editBox.y, 
                                                                 editBox.x + editBox.w, 
                                                                 editBox.y + editBox.h);
                srvc.m_transitionInfo.m_editInfo.maxInput = editBox.maxInput;
                srvc.m_transitionInfo.m_editInfo.retOnCR = editBox.retOnCR;
                srvc.m_transitionInfo.m_editInfo.kybd = editBox.kybd;
                srvc.m_transitionInfo.m_editInfo.retKeyType = editBox.retKeyType;
                editBox.setVisibility(INVISIBLE);
                editBox.removeTextChangedListener(m_dartUi);
            }
        }
    }
	
    public void destroying()
    {
        // Remove all child views
        removeAllViews();
    }
    
    public void reset()
    {
        DartScreen screenView = m_dartUi.m_dartLayout.
                                              findViewById(R.id.screen);
        if (screenView != null)
            screenView.resetScreenBitmap();
    }
    
    /**
     * Wires the focus listeners, links the screen back to this layout and connects the video
     * player to the UI; it also clears the service reference and the one-time report flag.
     */
    public void initComponents(DartUI ui)
    {
        m_dartUi = ui;
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        editBox.setOnFocusChangeListener(this);
        DartScreen screenView = m_dartUi.m_dartLayout.
                findViewById(R.id.screen);
        screenView.setOnFocusChangeListener(this);
        screenView.m_layoutRef = this;
        screenView.invalidate();
        IVPlayer v = (IVPlayer)findViewById(R.id.dvideo_player);
        v.connectToUI(ui);
        m_setMeToReportWindowSize = false;
        m_serviceRef = null;
        invalidate();
    }
    
    /**
     * Forwards every media command unchanged to the video player child and returns its result.
     */
    public long mediaCommand(String cmd, 
             String s, int playerId, int i1, int i2, int i3, int i4)
    {
        IVPlayer v = (IVPlayer)findViewById(R.id.dvideo_player);
        
        return v.mediaCommand(cmd, s, playerId, i1, i2, i3, i4);
    }
    
    /**
     * Shows the keyboard when the edit box gains focus and hides it when the box loses focus,
     * using both the box's and the screen's window tokens; the screen gaining focus hides the
     * keyboard only if it was shown implicitly.
     */
    public void onFocusChange(View v, boolean hasFocus)
    {
        InputMethodManager imm;
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        DartScreen screen = m_dartUi.m_dartLayout.
                findViewById(R.id.screen);
        
        if (editBox == v)
        {
            imm = (InputMethodManager)getContext().
                                      getSystemService(Context.INPUT_METHOD_SERVICE);
    
            if (hasFocus)
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            else
            {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(screen.getWindowToken(), 0);
            }
        }
        else if (screen == v)
        {
            imm = (InputMethodManager)getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (hasFocus)
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                
        }

    }
    
    /**
     * maxInput 0 means no length limit, and retOnCR 0 means text changes are not reported. Any
     * saved edit state is cleared because the visible box now holds it, and the method always
     * returns 0.
     */
    public int beginTextEdit(String initial,
                             int maxInput,
                             int kybd,
                             int retKeyType,
                             int retOnCR,
                             int x, int y, int w, int h)
    {
        Log.i("DJNI", "DartUI: overlay edit (" + x + "," + y + ") " + w + "x" + h);
        
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        editBox.maxInput = maxInput;
        editBox.retOnCR = retOnCR;
        editBox.kybd = kybd;
        editBox.retKeyType = retKeyType;
        editBox.x = x;
        editBox.y = y;
        editBox.w = w;
        editBox.h = h;
        // The initial text is not reported, and the listener is added once
        editBox.removeTextChangedListener(m_dartUi);
        // An earlier edit's length filter goes; this edit's own, if any, is set below
        editBox.setFilters(new InputFilter[0]);
        editBox.setText(initial);
        editBox.showYourself();
        if (editBox.maxInput != 0)
        {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxInput)};
            editBox.setFilters(filters);
        }
        // The edit box reports text changes to the UI only when retOnCR is nonzero; hideTextEdit
        // and saveAnyOverlay remove this listener.
        if (editBox.retOnCR != 0)
            editBox.addTextChangedListener(m_dartUi);
        invalidate();
        DartService srvc = m_dartUi.m_dServer;
        if (srvc != null)
            srvc.m_transitionInfo.m_editInfo.clear();
        return 0;
    }
    
    public String getEditText()
    {
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        return editBox.getText().toString();
    }
    
    public void hideTextEdit()
    {
        DartService srvc = m_dartUi.m_dServer;
        if (srvc != null)
            srvc.m_transitionInfo.m_editInfo.clear();
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        editBox.setVisibility(INVISIBLE);
        editBox.removeTextChangedListener(m_dartUi);
        invalidate();
    }
    
    public void drawScreen(boolean clearFirst)
    {
        DartScreen screenView = 
                m_dartUi.m_dartLayout.findViewById(R.id.screen);
        if (screenView != null)
        {
            // A missing bitmap is created, and clearFirst forces a fresh one before drawing.
            if (screenView.m_bitmapControl.m_screenBmp == null || clearFirst)
                screenView.m_bitmapControl.resetScreenBitmap();
            screenView.doDraw();
        }
        
        // Redraw any visible overlay edit control on top of the screen
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        if (editBox != null && editBox.getVisibility() == VISIBLE)
            editBox.invalidate();
    }
    
    /**
     * If a saved edit is active, it is rebuilt with its saved text and settings at the new
     * rectangle; otherwise the box is only moved, and -1 means no edit box child exists.
     */
    public int moveEditTextTo(int x, int y, int w, int h)
    {
        OverlayEdit editBox;
        
        DartService srvc = m_dartUi.m_dServer;
        if (srvc != null && srvc.m_transitionInfo.m_editInfo.active)
            return beginTextEdit(srvc.m_transitionInfo.m_editInfo.currentValue,
                                 srvc.m_transitionInfo.m_editInfo.maxInput,
                                 srvc.m_transitionInfo.m_editInfo.kybd,
                                 srvc.m_transitionInfo.m_editInfo.retKeyType,
                                 srvc.m_transitionInfo.m_editInfo.retOnCR,
                                 x, y, w, h);
        else
        {
            editBox = findViewById(R.id.overlay_textbox);
            if (editBox != null)
            {
                editBox.x = x;
                editBox.y = y;
                editBox.w = w;
                editBox.h = h;
                requestLayout();
                return 0;
            }
            return -1;
        }
    }
	
    /**
     * Reports the screen's window location in place of this group's own.
     */
    @Override
    public void getLocationInWindow(int[] location)
    {
        DartScreen screen = m_dartUi.m_dartLayout.findViewById(R.id.screen);
        
        screen.getLocationInWindow(location);
    }
    
    /**
     * Only visible children are measured; onLayout positions them itself.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) 
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) 
            {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }	
	
    /**
     * The screen always fills the whole group; the overlay is laid out only while visible, and the
     * video player lays itself out through layoutTheVideo.
     */
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        DartScreen screen = 
                m_dartUi.m_dartLayout.findViewById(R.id.screen);
        screen.layout(0, 0, 
                      r - l, b - t);
        OverlayEdit editBox = findViewById(R.id.overlay_textbox);
        if (editBox.getVisibility() == VISIBLE)
            editBox.layoutTheOverlay();
        IVPlayer v = (IVPlayer)findViewById(R.id.dvideo_player);
        if (v != null)
            v.layoutTheVideo();
        if (m_setMeToReportWindowSize)
        {
            Log.i("DJNI", "DartUI: DartLayout.onLayout last init complete");
            m_setMeToReportWindowSize = false; // Make it one-time report
            m_dartUi.lastInitializationComplete();
        }
    }
}
