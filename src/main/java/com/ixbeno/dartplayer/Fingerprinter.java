/*
 * Packs the files under the "DartData", "Darts" and "Registry" folders of a given home directory
 * into one zip file named after the phone's device id, and shows the result on a simple progress
 * screen. onCreate reads the home directory from the launching intent and sets up the banner,
 * spinner and continue button. It then starts a worker thread that writes the zip through
 * recursivelyAdd. The worker reports its result to m_msgHandler, which updates the views on the
 * thread that created it. The continue button finishes the activity.
 */
package com.ixbeno.dartplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Packs the fingerprint directories into a zip named after the device id

public class Fingerprinter extends Activity {

   private String m_homeDir;

   /**
    * One copy buffer is reused for every file; only the worker thread uses it.
    */
   private final byte[] m_xferBuffer = new byte[1024];
   /**
    * Paths are relative to m_homeDir; each is walked in full, subfolders included.
    */
   private static final String [] m_fingerprintDirs = { "DartData", "Darts", "Registry" };

   private ProgressBar m_progressSpinner;
   private TextView m_banner;

   private Button m_continueButton;

   public Handler m_msgHandler;
   public static final int UPDATE_PROGRESS = 1;

   /**
    * Both codes are above 100, so UPDATE_PROGRESS can carry either a percentage or an outcome in
    * arg1 without overlap.
    */
   public static final int GO  = 101;
   public static final int ERR = 102;

   private static final String TAG="DJNI";

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Log.i (TAG, "Fingerprinter: onCreate() " + this);

      Intent intent = getIntent();
      m_homeDir = intent.getStringExtra("com.ixbeno.preinitstartup.homedir");

      setContentView(R.layout.preinit);

      m_banner = findViewById(R.id.banner);
      m_banner.setText("Fingerprinting...");

      m_progressSpinner = findViewById(R.id.progressBar);
      m_progressSpinner.setMax(100);
      m_progressSpinner.setProgress(1);
      
      m_continueButton = findViewById(R.id.continueButton);
      m_continueButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Fingerprinter.this.finish();
         }
      });

      m_msgHandler = new Handler() {
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case UPDATE_PROGRESS:
                  // Values below 100 are progress percentages; higher values are GO or ERR.
                  if (100 > msg.arg1) {
                     m_progressSpinner.setProgress(msg.arg1);
                  }
                  else {
                     switch (msg.arg1) {
                        case GO:
                           m_progressSpinner.setVisibility(View.INVISIBLE);
                           m_banner.setText("Done");
                           m_continueButton.setVisibility(View.VISIBLE);
                           break;
                        case ERR:
                           m_progressSpinner.setVisibility(View.INVISIBLE);
                           m_banner.setText("Failure");
                           m_continueButton.setVisibility(View.VISIBLE);
                           break;
                     }
                  }
                  break;
            }
         }
      };

      Thread t = new Thread () {
         public void run () {
            // Stays ERR unless the whole zip is written and closed without an IOException.
            int retval = ERR;

            try {
               // generate zip name <device id>.zip
               TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
               // A null or empty device id falls back to the fixed name "no-imei".
               String objectName = mTelephonyMgr.getDeviceId();
               if (null == objectName || 0 == objectName.length()) {
                  objectName = "no-imei";
               }
               // For example, homedir /sdcard/dart and id 123 give /sdcard/dart/123.zip.
               String z = m_homeDir + File.separator + objectName + ".zip";

               ZipOutputStream compressor = new ZipOutputStream(new FileOutputStream(z));
               for (int i=0; i<m_fingerprintDirs.length; i++) {
                  File topDirPath = new File(m_homeDir+File.separator+m_fingerprintDirs[i]);
                  recursivelyAdd (compressor, topDirPath);
               }
               compressor.close();
               retval = GO;
            }
            catch (IOException e) {
               // failure is reported as ERR below
            }
            // Message.obtain sets what, arg1 and the target handler, so the view updates happen on
            // the handler's thread and not on this worker.
            Message m = Message.obtain(m_msgHandler, UPDATE_PROGRESS, retval, 0);
            m_msgHandler.sendMessage(m);
         }
      };
      t.start();
   }

   /**
    * Writes a plain file as one zip entry and calls itself on each child of a directory, so each
    * file below p gets its own entry.
    */
   public void recursivelyAdd(ZipOutputStream compressor, File p) throws IOException {
      if (false == p.isDirectory()) {
         String fromRoot = p.getAbsolutePath();
         // Removes the home directory and its separator; /sdcard/dart/Darts/a.bin becomes
         // Darts/a.bin.
         String inZipName = fromRoot.substring(m_homeDir.length()+1);  // +1 suppresses the '/'
         ZipEntry zEnt = new ZipEntry(inZipName);
         compressor.putNextEntry(zEnt);
         FileInputStream fIn = new FileInputStream(fromRoot);
         int n;
         // Copies at most 1024 bytes per read until read returns -1 at the end of the file.
         while (-1 != (n = fIn.read(m_xferBuffer))) {
            compressor.write(m_xferBuffer, 0, n);
         }
         compressor.closeEntry();
         fIn.close();
      }
      else {
         // Directories add no entries themselves; only the files inside them are stored.
         File[] recursors = p.listFiles();
         for (int i=0; i<recursors.length ; i++) {
            recursivelyAdd (compressor, recursors[i]);
         }
      }
   }
}
