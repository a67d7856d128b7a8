package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TaskOptions;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.spi.TeeManagerSpi;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.asrt.TestMethod;
import com.zalnoren.tee.tfw.asrt.TestSuite;
import com.zalnoren.tee.tfw.asrt.TestTemplate;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The test execution manager, in process. Its test cases are the {@link TestSuite} classes of the
 * program bundle, located by class name (those whose name ends in "Suite" are listed). A project
 * runs its suites for its number of passes in a thread of its own, one project at a time; each test
 * method runs between setUp and tearDown on one object of its class per suite and pass (made with
 * the bundle context when its class takes one); once the setUp of an object failed, the later test
 * methods of its class are not run, as its fixture is not there. The results go to the TEE log.
 */
public class TeeManagerImpl implements BundleActivator, TeeManagerSpi, TestExecutor {

	private BundleContext bc;

	private ServiceRegistration reg;

	private Project current;

	public void start(BundleContext context) {
		bc = context;
		// One object registered under both names, so getTestExecutor gives this same instance.
		reg = bc.registerService(new String[] { TeeManager.class.getName(), TeeManagerSpi.class.getName() }, this, null);
	}

	public void stop(BundleContext context) {
		// Unregistered first; a running project is only asked to cancel, so its current test
		// method may still run after stop returns.
		reg.unregister();
		Job job = getCurrentJob();
		if (job != null) {
			job.cancel();
		}
	}

	public TestCaseItem[] listTestCases() {
		List suites = new ArrayList();
		// findEntries may give null when nothing matches, which the loop allows for.
		Enumeration entries = bc.getBundle().findEntries("/", "*Suite.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = ((URL) entries.nextElement()).getPath();
			try {
				// The path /a/b/CSuite.class becomes a.b.CSuite: the leading slash and .class are
				// dropped and slashes become dots.
				suites.add(createTestCase(path.substring(1, path.length() - ".class".length()).replace('/', '.'), null));
			} catch (Exception notASuite) {
				// a class of that name that is no suite
			}
		}
		return (TestCaseItem[]) suites.toArray(new TestCaseItem[suites.size()]);
	}

	/** No project files: projects are made of test cases. */
	public TestProjectItem[] listProjects() {
		return new TestProjectItem[0];
	}

	public TestCaseItem createTestCase(String location, String externalConfig) throws Exception {
		if (externalConfig != null) {
			throw new Exception("External configurations are not supported: " + externalConfig);
		}
		Class suite = null;
		try {
			// A class that is missing or fails to link counts as no suite, like one that is not a
			// TestSuite.
			suite = bc.getBundle().loadClass(location);
		} catch (ClassNotFoundException | LinkageError e) {
			// no such class
		}
		if (suite == null || !TestSuite.class.isAssignableFrom(suite)) {
			throw new Exception("No test suite at " + location);
		}
		// A new suite object on each call; it needs a public no-argument constructor, and errors
		// from it reach the caller.
		return (TestSuite) suite.newInstance();
	}

	public TestProjectItem createProject(TestCaseItem[] testCases) {
		return new Project(testCases);
	}

	public TestProjectItem createProject(String location) throws Exception {
		throw new Exception("No project at " + location + ": projects are made of test cases (-tc)");
	}

	public synchronized Job execute(TestProjectItem project) {
		// One project at a time; a second execute fails until the running project's thread calls
		// finished.
		if (current != null) {
			throw new IllegalStateException("A task is running: " + current.getName());
		}
		current = (Project) project;
		// current is set before the thread starts, so getCurrentJob sees the job at once.
		new Thread(current, "TEE " + current.getName()).start();
		return current;
	}

	public synchronized Job getCurrentJob() {
		return current;
	}

	/**
	 * Called from the project's thread when it ends, whether finished, cancelled or failed.
	 */
	private synchronized void finished() {
		current = null;
	}

	public TestExecutor getTestExecutor() {
		return this;
	}

	public FeatureMap getFeatures() {
		// The features are made anew on each getList, so property values are read each time.
		return () -> new Feature[] {
				feature("framework", bc.getProperty(Constants.FRAMEWORK_VENDOR) + ' ' + bc.getProperty(Constants.FRAMEWORK_VERSION)),
				feature("java.version", System.getProperty("java.version")) };
	}

	private static Feature feature(final String name, final Object value) {
		return new Feature() {
			public String getName() {
				return name;
			}

			public Object getValue() {
				return value;
			}
		};
	}

	public synchronized Task getTask() {
		return current;
	}

	public synchronized TestCaseInfo getCurrentTestCase() {
		// Read without stopping the run, so the answer may change right after.
		return current != null ? current.suite : null;
	}

