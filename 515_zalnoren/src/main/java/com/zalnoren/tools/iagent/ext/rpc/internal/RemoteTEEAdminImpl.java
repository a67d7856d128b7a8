package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.rpc.RemoteTEEAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Represents the admin capabilities provided by the InterAgent for the TEE.
 */
public final class RemoteTEEAdminImpl extends AbstractRemoteAdmin implements RemoteTEEAdmin {

	/** The error code of communication error. */
	private static final int ERROR_TEE_GENERAL_ERR = -20001;
	
	private static final Class CLASSES[] = new Class[] { RemoteTEEAdmin.class };
	private BundleContext bundleContext;
	private ServiceRegistration registration;
	private TeeManager agent;
	
	public Class[] remoteInterfaces() {
		return CLASSES;
	}
	
	/**
	 * Starts the project asynchronously and returns null, or returns an Error with the throwable's
	 * text and stack trace. Nothing is thrown to the caller. A null params also ends up as an
	 * Error.
	 */
	public Object execute(String projectPath, Dictionary params) {
		try {
			// Created outside the inner try so the catch below can remove the same instance it
			// added.
			TestEventListener listener = new ExecutionCallback(projectPath);
			try {
				TestProjectItem projectItem = agent.createProject(projectPath);
				
				// Clone the parameters into the tee project!
				Map projectConfig = new HashMap(
					params.size(), 1
				);
				Enumeration paramsEnum = params.keys();
				while (paramsEnum.hasMoreElements()) {
					Object key = paramsEnum.nextElement();
					projectConfig.put(key, params.get(key));
				}
				
				// Configure the project and start its execution
				projectItem.setConfiguration(projectConfig);
				// The listener is added before execute so state events raised while the job starts
				// still reach it.
				agent.addListener(listener);
				agent.execute(projectItem);
				return null;
			} catch (Throwable t) {
                // Unregister if a problem occurs 
                // while we're executing, since no
                // finished job will remove the listener
                agent.removeListener(listener);
				// Rethrown so the outer catch turns it into the returned Error.
				throw t;
			}
		} catch (Throwable t) {
			return new com.zalnoren.tools.iagent.Error(ERROR_TEE_GENERAL_ERR, 
			    NLSMessages.RemoteTEEAdminImpl_TEEError +
			        DebugUtils.toString(t), 
				DebugUtils.getStackTrace(t));
		}
	}
	
	/**
	 * Returns the canonical path of the saved copy as a String, or an Error when saving or
	 * resolving the path fails.
	 */
	public Object sendFile(InputStream input, String extension) {
		try {
			File tempFile = Activator.saveFile(input, extension);
			return tempFile.getCanonicalPath();
		} catch (IOException e) {
			return new com.zalnoren.tools.iagent.Error(
				ERROR_TEE_GENERAL_ERR, 
				NLSMessages.RemoteTEEAdminImpl_IOError +
				    DebugUtils.toString(e), 
    			DebugUtils.getStackTrace(e)
			);
		}
	}

	protected ServiceRegistration getServiceRegistration() {
		return registration;
	}

