/*
 * Serves the Identify cluster for each coordinator connection, holding the Identify Time attribute
 * (0x0000) per connection. The time changes either through an attribute write or through an
 * incoming IDENTIFY command, and both routes end in identify. That method stores the time and
 * starts or stops a once-per-second countdown on the manager's timer, using one IdentifyTimer per
 * connection PID. It then posts an EventAdmin event carrying the connection properties plus the
 * duration. IDENTIFY_QUERY answers with the remaining time only while it is above zero.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Attribute;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.AttributeConfiguration;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.Cluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ClustersManager;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ReceivedCommand;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * ZigBee Zcl Identify cluster implementation.
 */
public class IdentifyCluster extends Cluster {

	/** Constant used as identifier for the identify cluster. */
	public static final String 			ID = Id(0x0104, 0x0003, true);

	/** Identify query response command description. */
	private CommandDescription 			iIdentifyQueryRsp;
	/** Active identify timers. */
	private final Map<String, IdentifyTimer>		activeTimers = new HashMap<String, IdentifyTimer>();

	public IdentifyCluster(ClustersManager context, BundleContext bc, Log log) {
		super(context, 0x0104, 0x0003, true, bc, log);
		// Identify Time (0x0000) is declared supported from construction, starting at "0".
		iSupportedAttributes.put(new Integer(0x0000), new AttributeConfiguration("0", false));
	}

