/*
 * Searches the device's external audio store for tracks whose chosen text columns contain a name,
 * runs the query on a background thread, and then lets a caller walk the rows through a shared
 * cursor. The caller polls ready() until it turns true, reads the current row with
 * getRef/getString, advances with step(), and finally calls close(). getPath rescans the same
 * cursor by id, so it moves the position that the row accessors read.
 */
package com.ixbeno.dartplayer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

public class MediaQuery {
	/**
	 * Bit 8 in getString's argument asks for the row id rather than a text column; bits 1, 2 and 4
	 * select artist, album and title.
	 */
	static private final int REFERENCE_PROPERTY = 8;
	static private final String[] PROJECTION = {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.DATA,
		};
		
	/**
	 * Position n in this array matches bit 1<<n in the column masks that the constructor and
	 * getString take.
	 */
	static private final String COLUMN_NAMES[] = {
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.TITLE,};
	
	/**
	 * Both this field and m_ready are volatile, and the worker thread writes the cursor before the
	 * flag, so a reader that sees ready() as true also sees the cursor.
	 */
	private volatile Cursor m_resultSet;
	private String m_nameQuery;
	private volatile boolean m_ready = false;
	private ContentResolver m_contentResolver;
	private ErrorLogger m_logger;
	private HashMap<Integer,String> m_columns;
	
	MediaQuery(ContentResolver resolver, String name, int columns, ErrorLogger logger) {
		m_contentResolver = resolver;
		m_logger = logger;
	
		m_columns = new HashMap<Integer,String>();
		if (null != m_columns) {
			
			if (name == null) {
				m_nameQuery = "%";
			}
			else {
				// Wrapping the name in % makes LIKE match it anywhere in the value, and a null
				// name gives a plain "%".
				m_nameQuery = "%" + name + "%";
			}

			int flag = 1;
			// Example: columns = 5 (binary 101) stores 0→artist and 2→title, and album is left
			// out.
			for (int n = 0; n < COLUMN_NAMES.length; ++n) {
				if (0 != (columns & flag)) {
					m_columns.put(n, COLUMN_NAMES[n]);
				}
				flag = flag << 1;
			}
		}	
	}
	
	/**
	 * Returns the index of the lowest set bit among the first three, so 4 gives 2 (title); with
	 * none of those bits set it falls back to 0 (artist).
	 */
	private int bitToIndex(int bit) {
		int flag = 1;
		for (int n = 0; n < COLUMN_NAMES.length; ++n) {
			if (0 != (bit & flag)) {
				return n;
			}
			flag = flag << 1;
		}
		return 0;
	}

	public void start() {
		new Thread() {
			public void run() {
				String whereStr = "";
				// Builds "col LIKE ? OR col LIKE ?" with one placeholder for each selected column;
				// every placeholder gets the same pattern, so the map's iteration order does not
				// change the result.
				for (String column : m_columns.values()) {
					if (!whereStr.isEmpty()) {
						whereStr = whereStr + " OR ";
					}
					whereStr = whereStr + column + " LIKE ?";
				}
				m_logger.Log("WHERE " + whereStr);
				String[] whereStrVals = new String[m_columns.size()];
				for (int n = 0; n < m_columns.size(); ++n) {
					whereStrVals[n] = m_nameQuery;
				}
				
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				m_resultSet = m_contentResolver.query(uri, PROJECTION, whereStr, whereStrVals,
						MediaStore.Audio.Media.ALBUM + " ASC");
				// The cursor sits on the first row before ready turns true, so getRef and
				// getString can read it without calling step(). With no provider there is no
				// cursor, and the accessors answer as for no rows.
				if (null != m_resultSet) {
					m_resultSet.moveToFirst();
				}
				m_ready = true;
			}
		}.start();
	}

	public boolean ready() { return m_ready; }
	
	public String getPath(long ref) {
		String uri = null;
		if (null == m_resultSet) {
			return uri;
		}
		
		int nameColumn = m_resultSet.getColumnIndex(MediaStore.Audio.Media.DATA);
		int idColumn = m_resultSet.getColumnIndex(MediaStore.Audio.Media._ID);
		if (nameColumn >= 0 && idColumn >= 0) {
			// Rewinds to before the first row and scans linearly by id; on a hit the cursor stays
			// on that row, and on a miss it ends after the last row.
			m_resultSet.moveToPosition(-1);
			while (m_resultSet.moveToNext()) {
				long curRef = m_resultSet.getLong(idColumn);
				if (ref == curRef) {
					uri = m_resultSet.getString(nameColumn);
					m_logger.Log("URI: " + uri);
					return uri;
				}
			}
			m_logger.Log("getPath: URI not found for id" + Long.toString(ref));
		}
		return uri;
	}
	
	public long getRef() {
		long ref = -1;
		if ((null != m_resultSet) && !m_resultSet.isAfterLast()) {
			int idColumn = m_resultSet.getColumnIndex(MediaStore.Audio.Media._ID);
			if (idColumn >= 0) {
				ref = m_resultSet.getLong(idColumn);
				m_logger.Log("getRef: " + Long.toString(ref));
				
			}
		}
		return ref;
	}

	public String getString(int what) {
		String str = null;
		if ((what & REFERENCE_PROPERTY) != 0) {
			str = Long.toString(getRef());
		}
		else if ((null != m_resultSet) && !m_resultSet.isAfterLast()) {
			int whatColumn = m_resultSet.getColumnIndex(COLUMN_NAMES[bitToIndex(what)]);
			if (whatColumn >= 0) {
				str = m_resultSet.getString(whatColumn);
				m_logger.Log("getString("+Integer.toString(what)+"): " + COLUMN_NAMES[bitToIndex(what)] + " " + str);
				
			}
		}
		return str;
	}
	
	/**
	 * Returns 0 when the cursor moved onto another row, and -1 when there is no cursor or no
	 * further row.
	 */
	public int step() {
		int rc = 0;
		boolean hasMore = (null != m_resultSet) && m_resultSet.moveToNext();
		if (!hasMore) {
			rc = -1;
		}
		return rc;
	}
	
	public void close() {
		if (null != m_resultSet) {
			m_resultSet.close();
			// Clearing the field makes every later accessor answer as for an empty result instead
			// of touching a closed cursor.
			m_resultSet = null;
		}
	}
}
