/*
 * Keeps an offscreen ARGB_8888 bitmap sized from the engine's screen description and paints the
 * engine's frames through it onto a Canvas. doDraw creates the bitmap when it is missing and asks
 * the engine to render into it. On a result of -2 it rebuilds the bitmap and retries once, and it
 * only logs any other failure. When creation fails the bitmap is left null, so the next doDraw
 * tries again.
 */
package com.ixbeno.dartplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

public class ScreenBitmapControl
{
	private DartService m_dServer = null;
	public Bitmap m_screenBmp;
	public static final String TAG = "DJNI";
	private final boolean DRAW_GRID = false;
	
	public ScreenBitmapControl(DartService component)
	{
		m_dServer = component;
	}
	
	public void resetScreenBitmap()
	{
		if(m_dServer != null)
		{
			ScreenDescription scr_desc = new ScreenDescription();
			int ret =  m_dServer.CDartEngineDescribeScreen(m_dServer.m_engineContext,scr_desc);
			try
			{
				if(ret==0)
				{		
		          	m_screenBmp = Bitmap.createBitmap(scr_desc.width, scr_desc.height, Bitmap.Config.ARGB_8888);
		          	// A full-area update from (0,0) to width by height makes the engine repaint
		          	// the entire new bitmap.
		          	m_dServer.CDartEngineScreenUpdate(m_dServer.m_engineContext, 0, 0, scr_desc.width, scr_desc.height);
				}
				else m_screenBmp = null;
			}
			catch(java.lang.IllegalArgumentException e)
			{
				// Bitmap.createBitmap throws this for a zero or negative size, and the requested
				// size is logged.
				m_screenBmp = null;
				Log.i(TAG, "Cannot create offscreen bitmap: "+scr_desc.width + " by " + scr_desc.height);
			}
			catch(Exception e)
			{
				m_screenBmp = null;
				Log.i(TAG, "Wow... what an error");
			}
			
		}
		
	}
	
	public void releaseScreenBitmap()
	{
	  	m_screenBmp = null;
	}
	
	/**
	 * Requests a full-area engine update without touching the bitmap, and does nothing when
	 * describing the screen fails.
	 */
	public void clearScreen()
	{
			ScreenDescription scr_desc = new ScreenDescription();
			int ret =  m_dServer.CDartEngineDescribeScreen(m_dServer.m_engineContext,scr_desc);
			if(ret == 0)
			{
				m_dServer.CDartEngineScreenUpdate(m_dServer.m_engineContext, 0, 0, scr_desc.width, scr_desc.height);
			}
	}
	
	public void doDraw(Canvas canvas)
	{
		if(m_dServer != null)
		{
			if(m_screenBmp == null)
			{
				resetScreenBitmap();
			}
			if(m_screenBmp!= null)
			{
				int ret= m_dServer.CDartEngineDrawScreen(m_dServer.m_engineContext, m_screenBmp);
				if(ret == 0)
				{
				  canvas.drawBitmap(m_screenBmp, 0, 0, null);
				}
				else if(-2 == ret)
				{
					//Recreate the bitmap and try once more
					resetScreenBitmap();
					ret= m_dServer.CDartEngineDrawScreen(m_dServer.m_engineContext, m_screenBmp);
					if(ret == 0)
					{
					  canvas.drawBitmap(m_screenBmp, 0, 0, null);
					}
					else
					{
						Log.i(TAG,"No 2nd try draw, ret=" + ret);
					}
				}
				else
				{
					Log.i(TAG,"No draw ret=" + ret);
				}
			}
			else
			{
				Log.i(TAG,"No screen bitmap");
			}
		}
	}

}
