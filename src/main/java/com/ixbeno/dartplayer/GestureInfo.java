package com.ixbeno.dartplayer;

/**
 * Plain data for one gesture; every field starts at zero, and loading the class logs it.
 */
public class GestureInfo {
   static {
      // Class loaded, enter it's existence into Dart log if enabled
      DartService.CDartEngineClassLoaded(0, GestureInfo.class.getName());
   }

   public int type = 0;
   public int direction = 0;
   public float displacement = 0.0f;
   public float delta = 0.0f;
   public float velocity = 0.0f;
   public int fingerCount = 0;
   public int oldFingerCount = 0;
}
