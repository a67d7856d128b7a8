/*
 * Reads an ESF file and turns each parsed line into a KNX group address bean, collected in an
 * EtsImportResult, while reporting progress through the inherited step methods. Each numbered step
 * (10, 20, 30) runs in the same order: start, set its maximum, advance, stop, then complete. The
 * item tree root is named after the parsed project before the lines are walked.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.devices.objects.ImportKnxGroupAddressBean;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.migration.ets.esf.EsfFileParser;
import com.welvera.domovea.migration.ets.esf.EsfLineData;
import com.welvera.domovea.migration.ets.esf.EsfProjectData;
import com.welvera.domovea.migration.service.ImportService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class EsfFileImportProcess extends AbstractEtsImportProcess {
    public EsfFileImportProcess(ImportService importService, HomeItemAdmin homeItemAdmin) {
        super(importService, homeItemAdmin);
    }

    public EtsImportResult startImport(File esfFile) throws IOException, ParseException {
        EtsImportResult result = new EtsImportResult();
        // Parsing counts as the single unit of step 10; if tryParseFile throws, the exception
        // leaves the method before step 10 is advanced, stopped or completed.
        startProgressStep(10);
        setProgressStepMax(10, 1);
        EsfProjectData projectData = EsfFileParser.tryParseFile(esfFile);
        List<EsfLineData> projectDataLines = projectData.getProjectDataLines();
        setProgressStep(10, 1);
        stopProgressStep(10);
        completeProgressStep(10);

        startProgressStep(20);
        // The maximum equals the line count and the loop adds one per line, so the counter ends
        // equal to the maximum; with no lines both stay at 0.
        setProgressStepMax(20, projectDataLines.size());
        setProgressStep(20, 0);

        // initialise l'arbre d'items
        initHomeItemRoot(projectData.getProjectName());

        // import des addresses de groupes
        List<ImportKnxGroupAddressBean> knxGroupAddressList = new ArrayList<>();
        int cpt = 0;
        for (EsfLineData esfLineData : projectDataLines) {
            // The group address number is kept as the string the parser produced, unlike the map
            // path in EtsImportResult, which formats an int address with KnxUtil.
            knxGroupAddressList.add(new ImportKnxGroupAddressBean(esfLineData.getGroupAddressName(), esfLineData.getGroupAddressNumber(), null));
            setProgressStep(20, ++cpt);
        }
        result.addAllEtsKnxGroupAddressList(knxGroupAddressList);
        stopProgressStep(20);
        completeProgressStep(20);

        startProgressStep(30);
        setProgressStepMax(30, 1);
        setProgressStep(30, 0);
        setProgressStep(30, 1);
        stopProgressStep(30);
        completeProgressStep(30);

        // TODO : amener l'arbre d'items

        return result;
    }
}
