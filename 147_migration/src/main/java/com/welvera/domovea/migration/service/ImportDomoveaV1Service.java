/*
 * Declares the functional item operations for importing Domovea V1 data from a resource item, with
 * one flag per data category to include: devices, groups, measures, measure data and automatisms.
 */
package com.welvera.domovea.migration.service;

import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Import Domovea V1 Manager")
@Description("Service to import domovea V1 (ddb) files")
@Version("1.0.0")
@SwaggerUID(value="fim:import:domoveaV1:manager", prefixOperationId="migrationRestoreManager")
public interface ImportDomoveaV1Service extends ImportService {

    /**
     * Exposed as an operation of the item; each boolean selects one category, so passing false for
     * all five selects none.
     */
    @Operation
    @Description("Create a migration archive")
    void importDomoveaV1(@Description("UID from the Resource Item") String uid,
            @Description("Import devices V1") boolean isDevicesV1,
            @Description("Import groups V1") boolean isGroupsV1,
            @Description("Import measures V1") boolean isMeasuresV1,
            @Description("Import measures datas V1") boolean isMeasuresDatasV1,
            @Description("Import automatisms V1") boolean isAutomatismsV1);

    void importDomoveaV1Sync(@Description("UID from the Resource Item") String uid,
            @Description("Import devices V1") boolean isDevicesV1,
            @Description("Import groups V1") boolean isGroupsV1,
            @Description("Import measures V1") boolean isMeasuresV1,
            @Description("Import measures datas V1") boolean isMeasuresDatasV1,
            @Description("Import automatisms V1") boolean isAutomatismsV1);
}
