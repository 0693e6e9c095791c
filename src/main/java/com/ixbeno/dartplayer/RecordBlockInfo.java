/*
 * Holds one recorded block as an index, a timestamp and a byte buffer; loading the class reports
 * its name to DartService.
 */
package com.ixbeno.dartplayer;

import java.nio.ByteBuffer;

class RecordBlockInfo {
	static {
		DartService.CDartEngineClassLoaded(0, RecordBlockInfo.class.getName());
	}
	int index;
	long timestamp;
	ByteBuffer buffer;
	
	RecordBlockInfo(int i,long t,ByteBuffer b) {
		index = i;
		timestamp = t;
		buffer = b;
	}
}
