/*
 * Runs a command console as an OSGi bundle. start installs a console, the completing variant when
 * that class can be loaded and the basic one otherwise, and starts a low-priority daemon thread
 * that reads lines from standard input. Each line is passed to a parser instance that is created
 * lazily from the tracked service reference. That reference and instance are released when the
 * service unregisters or the bundle stops. init and dispose are synchronized on the activator.
 */
package com.zalnoren.util.impl.console;

import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The console service input implementation.
 */
public class ConsoleActivator implements BundleActivator,
    ServiceListener, Runnable {
    
	private ServiceReference parserRef;
    ParserService parserService;
    
    /**
     * Static because Console's static property lookups read it, so it must be assigned in start
     * before Console is first initialised.
     */
    static BundleContext bc;
    
    private Console console;
    private Log log;
    private Thread runner;
    /**
     * Tick of the last failed read; a second failure within 1000 ticks of it ends the reader loop.
     */
    private long eofTime;
    private boolean running;

    public synchronized void start(final BundleContext _bc) throws Exception {
        bc = _bc;
        log = new Log(_bc);
        running = true;
        runner = ThreadUtils.createThread(
                null	/* context */, this /* runnable */,
                "Console Reader Thread" /* name */,
                Thread.MIN_PRIORITY /* priority */, null /* group */);
        runner.setDaemon(true);
        runner.start();
        try {
            // Loading by name means the basic Console is used whenever the completing class is
            // absent or cannot be instantiated, because any throwable is swallowed and leaves
            // console null.
            console = (Console)
                    Class.forName("com.zalnoren.util.impl.console.CompletingConsole").newInstance();
        } catch (final Throwable e) { }
        if (console == null) {
            console = new Console();
        }
    	console.init(this);
        // The filter limits callbacks to ParserService events. The current reference is fetched
        // afterwards so that a service registered earlier is still found; it is null if none
        // exists.
        _bc.addServiceListener(this, "(objectClass=" + ParserService.class.getName() + ')');
        parserRef = _bc.getServiceReference(ParserService.class.getName());
    }

    public synchronized void stop(final BundleContext _bc) throws Exception {
        _bc.removeServiceListener(this);
        // Releases the parser before closing the console, which puts back System.out and
        // System.err if they were redirected.
        dispose(true);
        if (console != null) {
            console.close();
            console = null;
        }
        final Thread th = runner;
        runner = null;
        if ((th != null) && th.isAlive() && !th.isInterrupted()) {
            th.interrupt();
        }
        if (log != null) {
            log.close();
            log = null;
        }
        running = false;
    }

    /**
     * Creates the instance only when none is held: getInstance supplies the object used for
     * commands, its output goes to the console's stream, and the console may configure it. A null
     * result makes run sleep one second and retry.
     */
    private synchronized ParserService init() {
        if (null == parserService) {
            final ParserService svc =
                (ParserService) bc.getService(parserRef);
            if (null != svc) {
            	parserService = svc.getInstance();
            	parserService.setOutputStream(console.out);
                console.setup(parserService);
            }
        }
        return parserService;
    }

    private synchronized void dispose(final boolean join) {
        if (null != parserService) {
            parserService.release();
            parserService = null;
        }
        if (parserRef != null) {
            bc.ungetService(parserRef);
            parserRef = null;
        }
    }
    
    public final void serviceChanged(final ServiceEvent event) {
        final ServiceReference ref = event.getServiceReference();
        // REGISTERED replaces the tracked reference without releasing a parser instance that
        // already exists. UNREGISTERING acts only on the tracked reference, releasing both the
        // instance and the reference.
        switch (event.getType()) {
        	case ServiceEvent.REGISTERED:
                parserRef = ref;
                break;
            case ServiceEvent.UNREGISTERING:
                if (ref == parserRef) {
                    dispose(true);
                }
        }
    }
    
    public final void run() {
        try {
            while (running) {
                String command = null;
                try {
                   	command = console.readLine();
                } catch (final Throwable ioExc) {
                    // Two read failures less than 1000 ticks apart, for example at ticks 5000 and
                    // 5400, stop the loop. A single failure only records its tick, and with
                    // command left null the loop reads again.
                    final long time = Time.getTick();
                    if (eofTime > 0 && (time - eofTime) < 1000) {
                        log.warning("No System.in, closing the console!", ioExc);
                        break;
                    }
                    eofTime = time;
                }
                boolean sleep;
                // Waits for a running start or stop to finish, so a line read while the bundle
                // stops is dropped and not executed.
                synchronized (this) {
                    if (!running) {
                        break;
                    }
                    sleep = false;
                }
                try {
                    if (null != command) {
                        final ParserService parser = init();
                        if (null != parser) {
                            parser.parseCommand(command);
                            if (null != console) {
                            	console.afterExec(parser);
                            }
                        } else {
                            sleep = true;
                        }
                    }
                } catch (final Throwable exc) {
                    log.error("Error parsing command line: " + command, exc);
                }
                if (sleep) {
                    Thread.sleep(1000);
                }
            }
        } catch (final InterruptedException e) {
            // it happens
        } finally {
            // Releases the parser on every exit from the loop, including after an interrupt.
            dispose(false);
        }
    }
}
