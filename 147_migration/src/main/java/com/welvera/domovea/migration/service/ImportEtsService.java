/*
 * Declares the functional item for importing KNX configurations from ETS project files held as
 * resource items, plus a property listing the group addresses found. The two current operations
 * each take the resource uid and a sync flag, one for knxproj files and one for esf files, while
 * the older importETS pair and the address list getter are deprecated. It inherits the progress
 * and logging contract of ImportService and the reset contract of ResettableService.
 */
package com.welvera.domovea.migration.service;

import com.welvera.domovea.devices.objects.EtsKnxGroupAddressBean;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * Functional Item to import a file containing a KNX configuration
 */
@Item
@Name("Import ETS Manager")
@Description("Service to import ETS knxproj files")
@Version("1.0.3")
@SwaggerUID(value = "fim:import:ETS:manager", prefixOperationId = "importManager")
public interface ImportEtsService extends ImportService, ResettableService {

    /**
     * The constant is both the property key and the value the getter below binds to, so renaming
     * it changes both.
     */
    @Property(access = "RE")
    @Description("List of all knx addresses contained in ETS Project")
    String PROPERTY_ETS_KNX_GROUP_ADDRESS_LIST = "etsKnxGroupAddressList";
	
	@Getter(PROPERTY_ETS_KNX_GROUP_ADDRESS_LIST)
    @Description("Gets all addresses found in ETS KNX Project after import")
	@Deprecated
	public List<EtsKnxGroupAddressBean> getEtsKnxGroupAddressList();
	
    @Deprecated
    @Operation
    @Description("Imports *.knxproj file from ETS5.6+ and create groups and devices")
    public void importETS(@Description("UID of the file ResourceItem to import") String uid);

    @Deprecated
    public void importETSSync(@Description("UID of the file ResourceItem to import")String uid);
    
    /**
     * Takes synchronous or asynchronous mode as a flag, where the deprecated importETS and
     * importETSSync split it across two methods.
     */
    @Operation
    @Description("Imports *.knxproj file from ETS5.6+ and create groups and devices")
    public void importKnxProjFile(@Description("UID of the file ResourceItem to import") String uid, @Description("Sync true when import should be synchronous, false otherwise") boolean sync);

    /**
     * Same uid and sync contract as importKnxProjFile, for esf files.
     */
    @Operation
    @Description("Imports *.esf file from ETS2, ETS3, ETS4 or ETS5 and create groups and devices")
    public void importEsfFile(@Description("UID of the file ResourceItem to import") String uid, @Description("Sync true when import should be synchronous, false otherwise") boolean sync);

}
