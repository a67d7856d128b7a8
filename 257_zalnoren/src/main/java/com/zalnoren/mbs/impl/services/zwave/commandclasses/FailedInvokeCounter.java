/*
 * Tracks failures per string id for one house and node pair. addFailedCount records the time of
 * the latest failure and increments a count, and checkFailedCount throws an IOException while that
 * count is above the limit and the last failure is under thirty minutes old. Once that window has
 * passed, the next check zeroes the count, and resetCounters drops every id.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.TimeSource;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;

/**
 * Class used to count the failed invokes of methods. The counters are per Node..
 */

@LogSource
public class FailedInvokeCounter{
	
	private final static ManagedLoggerV2 logger=new ManagedLoggerV2(FailedInvokeCounter.class);
	private final int houseId;
	private final int nodeId;
	
	/**
	 * Raw map from id string to NodeFailedInfo; entries are removed only by resetCounters.
	 */
	private HashMap id2NFI=new HashMap();
	
	/**
	 * Static, so it is shared by every instance; while it is null the system clock is used.
	 */
	public static TimeSource timeSource;
	public FailedInvokeCounter(int houseId, int nodeID){
		this.houseId = houseId;
		this.nodeId = nodeID;
	}
	
	private static final long IGNORE_TIME= 30*60000; // 30 minutes
	private static final int MAX_FAILS_COUNT= 2; // Maximum tries
	
	public void checkFailedCount(String id) throws IOException{
		boolean result = false;
		
		NodeFailedInfo nfi=(NodeFailedInfo)id2NFI.get(id);
		if(nfi!=null){
			// The window runs from the last failure, so each new failure extends it. Three
			// failures give a count of 3, which is above 2 and throws; two failures never block.
			if((getTime()-nfi.lastFail)<IGNORE_TIME){
				result= nfi.count>MAX_FAILS_COUNT;
			}else{
				// The entry is kept with its old lastFail time, so the next failure starts
				// counting again from one.
				nfi.count=0; // reset
			}
		}
		
		if(result){
			// The message reports MAX_FAILS_COUNT+1, that is 3 failures, and IGNORE_TIME as 1800
			// seconds.
			throw new IOException(id+" for house id: "+houseId+
				" node id: "+nodeId+"failed more then "+(MAX_FAILS_COUNT+1)+
				" times. Future calls will be ignored for "+(IGNORE_TIME/1000)+" seconds");
		}
	}
	
	private long getTime(){
		if(timeSource!=null) return timeSource.getTime();
		else return System.currentTimeMillis();
	}
	
	public void addFailedCount(String id){
		NodeFailedInfo nfi=(NodeFailedInfo)id2NFI.get(id);
		// The first failure for an id creates its entry, so checks made before that find no entry
		// and pass.
		if(nfi==null){
			nfi=new NodeFailedInfo();
			id2NFI.put(id, nfi);
		}
		nfi.lastFail=getTime();
		++nfi.count;
	}
	
	public void resetCounters(){
		id2NFI.clear();
	}
	
	private static class NodeFailedInfo{
		int count = 0;
		long lastFail = 0;
	}
}
