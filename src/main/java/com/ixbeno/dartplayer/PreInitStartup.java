/*
 * Runs before the engine starts and prepares its home directory from a per-device package in the
 * app's assets. A worker thread finds the zip named after the telephony device id under
 * "preconfig", wipes and recreates the home directory, copies and unpacks the zip, then writes a
 * build-time file and a file holding the device id. It then posts one UPDATE_PROGRESS message to
 * the main-thread handler, which either starts DartService at once, shows a continue button that
 * starts it, or shows a no-go banner where the button only closes the screen.
 */
package com.ixbeno.dartplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreInitStartup extends Activity {
	private static final String TAG = "DJNI";
	private ProgressBar m_progressSpinner;
	public Handler m_msgHandler;
	private Button m_continueButton;
	private TextView m_banner;
	private String m_homeDir;
	private boolean m_okayToRun;
	/**
	 * In UPDATE_PROGRESS messages, an arg1 below 100 is a progress percentage and an arg1 of 100
	 * or more is one of the final result codes below.
	 */
	public static final int UPDATE_PROGRESS = 1;
	public static final int GO_ON = 101;
	public static final int WAIT_INPUT = 102;
	public static final int NO_GO = 103;
	
	private void runEngine() {
		//start the service
		Intent iData = new Intent(PreInitStartup.this, DartService.class);
		iData.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		iData.putExtra("com.ixbeno.dartplayer.command", 1);
		iData.putExtra("com.ixbeno.dartservice.gocmd", "go");
		startService(iData);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "PreInitStartup: onCreate() " + this);
		
		final Intent intent = getIntent();
		// The home directory comes from the launching intent, and every file the worker writes is
		// placed under it.
		m_homeDir = intent.getStringExtra("com.ixbeno.preinitstartup.homedir");
		m_okayToRun = false;
		
		setContentView(R.layout.preinit);
		
		m_banner = findViewById(R.id.banner);
		
		m_progressSpinner = findViewById(R.id.progressBar);
		m_progressSpinner.setMax(100);
		m_progressSpinner.setProgress(1);
		
		m_continueButton = findViewById(R.id.continueButton);
		
		m_continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// m_okayToRun is set only by WAIT_INPUT, so after a NO_GO result the button closes
				// the screen without starting the service.
				if (m_okayToRun) {
					runEngine();
				}
				finish();
			}
		});
		
		// Created on the UI thread in onCreate, so the handler is bound to that thread's looper
		// and may touch the views the worker thread must not.
		m_msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				
				case UPDATE_PROGRESS:
					if (100 > msg.arg1) {
						m_progressSpinner.setProgress(msg.arg1);
					}
					else {
						switch (msg.arg1) {

						case GO_ON:
							runEngine();
							finish();
							break;
						case WAIT_INPUT:
							m_progressSpinner.setVisibility(View.INVISIBLE);
							m_banner.setText(R.string.preinit_banner_done_text);
							m_continueButton.setVisibility(View.VISIBLE);
							m_okayToRun = true;
							break;
						default:
							m_progressSpinner.setVisibility(View.INVISIBLE);
							m_banner.setText(R.string.preinit_banner_no_go_text);
							m_continueButton.setVisibility(View.VISIBLE);
							break;
						}
					}
					break;
				}
			}
		};
		
		Thread worker = new Thread() {
	
			// Throwing BreakException leaves the whole try block at once, and the catch below
			// turns its reason into the final message code.
			private void exitWithResult(int arg1)
					throws BreakException {
				BreakException e = new BreakException(arg1);
				throw e;
			}
			
			class BreakException extends Throwable {
				private static final long serialVersionUID = 1L;
				public int reason;
				
				BreakException(int r) {
					reason = r;
				}
			}
			
			@Override
			public void run() {
				int finalMsg;
				try {
					
					//determine license to unpack from tablets IMEI
					AssetManager assetManager = getAssets();
					String[] confFiles = null;
					try {
						confFiles = assetManager.list("preconfig");
					} catch (IOException e) {
						//nothing to check
						exitWithResult(GO_ON);
					}
					if (null == confFiles || confFiles.length <= 0) {
						//nothing to check
						exitWithResult(GO_ON);
					}
					
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String imei = tm.getDeviceId();
					String zipFileName = new String(imei + ".zip");
					
					int configNum = 0;
					// Finds a case-insensitive match for "<id>.zip" and stops there, so with
					// entries ["a.zip","123.zip"] and id 123, configNum ends at 1; with no match
					// it equals the list length.
					for (; configNum < confFiles.length && !zipFileName.equalsIgnoreCase(confFiles[configNum]); configNum++);
					if (configNum >= confFiles.length) {
						exitWithResult(NO_GO);
					}
					
					//cleanup old content
					File dir = new File(m_homeDir);
					if (dir.exists()) {
						// failIsOk = true lets the wipe go on past entries that cannot be removed,
						// and mkdirs then recreates the directory, possibly with leftovers in it.
						recursivelyDelete(dir, true); //recreate it
					}
					dir.mkdirs();

					//copy over asset (zip) file that is good for this imei
					InputStream in = assetManager.open("preconfig"+File.separator+confFiles[configNum]);
					OutputStream out = new FileOutputStream(m_homeDir+File.separator+zipFileName);
					byte[] buffer = new byte[128*1024];
					int read;
					while (-1 != (read = in.read(buffer))) {
						out.write(buffer, 0, read);
					}
					in.close();
					out.flush();
					out.close();
					
					//unpack the new zip file
					InputStream compressedStream = new FileInputStream(m_homeDir+File.separator+zipFileName);
					ZipInputStream decompressor = new ZipInputStream(compressedStream);
					for (ZipEntry compressedFile = decompressor.getNextEntry();
							compressedFile != null;
							compressedFile = decompressor.getNextEntry()) {
						
						String fileName = new String(m_homeDir+File.separator+compressedFile.getName());
						int idx = fileName.lastIndexOf(File.separator);
						// For a directory entry such as "DartData/", the name ends in a separator,
						// so mkdirs creates the directory itself, and the FileOutputStream below
						// then fails and the entry is skipped.
						if (idx >= 0) {
							String path = fileName.substring(0, idx);
							File padre = new File(path);
							if (!padre.exists()) {
								if (!padre.mkdirs()) {
									continue;
								}
								
							}
						}
						FileOutputStream fileOutputStream;
						try {
							fileOutputStream = new FileOutputStream(m_homeDir+File.separator+compressedFile.getName());
						} catch (FileNotFoundException e) {
							continue;
						}
						// A read on a ZipInputStream returns -1 at the end of the current entry,
						// not at the end of the archive, so each file gets only its own bytes.
						while (-1 != (read = decompressor.read(buffer))) {
							fileOutputStream.write(buffer, 0, read);
						}
						fileOutputStream.close();
					}
					decompressor.close();
					//cleanup extracted zip file
					File fileToRemove = new File(m_homeDir+File.separator+zipFileName);
					fileToRemove.delete();
					
					//build time
					in = assetManager.open("buildtime.txt");
					// This path relies on the unpacked zip having created a DartData directory; if
					// it did not, opening the file throws and the result is NO_GO.
					String buildTimeFileName = m_homeDir + File.separator + "DartData" + File.separator + "buildtime.txt";
					out = new FileOutputStream(buildTimeFileName);
					while (-1 != (read = in.read(buffer))) {
						out.write(buffer, 0, read);
					}
					in.close();
					out.flush();
					out.close();
					
					//lock this distribution to the IMEI number of the device
					FileOutputStream ttyLock = new FileOutputStream(m_homeDir+File.separator+"imeinumber.ref");
					ttyLock.write(imei.getBytes());
					ttyLock.flush();
					ttyLock.close();
					
					finalMsg = WAIT_INPUT; //ready go
					
				} catch (BreakException e) {
					finalMsg = e.reason;
				} catch (FileNotFoundException e) {
					finalMsg = NO_GO;
				} catch (IOException e) {
					finalMsg = NO_GO;
				}
				// Exactly one final message is sent, with arg1 set to GO_ON, WAIT_INPUT or NO_GO;
				// all of these are at least 100, so the handler treats it as a result and not as
				// progress.
				Message msg = Message.obtain(m_msgHandler, UPDATE_PROGRESS, finalMsg, 0);
				m_msgHandler.sendMessage(msg);
			}
		};
		
		worker.start();
	}
	
	/**
	 * Deletes children depth-first because a directory can be deleted only once it is empty. With
	 * failIsOk true every call returns true and nothing stops the walk; with false it returns
	 * false at the first child that cannot be deleted.
	 */
	public boolean recursivelyDelete(File directory, boolean failIsOk) {
		boolean rc = false;
		if (directory.isDirectory()) {
			File entries[] = directory.listFiles();
			for (int n = 0; n < entries.length; ++n) {
				if (!recursivelyDelete(entries[n], failIsOk) && !failIsOk) {
					return rc;
				}
			}
		}
		rc = directory.delete() || failIsOk;
		return rc;
	}
}
