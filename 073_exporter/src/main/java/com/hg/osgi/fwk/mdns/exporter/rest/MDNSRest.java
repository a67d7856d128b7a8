/*
 * Serves the TXT record map of the bound MdnsExporter as JSON on GET requests to /API/manifest,
 * with the exporter set and cleared through the bind/unbind methods.
 */
package com.hg.osgi.fwk.mdns.exporter.rest;

import com.hg.osgi.fwk.mdns.exporter.impl.MdnsExporter;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/API/manifest")
@Service(MDNSRest.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "applications"),
        @Property(name = "WebAppConfig.Name", value = "Application REST Web Service")
})
public class MDNSRest {


    // Set by bindMdnsExporter and cleared by unbindMdnsExporter; get() reads it on each request.
    @Reference
    MdnsExporter mdnsExporter;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> get(){
        return mdnsExporter.getTxtRecords();
    }

    protected void bindMdnsExporter(MdnsExporter mdnsExporter){
        this.mdnsExporter = mdnsExporter;
    }

   protected void unbindMdnsExporter(MdnsExporter exporter){
        // Clears only when the departing exporter is the bound one, so unbinding an older instance
        // after a newer bind keeps the newer reference.
        if(this.mdnsExporter == exporter){
            this.mdnsExporter = null;
        }
    }


}
