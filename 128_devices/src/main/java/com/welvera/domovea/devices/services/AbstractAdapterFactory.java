/*
 * Serves as the base for adapter factories that build functional items. The constructor fixes the
 * list of interface names that the factory reports. getDeviceType extracts the mandatory
 * "deviceType" property, and createItemUID turns a device type into a new UID from a stored
 * running counter. remove runs the subclass hook processBeforeRemove before the inherited removal.
 */
package com.welvera.domovea.devices.services;

import com.welvera.domovea.devices.enums.DeviceExceptionEnum;
import com.welvera.domovea.devices.exceptions.DeviceException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemFactory;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public abstract class AbstractAdapterFactory<T extends FunctionalItem> extends AbstractExtendedFunctionalItemFactory<T>
        implements AdapterFunctionalItemFactory<T> {

    protected AbstractAdapterFactory(String uid) {
        super(uid);

        // Five names are added, so the list grows beyond its initial capacity; it is then wrapped
        // as unmodifiable and stored in the inherited fiInterfaces field.
        ArrayList<String> tempObjectClass = new ArrayList<>(3);
        tempObjectClass.add(AbstractAdapterFactory.class.getName());
        tempObjectClass.add(AdapterFunctionalItemFactory.class.getName());
        tempObjectClass.add(ExtendedFunctionalItemFactory.class.getName());
        tempObjectClass.add(FunctionalItemFactory.class.getName());
        tempObjectClass.add(FunctionalItem.class.getName());

        this.fiInterfaces = Collections.unmodifiableList(tempObjectClass);
    }

    protected String getDeviceType(Map<String, ?> pProperties) {
        String deviceType = null;
        // A missing map or a missing key is reported as NO_DEVICE_TYPE_PROPERTY_MAP.
        if (pProperties != null && pProperties.containsKey("deviceType")) {
            Object result = pProperties.get("deviceType");
            if (result instanceof String) {
                deviceType = (String) result;
            } else if (result != null) {
                deviceType = result.toString();
            }
            // This is only reached when the key exists but maps to null, and it is reported as
            // DEVICE_TYPE_UNKNOWN.
            if (deviceType == null) {
                String msg = String.format("UID [%s] - Unknown device type [%s].", this.getUID(),
                        pProperties.get("deviceType"));
                throw new DeviceException(DeviceExceptionEnum.DEVICE_TYPE_UNKNOWN, this.getClass().getSimpleName(),
                        "getDeviceType", msg);
            }
        } else {
            String msg = String.format("UID [%s] - Property map [%s] is null or has no device type provided.",
                    this.getUID(), pProperties);
            throw new DeviceException(DeviceExceptionEnum.NO_DEVICE_TYPE_PROPERTY_MAP, this.getClass().getSimpleName(),
                    "getDeviceType", msg);
        }
        return deviceType;
    }

    /**
     * The method is synchronized so that incrementing, storing and reading idCounter happen
     * together; concurrent calls therefore never return the same number.
     */
    protected synchronized String createItemUID(String deviceType) {
        String prefixItemUID = getPrefixItemUID() + deviceType + ":";
        this.idCounter++;
        this.storeProperty("idCounter", this.idCounter);
        // If getPrefixItemUID returns P, the counter was 41 and the type is "light", the result is
        // P + "light:42".
        return prefixItemUID + this.idCounter;
    }

    @Override
    public void remove(String uid) {
        // The subclass hook runs before the inherited removal, with the UID of the item being
        // removed.
        processBeforeRemove(uid);
        super.remove(uid);
    }

    /**
     * Tries to process additional remove actions before the FI is removed.
     *
     * @param uid
     *            the UID of the removed FI
     */
    protected abstract void processBeforeRemove(String uid);
}
