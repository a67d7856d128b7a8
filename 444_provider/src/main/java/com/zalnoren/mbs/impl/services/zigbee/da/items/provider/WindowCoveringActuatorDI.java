/*
 * Drives one axis of a window covering as a generic Actuator value: lift or tilt, in percent or as
 * an absolute position. The constructor's two flags fix the attribute read, the command sent and
 * the unit attached. prepare reads the position and, for absolute axes, two limit attributes; it
 * caches the position for one getValue call and builds the range that setValue checks before
 * sending the move command. handleNotification picks up attribute reports, and deviceChanged picks
 * up movement states and reports of the paired percentage attribute; both lead to property-change
 * or refresh calls.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.OpenerState;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceListener;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.haprofile.WindowCovering;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WindowCoveringActuatorDI<Q extends Quantity< Q>> extends AbstractDeviceClassObjectV3 implements Actuator<Q>, DeviceListener, WindowCovering {

	/**
	 * Attribute id of the chosen position; it is compared against report records and event maps to
	 * recognise this object's value.
	 */
	private final int					attribute;
	private final int					command;
	/**
	 * Unit attached to raw attribute numbers; with DECI(ANGLE_DEGREE), a raw 455 becomes 455
	 * tenths of a degree.
	 */
	private final Unit< ?>				unit;

	/**
	 * Set only in prepare; it stays null if the reads fail, and a null range turns off the range
	 * check in setValue.
	 */
	private Range<Q>					range		= null;
	/**
	 * Position read in prepare, handed out once by getValue and then cleared.
	 */
	private Quantity< ?>				value		= null;

	private final Map< String, String>	fiAttributes= new HashMap<String, String>();

	/**
	 * Constructor of WindowCoveringActuatorDI, creates instance of the WindowCoveringActuatorDI class
	 */
	public WindowCoveringActuatorDI( HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log, boolean lift, boolean percentage) {
		super( zbHomeDevice, spi, Actuator.class.getName(), null, 0x0102, log);

		// lift+percent uses attribute 0x08 and command 0x05 in percent; lift absolute uses 0x03
		// and 0x04 in centimetres; tilt+percent uses 0x09 and 0x08; tilt absolute uses 0x04 and
		// 0x07 in tenths of a degree.
		if ( lift) {
			if ( percentage) {
				attribute = 0x08;
				command = 0x05;
				unit = SI.PERCENT;
			} else {
				attribute = 0x03;
				command = 0x04;
				unit = SI.CENTI( SI.METRE);
			}

			fiAttributes.put( "da.characteristic", "lift");
		} else {
			if ( percentage) {
				attribute = 0x09;
				command = 0x08;
				unit = SI.PERCENT;
			} else {
				attribute = 0x04;
				command = 0x07;
				unit = SI.DECI( SI.ANGLE_DEGREE);
			}

			fiAttributes.put( "da.characteristic", "tilt");
		}
	}

	/**
	 * implements DeviceClassObject.getPropertyNames()
	 */
	public String[] getPropertyNames() {
		return new String[]{ "value", "range"};
	}

	/**
	 * implements AbstractDeviceClassObjectV3.getAttributeIdsForProperty()
	 */
	protected AttributeIdentifier[] getAttributeIdsForProperty( String s) {
		// range is listed as a property but maps to no attribute; getRange serves it from the
		// field.
		if ( "value".equals( s))
			return getAttributeIdentifiers( this.attribute); else
			return null;
	}

	/**
	 * implements AbstractDeviceClassObjectV3.getCommandIdForOperation()
	 */
	protected CommandIdentifier getCommandIdForOperation( String action) {
		return null;
	}

	/**
	 * implements AbstractDeviceClassObjectV3.attributeValueToPropertyValue()
	 */
	protected Object attributeValueToPropertyValue( AttributeIdentifier aid, Object value) {
		if ( this.attribute == aid.getId())
			return UnitUtil.createQuantity( (Number) value, this.unit);
		
		return value;
	}
	
	/**
	 * For the position attribute only, this asks for a minimum reporting interval of 1 and a
	 * reportable change of 1 raw unit (1 %, 1 cm or 0.1 degree, depending on the axis). Other
	 * attributes keep the base defaults.
	 */
	protected AttributeReportingConfiguration getDefaultReportingConfiguration( AttributeIdentifier aid) {
		AttributeReportingConfiguration configuration = super.getDefaultReportingConfiguration( aid);
		
		if ( this.attribute == aid.getId()) {
			configuration.setMinReportingInterval( 1);
			configuration.setReportableChange( new Integer( 1));
		}
		
		return configuration;
	}

	/**
	 * implements AbstractDeviceClassObjectV3.prepare()
	 */
	public boolean prepare() {
		// persistentIds name the min/max limit attributes. Both branches can match a value
		// set by the constructor.
		AttributeIdentifier[] dynamicIds = getAttributeIdentifiers( this.attribute), persistentIds = null;
		
		if ( this.attribute == 0x03)
			persistentIds = new AttributeIdentifier[]{getAttributeIdentifier( 0x11), getAttributeIdentifier( 0x10)}; else if ( this.attribute == 0x04)
			persistentIds = new AttributeIdentifier[]{getAttributeIdentifier( 0x13), getAttributeIdentifier( 0x12)};
		
		try {
			// values holds the persistent results first and the dynamic one last. Percentage axes
			// get one element. Absolute axes get three: values[0] and values[1] become the range
			// min and max, and values[2] becomes the position.
			Object[] values = this.readPreparedAttributes( persistentIds, dynamicIds);
			
			if ( persistentIds == null) {
				if ( values[0] != null) this.value = (Quantity) this.attributeValueToPropertyValue( dynamicIds[0], values[0]); 
				// Percentage axes get a fixed range of 0 to 100 with step 1, whatever the device
				// reports.
				this.range = new Range( UnitUtil.createQuantity( 0, this.unit), UnitUtil.createQuantity( 100, this.unit), UnitUtil.createQuantity( 1, this.unit), null);
			} else {
				if ( values[2] != null) this.value = (Quantity) this.attributeValueToPropertyValue( dynamicIds[0], values[2]); 
				// A missing limit leaves that end of the range null, and setValue skips the check
				// for a null end. If both limits are missing, range keeps its earlier value.
				if ( values[0] != null || values[1] != null) this.range = new Range( (values[0] != null ? UnitUtil.createQuantity( (Number) values[0], this.unit) : null), (values[1] != null ? UnitUtil.createQuantity( (Number) values[1], this.unit) : null), UnitUtil.createQuantity( 1, this.unit), null);
			}
		} catch ( IOException ioe) {
			// The failure is only logged; prepare still returns true and leaves value and range
			// unchanged.
			if ( persistentIds == null) this.log.error( "[WindowCoveringActuatorDI] Could not read " + dynamicIds[0].getName() + " of device: " + zbHomeDevice.getUID(), ioe); else this.log.error( "[WindowCoveringActuatorDI] Could not read " + dynamicIds[0].getName() + ", " + persistentIds[0].getName() + ", " + persistentIds[1].getName() + " of device: " + zbHomeDevice.getUID(), ioe);
		}

		return true;
	}

	/**
	 * implements Actuator.getRange()
	 */
	public Range<Q> getRange() throws IOException {
		return this.range;
	}

	/**
	 * implements Actuator.getValue()
	 */
	@SuppressWarnings( "unchecked")
	public Q getValue() throws IOException {
		// The finally block clears the cached position after the event is posted and the return
		// value chosen, so only the first call after prepare skips the device read.
		if ( this.value != null) try {
			postEvent( this.value, false, 1);
			return (Q) this.value;
		} finally {
			this.value = null;
		}

		Q propValue = (Q) this.getProperty( "value");
		// Reads post event source 1 without commandIds, which the report branch of deviceChanged
		// ignores.
		postEvent( propValue, false, 1);
		return propValue;
	}

	/**
	 * implements Actuator.setValue()
	 */
	@SuppressWarnings( "boxing")
	public void setValue( Q value) throws IOException {
		// check if value is null
		if ( value == null)
			throw new IllegalArgumentException( "Specify non null value!");

		// check if value is in allowed range
		if ( this.range != null && ((this.range.getMax() != null && value.compareTo( this.range.getMax()) > 0) || (this.range.getMin() != null && value.compareTo( this.range.getMin()) < 0)))
			throw new IllegalArgumentException( "Value out of range[" + this.range.getMin() + ", " + this.range.getMax() + "]: " + value);

		// Example: with a range of 0 to 100 %, 120 % fails the check above, while 42.7 % passes
		// and is sent as the integer 42 because intValue drops the fraction.
		Object[] parameters = {value.getValue().intValue()};  

		sendZCLCommand( getCommandIdentifier( this.command), parameters, null, true, true);
		
		// The event is posted only after sendZCLCommand returns, so an IOException from the send
		// skips it. The event carries the command id and source 1.
		this.postEvent( value, true, 1);
	}

	public Map< String, ?> getAttributes() {
		// Returns the map itself, which holds only da.characteristic set to lift or tilt.
		return this.fiAttributes;
	}

	/**
	 * override super method 
	 */
	public void handleNotification(	ClusterDescription cluster, CommandDescription command, int frameControl, int transactionId, Object[] parameters) {
		Quantity tValue = null;
		
		// Only general, non-cluster-specific frames with command 0x000A (ZCL Report Attributes)
		// are scanned. Each record has the attribute id at index 0 and the value at index 2, and
		// the first record for this object's attribute with a non-null value wins.
		if ( !FrameControlImpl.isClusterSpecificFrame( frameControl) && command.getIdentifier() == 0x000A) {
			Object[] list = (Object[]) parameters[0];
			
			for ( int i = 0; i < list.length; i++) {
				Object[] record = (Object[]) list[i];
				AttributeIdentifier aid = getAttributeIdentifier( ((Integer) record[0]).intValue());
				
				if ( aid.getId() == this.attribute && record[2] != null) {
					tValue = (Quantity) this.attributeValueToPropertyValue( aid, record[2]);
					
					break;
				}					
			}				
		}
		
		// A matching report updates the property and posts an event with source 0. Anything else,
		// including reports that only carry other attributes, goes to the base handler.
		if ( tValue != null) {
			this.spi.deviceClassObjectPropertyChanged( this.getDeviceHDM(), this, "value", tValue);
			
			this.postEvent( tValue, false, 0);
		} else super.handleNotification( cluster, command, frameControl, transactionId, parameters);
	}
	
	/**
	 * eventSource is 1 for getValue and setValue and 0 for device reports, and commandIds is
	 * present only for set; deviceChanged relies on these keys to recognise device reports.
	 */
	private final void postEvent( Quantity value, boolean set, int eventSource) {
		Map< String, Object> properties = new HashMap< String, Object>();
		
		properties.put( "clusterId", 0x0102);
		if ( set) properties.put( "commandIds", new int[]{ this.command});
		properties.put( "attributeIds", new int[]{ this.attribute});
		properties.put( "eventSource", eventSource);
		properties.put( "value", value);			
		properties.put( "range", this.range);			
			
		this.postClusterChangedEvent( Collections.unmodifiableMap( properties));
	}

	/**
	 * implements DeviceListener.deviceChanged()
	 */
    public void deviceChanged( Map properties) {
        Integer clusterId = (Integer) properties.get("clusterId");

        int[] attributeIds = (int[]) properties.get("attributeIds");

        // The report branch below uses only the first attribute id, while the state branch checks
        // the whole array for this object's attribute.
        if (clusterId != null && clusterId.intValue() == 0x0102 && attributeIds != null && attributeIds.length > 0) {
            int attributeId = attributeIds[0];
            // check for changes in movement state
            OpenerState openerState = (OpenerState) properties.get("state");

            if (openerState != null && ByteUtils.contains(this.attribute, attributeIds)) {
                // Any of the four listed states triggers a refresh of value; other states are
                // ignored.
                switch (openerState) {
                    case OPEN:
                    case CLOSED:
                    case STOPPED:
                    case UNDEFINED: {
                        this.spi.homeDeviceRefresh(this.zbHomeDevice, this, "value");

                        break;
                    }
                }
            } else {
                Quantity tValue = (Quantity) properties.get("value");
                int[] commandIds = (int[]) properties.get("commandIds");
                Integer eventSource = (Integer) properties.get("eventSource");

                // Reacts only to device reports (source 0, no command). An attribute field of 0x04
                // refreshes on a 0x09 report; an attribute field of 0x03 refreshes on a 0x08 report.
                if (tValue != null && commandIds == null && eventSource != null && eventSource.intValue() == 0) {
                    if (this.attribute == 0x03 && attributeId == 0x08) {
                        this.spi.homeDeviceRefresh(this.zbHomeDevice, this, "value");
                    }
                    if (this.attribute == 0x04 && attributeId == 0x09) {
                        this.spi.homeDeviceRefresh(this.zbHomeDevice, this, "value");
                    }
                }
            }
        }
    }
}
