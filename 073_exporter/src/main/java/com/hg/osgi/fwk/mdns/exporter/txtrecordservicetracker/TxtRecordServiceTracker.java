package com.hg.osgi.fwk.mdns.exporter.txtrecordservicetracker;

import com.hg.osgi.fwk.mdns.exporter.dynamicpropertyhandler.DynamicPropertyHandler;
import com.hg.osgi.fwk.mdns.exporter.impl.MdnsExporter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/*
*  This service tracker feeds a MDNS exporter. It listens for service added or removed events
*  by using a LDAP filter looking for a TXT Record in service properties.
* */
public class TxtRecordServiceTracker<S, T> extends ServiceTracker<S, T> {

    // this handler holds the TXT records of all tracked services in a single set
    private DynamicPropertyHandler propertyHandler;
    /**
     * Every tracked add or removal pushes the full record set to this exporter.
     */
    private MdnsExporter instance;

    private static final String TXT_RECORD_PATTERN = "(txtRecord=*)";

    public TxtRecordServiceTracker(BundleContext ctx, MdnsExporter inst) throws InvalidSyntaxException {
        // The filter matches only services that carry a txtRecord property, so the getProperty
        // calls below always find one.
        super(ctx, ctx.createFilter(TXT_RECORD_PATTERN), null);
        this.instance = inst;
        this.propertyHandler = new DynamicPropertyHandler();
    }

    @Override
    public T addingService(ServiceReference<S> ref) {
        // this is similar to DS.bind() component method
        T service = super.addingService(ref);
        // add a new Txt Record
        this.propertyHandler.addRecord(ref.getProperty("txtRecord").toString());
        // update the MDNS exporter
        this.instance.update(this.propertyHandler.getRecords());
        return service;
    }

    @Override
    public void removedService(ServiceReference<S> ref, T service) {
        // this is similar to DS.unbind() component method
        super.removedService(ref,service);
        // The record is taken from the reference again at removal, so it has to equal the value
        // that was added.
        this.propertyHandler.removeRecord(ref.getProperty("txtRecord").toString());
        // After a removal the exporter is given the remaining set, which may be empty.
        this.instance.update(this.propertyHandler.getRecords());
    }

    public DynamicPropertyHandler getPropertyHandler() {
        return propertyHandler;
    }
}
