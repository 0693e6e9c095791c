package com.ixbeno.dartplayer;

import java.nio.ByteBuffer;

/**
 * Pairs a native return code with its buffer; loading the class logs it.
 */
class DataRequestResult {
   int returnValue;
   ByteBuffer buffer;

   static {
      // Class loaded, enter it's existence into Dart log if enabled
      DartService.CDartEngineClassLoaded(0, DataRequestResult.class.getName());
   }

   DataRequestResult(int rv, ByteBuffer bb) {
      returnValue = rv;
      buffer = bb;
   }
}
