/*
 * Manages an external tunnel process for remote access and mirrors WAN reachability on the WAN led
 * and through EventAdmin events. Starting always stops first: the previous poller loses its
 * listeners, the tunnel process is destroyed, every process named ngrok is killed and both led
 * colors are switched off. The new process is then launched with the script and config paths read
 * at activation, and a WanPoller is started whose callback feeds wanStatusChanged. The
 * tunnelShouldBeUp flag is the state shared between these paths: led changes and WAN_UP/WAN_DOWN
 * events happen only while it is true. activate must run before startTunnel, since it creates the
 * builder and reads the paths.
 */
package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.inputsoutputs.Led;
import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedFunction;
import com.hg.osgi.fwk.services.inputsoutputs.LedState;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;
import com.hg.osgi.fwk.services.remoteaccess.TunnelDaemonManager;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationExceptionCode;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.HashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(TunnelDaemonManager.class)
public class TunnelDaemonManagerImpl implements TunnelDaemonManager {
    private Logger logger = LoggerFactory.getLogger(TunnelDaemonManagerImpl.class);

    /**
     * Milliseconds given to waitFor when waiting for the tunnel process and the killall command to
     * end after being asked to stop.
     */
    private static final long TIMEOUT_STOP = 10000;

    private String pathToScript;
    private String pathToConf;

    /**
     * Looked up lazily by getWanLed and then cached for all later updates.
     */
    private Led wanLed;

    @Reference
    private InputsOutputsManager ioManager;

    @Reference
    private Timer timer;

    @Reference
    private EventAdmin eventAdmin;

    /**
     * Set true only by startTunnel and false by stopTunnel; changeWanLedStatus ignores WAN status
     * changes while it is false, so a poll arriving during or after a stop does not relight the
     * led.
     */
    private boolean tunnelShouldBeUp;


    private TerminalMonitoredProcess process;
    private ProcessBuilder processBuilder;
    private WanPoller wanPoller;
    /**
     * Last status reported by the poller; it is recorded even while the tunnel should be down.
     */
    private boolean wanStatus;
    private String pathToWanStatusFile;

    @Activate
    protected void activate(ComponentContext context) {
        logger.debug("TunnelDaemonManager activation");

        // Initialization
        processBuilder = new ProcessBuilder();
        BundleContext bundleContext = context.getBundleContext();
        // Each property is read once here; a property that is not set leaves its field null, and
        // these values are used only when a tunnel is started.
        pathToScript = bundleContext.getProperty("remoteaccess.tunnel.exec");
        pathToConf = bundleContext.getProperty("remoteaccess.tunnel.config");
        pathToWanStatusFile = bundleContext.getProperty("remoteaccess.wanstatus.file");
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.remoteaccess.TunnelDaemonManager#startTunnel()
     */
    @Override
    public void startTunnel() throws RemoteAccessConfigurationException {
        logger.debug("Starting tunnel...");

        // Start process daemon
        try {
            // Stopping first clears any earlier poller, process and stray ngrok processes before a
            // new tunnel is launched; a failure there propagates as
            // RemoteAccessConfigurationException and nothing new is started.
            stopTunnel();
            // Set before the poller is built so its first status callback is allowed to update the
            // led.
            tunnelShouldBeUp = true;
            process = buildStartProcess();

            // Start polling the WAN status
            buildWanPoller();
            wanPoller.startPolling();

            // Post Event
            eventAdmin.postEvent(new Event("com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/STARTED", new HashMap<String, Object>()));

        } catch (IOException e) {
            logger.error("[TUNNEL START] Unable to start tunnel.", e);
            throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.TUNNEL_ERROR);
        }
    }

