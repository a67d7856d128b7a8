/*
 * Models a Hue group device whose DCOs and capability children exist only while the group has
 * lights. The super constructor calls the empty init override, so nothing is built there; once the
 * group field is set, init2 builds the full structure if the group has light ids. A "lightIds"
 * change tears everything down and reports the removals when the set becomes empty. It builds and
 * reports everything when lights first appear. Otherwise it adds or removes capability children as
 * the driver device's support changes.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.util.Map;
import java.util.Set;

public class GroupDeviceSpi extends DeviceSpiImpl{
	private PhilipsHueGroup philipsHueGroup;
	private Map<String, String> initProps;

	public GroupDeviceSpi(String uid, AdapterInternalFacade adapterInternalFacade,
			Constants.DeviceType type, boolean isParent, PhilipsHueDevice driverDevice,
			Map<String, String> props,PhilipsHueGroup philipsHueGroup) {
		super(uid, adapterInternalFacade, type, isParent, driverDevice, props);
		// The group must be set before init2, because init2 reads its light ids.
		this.philipsHueGroup=philipsHueGroup;
		// The original props are kept so that later rebuilds in propertyChanged create children
		// with the same input.
		this.initProps=props;
		this.init2(uid, adapterInternalFacade, type, isParent, driverDevice, props);
	}
	
	public PhilipsHueGroup getPhilipsHueGroup() {
		return philipsHueGroup;
	}

	protected void init(String uid, AdapterInternalFacade adapterInternalFacade, Constants.DeviceType type, boolean isParent,
			PhilipsHueDevice driverDevice, Map<String, String> props) {
	}

	/**
	 * Initializes DCOs and additional devices, once the group has lights.
	 */
	protected void init2(String uid, AdapterInternalFacade adapterInternalFacade, Constants.DeviceType type, boolean isParent,
			PhilipsHueDevice driverDevice, Map<String, String> props) {
		// A null or empty light id set leaves the device with no DCOs and no children.
		if (philipsHueGroup.getLightIds() != null&&philipsHueGroup.getLightIds().size()>0) {
			super.init(uid, adapterInternalFacade, type, isParent, driverDevice, props);
		}
		// This is set after any building, so it overrides the group's own da.operates value even
		// when the group has no lights.
		this.props.put("da.operates", "lights.group");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChanged(String name, Object value) {
		synchronized (this.lock) {
			if ("lightIds".equals(name)) {
				Set<String> propValue=(Set<String>)value;
				// A snapshot of the DCOs taken before any change decides which of the three cases
				// applies.
				DeviceClassObjectSpi[] dcos=this.getDeviceClassObjects();
				if (propValue == null||propValue.size()==0){
					if (dcos!=null){
						for (DeviceClassObjectSpi dco:dcos){
							((HueDCOSpi)dco).dispose();
							// Each DCO is disposed and then reported as removed.
							this.adapterInternalFacade.getHomeDeviceAdminSpi().deviceClassObjectRemoved(this, dco);
						}
						this.dcos.clear();
					}
					// getChildDevices returns the live set, which is cleared only after every
					// child has been disposed and reported.
					for (DeviceSpiImpl child:this.getChildDevices()){
						child.dispose();
						this.adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceRemoved(child);
					}
					this.children.clear();
				}else if (dcos==null||dcos.length==0){
					// isParent is forced to true so that capability children are created along
					// with the DCOs, and all of them are then reported as added.
					this.init2(this.getUID(), this.adapterInternalFacade, this.type, true, this.driverDevice, this.initProps);
					dcos=this.getDeviceClassObjects();
					if (dcos!=null)
						for (DeviceClassObjectSpi dco:dcos)
							this.adapterInternalFacade.getHomeDeviceAdminSpi().deviceClassObjectAdded(this, dco);
					for (DeviceSpiImpl child:this.getChildDevices())
						this.adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceAdded(child);
				}else{
					// When DCOs already exist they are kept, and only the capability children are
					// brought in line with the driver device.
					this.reInitChildren(this.getUID(), this.adapterInternalFacade, this.type, true, this.driverDevice, this.initProps);
				}
			}
			// This runs in every case, so any newly built DCOs and children also receive the new
			// value.
			super.propertyChanged(name, value);
			
		}	
	}
	protected void reInitChildren(String uid, AdapterInternalFacade adapterInternalFacade, Constants.DeviceType type, boolean isParent,
			PhilipsHueDevice driverDevice, Map<String, String> props) {
		for (Constants.DeviceType childType:Constants.DeviceType.getSubTypes(type)) {

			// The cast expects the driver device to be a PhilipsHueLight.
			PhilipsHueLight philipsHueLight = (PhilipsHueLight) driverDevice;
			DeviceSpiImpl existingChild=getChild(childType);
			boolean toRemove=false;
			boolean toAdd=false;
			// For each capability, a child is removed when support is lost and added when support
			// is gained; otherwise it is left unchanged.
			switch (childType){
			case LIGHT_CT:
				if (!philipsHueLight.isColorTemperatureSupported()) {
					if (existingChild!=null){
						//need to be removed
						toRemove=true;
					}
				} else {
					if (existingChild==null){
						//need to be added
						toAdd=true;
					}
				}
				break;
			case LIGHT_COLOR:
				if (!philipsHueLight.isColorSupported()) {
					if (existingChild!=null){
						//need to be removed
						toRemove=true;
					}
				} else {
					if (existingChild==null){
						//need to be added
						toAdd=true;
					}
				}				
				break;
			case LIGHT_BRIGHTNESS:
				if (!philipsHueLight.isBrightnessSupported()) {
					if (existingChild!=null){
						//need to be removed
						toRemove=true;
					}
				} else {
					if (existingChild==null){
						//need to be added
						toAdd=true;
					}
				}				
				break;
			default:
				break;
			}
			if (toRemove){
				// The child leaves the set before it is disposed and reported, so later lookups no
				// longer find it.
				children.remove(existingChild);
				existingChild.dispose();
				this.adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceRemoved(existingChild);
			}
			if (toAdd){
				// The new child is built the same way as in initChildren and reported to the admin
				// SPI right away.
				DeviceSpiImpl colorChild = new DeviceSpiImpl(generateChildUID(childType), adapterInternalFacade, childType, false, driverDevice, props);
				colorChild.setParentUID(uid);
				this.addChild(colorChild);
				this.adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceAdded(colorChild);
			}
		}
	}
	
}
