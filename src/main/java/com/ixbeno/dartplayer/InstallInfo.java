package com.ixbeno.dartplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Lets the user pick a storage volume, saves the chosen paths to preferences, and optionally moves
 * existing data there.
 */
public class InstallInfo extends Activity
{
	private MountedStorage m_installLocations = new MountedStorage();
	
	private ProgressDialog m_progressDialog = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("DJNI", "InstallInfo: onCreate() " + this);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(-2);
		
		setContentView(R.layout.installinfo);
	}
	
	public void onStart()
	{
		Log.i("DJNI", "InstallInfo: onStart()");
		
		super.onStart();
		
		final SharedPreferences settings = getSharedPreferences("dartplayer", Context.MODE_PRIVATE);
		String currentPath = settings.getString("com.ixbeno.dartplayer.storagePath", null);
		
		if (currentPath != null)
		{
			TextView tv = findViewById(R.id.current_path);
			tv.setText("current: " + currentPath);
		}
		
		Button okayButton = findViewById(R.id.choose_button);
		
		// Stays disabled until storageElaborationComplete enables it, so a choice cannot be made
		// from a stale list.
		okayButton.setEnabled(false);
		okayButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
			    final ListView listview = InstallInfo.this.findViewById(R.id.install_locations);
			    // -1 means no row is checked, and the click is then ignored.
			    int pos = listview.getCheckedItemPosition();
			    
			    if (-1 != pos)
			    {
			    	String existingLocation = null;
					final CheckBox move = InstallInfo.this.findViewById(R.id.move_current);
			    	if (move.isChecked())
			    	{
			    		// Read before the commit below overwrites the same key with the new path.
			    		existingLocation = settings.getString("com.ixbeno.dartplayer.storagePath", null);
			    	}
			    	
				    final StableArrayAdapter adapter = (StableArrayAdapter)listview.getAdapter();
				    // Ids are indices in m_mountNames, which runs parallel to m_mountPoints. If
				    // two names match, the HashMap keeps the later index, e.g. ["sdcard","sdcard"]
				    // gives id 1 for both rows.
				    long indexWhichIsId = adapter.getItemId(pos);
				    
				    String rootStorage = InstallInfo.this.m_installLocations.m_mountPoints.get((int)indexWhichIsId);
				    // The pictures folder always sits at the volume root, whatever the persist
				    // checkbox says.
				    final String pictStorage = rootStorage.concat("/Covia Pictures");
				    	
				    final CheckBox cb = InstallInfo.this.findViewById(R.id.persist_cb);
				    // Unchecked gives ".../Android/data/com.ixbeno.dartplayer", checked gives
				    // ".../com.ixbeno.dartplayer" directly on the volume.
				    if (!cb.isChecked())
				    	rootStorage = rootStorage.concat("/Android/data");
				    
				    rootStorage = rootStorage.concat("/com.ixbeno.dartplayer");
				    
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString("com.ixbeno.dartplayer.storagePath", rootStorage);
				    editor.putString("com.ixbeno.dartplayer.pictureStoragePath", pictStorage);
				    editor.commit();
				    
				    if (existingLocation == null)
				    {
				    	// okay to just exit cleanly
				    	InstallInfo.this.finish();
				    }
				    else
				    {
				    	// move the old one to here
				    	new MoveInBackground(InstallInfo.this).execute(existingLocation, rootStorage);
				    	// onPostExecute runs on this UI thread, so it cannot cancel the dialog
				    	// before this line has assigned it.
				    	InstallInfo.this.m_progressDialog = ProgressDialog.show(InstallInfo.this, "Moving", "Moving data", true);	
				    }
			    }
			}
		});
	}
	
	// find out where to install the data - several cheap choices
	public void onResume()
	{
		Log.i("DJNI", "InstallInfo: onResume()");
		
		super.onResume();
		
		// this may take a while, so we want a progress wheel; one from a search that a pause cut
		// short goes first
		if (null != m_progressDialog)
			m_progressDialog.cancel();
		m_progressDialog = ProgressDialog.show(this, "Searching", "Finding storage...", true);
		// Runs on every resume, so the search repeats each time the activity returns to the
		// foreground.
		new ElaborateInBackground(this).execute();	
	}

	// this disables the button until the storage search has completed again
	public void onStop()
	{
		Log.i("DJNI", "InstallInfo: onStop()");
		
		super.onStop();
		
		Button okayButton = findViewById(R.id.choose_button);
		okayButton.setEnabled(false);
	}
	
	private void storageElaborationComplete()
	{
	    m_progressDialog.cancel();
	    
	    // nothing to choose from
	    if (m_installLocations.m_mountPoints.size() == 0)
	    {
	    	Toast.makeText(this, "No data install choices", Toast.LENGTH_LONG).show();
	    	finish();
	    }
	    
	    // must have a list view to present directories
	    final ListView listview = findViewById(R.id.install_locations);
	    // The adapter holds the m_mountNames list itself, so row positions match indices into
	    // m_mountPoints.
	    final StableArrayAdapter adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_checked, m_installLocations.m_mountNames);
	    
       	listview.setAdapter(adapter);
	    
	    listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    Button okayButton = findViewById(R.id.choose_button);
	    
	    okayButton.setEnabled(true);
	}

	
	/**
	 * Children are deleted first because File.delete removes only empty directories. A missing
	 * path is not a directory, and delete simply returns false for it.
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	    {
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);
	    }
	    
	    fileOrDirectory.delete();
	}
	
	/**
	 * mkdirs also makes the target's missing parents. Existing target files are overwritten.
	 */
	public void copyRecursive(File sourceLocation, File targetLocation)
	        throws IOException {

	    	if (sourceLocation.isDirectory())
	    	{
	        if (!targetLocation.exists()) {
	            targetLocation.mkdirs();
	        }

	        String[] children = sourceLocation.list();
	        for (int i=0; i<children.length; i++) {
	            copyRecursive(new File(sourceLocation, children[i]),
	                    new File(targetLocation, children[i]));
	        }
	    } else {

	        InputStream in = new FileInputStream(sourceLocation);
	        OutputStream out = new FileOutputStream(targetLocation);

	        // Copy the bits from input stream to output stream
	        byte[] buf = new byte[4096];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
	    }
	}
	
	private class MoveInBackground extends AsyncTask<String, Void, Long>
	{
		InstallInfo m_caller;
		
		MoveInBackground(InstallInfo caller)
		{
			m_caller = caller;
		}
		
		// first string contains the path of the current data, the second string contains the path to move it to
		@Override
		protected Long doInBackground(String... fromAndTo)
		{
			// Expects exactly the source path and then the destination path. Anything else returns
			// -1.
			if (2 != fromAndTo.length)
				return -1L;
			
			final File from = new File(fromAndTo[0]);
			final File to = new File(fromAndTo[1]);
			// Moving onto itself leaves the data where it is
			if (from.getAbsoluteFile().equals(to.getAbsoluteFile()))
				return 0L;
			
			try
			{
				// The destination is cleared first so the copy does not merge with stale files.
				// The source is deleted only after the copy finished without an IOException.
				if (from.isDirectory())
				{
					// first, delete any existing data in the destination
					deleteRecursive(to);
	        
					// move the old data to the new location
					copyRecursive(from, to);
	        
					// then delete the old data
					deleteRecursive(from);
				}
				else
					return -1L;
			}
			catch (IOException ioe)
			{
				return -1L;
			}
			
			return  0L;
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			m_caller.m_progressDialog.cancel();
			
			// Any nonzero result shows a toast. The activity finishes either way.
			if (!result.equals(0L))
			{
				Toast.makeText(InstallInfo.this, "Could not complete move", Toast.LENGTH_LONG).show();
			}
			
			m_caller.finish();
		}
	}

	
	// use an asynchronous task to prevent blocking the GUI thread
	private class ElaborateInBackground extends AsyncTask<Void, Void, Long>
	{
		InstallInfo m_caller;
		// Filled anew by each search, so the list on screen is not changed under it
		MountedStorage m_found = new MountedStorage();
		
		ElaborateInBackground (InstallInfo caller)
		{
			m_caller = caller;
		}
		
		/**
		 * Runs on a worker thread. The lists it fills are handed to the UI only in onPostExecute.
		 */
		protected Long doInBackground(Void... notUsed)
		{
			m_found.findAll();
			return (long)m_found.m_mountPoints.size();
		}
		
		protected void onPostExecute(Long result)
		{
			m_caller.m_installLocations = m_found;
			m_caller.storageElaborationComplete();
		}
	}
	
	// collects the writable mounted storage locations
	private class MountedStorage
	{
		/**
		 * Parallel lists: entry i of m_mountNames is the last path segment of entry i of
		 * m_mountPoints.
		 */
		public ArrayList<String> m_mountNames;
		public ArrayList<String> m_mountPoints;
		
		// internal workspace
		private ArrayList<String> mMounts;
		private ArrayList<String> mVold;
		
		MountedStorage()
		{
			m_mountNames = new ArrayList<String>();
			m_mountPoints = new ArrayList<String>();
		
			mMounts = new ArrayList<String>();
			mVold = new ArrayList<String>();
		}
		
		public void findAll()
		{
			// by definition it's in there
			final File extStorage = Environment.getExternalStorageDirectory();
			m_mountNames.add(extStorage.getName());
			m_mountPoints.add(extStorage.getAbsolutePath());
			
			// An exception, for example a missing vold.fstab, skips every later step, leaving
			// mMounts unfiltered.
			try
			{
				readMountsFile();
				readVoldFile();
				compareMountsWithVold();
				testAndCleanMountsList();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Both lists are rebuilt from mMounts, so the seeded entry survives only if it is
			// still in mMounts.
			m_mountPoints.clear();
			m_mountNames.clear();
			
			for (int i = 0; i < mMounts.size(); i++)
			{
				m_mountPoints.add(mMounts.get(i));

				final File f = new File(mMounts.get(i));
				m_mountNames.add(f.getName());
			}
			
			// Cleared so that the next findAll starts from an empty list.
			mMounts.clear();
		}
		
		private void readMountsFile() throws Exception
		{
            /*
             * Scan the /proc/mounts file and look for lines like this:
             * /dev/block/vold/179:1 /mnt/sdcard vfat rw,dirsync,nosuid,nodev,noexec,relatime,uid=1000,gid=1015,fmask=0602,dmask=0602,allow_utime=0020,codepage=cp437,iocharset=iso8859-1,shortname=mixed,utf8,errors=remount-ro 0 0
             *  When one is found, split it into its elements
             *  and then pull out the path to the that mount point
             *  and add it to the arraylist
             *
             *  some devices are missing the vold entries, special
             *  case them
             */

			final String defSdCard = m_mountPoints.get(0);

			// it is always there
			mMounts.add(defSdCard);

			final Scanner scanner = new Scanner(new File("/proc/mounts"));

			while (scanner.hasNext())
			{
				final String line = scanner.nextLine();
				// Only vold-managed block devices are kept. The second field is the mount point,
				// "/mnt/sdcard" in the sample line.
				if (line.startsWith("/dev/block/vold/"))
				{
					// Splitting on a single space assumes fields are separated by exactly one
					// space.
					final String[] lineElements = line.split(" ");
					final String element = lineElements[1];
					if (!element.equals(defSdCard))
					{
						mMounts.add(element);
					}
				}
			}
			scanner.close();
		}
		
		private void readVoldFile() throws Exception
		{
            /*
             * Scan the /system/etc/vold.fstab file and look for lines like this:
             * dev_mount sdcard /mnt/sdcard 1 /devices/platform/s3c-sdhci.0/mmc_host/mmc0
             * When one is found, split it into its elements
             * and then pull out the path to the that mount point
             * and add it to the arraylist
             * some devices are missing the vold file entirely
             * so we add a path here to account for this
             */
			final String defSdCard = m_mountPoints.get(0);

			// it is always there
			mVold.add(defSdCard);

			final Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));

			while (scanner.hasNext())
			{
				final String line = scanner.nextLine();
				if (line.startsWith("dev_mount"))
				{
					final String[] lineElements = line.split(" ");
					String element = lineElements[2];

					// Keeps only the text before the first colon, e.g. "a:b" becomes "a".
					if (element.contains(":"))
						element = element.substring(0, element.indexOf(":"));

					if (!element.equals(defSdCard))
					{
						mVold.add(element);
					}
				}
			}
			scanner.close();
		}
		
		/**
		 * Keeps only mounts that vold also lists. The default card is in both lists, so it is
		 * never removed here.
		 */
		private void compareMountsWithVold()
		{
			for (int i = 0; i < mMounts.size(); i++)
			{
				final String mount = mMounts.get(i);
				if (!mVold.contains(mount))
					mMounts.remove(i--);
			}
			
			mVold.clear();
		}
		
        /*
         * Now that we have a cleaned list of mount paths
         * test each one to make sure it's a valid and
         * available path. If it is not, remove it from the list.
         */
		private void testAndCleanMountsList()
		{
			for (int i = 0; i < mMounts.size(); i++)
			{
				final String mount = mMounts.get(i);
				final File root = new File(mount);
				// A volume is offered only if it exists, is a directory, and is writable.
				if (!root.exists() || !root.isDirectory() || !root.canWrite())
				{
					mMounts.remove(i--);
				}
			}
		}
	}
	
	/**
	 * Ids are each string's index in the list given to the constructor.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String>
	{
		HashMap<String, Integer> m_idMap = new HashMap<String, Integer>();
		
		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i)
			{
				m_idMap.put(objects.get(i), i);
			}
		}
		  
		@Override
		public long getItemId(int position)
		{
			String item = getItem(position);
			return m_idMap.get(item);
		}

		@Override
		public boolean hasStableIds()
		{
			// Stable ids let ListView keep the checked row tied to an item, not to a position.
			return true;
		}
	}
	
	// return the default locations to write data - in the Android directory on external storage if available, otherwise internally
	public static String[] defaultInstallLocations(final Context c)
	{
		// Index 0 is the data path and index 1 is the pictures path.
		final String ret[] = new String[2];
		
		final File extStorage = Environment.getExternalStorageDirectory();
		if (extStorage.exists() && extStorage.isDirectory() && extStorage.canWrite())
		{
			ret[0] = extStorage.getAbsolutePath().concat("/Android/data/com.ixbeno.dartplayer");
			ret[1] = extStorage.getAbsolutePath().concat("/Covia Pictures");
		}
		else
		{
			// Without writable external storage, both paths fall back to the app's internal files
			// directory.
			ret[0] = c.getFilesDir().getAbsolutePath();
			ret[1] = ret[0].concat("/Documents");
		}
		
		return ret;	
	}
}
