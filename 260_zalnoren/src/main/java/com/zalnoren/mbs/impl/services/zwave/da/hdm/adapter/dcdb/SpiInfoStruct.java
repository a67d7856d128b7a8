package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * The SpiInfoStruct class serves as a container for information about supported
 * Spis and their priorities over the same device class command classes.
 * </p>
 */

@LogSource
public class SpiInfoStruct {
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(SpiInfoStruct.class);

    Set<SpiInfo> spiInfos = new HashSet<>();

    void remove(SpiInfo info) {
        spiInfos.remove(info);
    }

    boolean contains(SpiInfo info) {
        return spiInfos.contains(info);
    }

    public boolean put(SpiInfo info) {
        if (checkCollisions(info))
            return false;

        spiInfos.add(info);
        return true;
    }

    /**
     * Selects the SPIs for one command class and device by narrowing in stages. Each stage runs
     * only while more than one candidate remains, and most stages fall back to the previous set
     * when they would leave none. The result may be empty, or may still hold several SPIs.
     */
    Set<SpiInfo> get(int cc, int manId, int productTypeId, int productId, int classVersion,
            int appVer, int appSubVer, int protocolVersion, int protocolSubVersion, int libraryType) {

        Set<SpiInfo> potentialMatches = applyGeneralMatchesPredicate(spiInfos, cc, manId,
                productTypeId, productId, classVersion, appVer, appSubVer, protocolVersion,
                protocolSubVersion, libraryType);
        if (logger.enabled)
            logger.trace_debug(12, "For CC = %d - Found : %s", cc, potentialMatches);

        // With zero or one general match there is nothing to rank, so the set is returned as is.
        if (potentialMatches.size() < 2)
            return potentialMatches;

        // apply manufacturer specific (non-default) and custom versions filter.
        // No defaults means the following - matches Manufacturer Id,
        // matches Product Type Id, matches Product Id
        Set<SpiInfo> potentialWins = applyManufacturerSpecificPredicate(potentialMatches, manId,
                productTypeId, productId);

        Set<SpiInfo> tmp = null;
        if (potentialWins.size() > 0) {
            if (logger.enabled)
                logger.trace_debug(12, "For CC = %d - Found custom manufacturer specific : %s", cc,
                        potentialWins);

            // apply further filters on custom manufacturer-specific versions
            if (potentialWins.size() > 1) {
                // tmp keeps the set from before each narrowing step. A step that matches nothing
                // falls back to tmp, so this branch never ends up
                // with an empty set.
                tmp = potentialWins;
                potentialWins = applyApplicationVersionPredicate(tmp, appVer, appSubVer);

                if (potentialWins.size() > 1) {
                    tmp = potentialWins;
                    potentialWins = applyProtocolVersionPredicate(tmp, protocolVersion,
                            protocolSubVersion);
                    if (potentialWins.size() > 1) {
                        // multiple SPIs remain - narrow down by library type,
                        // keep the previous set if none matches
                        tmp = potentialWins;
                        potentialWins = applyLibraryTypePredicate(tmp, libraryType);
                        if (potentialWins.size() == 0)
                            potentialWins = tmp;
                    } else if (potentialWins.size() == 0) {
                        // Here the protocol filter left no SPI, and the set from before
                        // it is restored.
                        potentialWins = tmp;
                    }
                } else if (potentialWins.size() == 0) {
                    // Here the application version filter left no SPI, and the set from
                    // before it is restored.
                    potentialWins = tmp;
                }
            }
        } else {
            // no custom manufacturer specific versions, check if there are
            // version which are not particular to any single manufacturer
            potentialWins = appplyManufacturerSpecificNoInfoPredicate(potentialMatches);
        }

        // if several candidates remain, prefer the ones bound to specific
        // command class versions
        if (potentialWins.size() > 1) {
            tmp = potentialWins;

            // Drops SPIs with no class version and generic MIN_VALUE ones. If this leaves none,
            // tmp is restored below. If it leaves exactly one, that SPI wins.
            potentialWins = applyClassVersionWithoutDefaultPredicate(tmp);

            if (potentialWins.size() > 1) {
                tmp = potentialWins;
                // When no remaining SPI lists the exact class version, the choice goes to the SPIs
                // with the highest minimal version.
                potentialWins = applyClassVersionExactMatchesPredicate(tmp, classVersion);
                if (potentialWins.size() == 0) {
                    potentialWins = tmp;
                    if (potentialWins.size() > 1) {
                        tmp = potentialWins;
                        potentialWins = applyClassVersionClosestMinPredicate(tmp);
                    }
                }
            } else if (potentialWins.size() == 0) {
                potentialWins = tmp;
            }
        }
        return potentialWins;
    }

    // an SPI from the same provider holder is already registered
    private boolean checkCollisions(SpiInfo info) {
        for (SpiInfo i : spiInfos)
            if (i.providerHolder == info.providerHolder && i.dcSpi == info.dcSpi)
                return true;

        return false;
    }

