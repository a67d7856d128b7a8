package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.hg.osgi.fwk.services.inputsoutputs.LedColor;
import com.hg.osgi.fwk.services.inputsoutputs.LedState;
import com.hg.osgi.fwk.services.inputsoutputs.exception.InputOutputException;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Daemon Callback is called whenever the daemon process fails.
 *
 */
public class DaemonProcessCallBack implements TerminalMonitoredProcessCallback {

	/** The logger. */
	private Logger logger = LoggerFactory.getLogger(DaemonProcessCallBack.class);

	/** The tunnel daemon manager. */
	private final TunnelDaemonManagerImpl tunnelDaemonManagerImpl;

	/**
	 * Instantiates a new daemon process call back.
	 *
	 * @param tunnelDaemonManagerImpl the tunnel daemon manager impl
	 */
	DaemonProcessCallBack(final TunnelDaemonManagerImpl tunnelDaemonManagerImpl) {
		this.tunnelDaemonManagerImpl = tunnelDaemonManagerImpl;
	}

	/**
	 * A hanging close and a normal close are handled the same way.
	 */
	@Override
	public void onCloseHang(final MonitoredProcess monitoredProcess) {
		closeProcess();

	}

	@Override
	public void onClose(final MonitoredProcess monitoredProcess) {
		closeProcess();
	}

	/**
	 * If the tunnel should be up, set the WAN LED to red and try to restart the tunnel.
	 */
	private void closeProcess() {
		// A restart is tried only while the tunnel is meant to be up, so a deliberate stop does
		// not bring the daemon back.
		if (tunnelDaemonManagerImpl.isTunnelShouldBeUp()) {
			try {
				// A failure to set the LED is only logged, so the restart below still runs.
				tunnelDaemonManagerImpl.updateWanLed(LedColor.RED, LedState.ON);
			} catch (InputOutputException e) {
				logger.warn("Unable to set WAN Led to RED", e);
			}
			logger.debug("Trying to restart tunnel...");
			tryToRestartTunnel();
		}
	}

	/**
	 * Try to restart tunnel.
	 */
	private void tryToRestartTunnel() {
		try {
			// The tunnel is stopped first so the start begins from a known state; a failed stop is
			// expected when the process is already gone and is ignored.
			tunnelDaemonManagerImpl.stopTunnel();
		} catch (RemoteAccessConfigurationException e) {
			logger.debug("Could not stop tunnel during restart try, this is not an issue...", e);
		}
		try {
			// Only one restart is tried here; a failure is logged and not retried.
			tunnelDaemonManagerImpl.startTunnel();
		} catch (RemoteAccessConfigurationException e) {
			logger.error("Could not restart tunnel once down.", e);
		}
	}

	@Override
	public void onOutLine(final String line, final TerminalMonitoredProcess terminalMonitoredProcess) {
		logger.info("[NGROK] " + line);
	}

	@Override
	public void onErrLine(final String line, final TerminalMonitoredProcess terminalMonitoredProcess) {
		logger.error("[NGROK] " + line);
	}
}
