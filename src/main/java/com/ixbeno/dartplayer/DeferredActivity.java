package com.ixbeno.dartplayer;

// Activity pending until the UI gets its chance to run it.

class DeferredActivity {

   /**
    * Values for m_id, naming what m_data belongs to. SCREEN_SIZE_UPDATE carries an int array of
    * width, height and size-change kind.
    */
   public static final int DIALER_COMPLETE_NOTIFICATION_ID = 1;
   public static final int SCREEN_SIZE_UPDATE_NOTIFICATION_ID = 2;
   public static final int PICTURE_PICK_COMPLETE_NOTIFICATION_ID = 3;
   public static final int HIDDEN_MENU_COMPLETE_NOTIFICATION_ID = 4;

   ////////////////////////
   // Data:
   ////////////////////////
   public int m_id;
   /**
    * Zero unless the consumer of the deferred activity sets it.
    */
   public int m_result = 0;
   public Object m_data;

   ////////////////////////
   // Methods
   ////////////////////////

   public DeferredActivity(int id, Object o) {
      m_id = id;
      m_data = o;
   }
}
