package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.util.async.AsyncCallback;
import com.zalnoren.util.pool.ObjectPool;

/*
 * The class contains an object pool for requests from the request queue for 
 * asynchronous utility.
 */
public class RequestElement {
	
    /*
     * The pool of objects containing request elements for asynchronous requests.
     */
	private static ObjectPool elementPool;
	
    /*
     * The asynchronous request that an element represents.
     */
	private BaseRequest asyncRequest;
	
    /*
     * The callback of the asynchronous request which corresponds to this request
     * element.
     */
	private AsyncCallback callback;
	
    /*
     * Initializes object pool for request elements.
     */
    public static void open() {
        // The pool is recreated on every open. Elements released after close are dropped rather
        // than pooled.
        elementPool = new ObjectPool(RequestElement.class, 8, 2, 1);
    }
    
    /*
     * Closes object pool for request elements.
     */
    public static void close() {
        elementPool = null;
    }
    
    /*
     * Retrieves an instance of request element from the object pool, or 
     * returns null if the pool is closed.
     */
    public static RequestElement getElement() {
    	// After close there is no pool, so callers must handle a null element.
    	if (elementPool == null) {
    		return null;
    	}
        RequestElement request = (RequestElement) elementPool.getObject();
        if (Log.getDebugAsync()) {
        	Log.debugAsync("The request element : " + request + 
        			" will be obatained");
        }
        return request;
    }
    
    /*
     * Releases a request element back to the object pool for re-use.
     */
    public static void releaseElement(RequestElement requestElement) {
    	// requestElement must still hold its request here; the debug message dereferences it
    	// before the fields are cleared.
    	if (Log.getDebugAsync()) {
    		Log.debugAsync("A request element for the request : " + 
    				requestElement + " for async request : " + 
    				requestElement.asyncRequest.getDebugInfo() + 
    				" will be released from the object pool");
    	}
    	// The references are cleared before pooling so a reused element does not keep the old
    	// request and callback reachable.
    	requestElement.asyncRequest = null;
    	requestElement.callback = null;
    	// The pool is copied to a local so a concurrent close between the check and the release
    	// cannot cause a null dereference.
    	ObjectPool pool = elementPool;
    	if (pool != null) {
    		pool.releaseObject(requestElement);
    	}
    }
    
    /*
     * Sets the asynchronous request which characterizes this request element and
     * its callback.
     */
    public void initRequestElement(BaseRequest asyncRequest, AsyncCallback cb) {
    	this.asyncRequest = asyncRequest;
    	this.callback = cb;
    }
    
    /*
     * The callback for the asynchronous request which corresponds to this 
     * request element.
     */
    public AsyncCallback getCallback() {
    	return callback;
    }
   
    /*
     * The asynchronous request that this request element represents.
     */
    public BaseRequest getRequest() {
    	return asyncRequest;
    }
}
