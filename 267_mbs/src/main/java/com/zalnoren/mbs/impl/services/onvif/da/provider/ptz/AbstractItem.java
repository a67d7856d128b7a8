/*
 * Base for functional items backed by an ONVIF device. It stores a class name, the property and
 * operation name arrays and a service id given at construction, and it receives its OnvifDeviceSpi
 * later through setDeviceSpi. Metadata lookups and change notices go through that device's
 * HomeDeviceAdminSpi, keyed by dcInternal. Most FunctionalItem accessors here return null or do
 * nothing, so subclasses override only what they supply. setDeviceSpi must run before
 * getPropertyMetaData or getOperationMetaData, which otherwise throw IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.ptz;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractItem implements OnvifDcSpi, FunctionalItem {

    /**
     * dc is what getDeviceClass reports, and dcInternal is the key passed to the admin SPI for
     * default metadata. The constructor sets both from the same argument.
     */
    String                                  dc;
    String                                  dcInternal;
    final String[]                   propNames;
    final String[]                   opNames;

    final String                            serviceId;

    /**
     * Stays null until setDeviceSpi is called; checkHomeDevice guards the metadata reads of it.
     */
    OnvifDeviceSpi                           hd          = null;


    public AbstractItem(String dc, String[] propNames, String[] opNames, String serviceId) {
        this.dcInternal = dc;
        this.dc = dc;
        this.propNames = propNames;
        this.opNames = opNames;
        this.serviceId= serviceId;
    }

    @Override
    public String getDeviceClass() {
        return dc;
    }

    public String[] getPropertyNames() {
        return propNames;
    }

    public String[] getOperationNames() {
        return opNames;
    }

    /**
     * Zero for every property name, since this base class defines no polling.
     */
    public long getDefaultPollingInterval(String propertyName) {
        return 0L;
    }

    /**
     * Needs hd to be set first. Returns null when the device has no admin SPI; otherwise it
     * returns the default metadata for dcInternal, with null as the second argument.
     */
    public Map<String, Object> getPropertyMetaData(String propertyName) {
        checkHomeDevice();
        HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
        return (hdaSpi == null) ?  null : hdaSpi.getDefaultPropertyMetaData(dcInternal, null, propertyName);
    }

    public Map<String, String> getOperationMetaData(String operationName) {
        checkHomeDevice();
        HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
        return (hdaSpi == null)  ? null : hdaSpi.getDefaultOperationMetaData(dcInternal, null, operationName);
    }

    public String getType() {
        return null;
    }

    public String getUID() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setName(String name) {
    }

    public Set<String> getTags() {
        return null;
    }

    public void setTags(Set<String> tags) {
    }

    public List<String> getObjectClass() {
        return null;
    }

    public Map<String, ?> getAttributes() {
        return null;
    }

    public ItemMetadata getItemMetadata() {
        return null;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public void initialize() throws HomeDeviceException {
    }

    public void deinitialize() {
    }

    @Override
    public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
        hd = customHomeDevice;
    }

    protected void checkHomeDevice() {
        if (hd == null) {
            throw new IllegalStateException("home device is null");
        }
    }

    /**
     * Forwards a value change to the admin SPI, with the device and this item as the source. The
     * change is dropped when the device has no admin SPI.
     */
    protected void propertyChanged(String propertyName, Object value) {
        HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
        if (hdaSpi != null) {
            hdaSpi.deviceClassObjectPropertyChanged(hd, this, propertyName, value);
        }
    }
}
