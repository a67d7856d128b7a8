/*
 * Keeps the pilot service's remote-manager-online flag in line with the management agent's status.
 * A recheck is triggered when the optional, dynamic agent admin is bound or unbound, when the
 * agent calls flushPendingStateChanges or syncState, and when this listener's timer event fires.
 * While the status reads "status.connecting", each check schedules another timer notification, so
 * checks repeat until the status changes. deactivate removes the timer listener.
 */
package com.hg.hagerpilot.system.application.services.impl;

import com.hg.hagerpilot.system.application.services.WelveraPilotService;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to get the state of the ManagementAgentAdmin.
 * The remote manager online status is forwarded to the WelveraPilot service.
 *
 */
@Component(service = ManagementAgentExtSyncPlugin.class)
public class RemoteManagementSyncPluginImpl  implements ManagementAgentExtSyncPlugin, TimerListener {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Identifies this plugin's timer notifications. retry, timer and deactivate must all use the
     * same code.
     */
    private static final int EVENT_CODE_TIMER_REMOTE_MANAGER_SYNC = 4587;

    /**
     * Passed as the delay argument when a recheck is scheduled with the timer.
     */
    private static final long DELAY_FOR_RETRY_AFTER_CONNECTING = 1000;

    /**
     * Timers service.
     */
    @org.osgi.service.component.annotations.Reference
    private Timer timer;

    /**
     * The management service used to get the connection state.
     */
    private ManagementAgentAdmin managementAgentAdmin;

	@Reference
	WelveraPilotService welveraPilotService;

    /**
     * Binds the management agent admin.
     *
     * @param newManagementAgentAdmin management agent admin
     */
    @org.osgi.service.component.annotations.Reference(
        name = "managementAgentAdmin",
        cardinality = ReferenceCardinality.OPTIONAL,
        policy = ReferencePolicy.DYNAMIC,
        unbind = "unbindManagementAgentAdmin")
    @CoverageIgnore(reason = "trivial")
    public void bindManagementAgentAdmin(ManagementAgentAdmin newManagementAgentAdmin) {
        // The reference is optional and dynamic, so this field can change or become null at any
        // time, and every bind pushes a fresh status. Binding null pushes false.
        this.managementAgentAdmin = newManagementAgentAdmin;
        this.logger.debug("RemoteManagementSyncPlugin bind ManagementAgentAdmin: "
                + (newManagementAgentAdmin != null ? "not null" : "null"));

        updateRemoteManagerOnline();
    }

    /**
     * Unbinds the management agent admin.
     *
     * @param newManagementAgentAdmin management agent admin
     */
    @CoverageIgnore(reason = "trivial")
    public void unbindManagementAgentAdmin(ManagementAgentAdmin newManagementAgentAdmin) {
        // The field is cleared only when the admin being removed is the current one, so a late
        // unbind of an older admin cannot erase a newer binding.
        if (this.managementAgentAdmin == newManagementAgentAdmin) {
            bindManagementAgentAdmin(null);
        }
    }

    /**
     * @see com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin#flushPendingStateChanges()
     */
    @Override
    public void flushPendingStateChanges() {
        this.logger.debug("RemoteManagementSyncPlugin flushPendingStateChanges.");

        updateRemoteManagerOnline();
    }

    /**
     * @see com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin#syncState(com.zalnoren.mprm.net.message.Connection)
     */
    @Override
    public void syncState(Connection connection) throws Exception {
        this.logger.debug("RemoteManagementSyncPlugin syncState.");

        updateRemoteManagerOnline();
    }

    /**
     * Deactivation callback.
     */
    @SuppressWarnings("javadoc")
    @Deactivate
    protected void deactivate() {
        this.logger.info("RemoteManagementSyncPlugin implementation deactivating.");

        if (timer != null) {
            timer.removeListener(RemoteManagementSyncPluginImpl.this, RemoteManagementSyncPluginImpl.EVENT_CODE_TIMER_REMOTE_MANAGER_SYNC);
            this.logger.debug("RemoteManagementSyncPlugin : the timer remove the listener " + RemoteManagementSyncPluginImpl.EVENT_CODE_TIMER_REMOTE_MANAGER_SYNC + ".");
        }
        this.logger.info("RemoteManagementSyncPlugin implementation deactivated.");
    }

    /**
     * Sets up the next retry.
     */
    private void retry() {
        // The timer later calls timer with the event code, and that call runs the status check
        // again.
        this.timer.addNotifyListener(this, 5, 0,
            RemoteManagementSyncPluginImpl.DELAY_FOR_RETRY_AFTER_CONNECTING,
            RemoteManagementSyncPluginImpl.EVENT_CODE_TIMER_REMOTE_MANAGER_SYNC);
    }

	private void updateRemoteManagerOnline() {
		// Only the concrete implementation has setRemoteManagerOnline; any other WelveraPilotService
		// is left untouched.
		if (welveraPilotService instanceof WelveraPilotServiceImpl) {
			// The connection state is worked out only for the debug log; the value pushed comes
			// from the status string checked below.
			Connection connection = managementAgentAdmin != null ? managementAgentAdmin.getConnection() : null;
			boolean isOpened = (connection != null) && !connection.isClosed();

			this.logger.debug("RemoteManagementSyncPlugin check connection. Connection opened:" + isOpened + "."); //$NON-NLS-1$ //$NON-NLS-2$

			checkCurrentOnlineStatus((WelveraPilotServiceImpl) welveraPilotService);
		}
	}

	/**
	 * A missing admin gives a null status, which pushes false and schedules no retry.
	 * "status.connecting" pushes false and schedules a retry, "status.connected" pushes true, and
	 * any other status pushes false.
	 */
	private boolean checkCurrentOnlineStatus(WelveraPilotServiceImpl welveraPilotService) {
		boolean valueConnected = false;

		// Get/check the current online status.
		String currentOnlineStatus = managementAgentAdmin != null ? managementAgentAdmin.getCurrentOnlineStatus() : null;

		this.logger.debug("RemoteManagementSyncPlugin update status: " + currentOnlineStatus); //$NON-NLS-1$

		 // The status will be checked again.
		boolean valueRetry = "status.connecting".equals(currentOnlineStatus);
		valueConnected = "status.connected".equals(currentOnlineStatus);

		// The status will be checked again if connecting.
		if (valueRetry) {
			retry();
		}

		welveraPilotService.setRemoteManagerOnline(valueConnected);

		return valueConnected;
	}

    @SuppressWarnings({ "hiding", "javadoc" })
    @Override
    public void timer(int eventCode) {
        // Timer events with other codes are ignored.
        if (eventCode == RemoteManagementSyncPluginImpl.EVENT_CODE_TIMER_REMOTE_MANAGER_SYNC) {

			updateRemoteManagerOnline();
        }
    }
}
