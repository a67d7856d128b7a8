/*
 * Shows the benchmark web console page only while an HTTP service is present. On start it opens
 * two service trackers. The first tracks BenchmarkCollector services and is handed to the plugin.
 * The second tracks HttpService: it registers the plugin when one appears and unregisters it once
 * none remains. The synchronized reg and unreg methods, guarded by the registered flag, keep at
 * most one plugin registration at a time.
 */
package com.zalnoren.mbs.impl.web.console.benchmark;

import com.zalnoren.util.benchmark.BenchmarkCollector;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

public final class Activator implements BundleActivator {
	ServiceTracker tracker;
	ServiceTracker httpTracker;
	private BundleContext context;
	private boolean registered;
	private SimpleWebConsolePlugin plugin;
	
	public final void start(BundleContext bc) throws Exception {
		context = bc;
		tracker = new ServiceTracker(context,BenchmarkCollector.class.getName(),null){
			public Object addingService(ServiceReference reference) {
				Object ret = context.getService(reference);
				return ret;
			}
			public void removedService(ServiceReference reference, Object service) {
				// stop clears context after closing the trackers, so this check avoids calling
				// ungetService through a cleared context.
				if(null!=context){
					context.ungetService(reference);
				}
			}
		};
		httpTracker = new ServiceTracker(context,HttpService.class.getName(),null){
			public Object addingService(ServiceReference reference) {
				Object ret = context.getService(reference);
				reg();
				return ret;
			}
			public void removedService(ServiceReference reference, Object service) {
				if(null!=context){
					context.ungetService(reference);
				}
				// size() counts the HTTP services still tracked, so zero means the plugin's host
				// has gone.
				if(0==size()){//the last service
					unreg();
				}
			}
		};
		// The collector tracker must be open first, because opening httpTracker can call reg
		// immediately, and reg passes tracker to the plugin.
		tracker.open();
		httpTracker.open();
	}

	public final void stop(BundleContext _context) throws Exception {
		if(null!=tracker){
			tracker.close();
			tracker=null;
		}
		if(null!=httpTracker){
			httpTracker.close();
			httpTracker=null;
		}
		context = null;
	}
	
	synchronized void reg(){
		if(registered){
			return;
		}
		// register returns the plugin instance, which is kept so that unreg can remove it later.
		plugin=new WebConsolePlugin(tracker).register(context);
		registered=true;
	}
	synchronized void unreg(){
		if(!registered){
			return;
		}
		
		if(null!=plugin){
			plugin.unregister();
			plugin=null;
		}
		registered=false;
	}
}
