/*
 * Builds, for one product channel, the input and output connection-code lists of each user
 * function from catalog data. createConnectionCodesLists goes through each catalog function that
 * the product's object indexes allow. For each one it collects the codes of the product's private
 * datapoints and of the function's own datapoints into maps keyed by subunit. It then picks the
 * codes matching each allowed user function's subunit and merges them into the result. In generic
 * mode each user function gets an entry under its own id. Otherwise everything goes under key 0,
 * and only the first available user function of each catalog function adds codes.
 */
package com.welvera.txa100.easy.factory.impl;

import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.channel.model.ConnectionCodesLists;
import com.welvera.easy.channel.model.ConnectionCodesListsImpl;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ConnectionCodeCatalog;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.FunctionObjectIndex;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionCodesListsFactory {

    /**
     * Result key used in non-generic mode and for functions that have no user functions, so their
     * codes all merge into one entry.
     */
    private static Integer NONE_ID = 0;
    /**
     * An object index whose value is exactly {0} marks its function as not available;
     * Arrays.equals compares by content, not by reference.
     */
    private static byte[] notAvailableFunction = new byte[]{0};

    private ConnectionCodesListsFactory() {
    }

    public static Map<Integer, ConnectionCodesLists> createConnectionCodesLists(
            final ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, boolean isGeneric) {
        // Several catalog functions can write to the same key, for example NONE_ID; the second
        // write goes through complete instead of replacing the entry.
        Map<Integer, ConnectionCodesLists> connectionCodesLists = new HashMap<Integer, ConnectionCodesLists>();

        for (final FunctionOfChannel foc : channelCatalog.getFunctions().getFunction()) {
            if (isAnAvailableFunction(channelOfProduct, foc)) {
                // New maps for each function, so codes of one function never leak into another;
                // private datapoints are therefore collected again for every function.
                Map<Integer, List<Integer>> inputConnectionCodes = new HashMap<Integer, List<Integer>>();
                Map<Integer, List<Integer>> outputConnectionCodes = new HashMap<Integer, List<Integer>>();
                fillListsOfConnectionCodes(channelOfProduct, foc, inputConnectionCodes,
                        outputConnectionCodes);

                populateConnectionCodesForUserFunction(channelOfProduct, isGeneric, connectionCodesLists, foc,
                        inputConnectionCodes, outputConnectionCodes);
            }
        }
        return connectionCodesLists;
    }

    private static void populateConnectionCodesForUserFunction(ChannelOfProduct channelOfProduct, boolean isGeneric,
            Map<Integer, ConnectionCodesLists> connectionCodesLists, FunctionOfChannel foc,
            Map<Integer, List<Integer>> inputConnectionCodes,
            Map<Integer, List<Integer>> outputConnectionCodes) {
        if (foc.getUserFunctions() != null) {
            for (final UserFunctionOfChannel ufoc : foc.getUserFunctions().getUserFunction()) {
                if (isAnAvailableUserFunction(channelOfProduct, ufoc)) {
                    // Falls back to CHANNEL_DEFAULT_SUBUNIT when the user function has no SubUnit
                    // parameter, so the lookup below always uses a concrete subunit.
                    Integer functionSubunit = getSubunit(ufoc.getParameters());

                    addConnectionCodesListsToMap(connectionCodesLists,
                            isGeneric ? ufoc.getId() : NONE_ID,
                            getConnectionCodesForSubunit(inputConnectionCodes, functionSubunit),
                            getConnectionCodesForSubunit(outputConnectionCodes, functionSubunit));
                    // Without this break, every available user function would add codes again
                    // under the same NONE_ID key.
                    if (!isGeneric) {
                        break;
                    }
                }
            }
        } else {
            // A null subunit takes the union of all subunits, because there is no user function to
            // choose one.
            addConnectionCodesListsToMap(connectionCodesLists,
                    NONE_ID,
                    getConnectionCodesForSubunit(inputConnectionCodes, null),
                    getConnectionCodesForSubunit(outputConnectionCodes, null));
        }
    }

    private static void fillListsOfConnectionCodes(ChannelOfProduct channelOfProduct, final FunctionOfChannel foc,
            Map<Integer, List<Integer>> inputConnectionCodes,
            Map<Integer, List<Integer>> outputConnectionCodes) {
        // Private datapoints are added before the function's own; addCodeToList drops duplicates,
        // so this order only affects where codes sit in the list.
        if (channelOfProduct.getPrivateDatapoints() != null) {
            fillConnectionCodesLists(channelOfProduct.getPrivateDatapoints().getDatapoint(),
                    inputConnectionCodes, outputConnectionCodes);
        }
        if (foc.getDatapoints() != null) {
            fillConnectionCodesLists(foc.getDatapoints().getDatapoint(), inputConnectionCodes,
                    outputConnectionCodes);
        }
    }

    private static void fillConnectionCodesLists(List<DatapointOfChannel> datapoints,
            Map<Integer, List<Integer>> inputConnectionCodes,
            Map<Integer, List<Integer>> outputConnectionCodes) {
        if (datapoints != null) {
            for (final DatapointOfChannel dtpoc : datapoints) {
                fillConnectionCodesList(inputConnectionCodes, outputConnectionCodes, dtpoc);
            }
        }
    }

    private static void fillConnectionCodesList(Map<Integer, List<Integer>> inputConnectionCodes,
            Map<Integer, List<Integer>> outputConnectionCodes, final DatapointOfChannel dtpoc) {
        if (dtpoc.getConnectionCode() != null) {
            Integer subunit = dtpoc.getSubUnit();
            for (final ConnectionCodeCatalog ccc : dtpoc.getConnectionCode()) {
                Integer code = ccc.value();
                // Only the flags "I" and "O" are used; a datapoint with any other flag adds no
                // codes.
                if ("I".equals(dtpoc.getFlag())) {
                    addCodeToList(inputConnectionCodes, subunit, code);
                }
                if ("O".equals(dtpoc.getFlag())) {
                    // An output adds codes only when it has no auto links. A null link holder and
                    // an empty link list both count as no links.
                    if (dtpoc.getAutoLinks() == null
                            || CollectionUtils.isNullOrEmpty(dtpoc.getAutoLinks().getLink())) {
                        addCodeToList(outputConnectionCodes, subunit, code);
                    }
                }
            }
        }
    }

    private static void addCodeToList(Map<Integer, List<Integer>> connectionCodes, Integer subunit,
            Integer code) {
        // Example: adding code 5 twice under subunit 2 leaves {2: [5]}; the second call finds 5
        // already there.
        List<Integer> ccs = connectionCodes.get(subunit);
        if (ccs == null) {
            ccs = new ArrayList<Integer>();
        }
        if (!ccs.contains(code)) {
            ccs.add(code);
        }
        // On first use this stores the new list; when the list already existed, it stores the same
        // list again.
        connectionCodes.put(subunit, ccs);
    }

    private static void addConnectionCodesListsToMap(
            Map<Integer, ConnectionCodesLists> connectionCodesLists, Integer userFunctionId,
            List<Integer> inputConnectionCodes, List<Integer> outputConnectionCodes) {
        // The first list set for a key is stored as is; later ones are handed to complete on the
        // existing entry.
        ConnectionCodesLists list = connectionCodesLists.get(userFunctionId);
        if (list == null) {
            connectionCodesLists.put(userFunctionId, new ConnectionCodesListsImpl(inputConnectionCodes,
                    outputConnectionCodes));
        } else {
            list.complete(inputConnectionCodes, outputConnectionCodes);
        }
    }

    private static boolean isAnAvailableFunction(ChannelOfProduct channelOfProduct,
            final FunctionOfChannel foc) {
        // When the product lists no object indexes, every function counts as available. Otherwise
        // an index must match the function's AJS and must not hold the {0} value.
        if (channelOfProduct.getFunctionObjectIndexes() != null) {
            for (final FunctionObjectIndex.ObjectIndex oi : channelOfProduct.getFunctionObjectIndexes()
                    .getObjectIndex()) {
                if ((oi.getAjs() != null) && oi.getAjs().equals(foc.getAJS())
                        && !Arrays.equals(oi.getValue(), notAvailableFunction)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean isAnAvailableUserFunction(ChannelOfProduct channelOfProduct,
            final UserFunctionOfChannel ufoc) {
        // When the product has no list of available function ids, every user function counts as
        // available; otherwise its id must appear in that list.
        if (channelOfProduct.getAvailableFunctionsIds() != null) {
            for (Integer id : channelOfProduct.getAvailableFunctionsIds().getFunctionId()) {
                if (ufoc.getId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static List<Integer> getConnectionCodesForSubunit(
            Map<Integer, List<Integer>> orderedConnectionCodes, Integer subunit) {
        // A new list on every call, so each ConnectionCodesLists gets its own list and never
        // shares one with the per-subunit maps.
        List<Integer> result = new ArrayList<Integer>();
        List<Integer> ccs;
        if (subunit == null) {
            // Example: {1: [3, 4], 2: [4, 7]} with a null subunit gives 3, 4 and 7 once each, in
            // the map's iteration order.
            for (List<Integer> list : orderedConnectionCodes.values()) {
                addConnectionCodes(result, list);
            }
        } else {
            ccs = orderedConnectionCodes.get(subunit);
            if (ccs != null) {
                addConnectionCodes(result, ccs);
            }
        }
        return result;
    }

    /**
     * Keeps the order in which codes first appear and skips codes already in result.
     */
    private static void addConnectionCodes(List<Integer> result, List<Integer> ccs) {
        for (Integer cc : ccs) {
            if (!result.contains(cc)) {
                result.add(cc);
            }
        }
    }

    /**
     * The first parameter named "catalog.parameter.SubUnit" wins; intValue() narrows its value to
     * an int.
     */
    private static Integer getSubunit(ParametersOfUserFunction parametersOfUserFunction) {
        Integer subunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
        if (parametersOfUserFunction != null) {
            for (ParametersOfUserFunction.Parameter p : parametersOfUserFunction.getParameter()) {
                if (p.getName().equals("catalog.parameter.SubUnit")) {
                    subunit = p.getValue().intValue();
                    break;
                }
            }
        }
        return subunit;
    }
}
