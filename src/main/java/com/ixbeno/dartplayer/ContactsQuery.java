/*
 * Looks up contacts whose display name matches a pattern and exposes the chosen fields row by row.
 * The constructor stores the settings and builds the shared static field table. start runs the
 * query on a new thread, stores the cursor, sets m_ready and then calls ContactQueryReady on that
 * thread. Callers then advance with step, read fields with getString and finish with close, which
 * drops the cursor so that later calls return -1 or null. Only phone rows are returned, so fields
 * stored as other kinds of rows are fetched with a sub-query on each call.
 */
package com.ixbeno.dartplayer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsQuery {
    private ContactsQueryControl m_control;
    private ErrorLogger m_logger;

    // Used to query the contacts database
    private ContentResolver m_cr;
    /**
     * Written on the worker thread and read on the caller's, hence volatile; it is null until the
     * query finishes, when the query fails, and after close.
     */
    private volatile Cursor m_resultSet;

    /**
     * Bitwise OR of the field bits below; each set bit adds one column to the projection.
     */
    private int m_columnFlags;
    private static final int WEBSITE_URL = 1;
    private static final int FIRST_NAME = 2;
    private static final int LAST_NAME = 4;
    private static final int ORGANIZATION = 8;
    private static final int MOBILE_NUMBER = 0x10;
    /**
     * Highest bit: start's loop walks 1, 2, 4, 8, 16 and stops after it.
     */
    private static final int MAX_BIT = MOBILE_NUMBER;

    /**
     * Set on every exit from the worker thread, whether or not it succeeds.
     */
    private volatile boolean m_ready;

    private String m_nameQuery;

    // The lookups we will use to get information from the query
    public class ItemSet {
    	public Uri contentUri;
    	public String mimeType;
    	public String type;
    	/**
    	 * type and typeVal are used only by the mobile entry, to filter on phone type; the other
    	 * entries pass null and 0.
    	 */
    	public int typeVal;
    	public String column;

    	ItemSet(Uri uri, String mime, String typeStr,
    			int typeValue, String columnStr) {
    		contentUri= uri;
    		mimeType= mime;
    		type= typeStr;
    		typeVal= typeValue;
    		column= columnStr;
    	}
    }
    /**
     * Static and shared by all instances; the first initTranslations fills it, keyed by the field
     * bits.
     */
    private static HashMap<Integer, ItemSet> s_translations = null;

    /**
     * Returns 0 once the table exists; later calls leave it unchanged.
     */
    int initTranslations() {
    	if (null == s_translations) {
        	s_translations= new HashMap<Integer, ItemSet>();
        	if (null == s_translations) {
        		return -1;
        	}

	    	s_translations.put(WEBSITE_URL,
	    			new ItemSet(ContactsContract.Data.CONTENT_URI,
	    			            CommonDataKinds.Website.CONTENT_ITEM_TYPE,
	    			            null,
	    			            0,
	    			            ContactsContract.Data.DATA1));
	    	s_translations.put(FIRST_NAME,
	    			new ItemSet(ContactsContract.Data.CONTENT_URI,
	    		                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
	    		                null,
	    		                0,
	    		                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
	    	s_translations.put(LAST_NAME,
	    			new ItemSet(ContactsContract.Data.CONTENT_URI,
	    		                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
	    		                null,
	    		                0,
	    		                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
	    	s_translations.put(ORGANIZATION,
	    			new ItemSet(ContactsContract.Data.CONTENT_URI,
	    		                CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
	    		                null,
	    		                0,
	    		                ContactsContract.CommonDataKinds.Organization.COMPANY));
	    	s_translations.put(MOBILE_NUMBER,
	    			new ItemSet(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	    		                CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
	    		                ContactsContract.CommonDataKinds.Phone.TYPE,
	    		                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
	    		                ContactsContract.CommonDataKinds.Phone.NUMBER));
    	}

    	return 0;
    }

    ContactsQuery(ContactsQueryControl control,
    	             ContentResolver cr,
    	             String nameQuery,
    	             int columnFlags,
    	             ErrorLogger logger) {
    	m_control= control;
    	m_logger= logger;
    	m_cr= cr;
    	// A null query becomes empty, which start turns into the pattern % that matches every
    	// display name.
    	if (null == nameQuery) {
        	m_nameQuery= "";
    	}
    	else {
        	m_nameQuery= nameQuery;
    	}
    	m_columnFlags= columnFlags;
    	initTranslations();
     	m_ready= false;
    	m_resultSet= null;
    }

    // Runs the query on its own thread and sets m_ready when complete
    public void start() {
    	// The thread reads m_nameQuery, m_columnFlags and s_translations as the constructor set
    	// them.
    	new Thread() {
    		@Override
    		public void run() {
    			Cursor people;

    	    	// Columns that we will return
    	    	ArrayList<String> checkColumns= new ArrayList<String>();
    	    	if (null == checkColumns) {
    	    		m_ready= true;
    	    		return;
    	    	}

    	    	// Match display names containing the query
    			String nameQuery= "%" + m_nameQuery;
    			if (null == nameQuery) {
    	    		m_ready= true;
    				return;
    			}
    			// The trailing % is added only for non-empty text: abc becomes %abc%, while empty
    			// text stays %.
    			if (1 < nameQuery.length()) {
    				nameQuery= nameQuery + "%";
    			}
    			if (null == nameQuery) {
    	    		m_ready= true;
    				return;
    			}

    			// Always also get out the CONTACT_ID and DISPLAY_NAME
    			checkColumns.add(ContactsContract.Data.CONTACT_ID);
    			checkColumns.add(ContactsContract.Data.DISPLAY_NAME);
    			// Example: flags 0x12 (FIRST_NAME and MOBILE_NUMBER) add GIVEN_NAME and then
    			// NUMBER after CONTACT_ID and DISPLAY_NAME.
    			for (int index = WEBSITE_URL; (MAX_BIT >= index); index <<= 1) {
    				if (0 == (m_columnFlags & index)) {
    					continue;
    				}
    				ItemSet item= s_translations.get(index);
    				checkColumns.add(item.column);
    			}

    			// Only rows holding phone numbers
    			String[] projection= checkColumns.toArray(new String[checkColumns.size()]);
    			String search= ContactsContract.Data.DISPLAY_NAME + " LIKE ?  AND " +
    					CommonDataKinds.Phone.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
    			String[] searchArgs= {
    				nameQuery
    			};
    			if (0 != (m_columnFlags & MOBILE_NUMBER)) {
    				// Only the mobile numbers, not home, work or other phones
    				ItemSet mobile= s_translations.get(MOBILE_NUMBER);
    				// The second placeholder binds the mobile type value as a string, with
    				// nameQuery staying first.
    				search= search + " AND " + mobile.type + "=?";
    				searchArgs= new String[] { nameQuery, Integer.toString(mobile.typeVal) };
    			}
    			try {
    				people= m_cr.query(ContactsContract.Data.CONTENT_URI,
    	                                       projection,
    	                                       search,
    	                                       searchArgs,
    	                                       null);
    			}
    			catch (SecurityException e) {
    				// No contacts permission: no cursor, as the caller is told below
    				people= null;
    			}
    			if (null == people) {
    		    	m_logger.Log("query(" + nameQuery + ") returned null");
    			}
    			else {
    		    	m_logger.Log("query(" + nameQuery + ") success");
    			}
    			// The cursor is stored before m_ready and the callback, so a reader that sees
    			// either of them also sees the result.
    			m_resultSet= people;
   				m_logger.Log("query complete");
    			m_ready= true;
    			m_control.ContactQueryReady(ContactsQuery.this);
    		}
    	}.start();
    }

    /**
     * True once the worker has finished, whether or not it obtained a cursor.
     */
    public boolean ready() {
    	return m_ready;
    }

    /**
     * index is one field bit from s_translations. The cursor must be on a row, so step has to be
     * called first.
     */
    public String getString(int index,
    		                int subIndex) {
    	if (null == m_resultSet) {
	    	return null;
    	}

    	ItemSet item= s_translations.get(index);
    	if (!CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(item.mimeType)) {
    		// Names, company and website are rows of their own MIME type, not columns of the phone row
    		String[] args= { m_resultSet.getString(m_resultSet.getColumnIndex(ContactsContract.Data.CONTACT_ID)), item.mimeType };
    		// One query per call, returning the first row of that kind for the current contact, or
    		// null if there is none.
    		Cursor rows= m_cr.query(item.contentUri, new String[] { item.column },
    				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", args, null);
    		String value= null;
    		if (null != rows) {
    			if (rows.moveToFirst()) {
    				value= rows.getString(0);
    			}
    			rows.close();
    		}
    		return value;
    	}
    	// Mobile numbers come from the current phone row; the NUMBER column is there only when
    	// MOBILE_NUMBER was requested.
    	return m_resultSet.getString(m_resultSet.getColumnIndex(item.column));
    }

    /**
     * Returns 0 after moving to the next row, or -1 at the end or with no cursor; the first call
     * moves to the first row.
     */
    public int step() {
    	if ((null == m_resultSet) ||
    		!m_resultSet.moveToNext()) {
    		return -1;
    	}

    	return 0;
    }

    /**
     * A second call finds the cursor null and does nothing.
     */
    public void close() {
    	if (null != m_resultSet) {
   			m_resultSet.close();
    	}
   		m_resultSet= null;
    }
}
