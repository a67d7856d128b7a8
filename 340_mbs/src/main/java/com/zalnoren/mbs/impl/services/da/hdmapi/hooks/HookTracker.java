/*
 * Tracks OSGi services of one hook type and keeps each tracked service's reference, service object
 * and optional LDAP filter in three parallel lists, ordered by service ranking. The ServiceTracker
 * calls addingService and removedService, which update those lists under the HookManager lock and
 * then hand off to the subclass through addHook/removeHook (inside the lock) and
 * hookTracked/hookUntracked (after it). When the subclass opts in through isFilterHook, the filter
 * is built from the hook's own registration properties. Once the HookManager reports closed, new
 * services are released at once and removals leave the lists untouched.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks;

import com.zalnoren.mbs.impl.services.da.common.ldap.LDAPFilterUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;

import java.util.ArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public abstract class HookTracker <S>
implements ServiceTrackerCustomizer<S, S>{

	/**
	 * Lower-cased spelling, so that createFilter skips the object-class key in this form as well
	 * as in the exact Constants.OBJECTCLASS spelling.
	 */
	private static String OBJECT_CLASS = Constants.OBJECTCLASS.toLowerCase().intern();
	
	protected HookManager hookManager;
	protected DACore da;
	
	private BundleContext bc;
	private ServiceTracker<S, S> tracker;
	
	/**
	 * The three lists are parallel: one index holds one service's reference, object and filter
	 * (the filter may be null). add and remove change all three together, and they are only called
	 * while holding the HookManager lock.
	 */
	protected ArrayList<ServiceReference<S>> referenceList;
	protected ArrayList<S> hookList;
	protected ArrayList<Filter> filterList;

	protected HookTracker(HookManager hookManager, BundleContext bc, DACore da,
			String clazz) {
		this.hookManager = hookManager;
		this.bc = bc;
		this.da = da;
		this.referenceList = new ArrayList<ServiceReference<S>>(4);
		this.hookList = new ArrayList<S>(4);
		this.filterList = new ArrayList<Filter>(4);
		// The tracker is created here but not opened, so a subclass must call open() before any
		// service is tracked.
		this.tracker = new ServiceTracker<S, S>(bc, clazz, this);
	}
	
	protected final void open() {
		this.tracker.open();
	}
	
	public void close() {
		this.tracker.close();
	}
	
	@SuppressWarnings("boxing")
	public final S addingService(ServiceReference<S> reference) {
		S hook = null;
		try {
			hook = this.bc.getService(reference);
			if (hook == null) {
				return null;
			}
		} catch (IllegalStateException e) {
			return null;
		}
		
		boolean close = false;
		synchronized (this.hookManager.getLock()) {
			if (this.hookManager.isClosed()) {
				close = true;
			} else {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("Start tracking " + getHookName() + " service: " + hook);
				}
				Filter filter = isFilterHook() ? 
								createFilter(reference, hook)
								: null;
				add(reference, hook, filter);
				addHook(reference, hook, filter);
			}
		}
		// The service is released after the lock is left, so ungetService is never called while
		// the shared lock is held. Whatever it throws is ignored, because the service is being
		// dropped anyway.
		if (close) {
			try {
				this.bc.ungetService(reference);
			} catch (Throwable t) {
			}
			return null;
		}
		
		// Runs outside the lock, after the lists already contain the hook.
		hookTracked(reference, hook);
		if (HDMApiLog.getDebugHooks()) {
			HDMApiLog.debugHooks(getHookName() + " is tracked for service: " + hook);
		}
		return hook;
	}

	public final void modifiedService(ServiceReference<S> reference, S service) {
	}

	public final void removedService(ServiceReference<S> reference, S service) {
		try {
			this.bc.ungetService(reference);
		} catch (IllegalStateException e) {
		}
		
		// If the manager has closed, neither the lists nor hookUntracked are touched, though the
		// service was still released above.
		synchronized (this.hookManager.getLock()) {
			if (this.hookManager.isClosed()) {
				return;
			}
			if (HDMApiLog.getDebugHooks()) {
				HDMApiLog.debugHooks("Stop tracking " + getHookName() + " service: " + service);
			}
			remove(reference);
			removeHook(service);
		}
		
		hookUntracked(service);
		if (HDMApiLog.getDebugHooks()) {
			HDMApiLog.debugHooks(getHookName() + " is no longer being tracked for service: " + service);
		}
	}
	
	@SuppressWarnings("boxing")
	private void add(ServiceReference<S> reference, S hook, Filter filter) { //call in synchronized block
		int referencesSize = size();
		
		for (int i = 0; i < referencesSize; i++) {
			ServiceReference<S> cachedReference = getReference(i);
			if (reference.compareTo(cachedReference) > 0) {
				this.referenceList.add(i, reference);
				this.hookList.add(i, hook);
				this.filterList.add(i, filter);
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("The order of tracked " + getHookName() + " is: " + this.hookList);
				}
				return;
			}
		}
		
		this.referenceList.add(reference);
		this.hookList.add(hook);
		this.filterList.add(filter);
		if (HDMApiLog.getDebugHooks()) {
			HDMApiLog.debugHooks("The order of tracked " + getHookName() + " is: " + this.hookList);
		}
	}
	
	/**
	 * Builds an LDAP filter from the hook's registration properties, leaving out framework,
	 * component and remote keys. It returns null when no usable property remains or when the built
	 * text does not parse.
	 */
	private Filter createFilter(ServiceReference<S> reference, S hook) {
		String[] keys = reference.getPropertyKeys();
		if (keys == null || keys.length == 0) {
			if (HDMApiLog.getDebugHooks()) {
				HDMApiLog.debugHooks("The " + getHookName() + " service " + hook 
					+ " doesn't have registration properties");
			}
			return null;
		}
		
		StringBuffer filterStr = new StringBuffer(64);
		boolean firstProperty = true;
		boolean addedPrefix = false;
		
		// Keys are walked from the last to the first, so their terms appear in reverse key order.
		for (int i = keys.length; i-- > 0;) {
			if (keys[i] == null || keys[i].length() == 0) {
				continue;
			}
			
			//framework and component properties are skipped
			loop: if (keys[i].length() > 8) {
				// Only keys longer than eight characters are checked against the lists below. A
				// listed name hits continue and is skipped, while any other name hits break loop
				// and is encoded. Shorter keys are always encoded.
				switch (keys[i].charAt(0)) {
					case 's': {
						if (!("service.id".equals(keys[i]) 
							|| "service.pid".equals(keys[i])
							|| "service.ranking".equals(keys[i])
							|| "service.vendor".equals(keys[i]) 
							|| "service.description".equals(keys[i])
							|| "service.bundleid".equals(keys[i])
							|| "service.scope".equals(keys[i])
							|| "service.exported.configs".equals(keys[i])
							|| "service.exported.intents".equals(keys[i])
							|| "service.exported.intents.extra".equals(keys[i])
							|| "service.exported.interfaces".equals(keys[i])
							|| "service.imported".equals(keys[i])
							|| "service.imported.configs".equals(keys[i])
							|| "service.intents".equals(keys[i])
						)) {
							break loop;
						}
						break;
					}
					case 'o': {
						if (!(OBJECT_CLASS.equals(keys[i])
							|| Constants.OBJECTCLASS.equals(keys[i])
						)) {
							break loop;
						}
						break;
					}
					case 'c': {
						if (!("component.name".equals(keys[i])
							|| "component.id".equals(keys[i])
							|| "component.factory".equals(keys[i])
						)) {
							break loop;
						}
						break;
					}
					case 'r': {
						if (!("remote.configs.supported".equals(keys[i])
							|| "remote.intents.supported".equals(keys[i])
						)) {
							break loop;
						}
						break;
					}
					default:
						break loop;
				}
				continue;
			}
			
			Object value = reference.getProperty(keys[i]);
			
			// An empty array adds no term and leaves the first/prefix flags unchanged. An array
			// with more than one value wraps its terms in an OR group.
			if (value instanceof String[]) {
				String[] values = (String[]) value;
				if (values.length > 0) {
					// The "(&" prefix is inserted only when a second property contributes a term.
					// With terms T1 then T2 the buffer goes from T1 to "(&T1T2", and the closing
					// parenthesis is added after the loop. A single property stays unwrapped.
					if (firstProperty) {
						firstProperty = false;
					} else if (!addedPrefix) {
						filterStr.insert(0, '(').insert(1, '&');
						addedPrefix = true;
					}
				}
				if (values.length > 1) {
					filterStr.append('(').append('|');
				}
				
				for (int v = 0; v < values.length; v++) {
					LDAPFilterUtility.encode(filterStr, keys[i], values[v]);
				}

				if (values.length > 1) {
					filterStr.append(')');
				}
			} else if (value instanceof String) {
				if (firstProperty) {
					firstProperty = false;
				} else if (!addedPrefix) {
					filterStr.insert(0, '(').insert(1, '&');
					addedPrefix = true;
				}
				LDAPFilterUtility.encode(filterStr, keys[i], (String) value);
			} else {
				HDMApiLog.warningHooks("There is " + getHookName() + " service " + hook 
					+ " with service property '" + keys[i] 
					+ "' and value not instance of String: " + value);
			}
		}
		
		
		// Closes the AND group that was opened when a second term was added.
		if (addedPrefix) {
			filterStr.append(')');
		}
		
		// Reached when every key was skipped or had no String value.
		if (filterStr.length() == 0) {
			if (HDMApiLog.getDebugHooks()) {
				HDMApiLog.debugHooks("The " + getHookName() + " service " + hook 
					+ " doesn't have registration properties");
			}
			return null;
		}
		
		if (HDMApiLog.getDebugHooks()) {
			HDMApiLog.debugHooks("The created LDAP filter of " + getHookName() + " service " 
				+ hook + " is " + filterStr);
		}
		
		try {
			Filter filter = this.hookManager.getActivator()
					.createFilter(filterStr.toString(), HDMApiLog.HOOKS);
			
			return filter;
		} catch (InvalidSyntaxException e) {
			HDMApiLog.errorHooks("The created LDAP filter " + filterStr + " of " + getHookName() + " service " 
				+ hook + " is invalid", e);
			return null;
		}
	}
	
	@SuppressWarnings("boxing")
	private void remove(ServiceReference<S> reference) { //call in synchronized block
		// indexOf matches by equals, and a reference that is not in the list is ignored.
		int index = this.referenceList.indexOf(reference);
		if (index == -1) {
			return;
		}
		this.referenceList.remove(index);
		this.hookList.remove(index);
		this.filterList.remove(index);
		if (HDMApiLog.getDebugHooks()) {
			HDMApiLog.debugHooks("The order of tracked " + getHookName() + " is: " + this.hookList);
		}
	}
	
	public final int size() {
		return this.referenceList.size();
	}
	
	public final ServiceReference<S> getReference(int index) {
		return this.referenceList.get(index);
	}
	
	/**
	 * Returns the position in hooks where hook belongs in tracking order. hooks must list tracked
	 * hooks in the same order as hookList. Hooks are compared by identity. Example: with hookList
	 * [A,B,C,D] and hooks [A,C], B gives 1 and D gives 2.
	 */
	public final int searchIndex(S[] hooks, S hook) {
		int hookIndex = 0; //the number of already recognized hook
		for (int i = 0; i < hooks.length; i++) {
			for (;;) { //search index of i-th hook
				S cachedHook = this.hookList.get(hookIndex++);
				if (cachedHook == hook) {
					//hook is found
					return i;
				}
				
				if (cachedHook == hooks[i]) {
					break;
				}
			}
		}
		
		//hook is not found
		return hooks.length;
	}
	
	public final HookManager getHookManager() {
		return this.hookManager;
	}
	
	public final DACore getDA() {
		return this.da;
	}
	
	protected abstract String getHookName();
	
	protected abstract boolean isFilterHook();
	
	protected abstract void addHook(ServiceReference<S> reference, S hook, Filter filter);
	
	protected abstract void removeHook(S hook);
	
	protected abstract void hookTracked(ServiceReference<S> reference, S hook);
	
	protected abstract void hookUntracked(S hook);
}
