/*
 * Measure item of family OTHER whose event topic, event filter and object names are not computed
 * but read from persisted properties. It has no target, since createTarget returns null. It
 * subscribes to no date-change events.
 */
package com.welvera.domovea.measures.services.impl;

import com.welvera.domovea.measures.services.GenericMeasureItem;
import com.welvera.domovea.measures.services.admin.impl.MeasuresAdminImpl;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class GenericMeasureItemImpl extends AbstractMeasureItem implements GenericMeasureItem {
    /**
     * Names of the event properties to read, set from the persisted objectsNames property;
     * getObjectsNames returns this same array without copying.
     */
    @PropertyOption(name = "objectsNames", isPersistable = true)
    protected String[] objectsNames;

    @PropertyOption(name = "eventTopic", isPersistable = true)
    protected String topic;

    /**
     * Persisted as eventFilter and returned unchanged by getEventFilter.
     */
    @PropertyOption(name = "eventFilter", isPersistable = true)
    protected String filter;

    @CoverageIgnore(reason = "temporary")
    public GenericMeasureItemImpl(String uid, Map<String, ?> properties, MeasuresAdminImpl factory) {
        super(uid, "OTHER", properties, factory, false);
    }

    @Override
    @CoverageIgnore(reason = "temporary")
    public String[] getObjectsNames() {
        return objectsNames;
    }

    @Override
    @CoverageIgnore(reason = "temporary")
    public String getEventTopic() {
        return topic;
    }

    @Override
    @CoverageIgnore(reason = "temporary")
    public String getEventFilter() {
        return filter;
    }

    @Override
    @CoverageIgnore(reason = "temporary")
    protected String createTarget() {
        return null;
    }
}