	/**
	 * {@inheritDoc}
	 * <p>Handle attribute changes
	 */
	protected void writeAttribute(Attribute attr, Object newValue) {
		// The base class stores the value first; identify then sets it again and starts or stops
		// the countdown, so a write of 0 ends an identify in progress.
		super.writeAttribute(attr, newValue);
		if (0x0000 == attr.getIdentifier()) {
			identify(attr, (Integer) newValue);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>Validate attributes values.
	 */
	protected boolean isValidAttribute(Attribute attr, Object newValue) {
		if (0x0000 == attr.getIdentifier()) {
			// Negative identify times are rejected; 0 is allowed and stops the countdown.
			return ((Integer) newValue).intValue() >= 0;
		} else {
			return super.isValidAttribute(attr, newValue);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Processes identify specific commands.
	 */
	protected boolean processClusterCommand(CommandDescription cd, Object[] fields,
			ReceivedCommand iReceivedCmd) throws ZigBeeException {
		if (!iReceivedCmd.isManufacturerSpecific()) {
			if (cd.getIdentifier() == 0x0) {
				if (log.getDebug()) {
					log.debug(LOG_PREFIX
							+ "Received IDENTIFY from device: "
							+ ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()), null);
				}
				// A negative time is answered with status 0x87 and leaves the attribute and timer
				// untouched; 0 or more is acknowledged with 0x00 before the countdown is changed.
				Integer identifyTime = (Integer) fields[0];
				if (identifyTime.intValue() < 0) {
					sendDefaultResponse(iReceivedCmd, 
							0x0, 
							0x87); 
				} else {
					sendDefaultResponse(iReceivedCmd, 
							0x0,
							0x00);
					Attribute attr = getAttributeState(iReceivedCmd
							.getConnectionPid(), 0x0000);
					identify(attr, identifyTime);
				}
				return true;
			} else if (cd.getIdentifier() == 0x01) {
				if (log.getDebug()) {
					log.debug(LOG_PREFIX
							+ "Received IDENTIFY_QUERY from device: "
							+ ByteUtils.bytesToHexString(iReceivedCmd.getIEEEAddress()), null);
				}
				// The query response, if any, goes out before the default response.
				identifyQuery(iReceivedCmd);
				sendDefaultResponse(iReceivedCmd, 
						0x01, 0x00);
				return true;
			}
		}
		// Manufacturer-specific commands and any other command ID fall through to the base class.
		return super.processClusterCommand(cd, fields, iReceivedCmd);
	}

	/**
	 * Handle identify command
	 * 
	 * @param attr
	 *            Identify Time attribute descriptor
	 * @param identifyTime
	 *            new time value
	 * @return true
	 */
	private boolean identify(Attribute attr, Integer identifyTime) {
		attr.setValue(identifyTime);
		IdentifyTimer listener = activeTimers.get(attr
				.getConnectionPid());
		// One timer listener per connection PID is created lazily and reused on later identify
		// calls.
		if (listener == null) {
			activeTimers.put(attr.getConnectionPid(),
					listener = new IdentifyTimer(attr));
		}
		if (cManager.getTimer() != null) {
			// A positive time registers the listener for 1000 ms ticks keyed by the PID's hash
			// code; 0 removes it with the same key. Example: time 5 gives five ticks, each
			// lowering the attribute by one.
			if (identifyTime.intValue() > 0) {
				cManager.getTimer().addNotifyListener(listener,
						5,
						1,
						1000l,
						attr.getConnectionPid().hashCode());
			} else {
				cManager.getTimer().removeListener(listener,
						attr.getConnectionPid().hashCode());
			}
		} else {
			log.error(LOG_PREFIX + "Timer service is missing!", null);
		}
		// The event is posted even when the timer service is missing.
		postIdentifyEvent(attr.getConnectionPid(), identifyTime.intValue());
		return true;
	}

	/**
	 * Processing identify query command.
	 * 
	 * @param iReceivedCmd
	 *            the received command.
	 * @throws ZigBeeException
	 */
	void identifyQuery(ReceivedCommand iReceivedCmd) throws ZigBeeException {
		Attribute attr = getAttributeState(iReceivedCmd.getConnectionPid(), 0x0000);
		Integer iTimeout = (Integer) attr.getValue();
		// No response is sent when the time is null or 0, that is, when no identify is running.
		if (iTimeout != null && iTimeout.intValue() > 0) {
			Object[] payload = new Object[] { iTimeout };
			// The response description is looked up once from the client section's first generated
			// command and cached.
			if (iIdentifyQueryRsp == null) {
				iIdentifyQueryRsp = getClusterDescription()
						.getClientSectionDescription().getGeneratedCommandDescription(0);
			}
			sendResponse(iReceivedCmd, iIdentifyQueryRsp, payload, true);
		}
	}

	/**
	 * Fire identify event.
	 * 
	 * @param connectionPid
	 *            connection where identify command was received.
	 * @param time
	 *            identify time.
	 */
	private void postIdentifyEvent(String connectionPid, int time) {
		CoordinatorConnection connection = getCoordinatorConnection(connectionPid);
		if (connection == null) {
			log.error(LOG_PREFIX 
					+ "CoordinatorConnection with PID: " + connectionPid + " is missing!", null);
			return;
		}
		EventAdmin ea = cManager.getEventAdmin();
		if (ea == null) {
			log.error(LOG_PREFIX + "EventAdmin service is missing!", null);
			return;
		}
		Dictionary cProps = connection.getConnectionProperties();
		// Sized for the copied connection properties plus the duration entry; null values are
		// skipped.
		Dictionary properties = new EventProperties(cProps.size() + 1);
		for (Enumeration keys = cProps.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object val = cProps.get(key);
			if (val != null) {
				properties.put(key, val);
			}
		}
		// The duration is in milliseconds: identify time 5 becomes 5000.
		properties.put("duration", new Integer(time * 1000));
		Event ev = new Event("com/zalnoren/mbs/services/zigbee/controller_identify", properties);
		ea.postEvent(ev);
	}

	/**
	 * Timer listener.
	 */
	private class IdentifyTimer implements TimerListener {

		private final Attribute attr;

		public IdentifyTimer(Attribute attr) {
			this.attr = attr;
		}

		/**
		 * Handles timer notification.
		 * 
		 * @param event
		 *            notify parameter
		 */
		public void timer(int event) {
			// Each tick lowers the stored time by one. On reaching 0 or below, the value is
			// clamped to 0 and the listener removes itself using the received event value.
			// Example: 2 becomes 1, then 0 on the next tick, which stops the countdown.
			int identifyTimeout = ((Integer) attr.getValue()).intValue();
			if (--identifyTimeout <= 0) {
				identifyTimeout = 0;
				if (log.getDebug()) {
					log.debug(LOG_PREFIX + "End IDENTIFY Operation!", null);
				}
				if (cManager.getTimer() != null) {
					cManager.getTimer().removeListener(this, event);
				} else {
					log.warning(LOG_PREFIX
							+ "Timer service is missing!", null);
				}
			}
			attr.setValue(new Integer(identifyTimeout));
		}
	}

}
