package com.ixbeno.dartplayer;

import android.util.Log;

public class ErrorLogger {
   // Prefix string, obj name or other context shown 
   // as part of the message (Dart log prepends Java side)
   public String m_prefix = null;  
   // Having this reference allows access to native lib
   // methods whose declarations are only in DartService
   // where they will get properly loaded, there would be
   // object reference barf stuff going on otherwise
   public DartService m_master = null;

   // LogcatOn causes logcat output
   public static final boolean defLogcat = false;

   // DLogOn controls whether text messages are sent to the Dart log
   public static final boolean defDLog = true;

   // QLOn controls whether quick log is used
   public static final boolean defQLog = true;

   // To be initialized to one of above
   public boolean m_logcatOn; 
   public boolean m_dLogOn;
   public boolean m_qlOn;
   
   /**
    * Flags come from the def constants. The prefix is concatenated as is, so a null prefix shows
    * as the text null.
    */
   ErrorLogger(DartService master, String prefix) {
      m_master = master;
      m_prefix = prefix;
      m_logcatOn = defLogcat;
      m_dLogOn = defDLog;
      m_qlOn = defQLog;
   }

    ErrorLogger(DartService master, String prefix, boolean logcatOn, boolean dLogOn, boolean qLogOn) {
      m_master = master;
      m_prefix = prefix;
      m_logcatOn = logcatOn;
      m_dLogOn = dLogOn;
      m_qlOn = qLogOn;
   }

   /**
    * A quick log entry is made only when enabled and atype is non-zero; the text goes through
    * Log(String) either way.
    */
   public void Log(int atype, int fi, int fd, int tid, int mid, String msg) {
      if (m_qlOn && 0 != atype) {
         m_master.CDartEngineQuickLog(m_master.m_engineContext, atype, fi, fd, tid, mid);
      }
      Log(msg);
   }
   
   /**
    * Null messages are dropped by both outputs. Dart log entries get a trailing newline; logcat
    * entries do not.
    */
   public void Log(String msg) {
      if (null != msg) {
         if (m_logcatOn) { 
            Log.i("DJNI", m_prefix + msg); 
         }
         if (m_dLogOn) {
            m_master.CDartEngineLogMessage(m_master.m_engineContext, m_prefix + msg + "\n");
         }
      }
   }
}