	/**
	 * Must run before execute, which uses agent. The manager must be a TeeManager or the cast
	 * throws.
	 */
	public synchronized void register(BundleContext context, Object manager) {
		bundleContext = context;
		agent = (TeeManager) manager;
		registration = bundleContext.registerService(
			RemoteTEEAdmin.class.getName(), this, null);
	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	public synchronized void unregister() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * Listens for the state events of the job executing 
	 * a given project. When the job is terminated or 
	 * canceled, an event with the result is sent through 
	 * the <code>EventSynchronizer</code> and the temporary 
	 * project and test case files are deleted.
	 */
	private final class ExecutionCallback implements TestEventListener {

		/** The key of the test result location. */
		private static final String TEST_URL_PATH = "test.path"; //$NON-NLS-1$
		
		/** The key of the test result status. */
		private static final String TEST_RESULT = "test.result"; //$NON-NLS-1$
		
		/** The topic of the sent events. */
        private static final String REMOTE_TEE_EVENT_TOPIC = "remote_tee_event"; //$NON-NLS-1$

        /** The event type. */
        private static final String EVENT_TYPE_KEY = "remote_tee_event_type"; //$NON-NLS-1$

        /** The EVENT_TYPE_EXECUTION_FINISHED_CALLBACK event type. */
        private static final int EVENT_TYPE_EXECUTION_FINISHED_CALLBACK = 1000;

		/**
		 * The location of the project whose 
		 * execution results this callback waits for.
		 */
		private final String projectLocation;
		
		/**
		 * Creates a callback for the given project.
		 * 
		 * @param projectLocation The paired project location.
		 */
		ExecutionCallback(String projectLocation) {
			this.projectLocation = projectLocation;
		}

		/**
		 * One callback is added per execute call, but it hears every job's events. It acts only on
		 * a job in state 2 or 3 whose project location equals its own.
		 */
		public void handleEvent(TestEvent event) {
			if (!(event instanceof JobStateEvent)) {
				return; // We listen only for state events!
			}
			Job job = ((JobStateEvent) event).getJob();
			if ((job.getState() == 2) ||
				(job.getState() == 3)) {
				TestProjectItem project = job.getProject();
				if (projectLocation.equals(project.getLocation())) {
					agent.removeListener(this); // For the same event
					
					// Hashtable rejects null values, so the path is added only when present.
					// getResult never returns null. Capacity 3 with load factor 1 holds the three
					// keys without a rehash.
					Dictionary detailsCopy = new Hashtable(3, 1);
					detailsCopy.put(
                        EVENT_TYPE_KEY, new Integer(EVENT_TYPE_EXECUTION_FINISHED_CALLBACK)
                    );
                    
					TestResult result = job.getResult();
					detailsCopy.put(TEST_RESULT, getResult(result));
					if (result != null) {
						String resultLocation = result.getLocation();
						if (resultLocation != null) {
							detailsCopy.put(TEST_URL_PATH, resultLocation);
						}
					}
                    
					// The event is queued before the files are deleted. Deletion failures are
					// ignored.
					sendTeeEvent(detailsCopy);
                    
					// Cleaning up! Delete every temporary 
					// file created for the tee to perform 
					// the test case's execution
					TestCaseItem[] testCases = project.getTestCases();
					for (int i = 0; i < testCases.length; i++) {
						File tcFile = new File(testCases[i].getLocation());
						if (tcFile.exists()) {
							tcFile.delete();
						}
						// The external config is optional, unlike the test case location.
						String externalConfig = testCases[i].getExternalConfig();
                        if (externalConfig != null) {
                            File tcConfig = new File(externalConfig);
                            if (tcConfig.exists()) {
                                tcConfig.delete();
                            }
                        }
					}
					File projectFile = new File(projectLocation);
					if (projectFile.exists()) {
						projectFile.delete();
					}
				}
			}
		}

		/**
		 * Sends the tee events through the 
		 * <code>EventSynchronizer</code> by simply 
		 * adding it to the queue for processing. 
		 * 
		 * @param details The event's details.
		 * @see EventSynchronizer
		 * @see EventData
		 */
		private void sendTeeEvent(Dictionary details) {
			// With no synchronizer the event is dropped. It is only reported when debugging is on.
			EventSynchronizer synchronizer = Activator.getSynchronizer();
			if (synchronizer != null) {
				synchronizer.enqueue(new EventData(details, REMOTE_TEE_EVENT_TOPIC));
			} else if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteTEEAdminImpl_EventSynchronizedDisabled);
			}
		}
		
		/**
		 * A null result maps to CANCELED. Status 4, 3, 2 and 1 map to ERROR, FAILED, PASSED and
		 * SKIPPED. Any other value, including Integer.MAX_VALUE, maps to UNKNOWN.
		 */
		private String getResult(TestResult result) {
			if (result == null) {
				return "CANCELED"; //$NON-NLS-1$
			}
			switch (result.getStatus()) {
				case 4:
					return "ERROR"; //$NON-NLS-1$
				case 3:
					return "FAILED"; //$NON-NLS-1$
				case 2:
					return "PASSED"; //$NON-NLS-1$
				case 1:
					return "SKIPPED"; //$NON-NLS-1$
				case Integer.MAX_VALUE:
					return "UNKNOWN"; //$NON-NLS-1$
				default:
					return "UNKNOWN"; //$NON-NLS-1$
			}
		}
	}
}
