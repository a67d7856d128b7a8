package com.zalnoren.mbs.impl.services.deploymentadmin;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A class used to apply dispatching in privileged mode.
 * 
 *
 */
public final class PrivilegedRunnerEx implements PrivilegedExceptionAction{

	/**
	 * Singleton used to call chosen dispatcher.
	 */
	public static PrivilegedRunnerEx singleton=new PrivilegedRunnerEx();
	
	private int type;
	private Object arg1;
	private Object arg2;
	private Object arg3;
	private Object arg4;
	private Dispatcher dispatcher;
	
	private PrivilegedRunnerEx() {
		super();		
	}

	
	/**
	 * Applies dispatching.
	 * @see PrivilegedExceptionAction#run()
	 */
	public final Object run() throws Exception {
		Object _arg1=arg1;
		Object _arg2=arg2;
		Object _arg3=arg3;
		Object _arg4=arg4;
		int _type=type;
		Dispatcher _dispatcher=dispatcher;
		
		// Fields are copied to locals and cleared before unlock, so the next caller can refill the
		// shared singleton while this dispatch is still running.
		arg4=arg3=arg2=arg1=null;
		dispatcher=null;
		// The lock taken in doPrivileged is released here, not by the caller; every path from
		// doPrivileged must reach run or the singleton stays locked for all callers.
		unlock();
		return _dispatcher.dispatchPrivileged(_type, _arg1, _arg2, _arg3, _arg4);		
	}
	
	
	boolean locked=false;
	int waiting=0;
	/**
	 * A simple non-reentrant lock; a thread calling doPrivileged again from inside its own
	 * dispatch before run starts would wait forever.
	 */
	synchronized void lock() {
		while (locked) {
			try {
				waiting++;
				wait();
			} catch (Exception ignore) {
			}
			// Interruptions are swallowed and the loop retries until the lock is free.
			waiting--;
		}
		locked=true;
	}
	synchronized void unlock() {
		locked=false;
		if (waiting>0) {
			notifyAll();
		}
	}
	
	/**
	 * Executes dispatcher in privileged mode.
	 * @param dispatcher the dispatcher to use
	 * @param type the type of command
	 * @param arg1 the first command argument
	 * @return result from execution
	 */
	public static final Object doPrivileged(Dispatcher dispatcher, int type, Object arg1) throws Exception {
		return doPrivileged(dispatcher, null, type, arg1, null, null, null);
	}
	
	
	/**
	 * Executes dispatcher in privileged mode.
	 * @param dispatcher the dispatcher to use
	 * @param accessContext the AccessControlContext that will be used.
	 * @param type the type of command
	 * @param arg1 the first command argument
	 * @return result from execution
	 */
	public static final Object doPrivileged(Dispatcher dispatcher, AccessControlContext accessContext, int type, Object arg1) throws Exception {
		return doPrivileged(dispatcher, accessContext, type, arg1, null, null, null);
	}
	
	/**
	 * Executes dispatcher in privileged mode.
	 * @param dispatcher the dispatcher to use
	 * @param accessContext AccessControlContext that will be used
	 * @param type the type of command
	 * @param arg1 the first command argument
	 * @param arg2 the second command argument
	 * @param arg3 the third command argument
	 * @param arg4 the fourth command argument
	 * @return result from execution
	 */
	public static final Object doPrivileged(Dispatcher dispatcher, AccessControlContext accessContext, int type, Object arg1, Object arg2, Object arg3, Object arg4)  throws Exception {
		
		// Serialises use of the shared singleton fields between this call and the copy in run.
		singleton.lock();
		
		singleton.dispatcher=dispatcher;
		singleton.type=type;
		singleton.arg1=arg1;
		singleton.arg2=arg2;
		singleton.arg3=arg3;
		singleton.arg4=arg4;
		
		 SecurityManager sm = System.getSecurityManager();
		 if (sm==null) { 
			 // Without a security manager the action runs directly, and its exceptions propagate
			 // unwrapped.
			 return singleton.run();
		 } else {
			 try {
				 if (accessContext==null) {
					 return AccessController.doPrivileged(singleton);
				 } else {
					 return AccessController.doPrivileged(singleton, accessContext);
				 }
			 } catch (PrivilegedActionException e) {
				 // Unwraps the checked exception so callers see the same exception as in the
				 // unprivileged path.
				 throw e.getException();
			 }
		 }
	}

	/**
	 * An interface for utilities to implement their dispatchers.
	 */
	public interface Dispatcher {
		public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
	}

}
