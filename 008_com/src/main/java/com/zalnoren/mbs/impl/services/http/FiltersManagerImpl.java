/*
 * Keeps one process-wide filter table, ordered by ranking, in static fields guarded by synch;
 * per-bundle instances only record their owner. dispatch takes a snapshot of the array and sets
 * f_shared, so the next register or unregister copies instead of editing in place, and running
 * chains never see entries shift. mod counts removals so registerFilter can tell if the table
 * changed while it built a config outside the lock. chains lists running chains, so a removed
 * filter is destroyed only when no chain holds it or after repeated checks.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.TimerRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

class FiltersManagerImpl implements FiltersManager {
	
  /**
   * Next filter id; post-incremented under the lock, so ids never repeat while the class stays
   * loaded.
   */
  static long             fid;
  static Object           synch = new Object();
  /**
   * Once set by close(), registerFilter and dispatch throw and unreg returns without action; init
   * clears it.
   */
  static boolean          closed = false;
  static FilterConfigImpl[] filters;
  static int              filters_len = 0;
  /**
   * True while dispatch may hold the current array; the next change must then copy it.
   */
  static boolean          f_shared = false;
  static int              mod = 0;
  static ArrayList        chains = new ArrayList();
  Bundle owner;
	
  FiltersManagerImpl(Bundle b) {
    owner = b;
  }
	
  /*
    non-synchronized!
  */
  static void init() {
    filters = new FilterConfigImpl[10];
    f_shared = false;
    filters_len = 0;
    closed = false;
  }
	
  public void registerFilter(Filter filter,	String pattern, 
  							Dictionary initParams, int ranking, HttpContext context) throws ServletException {
  	
    if(filter == null) {
      throw new IllegalArgumentException("Filter is null!");
    }
    if(pattern == null) {
      throw new IllegalArgumentException("Pattern is null!");
    }
		
    // These locals hide the static fields of the same names; the statics are reached through the
    // class name.
    int mod = 0;
    int insertIndex = -1;
    long fid = -1;
		
    synchronized(synch) {
      if(closed)
        throw new ServletException("Http Service Closed!");
				
      mod = FiltersManagerImpl.mod;
			
      for(int i = 0; i < filters_len; i++) {
        if(filters[i].filter == filter) {
          throw new ServletException("Filter instance already registered");
        }
        // Inserts before the first lower ranking, so higher ranks come first and equal ranks keep
        // registration order. Example: with rankings [5,3,3], a new 4 goes to index 1 and a new 3
        // goes to index 3.
        if(insertIndex == -1 && ranking > filters[i].ranking) {
          insertIndex = i;
        }
      }
			
      if(insertIndex == -1) {
        insertIndex = filters_len;
      }
			
      fid = FiltersManagerImpl.fid++;
    }
		
    // The config is built outside the lock because its constructor calls the filter's init.
    ServletContextImpl scontext = new ServletContextImpl(
											context == null ? (HttpContext) new DefaultHttpContext(owner) : context, 
											HttpActivator.defHttpServiceFactory);
    Hashtable local_initParams = new Hashtable(10);
		
    if(initParams != null) {
      Enumeration e = initParams.keys();
      while(e.hasMoreElements()) {
        Object key = e.nextElement();
        Object value = initParams.get(key);
				
        // Entries whose key or value is not a String are dropped.
        if(key instanceof String && value instanceof String) {
          local_initParams.put(key, value);
        }
      }
    }
		
    FilterConfigImpl fconfig = new FilterConfigImpl(filter, pattern, 
    								local_initParams, ranking, scontext, fid, owner);
			
    synchronized(synch) {

      // mod changes only on removal; after one, the earlier index may be out of range, so both the
      // duplicate check and the index are redone.
      if(mod != FiltersManagerImpl.mod) {
        insertIndex = -1;
        for(int i = 0; i < filters_len; i++) {
          if(filters[i].filter == filter) {
            throw new ServletException("Filter instance already registered");
          }
          if(insertIndex == -1 && ranking > filters[i].ranking) {
            insertIndex = i;
          }
        }
        if(insertIndex == -1) {
          insertIndex = filters_len;
        }
      }
			
      // Edits in place only when there is spare room and dispatch holds no snapshot. Otherwise it
      // copies, growing by 10 only when full. Example: 10 entries in a length-10 array give a new
      // array of length 20.
      if(filters_len != filters.length && !f_shared) {
        if(insertIndex != filters_len) {
          System.arraycopy(filters, insertIndex, filters, insertIndex + 1, filters_len - insertIndex);
        }				
        filters[insertIndex] = fconfig;
      } else {
        FilterConfigImpl[] tmp = new FilterConfigImpl[filters_len == filters.length ? filters.length + 10 : filters.length];
				
        tmp[insertIndex] = fconfig;
				
        // When insertIndex equals filters_len, the second copy has length zero.
        if(insertIndex == 0) {
          System.arraycopy(filters, 0, tmp, 1, filters_len);
        } else {
          System.arraycopy(filters, 0, tmp, 0, insertIndex);
          System.arraycopy(filters, insertIndex, tmp, insertIndex + 1, filters_len - insertIndex);
        }
				
        filters = tmp;
        f_shared = false;
      }
			
      filters_len++;
    }
  }
	
  public  void unregisterFilter(Filter filter) {
    unreg(filter);
  }
	
  static void unreg(Filter filter) {
    boolean destroy = false;
		
    synchronized(synch) {
      if(closed)
        return;
			
      FilterConfigImpl fconfig = null;
			
      for(int i = 0; i < filters_len; i++) {
        if(filters[i].filter == filter) {
          fconfig = filters[i];
					
          // filters_len still counts the entry being removed. The array shrinks by 10 once 20 or
          // more slots are free. Example: length 30 with 10 entries gives a new array of length
          // 20.
          if(filters.length - filters_len < 20 && !f_shared) {
            if(i != filters_len - 1) {
              System.arraycopy(filters, i + 1, filters, i, filters_len - (i + 1));
            }
						
            // Clears the stale last slot so the array does not keep a reference to it.
            filters[filters_len - 1] = null;
          } else {
            FilterConfigImpl[] tmp = 
              new FilterConfigImpl[filters.length - filters_len >= 20 ? filters.length - 10 : filters.length];
						
            if(i == filters_len - 1) {
              System.arraycopy(filters, 0, tmp, 0, filters_len - 1);
            } else {
              if(i > 0) {
                System.arraycopy(filters, 0, tmp, 0, i);
              }
              System.arraycopy(filters, i + 1, tmp, i, filters_len - (i + 1));
            }
						
            filters = tmp;
            f_shared = false;
          }
					
          filters_len--;
          mod++;
					
					// With no running chains, the filter is destroyed at once; otherwise
					// checkChains decides.
					destroy = chains.size() == 0 || checkChains(new TL(fconfig), 0);
				
          break;
        }
      }
    }
		
    // destroy runs outside the lock because it calls filter code.
    if(destroy) {
    	filter.destroy();
    }
  } 
	
  /**
   * Scans the full array of every running chain for the removed config and returns true when none
   * holds it. On a hit, c is incremented: a result above 3 logs a warning and returns true.
   * Otherwise it passes the count to TimerRef.notifyAfter with 5000 ms and returns false.
   */
  static boolean checkChains(TL tl, int c) {
    FilterConfigImpl[] tmp = null;
    for(int i = 0; i < chains.size(); i++) {
      tmp = ((FilterChainImpl)chains.get(i)).filers;
      for(int j = 0; j < tmp.length; j++) {
        if(tmp[j] == tl.filter) {
          if(++c > 3) {
            HttpActivator.log.warning(NLS.fmt("Removing blocked filter {0}", tmp[j]), null);
            return true;
          } 

					TimerRef.notifyAfter(tl, 5000L, c);
					
					return false;
        }
      }
    }
    
    return true;
  }
  
  static void dispatch(HttpServletRequestImpl http_req, HttpServletResponseImpl http_resp) 
									throws IOException, ServletException {
  	
    FilterConfigImpl[] filters = null;
    int filters_len = 0;
		
    synchronized(synch) {
      if(closed)
        throw new ServletException("Http Service Closed!");
			
      // f_shared tells later changes not to edit this array while the chain uses it.
      filters = FiltersManagerImpl.filters;
      filters_len = FiltersManagerImpl.filters_len;
      f_shared = true;
    }
		
    if(filters_len == 0) {
      http_resp.response.defaultResponse(http_req, http_req, http_resp);
    } else {
      HttpServletRequest req = http_req;
      FilterChainImpl chain = new FilterChainImpl(filters, filters_len, http_req, http_resp);
    	
      synchronized(synch) {
      	// Listed so that unreg can see which filters a running chain still holds.
      	chains.add(chain);
      }
			
      try {
      	chain.doFilter(req, http_resp);
				
				// index below filters_len means some filter did not pass the request on, so the
				// servlet never ran. If status is still -1, send404 runs once access is allowed;
				// otherwise the response is finished with compression off.
				if(chain.index < chain.filters_len) {
					if(http_resp.response.status == -1) {
						if(http_req.request.localAnonConnect || 
										DefaultHttpContext.handleSecurity0(http_req, http_resp)) {
							// finish manually!
							http_resp.response.send404(http_req, http_resp);
						}
					} else {
						http_resp.response.hasCompressionSupport = false;
						
						http_resp.response.finish();
					}
				}
      } finally {
        synchronized(synch) {
        	// Runs even on exceptions; otherwise checkChains would keep finding this chain.
        	chains.remove(chain);
        }
      }
    }
  }
	
  /**
   * Marks the table closed under the lock, then destroys every filter outside it; later unreg
   * calls then return at once.
   */
  static void close() {
    synchronized(synch) {
    	closed = true;
    }
		
    for(int i = 0; i < filters_len; i++) {
      filters[i].filter.destroy();
    }
		
    filters = null;
    f_shared = false;
    filters_len = 0;
  }
	
  static void close(Bundle owner) {
  	// Collects the bundle's filters under the lock, then unregisters each one outside it, because
  	// unreg takes the lock itself and may call destroy.
  	ArrayList toClose = new ArrayList(10);
  	
  	synchronized(synch) {
  		for(int index = 0; index < filters_len; index++) {
  			if(filters[index].owner == owner) {
  				toClose.add(filters[index].filter);
  			}
  		}
		}
  	
  	Filter f = null;
  	
  	try {  		
    	for(int i = 0; i < toClose.size(); i++) {
    		unreg(f = (Filter)toClose.get(i));
    	}
  	} catch (Throwable t) {
  		// The Throwable is logged with the filter that was being unregistered.
  		HttpActivator.log.warning(NLS.fmt("Exception while calling destroy() on Filter {0}", f), t);
  	}
  }
  
}