    private void buildWanPoller() {
        wanPoller = new WanPoller(timer);
        wanPoller.setPathToWanStatusFile(pathToWanStatusFile);
        // The listener forwards each status the poller reports to wanStatusChanged; stopTunnel
        // later removes it with clearAllListeners.
        wanPoller.addListener(new PollListener() {
            @Override
            public void statusChanged(boolean status) {
                wanStatusChanged(status);
            }
        });

    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.remoteaccess.TunnelDaemonManager#stopTunnel()
     */
    @Override
    public void stopTunnel() throws RemoteAccessConfigurationException {
        logger.debug("Stopping tunnel...");

        // Listeners are cleared before polling stops so no late status reaches wanStatusChanged
        // once stopping begins.
        clearAndStopPolling(wanPoller);

        tunnelShouldBeUp = false;

        stopTunnelProcess();
        // Runs even when no process was started here, removing any ngrok process left from an
        // earlier run or started elsewhere.
        killAllNgrokProcess();

        updateLedColor();
    }

    /**
     * Switches both the green and red color of the WAN led off; a led failure is logged and not
     * rethrown, so a stop still completes.
     */
    private void updateLedColor() {
        try {
            // Switch off the two Leds
            updateWanLed(LedColor.GREEN, LedState.OFF);
            updateWanLed(LedColor.RED, LedState.OFF);
        } catch (InputOutputException e) {
            logger.error("Unable to switch OFF WAN led while stopping tunnel.", e);
        }
    }

    private void stopTunnelProcess() throws RemoteAccessConfigurationException {
        // Close  process gracefully or not
        try {
            if (process != null) {
                // First a plain destroy, then up to TIMEOUT_STOP ms of waiting; the code reads
                // Integer.MIN_VALUE from waitFor as the process not having ended in time.
                process.destroy();
                int control = process.waitFor(TIMEOUT_STOP);
                if (control == Integer.MIN_VALUE) {
                    logger.warn("[TUNNEL STOP] Process did not finish early enough.");
                }
                // Kill process if necessary
                int finalExitValue = process.destroy(1000);
                if (finalExitValue == Integer.MIN_VALUE) {
                    logger.error("[TUNNEL STOP] Process still hangs. No way to kill it.");
                }
                process = null;
            }
        } catch (InterruptedException e) {
            // An interrupt during either wait leaves process set, so a later stop will try to end
            // it again.
            throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.TUNNEL_ERROR);
        }
    }