    /**
     * Keeps the SPIs whose cc is equal to the requested one and whose bound fields all agree with
     * the device. A -1 field means the SPI matches any value for it. Example: manufacturerId -1
     * matches every manId, but manufacturerId 5 also needs the product type and product id to
     * match.
     */
    private Set<SpiInfo> applyGeneralMatchesPredicate(Set<SpiInfo> input, int cc, int manId,
            int productTypeId, int productId, int classVersion, int appVer, int appSubVer,
            int protocolVersion, int protocolSubVersion, int libraryType) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.cc != cc) {
                continue;
            }

            // a value of -1 means the SPI is not bound to that piece of
            // device information
            if (spiInfo.manufacturerId != -1
                    && (spiInfo.manufacturerId != manId
                            || spiInfo.productTypeId != productTypeId
                            || spiInfo.productId != productId)) {
                continue;
            }

            if (spiInfo.protocolVersion != -1
                    && (spiInfo.protocolVersion != protocolVersion
                            || spiInfo.protocolSubVersion != protocolSubVersion)) {
                continue;
            }

            if (spiInfo.applicationVersion != -1
                    && (spiInfo.applicationVersion != appVer || spiInfo.applicationSubVersion != appSubVer)) {
                continue;
            }

            if (spiInfo.libraryType != -1 && spiInfo.libraryType != libraryType) {
                continue;
            }

            // An empty ccVer, or a single MIN_VALUE entry, accepts any class version. Otherwise
            // matchesVersion decides.
            if ((spiInfo.ccVer.size() == 0 || spiInfo.ccVer.size() == 1
                    && spiInfo.ccVer.first() == Integer.MIN_VALUE)
                    || spiInfo.matchesVersion(classVersion)) {
                res.add(spiInfo);
            }
        }

        return res;
    }

    /**
     * Exact match on all three ids. SPIs with -1 ids are excluded because the device ids are
     * compared as they stand.
     */
    private Set<SpiInfo> applyManufacturerSpecificPredicate(Set<SpiInfo> input,
            int manufacturerId, int productTypeId, int productId) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.manufacturerId == manufacturerId
                    && spiInfo.productTypeId == productTypeId
                    && spiInfo.productId == productId) {
                res.add(spiInfo);
            }
        }

        return res;
    }

    private Set<SpiInfo> appplyManufacturerSpecificNoInfoPredicate(Set<SpiInfo> input) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.manufacturerId == -1)
                res.add(spiInfo);
        }

        return res;
    }

    private Set<SpiInfo> applyProtocolVersionPredicate(Set<SpiInfo> input, int protocolVersion,
            int protocolSubVersion) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.protocolVersion == protocolVersion
                    && spiInfo.protocolSubVersion == protocolSubVersion) {
                res.add(spiInfo);
            }
        }

        return res;
    }

    private Set<SpiInfo> applyApplicationVersionPredicate(Set<SpiInfo> input, int appVer,
            int appSubVer) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.applicationVersion == appVer
                    && spiInfo.applicationSubVersion == appSubVer) {
                res.add(spiInfo);
            }
        }

        return res;
    }

    private Set<SpiInfo> applyLibraryTypePredicate(Set<SpiInfo> input, int libraryType) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.libraryType == libraryType) {
                res.add(spiInfo);
            }
        }

        return res;
    }

    private Set<SpiInfo> applyClassVersionWithoutDefaultPredicate(Set<SpiInfo> input) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            // ignore FULL Specs (no class version - ccver.size() == 0) and
            // generics (MIN class version - MIN_VALUE)
            if (spiInfo.ccVer.size() == 0 || spiInfo.ccVer.size() == 1
                    && spiInfo.ccVer.first() == Integer.MIN_VALUE) {
                continue;
            }

            res.add(spiInfo);
        }

        return res;
    }

    private Set<SpiInfo> applyClassVersionExactMatchesPredicate(Set<SpiInfo> input,
            int classVersion) {
        Set<SpiInfo> res = new HashSet<>();

        for (SpiInfo spiInfo : input) {
            if (spiInfo.ccVer.contains(classVersion)) {
                res.add(spiInfo);
            }
        }

        return res;
    }

    // returns all SPIs sharing the highest minimal supported class version
    private Set<SpiInfo> applyClassVersionClosestMinPredicate(Set<SpiInfo> input) {
        Set<SpiInfo> res = new HashSet<>();
        if (input.size() > 0) {
            SpiInfo closestMinInfo = null;
            for (SpiInfo spiInfo : input) {
                if (closestMinInfo == null || spiInfo.getVersionsMin() > closestMinInfo.getVersionsMin())
                    closestMinInfo = spiInfo;
            }

            if (logger.enabled)
                logger.trace_debug(2, "Closest min info is %s ", closestMinInfo);

            for (SpiInfo info : input) {
                if (info.getVersionsMin() == closestMinInfo.getVersionsMin())
                    res.add(info);
            }
            if (logger.enabled)
                logger.trace_debug(2, "The set of all close infos is %s ", res);
        }
        return res;
    }

}