	public synchronized TestInfo getCurrentTest() {
		return current != null ? current.test : null;
	}

	/** The system project: test cases run as one task; a cancel stops it before its next test method. */
	private final class Project implements TestProjectItem, Task, TaskOptions, Job, Runnable {

		private final TestCaseItem[] testCases;

		/**
		 * One pass unless setConfiguration gets run.unit=pass.
		 */
		private long passes = 1;

		private volatile boolean cancelled;

		volatile TestSuite suite;

		volatile TestMethod test;

		Project(TestCaseItem[] testCases) {
			this.testCases = testCases;
		}

		public String getLocation() {
			return "System Project";
		}

		public String getName() {
			return getLocation();
		}

		public void setConfiguration(Map configuration) {
			if ("pass".equals(configuration.get("run.unit"))) {
				// run.value must be a Number, or the cast throws; other units leave the pass count
				// as it was.
				passes = ((Number) configuration.get("run.value")).longValue();
			}
		}

		public TaskOptions getOptions() {
			return this;
		}

		public Unit getProgressUnit() {
			// Never a time unit: progress is counted in passes.
			return () -> false;
		}

		public long getDuration() {
			return passes;
		}

		public TestCaseInfo[] getTestCases() {
			TestCaseInfo[] infos = new TestCaseInfo[testCases.length];
			// A copy, so callers cannot change which cases run or their order.
			System.arraycopy(testCases, 0, infos, 0, infos.length);
			return infos;
		}

		public void cancel() {
			// Only sets the flag; the loops check it before each suite and test method, so a
			// method already running completes.
			cancelled = true;
		}

		public void run() {
			try {
				for (long pass = 0; pass < passes && !cancelled; pass++) {
					// Kept in RestartUtil so the pass is known across a restart.
					RestartUtil.currentPass = pass;
					for (int i = 0; i < testCases.length && !cancelled; i++) {
						// Every test case must be a TestSuite, as createTestCase makes them, or
						// the cast throws.
						run((TestSuite) testCases[i]);
					}
				}
				LogManager.info(getName() + (cancelled ? " cancelled" : " finished"));
			} finally {
				// In finally, so the manager takes a new project even when a suite throws.
				finished();
			}
		}

		private void run(TestSuite suite) {
			this.suite = suite;
			// A fresh map per suite and pass: test objects and failed setUps are not shared
			// between them.
			Map objects = new HashMap();
			TestMethod[] tests = suite.getTests();
			int run = 0;
			int failed = 0;
			// run counts the methods started, so after a cancel the counts cover only those; 5 run
			// with 1 failed logs 4 passed, 1 failed.
			for (; run < tests.length && !cancelled; run++) {
				test = tests[run];
				try {
					invoke(objects, test);
				} catch (Throwable t) {
					failed++;
					LogManager.error(suite.name + ": " + test.className + '#' + test.methodName + " failed", t);
				}
			}
			// Cleared so getCurrentTest gives null between suites.
			test = null;
			LogManager.info(suite.name + ": " + (run - failed) + " passed, " + failed + " failed");
		}

		private void invoke(Map objects, TestMethod test) throws Throwable {
			try {
				// The map holds the class's test object or the Throwable of its failed setUp; once
				// setUp failed, later methods of the class fail without running.
				if (objects.get(test.className) instanceof Throwable) {
					throw new Exception("Not run: the setUp of " + test.className + " failed", (Throwable) objects.get(test.className));
				}
				TestTemplate object = (TestTemplate) objects.get(test.className);
				if (object == null) {
					// Loaded with the suite's class loader, so test classes are found where the
					// suite is.
					Class type = suite.getClass().getClassLoader().loadClass(test.className);
					try {
						// A constructor taking the bundle context is preferred; without one, the
						// no-argument constructor is used.
						object = (TestTemplate) type.getConstructor(new Class[] { BundleContext.class }).newInstance(new Object[] { bc });
					} catch (NoSuchMethodException e) {
						object = (TestTemplate) type.newInstance();
					}
					// Stored before setUp, so one object serves every method of the class in this
					// suite and pass, with setUp before each.
					objects.put(test.className, object);
				}
				try {
					object.setUp();
				} catch (Throwable t) {
					// Replaces the object, so later methods of the class are reported as not run.
					objects.put(test.className, t);
					throw t;
				}
				try {
					// Only public methods without parameters are found.
					object.getClass().getMethod(test.methodName, new Class[0]).invoke(object, new Object[0]);
				} finally {
					// tearDown runs even when the method fails, but not when setUp failed.
					object.tearDown();
				}
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper, so the log shows the test's own exception.
				throw e.getCause();
			}
		}
	}
}
