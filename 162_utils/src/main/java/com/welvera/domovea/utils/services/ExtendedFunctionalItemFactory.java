/*
 * Extends the framework factory for items of type T with access to a timer, the OSGi EventAdmin
 * and the admin SPI. It also adds bookkeeping of item UIDs through store, remove and clean-all
 * calls. Finally, it offers a restore path that rebuilds an item from a class name and a map of
 * property values.
 */
package com.welvera.domovea.utils.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.timer.Timer;

import java.util.Map;

import org.osgi.service.event.EventAdmin;

@Item
@Name(value = "Extended Functional Item Factory")
@Version("1.0.0")
@SwaggerIgnore
public interface ExtendedFunctionalItemFactory<T extends FunctionalItem> extends FunctionalItemFactory<T> {

    Timer getTimer();

    EventAdmin getEventAdmin();

    void storeUID(String uid);

    void removeUID(String uid);

    void cleanAll();

    /**
     * Takes a supported class name and the initial property values, and returns an item of type T;
     * handling of unsupported names or bad values is left to the implementation.
     */
    T restore(@Description("Supported functional item class name") String className,
            @Description("Initial functional item properties values") Map<String, ?> initialProperties);

    FunctionalItemAdminSpi getFiAdminSpi();
}
