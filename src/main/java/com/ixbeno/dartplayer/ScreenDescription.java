package com.ixbeno.dartplayer;

/**
 * Filled by CDartEngineDescribeScreen; width and height size the screen bitmap.
 */
public class ScreenDescription
{
	int width;
	int height;
	
	// Tells the engine this class is loaded so it can cache its JNI field IDs.
	static { DartService.CDartEngineClassLoaded(0, ScreenDescription.class.getName()); }
}