    private void killAllNgrokProcess() throws RemoteAccessConfigurationException {
        // Kill every remaining ngrok process from the command line
        TerminalMonitoredProcess killAllProcess;
        try {
            // Runs killall ngrok with the same builder arguments as the tunnel process; the
            // callback only logs each event, and output lines are not inspected.
            killAllProcess = processBuilder.buildProcess(new String[]{"killall", "ngrok"}, 300, true, new TerminalMonitoredProcessCallback() {

                @Override
                public void onCloseHang(MonitoredProcess process) {
                    logger.debug("Killall nrgok - onCloseHang");
                }

                @Override
                public void onClose(MonitoredProcess process) {
                    logger.debug("Killall nrgok - onClose");

                }

                @Override
                public void onOutLine(String line, TerminalMonitoredProcess process) {
                    logger.debug("Killall nrgok - onOutLine");

                }

                @Override
                public void onErrLine(String line, TerminalMonitoredProcess process) {
                    logger.debug("Killall nrgok - onErrLine");

                }
            });

            // Same wait-then-force sequence as stopTunnelProcess, with a 500 ms limit for the
            // forced end.
            int control = killAllProcess.waitFor(TIMEOUT_STOP);
            if (control == Integer.MIN_VALUE) {
                logger.warn("[KILLALL NGROK] Process did not finish early enough.");
            }
            // Kill process if necessary
            int finalExitValue = killAllProcess.destroy(500);
            if (finalExitValue == Integer.MIN_VALUE) {
                logger.error("[KILLALL NGROK] Process still hangs. No way to kill it.");
            }
        } catch (InterruptedException | IOException e) {
            // Both a failure to launch killall and an interrupt abort stopTunnel before the leds
            // are switched off.
            throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.KILL_ALL_ERROR);
        }
        killAllProcess = null;
    }

    private void clearAndStopPolling(AbstractPeriodicPoller poller) {
        if (poller != null) {
            poller.clearAllListeners();
            poller.stopPolling();
            poller = null;
        }
    }


    // HELPER METHOD USED ONLY BY THIS CLASS
    // --------------------------------------

    /**
     * Build a terminal process running
     * &lt;script&gt; start -config &lt;config&gt; -all
     *
     * @return the started tunnel process
     * @throws IOException if the process cannot be built
     */
    private TerminalMonitoredProcess buildStartProcess() throws IOException {
        return processBuilder
                .buildProcess(new String[]{
                                pathToScript,
                                "start", "-config", pathToConf, "-all"},
                        300, true, new DaemonProcessCallBack(this));
    }

    // LEDS MANAGEMENT
    // ---------------

    private Led getWanLed() {
        // A null result from the io manager is not cached, so the lookup is retried on each call
        // until a WAN led exists.
        if (wanLed == null) {
            wanLed = ioManager.getLedByFunction(LedFunction.WAN);
        }
        return wanLed;
    }

    void updateWanLed(LedColor color, LedState state) throws InputOutputException {
        // Led updates are skipped while the io manager is unbound or has no WAN led, so stopping
        // stays possible without it.
        if (ioManager != null && getWanLed() != null) {
            getWanLed().setColor(color);
            getWanLed().setState(state);
            // Color and state are set on the cached instance first, then setLed pushes it to the
            // manager.
            ioManager.setLed(wanLed);
        }
    }

    // Event Processing
    // ----------------------------------

    boolean isTunnelShouldBeUp() {
        return tunnelShouldBeUp;
    }

    /**
     * Called from the poller listener; records the status, then updates the led and posts events,
     * logging any failure instead of throwing it back to the poller.
     */
    void wanStatusChanged(boolean status){
        wanStatus = status;
        try {
            changeWanLedStatus();
        } catch (InputOutputException e) {
            logger.error("Unable to update WAN led status on WAN Poll Update", e);
        } catch (RemoteAccessConfigurationException e) {
            logger.error("Unable to stop / start Tunnel when wan status changed.", e);
        }
    }

    private void changeWanLedStatus() throws RemoteAccessConfigurationException, InputOutputException{
        // Example: with the tunnel meant to be up, status true turns the led green and posts
        // WAN_UP, status false turns it red and posts WAN_DOWN; with the tunnel down nothing
        // happens.
        if(isTunnelShouldBeUp()){
            if(wanStatus){
                setWanUp();
            }else{
                setWanDown();
            }
        }
    }

    private void setWanDown() throws InputOutputException {
        updateWanLed(LedColor.RED, LedState.ON);
        eventAdmin.postEvent(new Event("com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/WAN_DOWN", new HashMap<String,Object>()));
    }

    private void setWanUp() throws InputOutputException {
        updateWanLed(LedColor.GREEN, LedState.ON);
        eventAdmin.postEvent(new Event("com/hg/osgi/fwk/system/remoteAccessEvent/tunnel/WAN_UP", new HashMap<String,Object>()));

    }

    // UNBIND/BIND
    // -----------

    protected void bindIoManager(final InputsOutputsManager ioManager) {
        this.ioManager = ioManager;
    }

    protected void unbindIoManager(final InputsOutputsManager manager) {
        // The field is cleared only if the instance being unbound is the one held, so a
        // replacement bound before the old one is unbound is kept.
        if (this.ioManager == manager) {
            this.ioManager = null;
        }
    }

    protected void bindTimer(final Timer timer) {
        this.timer = timer;
    }

    protected void unbindTimer(final Timer timer) {
        // Same identity check as unbindIoManager.
        if (this.timer == timer) {
            this.timer = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin admin) {
        // Same identity check as unbindIoManager.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}
