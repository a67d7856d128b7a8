/*
 * Runs a bundle's console as a daemon reader thread that reads lines through a Console and passes
 * each one to a ParserService instance. The instance is fetched lazily from the tracked service
 * reference on the first command and is released when that service unregisters, when the thread
 * ends or on stop. init, dispose, start and stop synchronize on the activator, and the reader
 * checks running under the same lock. If no parser is available, the command is dropped and the
 * thread sleeps for one second.
 */
package com.zalnoren.mbs.impl.services.core.console;

import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class ConsoleActivator implements BundleActivator, ServiceListener, Runnable {
	private ServiceReference parserRef;
	ParserService parserService;
	BundleContext bc;
	private Console console;
	private Log log;
	private Thread runner;
	private long eofTime;

	private boolean running;

	public synchronized void start(BundleContext _bc) throws Exception {
		bc = _bc;
		log = new Log(_bc);
		running = true;
		// Created before the console is set up but started only after init, so readLine never runs
		// on an uninitialised console.
		runner = ThreadUtils.createThread(null, this, "Console Reader Thread", Thread.MIN_PRIORITY, null);
		runner.setDaemon(true);

		try {
			// Any failure to load or build this class leaves console null, and the plain Console
			// is used instead.
			console = (Console) Class.forName("com.zalnoren.mbs.impl.services.core.console.CompletingConsole")
					.newInstance();
		} catch (Throwable e) {
		}
		if (null == console)
			console = new Console();
		console.init(this);
		runner.start();
		_bc.addServiceListener(this, '(' + Constants.OBJECTCLASS + '=' + ParserService.class.getName() + ')');
		// May be null here; a later REGISTERED event fills it in.
		parserRef = _bc.getServiceReference(ParserService.class.getName());
		// don't throw an exception if no parser service is present, consoles may
		// start before
	}

	public synchronized void stop(BundleContext _bc) throws Exception {
		_bc.removeServiceListener(this);
		dispose();
		if (console != null) {
			// Closing makes a blocked readLine return null after its next character, and
			// interrupting ends the thread's sleep.
			console.close();
			console = null;
		}
		Thread th = runner;
		runner = null;

		if (th != null && th.isAlive() && !th.isInterrupted()) {
			th.interrupt(); // finish stop immediately !
		}
		if (log != null) {
			log.close();
			log = null;
		}
		running = false;
	}

	private synchronized ParserService init() {
		if (null == parserService) {
			BundleContext bc = this.bc;
			ParserService svc = bc == null ? null : (ParserService) bc.getService(parserRef);
			if (null != svc) {
				// The per-console instance writes to the console's stream, which may be the
				// wrapping PPrintStream.
				parserService = svc.getInstance();
				parserService.setOutputStream(console.out);
				console.setup(parserService);
			}
		}
		return parserService;
	}

	private synchronized void dispose() {
		if (null != parserService) {
			parserService.release();
			parserService = null;
		}
		BundleContext bc = this.bc;
		if (bc != null && parserRef != null) {
			bc.ungetService(parserRef);
			parserRef = null;
		}
	}

	public final void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			// A newer registration replaces any tracked reference.
			parserRef = ref;
			break;
		case ServiceEvent.UNREGISTERING:
			// Only the tracked reference triggers a release; other ParserService registrations are
			// ignored.
			if (ref == parserRef)
				dispose();
			break;
		}
	}

	public final void run() {
		String command;
		boolean sleep;
		try {
			while (running) {
				command = null;
				try {
					command = console.readLine();
				} catch (Throwable ioExc) {
					long time = Time.getTick();
					// Two read failures less than 1000 Time.getTick units apart end the thread; a
					// single failure only records its time.
					if (eofTime > 0 && (time - eofTime) < 1000L) {
						// close console !
						log.warning("No System.in, closing the console!", ioExc);
						return;
					}
					eofTime = time;
				}
				// stop may have run during the blocking read, so running is checked again under
				// the lock.
				synchronized (this) {
					// eliminate races
					if (!running)
						return;
					sleep = false;
				}
				try {
					if (null != command) {
						ParserService parser = init();
						if (null != parser) {
							parser.parseCommand(command);
							if (null != console)
								console.afterExec(parser);
						} else {
							sleep = true;
						}
					}
				} catch (Throwable exc) {
					log.error("Error parsing command line: " + command, exc);
				}
				if (sleep)
					Thread.sleep(1000L);
			}
		} catch (InterruptedException e) {
		} finally {
			// Releases the parser instance and reference whether the loop ends normally, on
			// interrupt or after EOF.
			dispose();
		}
	}

}
