package com.welvera.txa100.easy.installation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The TXA100 installation part (218) as the start joins it: the executor that runs one product
 * worker at a time for each exclusive operation, once the KNX bus is reachable through the KNX
 * media service on a plain stand-in KNX data link.
 */
public class InstallationExecutorTest {

	/**
	 * The data link's handler reads this flag on every call. Each test sets it to true first and
	 * again in finally, so no test leaves an unreachable bus for the next.
	 */
	private static final AtomicBoolean BUS = new AtomicBoolean(true);

	/** A KNX data link at 1.1.1 that is connected while BUS is set and cannot connect otherwise. */
	private static ServiceRegistration<?> dataLink() throws Exception {
		return Program.knxDataLink((proxy, m, args) -> {
			switch (m.getName()) {
				case "isConnected": return BUS.get();
				// While BUS is false, connect throws IOException, so the executor finds the bus
				// unreachable.
				case "connect": if (!BUS.get()) { throw new IOException("no KNX board"); } return null;
				default: return Program.UNANSWERED;
			}
		});
	}

	private static Object executor() throws Exception {
		Object executor = null;
		for (int i = 0; i < 100 && executor == null; i++, Thread.sleep(100)) {
			executor = Program.service("com.welvera.txa100.easy.installation.executor.ServiceExecutor");
		}
		assertNotNull("executor not registered", executor);
		return executor;
	}

	/** A worker of the given exclusive operation that runs until released. */
	private static Object worker(final String key, final CountDownLatch ran, final CountDownLatch release) throws Exception {
		return Program.implement("com.welvera.txa100.easy.installation.ProductWorker", (proxy, m, args) -> {
			switch (m.getName()) {
				// run signals that it started, then holds its operation by blocking up to 10 s on
				// release.
				case "run": ran.countDown(); release.await(10, TimeUnit.SECONDS); return null;
				case "getExclusiveOperationKey": return key;
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				default: return null;
			}
		});
	}

	@Test
	public void oneWorkerRunsForEachExclusiveOperation() throws Exception {
		BUS.set(true);
		final ServiceRegistration<?> link = dataLink();
		try {
			final Object executor = executor();
			final CountDownLatch ran = new CountDownLatch(1);
			final CountDownLatch release = new CountDownLatch(1);
			final Object first = worker("download", ran, release);
			assertTrue((Boolean) Program.call(executor, "start", first));
			assertTrue("the worker did not run", ran.await(10, TimeUnit.SECONDS));
			// a second worker of the same operation is refused while the first is known
			final Object second = worker("download", new CountDownLatch(1), release);
			// The second worker has the same key "download" and is refused while the first is
			// still held.
			assertFalse((Boolean) Program.call(executor, "start", second));
			release.countDown();
			// Removal frees the key, not the end of run. The second worker was never taken, so it
			// is not contained and now starts.
			Program.call(executor, "remove", first);
			assertFalse((Boolean) Program.call(executor, "contains", second));
			assertTrue((Boolean) Program.call(executor, "start", second));
			// The worker is removed so the executor holds none for later tests.
			Program.call(executor, "remove", second);
		} finally {
			link.unregister();
		}
	}

	@Test
	public void noWorkerStartsWhileTheBusCannotBeReached() throws Exception {
		BUS.set(true);
		final ServiceRegistration<?> link = dataLink();
		try {
			final Object executor = executor();
			// The bus goes down only after the executor is found, so start meets a link that
			// cannot connect.
			BUS.set(false);
			final CountDownLatch ran = new CountDownLatch(1);
			// A latch of zero lets run return at once if it were ever called.
			final Object worker = worker("reset", ran, new CountDownLatch(0));
			assertFalse((Boolean) Program.call(executor, "start", worker));
			// A refused worker is not kept by the executor.
			assertFalse((Boolean) Program.call(executor, "contains", worker));
		} finally {
			BUS.set(true);
			link.unregister();
		}
	}
}
