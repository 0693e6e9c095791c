/*
 * Holds the state of one edit field: an outer id and an EditInfo record with its value, position,
 * keyboard and return-key settings and input limit. The constructor and clearAll both set the id
 * to -1 and reset the record.
 */
package com.ixbeno.dartplayer;

import android.graphics.Rect;

public class TransitionalInfo {

    public class EditInfo {
        public boolean active;
        public String currentValue;
        public Rect pos;
        public int kybd;
        public int retKeyType;
        public int retOnCR;
        public int id;
        public int maxInput;
        
        public void clear() {
        	active = false;
        	currentValue = null;
        	pos = null;
        	retKeyType = 0;
        	kybd = 0;
        	retOnCR = 0;
        	maxInput = 0;
        }
    }
    
    public int m_editInfoId;
    public EditInfo m_editInfo = new EditInfo();

    TransitionalInfo() {
        clearAll();
    }

    public void clearAll() {
        m_editInfoId = -1;
        m_editInfo.clear();
    }

}
