/*
 * Runs one deployment step as a Runnable, so a caller can hand it to another thread and wait for
 * it: starting or stopping a bundle, or one ResourceProcessor call. The constructor fixes the
 * operation code and up to three operands, and run() casts them according to that code. Any
 * failure is stored rather than thrown, then done is set and waiters on the instance are notified.
 * Callers wait with waitForCompletion, then read isFinished and getException.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.time.Time;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.spi.DeploymentSession;
import org.osgi.service.deploymentadmin.spi.ResourceProcessor;

/**
 * Class for command execution
 *
 */
public class Execute implements Runnable {
	
	/**
	 * An unknown code takes the default branch, does nothing and finishes with no exception.
	 */
	public static final int CODE_START_BUNDLE=1;
	public static final int CODE_STOP_BUNDLE=2;
	public static final int CODE_RESOURCE_PROCESSOR_BEGIN=3;
	public static final int CODE_RESOURCE_PROCESSOR_PREPARE=4;
	public static final int CODE_RESOURCE_PROCESSOR_COMMIT=5;
	public static final int CODE_RESOURCE_PROCESSOR_ROLLBACK=6;
	public static final int CODE_RESOURCE_PROCESSOR_DROP=7;
	public static final int CODE_RESOURCE_PROCESSOR_DROP_ALL=8;
	public static final int CODE_RESOURCE_PROCESSOR_PROCESS=9;
	
	
	private int code;
	/**
	 * For codes 1 to 9, toProcess1 is the Bundle or ResourceProcessor; toProcess2 is the
	 * DeploymentSession or resource name; toProcess3 is the InputStream for code 9.
	 */
	private Object toProcess1;
	private Object toProcess2;
	private Object toProcess3;
	/**
	 * Stays null when the step succeeds.
	 */
	private Exception exc;
	

	/**
	 * Constructor
	 */
	public Execute(int code, Object toProcess1, Object toProcess2, Object toProcess3) {
		super();		
		this.code=code;
		this.toProcess1=toProcess1;
		this.toProcess2=toProcess2;
		this.toProcess3=toProcess3;
		this.done=false;
	}

	/**
	 * Set in run()'s finally block, so it becomes true whether the step succeeds or fails.
	 */
	boolean done=false;
	/**
	 * Executes code. When done, the {@link #done} flag will be set to true.
	 * Then the code synchronized on this is notified.
	 */	
	public void run() {
		done=false;							
		try {
			int operation = code;
			switch (operation) {
			case CODE_START_BUNDLE:{
				Bundle b=(Bundle)toProcess1;
				b.start(Bundle.START_ACTIVATION_POLICY);
				break;
			}
			case CODE_STOP_BUNDLE:{
				Bundle b=(Bundle)toProcess1;
				b.stop();
				break;
			}
			case CODE_RESOURCE_PROCESSOR_BEGIN:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.begin((DeploymentSession)toProcess2);
				break;
			}
			case CODE_RESOURCE_PROCESSOR_PREPARE:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.prepare();
				break;
			}
			case CODE_RESOURCE_PROCESSOR_COMMIT:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.commit();
				break;
			}
			case CODE_RESOURCE_PROCESSOR_ROLLBACK:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.rollback();
				break;
			}
			case CODE_RESOURCE_PROCESSOR_DROP:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.dropped((String)toProcess2);
				break;
			}
			case CODE_RESOURCE_PROCESSOR_DROP_ALL:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.dropAllResources();
				break;			
			}
			case CODE_RESOURCE_PROCESSOR_PROCESS:{
				ResourceProcessor r=(ResourceProcessor)toProcess1;
				r.process((String)toProcess2, (InputStream)toProcess3);
				break;			
			}
			default:
				break;
			}
		} catch (Exception e) {
			exc=e;
		} catch (Throwable t) {
			// Non-Exception throwables are wrapped so that getException can always return an
			// Exception.
			exc=new DeploymentException(DeploymentException.CODE_OTHER_ERROR, "Error occurred!", t);
		} finally {
			done=true;
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {										
						// When a transaction is current, it is detached from this thread after the
						// step; failures here are only logged, so they cannot replace the step's
						// result.
						TransactionManager tm=DeploymentAdminFactory.getTransactionManager();
						if (tm!=null && tm.getTransaction()!=null) {
							tm.getTransaction().disassociateThread();
						}
					} catch (Throwable t) {					
						DeploymentActivator.debug(t.getLocalizedMessage(), t);								
					}
					return null;
				}
			},null);	 		
			// Notifies after done is set, so a waiter that wakes sees the finished state.
			synchronized (Execute.this) {
				Execute.this.notify();
			}
		}
		
	} 

	
	/**
	 * Checks if done
	 * @return true if done, false otherwase
	 */
	public boolean isFinished() {
		return done;
	}
	
	/**
	 * Obtain the exception.
	 * @return the exception occurred
	 */
	Exception getException() {
		return exc;
	}
	
	/**
	 * Wait for finish.
	 * Waiting will stop when done. 
	 * @param timeout maximum time to wait
	 */
	public void waitForCompletion(long timeout) {
		long start=Time.getTick();
		try {
			synchronized (this) {
				do {
					// The 200 ms cap means a notify sent before waiting began delays the waiter by
					// 200 ms at most. An interrupt ends waiting silently, and even a timeout of 0
					// waits once.
					this.wait(200);					
				} while (!done && (Time.getTick()-start<timeout));				
			}			
		} catch (InterruptedException e) {
		}
		return ;
	}

}
