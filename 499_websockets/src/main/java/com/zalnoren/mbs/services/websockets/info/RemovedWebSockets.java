package com.zalnoren.mbs.services.websockets.info;

import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.WebSocketId;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds a queue of removed WebSockets till now.
 */
public final class RemovedWebSockets
{
	private final Object lock = new Object();
	
	/**
	 * Oldest entry at index 0, newest at the end; replaced by a new list in removeExtraElements,
	 * so every access must go through lock.
	 */
	private List<WebSocketInfo> removedWebSockets = new LinkedList<WebSocketInfo>();
	private int totalCount = 0;
	/**
	 * Starts at -1 (not set), so until setLastRemovedCount is called nothing is evicted and the
	 * list grows without bound.
	 */
	private int maxSize = -1;
	
	/**
	 * Adds new WebSocket information.
	 *
	 * @param webSocketInfo
	 * 		the WebSocket information holder
	 * @throws IllegalArgumentException
	 * 		when the webSocketInfo parameter is null
	 */
	public void add(final WebSocketInfo webSocketInfo)
	{
		ArgumentsValidator.validateParameter("webSocketInfo", webSocketInfo);
		
		synchronized (lock)
		{
			// Counts every removal, including entries later evicted, so it can exceed the list
			// size.
			++totalCount;
			removedWebSockets.add(webSocketInfo);
			tryToRemoveFirstElement();
		}
	}
	
	private void tryToRemoveFirstElement()
	{
		int size = removedWebSockets.size();
		
		// if one element more than allowed -> remove first element
		if ((maxSize >= 0) && size > maxSize)
		{
			removedWebSockets.remove(0);
		}
	}
	
	/**
	 * Checks if a WebSocket with the reported Id is already present.
	 *
	 * @param webSocketId
	 * 		the WebSocket id
	 * @return true when a WebSocket with the reported Id is already present, otherwise false
	 * @throws IllegalArgumentException
	 * 		when the webSocketId parameter is null
	 */
	public boolean contains(final WebSocketId webSocketId)
	{
		ArgumentsValidator.validateParameter("webSocketId", webSocketId);
		
		synchronized (lock)
		{
			for (WebSocketInfo webSocketInfo : removedWebSockets)
			{
				if (webSocketId.equals(webSocketInfo.getWebSocketId()))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Returns information about each WebSocket that has been removed lately (related to your configuration).
	 * For example, if you defined an amount of 100 removed WebSockets, information about these 100 WebSockets (lately removed) will be retrieved.
	 *
	 * @return a list of the lately removed WebSockets information (related to your configuration)
	 */
	public List<WebSocketInfo> getLastRemovedWebSocketInfos()
	{
		synchronized (lock)
		{
			// Returns a copy so callers can iterate it without holding lock.
			return new ArrayList<WebSocketInfo>(removedWebSockets);
		}
	}
	
	/**
	 * Returns the number of all removed WebSockets.
	 *
	 * @return the number of all removed WebSockets
	 */
	public int getTotalCount()
	{
		synchronized (lock)
		{
			return totalCount;
		}
	}
	
	/**
	 * Sets the last removed WebSockets count.
	 *
	 * @param maxSize
	 * 		maximum number of last removed WebSockets info
	 */
	public void setLastRemovedCount(final int maxSize)
	{
		synchronized (lock)
		{
			this.maxSize = maxSize;
			removeExtraElements();
		}
	}
	
	// keeps only the newest maxSize elements
	private void removeExtraElements()
	{
		// Example: 10 entries with maxSize 3 keeps subList(7, 10), the three newest. A negative
		// maxSize makes subList throw.
		if (removedWebSockets.size() > maxSize)
		{
			final int last = removedWebSockets.size();
			removedWebSockets = new LinkedList<WebSocketInfo>(removedWebSockets.subList(last - maxSize, last));
		}
	}
}
