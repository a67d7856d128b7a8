/*
 * Holds the runtime state of one detected peripheral: status, properties, descriptor, peer object
 * and interface code. Setting status to pending or connecting arms a timer that reports to the
 * peripheral admin if the status is not changed in time. Identity getters prefer the descriptor's
 * values and fall back to values taken out of the property map. Enabling and disabling update the
 * status and error locally and then notify the admin.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.PeripheralError;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

public class PeripheralImpl implements Peripheral
{
	/**
	 * 300,000 is the default for the pending timeout property read in getPendingTimeout.
	 */
	private static final int DEFAULT_PENDING_TIMEOUT = 300 * 1000; // 5 min
	
	private String uid;
	private String persistentID;
	private int status;
	private Map properties;
	private Map specificProperties;
	private DefaultPeripheralDescriptor descriptor;
	private Object peer;
	private int iface;
	private String configuredPID;
	private PeripheralError error;
	
	private String name;
	private String vendor;
	private String version;
	private String type;
	private PeripheralAdminImpl.OSGiDriverListener driverListener;
	private PeripheralAdminImpl.PeripheralConfigListener configListener;
	private String model;
	Long observerId;

	private TimerListener tListener;
	
	public PeripheralImpl()
	{}	

	public PeripheralImpl(String uid, int status, Map properties, Map specificProperties, DefaultPeripheralDescriptor descriptor, Object peer, int iface)
	{
		this.uid = uid;
		this.status = status;
		this.properties = properties;
		this.specificProperties = specificProperties;
		this.descriptor = descriptor;
		this.peer = peer;
		this.iface = iface;
	}

	/**
	 * The copy constructor needs p.properties to be non-null, since putAll of null throws.
	 * Descriptor, peer and error are shared by reference. The timer and listeners are not copied.
	 */
	public PeripheralImpl(PeripheralImpl p)
	{
		this.uid = p.uid;
		this.status = p.status;
		this.properties = new HashMap(); 
		this.properties.putAll(p.properties); 
		if (p.specificProperties != null)
		{
			this.specificProperties = new HashMap(); 
			this.specificProperties.putAll(p.specificProperties); 
		}
		this.descriptor = p.descriptor;
		this.peer = p.peer;
		this.iface = p.iface;
		this.configuredPID = p.configuredPID;
		this.persistentID = p.persistentID;
		this.error = p.error;
		this.name = p.name;
		this.vendor = p.vendor;
		this.version = p.version;
		this.type = p.type;
		this.model = p.model;
	}
	
	public String getUID()
	{
		return uid;
	}

	public int getStatus()
	{
		return status;
	}

	public Map getProperties()
	{
		return properties;
	}

	public Map getSpecificProperties()
	{
		return specificProperties;
	}

	public PeripheralDescriptor getDescriptor()
	{
		return descriptor;
	}

	public Object getPeer()
	{
		return peer;
	}

	public int getInterface()
	{
		return iface;
	}

	public void setDescriptor(PeripheralDescriptor descriptor)
	{
		this.descriptor = (DefaultPeripheralDescriptor) descriptor;
	}

	public void setUID(String uID)
	{
		uid = uID;
	}

	public void setStatus(int status)
	{
		this.status = status;
		// Pending or connecting re-arms the timeout. Any other status cancels a timer still
		// waiting.
		if (status == STATUS_PENDING || status == STATUS_CONNECTING)
		{
			handlePendingOrConnectingStatus(status);
		}
		else if (tListener != null)
		{
			TimerRef.removeListener(tListener, 0);
			tListener = null; 
		}
	}
	
	private void handlePendingOrConnectingStatus(final int st)
	{
		// Cancels a previous timer so only the newest status change can expire.
		if (tListener != null)
		{
			TimerRef.removeListener(tListener, 0);
			tListener = null; 
		}
		tListener = new TimerListener()
		{
			public void timer(int event)
			{
				// The callback acts only while the field still holds a listener, and it clears the
				// field after firing.
				if (tListener != null)
				{
					Activator.logInfo("[PeriphImpl] Going to unset after timeout status:" + (st == STATUS_PENDING ? "STATUS_PENDING" : "STATUS_CONNECTING") + ", Peripheral name:" + getName() + "; uid:" + getUID());
					pendingTimeoutExpired(st, PeripheralImpl.this);
				}
				tListener = null;
			}
		};
		Activator.logInfo("[PeriphImpl] Adding delayed task for set status:" + (st == STATUS_PENDING ? "STATUS_PENDING" : "STATUS_CONNECTING") + ", Peripheral name:" + getName() + "; uid:" + getUID() + "; timout:" + getPendingTimeout());
		TimerRef.notifyAfter(tListener, getPendingTimeout(), 0);
	}

	public void setProperties(Map properties)
	{
		this.properties = properties;

		// Removes these five keys from the caller's map itself. Their values become fallbacks for
		// the identity getters.
		name = (String) properties.remove("peripheral.name");
		vendor = (String) properties.remove("peripheral.vendor");
		version = (String) properties.remove("peripheral.version");
		type = (String) properties.remove("peripheral.type");
		model = (String) properties.remove("peripheral.model");
	}

	public void setSpecificProperties(Map specificProperties)
	{
		this.specificProperties = specificProperties;
	}

	public void setPeer(Object peer)
	{
		this.peer = peer;
	}

	public void setInterface(int iface)
	{
		this.iface = iface;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("UID: ").append(uid);
		sb.append("\nStatus: ");

		// Status 0 to 6 is looked up by position in this array, so 4 prints PENDING. Any other
		// value prints !Unknown!.
		if (0 <= status && 6 >= status)
		{
			String[] sts = {"ONLINE", "OFFLINE", "NOT_ASSOCIATED", "REMOVED", "PENDING", "CONNECTING", "DISABLED"};
			sb.append(sts[status]);
		}
		else
		{
			sb.append("!Unknown!");
		}

		sb.append("\nInterface: ");
		switch (iface)
		{
			case INTERFACE_USB:
				sb.append("USB");
				break;
			case INTERFACE_COM:
				sb.append("COM");
				break;
			case INTERFACE_LPT:
				sb.append("LPT");
				break;
			case INTERFACE_ESATA:
				sb.append("ESATA");
				break;
			case INTERFACE_EXPRESSCARD:
				sb.append("EXPRESSCARD");
				break;
			case INTERFACE_IEEE1394:
				sb.append("IEEE1394");
				break;
			case INTERFACE_UPNP:
				sb.append("UPnP");
				break;
			case INTERFACE_PCMCIA:
				sb.append("PCMCIA");
				break;
			case INTERFACE_SIMULATION:
				sb.append("SIMULATION");
				break;
			case INTERFACE_ETHERNET:
				sb.append("ETHERNET");
				break;
			default:
				sb.append("OTHER");
		}

		sb.append("\nDescriptorUID: ").append(descriptor != null ? descriptor.getUID() : "null");
		sb.append("\nProperties: ").append(properties);
		sb.append("\nSpecific Properties: ").append(specificProperties);
		sb.append("\nPeer: ").append(peer).append('\n');

		return sb.toString();
	}

	public String getName()
	{
		// A non-null descriptor name wins. With no descriptor, or a null name, the value taken
		// from peripheral.name is returned. The four getters below follow the same rule.
		String prop = descriptor != null ? descriptor.getName() : null;

		if (prop != null)
		{
			return prop;
		}

		return name;
	}

	public String getType()
	{
		String prop = descriptor != null ? descriptor.getType() : null;

		if (prop != null)
		{
			return prop;
		}

		return type;
	}

	public String getModel()
	{
		String prop = descriptor != null ? descriptor.getModel() : null;

		if (prop != null)
		{
			return prop;
		}

		return model;
	}

	public String getVendor()
	{
		String prop = descriptor != null ? descriptor.getVendor() : null;

		if (prop != null)
		{
			return prop;
		}

		return vendor;
	}

	public String getVersion()
	{
		String prop = descriptor != null ? descriptor.getVersion() : null;

		if (prop != null)
		{
			return prop;
		}

		return version;
	}

	public String getConfiguredPID()
	{
		return configuredPID;
	}

	public void setConfiguredPID(String configuredPID)
	{
		this.configuredPID = configuredPID;
		// Clearing the configured PID also unregisters the driver and config listeners.
		if (configuredPID == null)
		{
			unregListeners();
		}
	}

	public PeripheralError getError()
	{
		// A disabled peripheral reports no error, whatever is stored.
		if (status == STATUS_DISABLED)
		{
			return null;
		}

		return error;
	}

	public void setError(PeripheralError pe)
	{
		// Clearing the error while offline derives one from the driver instead. A missing driver
		// info gives code 1108, and a driver error is copied by code and message; otherwise the
		// error becomes null. This path needs a non-null descriptor.
		if (status == STATUS_OFFLINE && pe == null)
		{
			DriverInfo di = descriptor.getDriverInfo();
			if (di == null)
			{
				error = new PeripheralErrorImpl(1108, "Driver events missing!");
				return;
			}

			DriverError de = di.getError();
			if (de != null)
			{
				error = new PeripheralErrorImpl(de.getCode(), de.getMessage());
				return;
			}
		}

		error = pe;
	}

    PeripheralAdminImpl.OSGiDriverListener getDriverListener()
    {
        return driverListener;
    }

    void setDriverListener(PeripheralAdminImpl.OSGiDriverListener driverListener)
    {
        this.driverListener = driverListener;
    }

    PeripheralAdminImpl.PeripheralConfigListener getConfigListener()
    {
        return configListener;
    }

    void setConfigListener(PeripheralAdminImpl.PeripheralConfigListener configListener)
    {
        this.configListener = configListener;
    }

	void unregListeners()
	{
		if (driverListener != null)
		{
			driverListener.unreg();
		}

		if (configListener != null)
		{
			configListener.unreg();
		}
	}
	
	private static int getPendingTimeout() {
		// Reads the property inside doPrivileged so the lookup uses this class's permissions
		// rather than those of its callers.
		return ((Integer)(AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				return PropertyUtils.getInteger(null, "peripheral.pending.timeout", DEFAULT_PENDING_TIMEOUT);
			}
		}))).intValue();
    }

	public void setEnabled(boolean b)
	{
		// Requests are ignored while firmware is updating.
		if (status != STATUS_FMW_UPDATING)
		{
			if ((!b) && (status != STATUS_DISABLED))
			{
				// Status is set before setError(null), so setError does not take its offline
				// branch and the error is simply cleared.
				setStatus(STATUS_DISABLED);
				setError(null);
				PeripheralAdminImpl perAdmin = Activator.getPeripheralAdmin();
				if (perAdmin != null)
				{
					perAdmin.setEnabled(this, b);
				}
			}
			else if ((b) && (status == STATUS_DISABLED))
			{
				// With a descriptor, re-enabling goes to pending, which arms the timeout; without
				// one it becomes not associated.
				setStatus(descriptor != null ? STATUS_PENDING : STATUS_NOT_ASSOCIATED);
				setError(null);
				PeripheralAdminImpl perAdmin = Activator.getPeripheralAdmin();
				if (perAdmin != null)
				{
					perAdmin.setEnabled(this, b);
				}
			}
		}
	}

	private static void pendingTimeoutExpired(int st, Peripheral p)
	{
		// When no admin is available, the expired timeout is dropped.
		PeripheralAdminImpl perAdmin = Activator.getPeripheralAdmin();
		if (perAdmin != null)
		{
			perAdmin.pendingTimeoutExpired(st, p);
		}
	}

	public String getPersistentID()
	{
		// Falls back to the UID when no persistent ID has been set.
		return persistentID != null ? persistentID : uid;
	} 
	
	public void setPersistentID(String persistentID)
	{
		this.persistentID = persistentID;
	}
}
