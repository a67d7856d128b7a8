/*
 * Builds a CouplerConfiguration from a parsed TXH installation: its pin code, its domain address,
 * the coupler serial number and a map from RF extended group addresses to TP group addresses. map
 * picks the way translations are built from the installation's major version. Above 3, it reads
 * the V4 translation table. Otherwise it merges translations built from the translation handlings
 * with those built from the translation filters. All builders write into one HashMap, so a later
 * put with a key equal to an earlier one replaces that entry.
 */
package com.welvera.knxng.mapping.mapper.impl;

import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.hg.osgi.fwk.parsing.txh.entity.TxhCouplerInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallationInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProduct;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslationHandling;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslationV4;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TxhCouplerMapper
 */
public class TxhCouplerMapper {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Product id marking a V4 translation of the coupler itself; such entries take the coupler's
     * serial number instead of looking up a product.
     */
    private static final int COUPLER_ID = 0xfffe;
    /**
     * Product id of an unused V4 table entry; setTranslationV4 skips such entries.
     */
    private static final int INVALID_PRODUCT_ID = 0xffff;

    /**
     * Map a txhInstallation to DAO objects
     * 
     * @return the CouplerConfiguration a a DAO object
     */
    public CouplerConfiguration map(TxhInstallation txhInstallation) {

        TxhInstallationInfo installationInfo = txhInstallation.getInstallationInfo();

        byte[] pinCode = installationInfo.getPinCode();
        byte[] domainAddress = installationInfo.getDomainAddress();

        Map<ExtendedGroupAddress, GroupAddress> translations=null;

        TxhCouplerInfo txhCouplerInfo = txhInstallation.getCouplerInfo();

        SerialNumber couplerSerialNumber = new SerialNumber(txhCouplerInfo.getCoupler().getSerialNumber());

        // major version is located in the higher byte
        if((txhInstallation.getInstallationInfo().getVersion() >> 8) > 3) {
	        // Example: a version of 0x0401 shifts to 4 and takes this branch, while 0x0302 shifts
	        // to 3 and takes the V3 branch.
	        translations = new HashMap<ExtendedGroupAddress, GroupAddress>();
	        setTranslationV4(txhInstallation, translations, txhCouplerInfo);
        } else {
        	translations = getTranslationV3(txhCouplerInfo);
        }
        return new CouplerConfiguration(pinCode, domainAddress, translations, couplerSerialNumber);
    }


    /**
     * Build the translations of a version 3 installation
     * 
     * @param txhCouplerInfo
     *            the TXH coupler information
     * @return the translations, RF addresses to TP addresses
     */
    private Map<ExtendedGroupAddress, GroupAddress> getTranslationV3(
			TxhCouplerInfo txhCouplerInfo) {

        Map<ExtendedGroupAddress, GroupAddress> translations = new HashMap<ExtendedGroupAddress, GroupAddress>();

        // Handling-based entries go in first, so any filter entry added next with an equal key
        // replaces them.
        getRfToTpTranslationsV3(txhCouplerInfo, translations);

        getTpToRfTranslationsV3(txhCouplerInfo, translations);
        
        return translations;
	}

	/**
     * Add the translations defined by the translation filters
     * 
     * @param txhCouplerInfo
     * @param translations
     */
    private void getTpToRfTranslationsV3(TxhCouplerInfo txhCouplerInfo, Map<ExtendedGroupAddress, GroupAddress> translations) {
        // Returns with the map unchanged if any part is missing. Addr is indexed with positions
        // taken from nbLink, so it needs at least as many entries.
        if ((txhCouplerInfo == null) || (txhCouplerInfo.getTranslationFilters() == null) || (txhCouplerInfo.getTranslationFilters().getNbLink() == null) || (txhCouplerInfo.getTranslationFilters().getAddr() == null))
            return;
        for (int translationPos = 0; translationPos < txhCouplerInfo.getTranslationFilters().getNbLink().length; translationPos++) {

            short linkCount = txhCouplerInfo.getTranslationFilters().getNbLink()[translationPos];

            if (linkCount > 0) {
                short tpAddressValue = txhCouplerInfo.getTranslationFilters().getAddr()[translationPos];
                // The RF address reuses the TP value together with the coupler serial number, so
                // each active filter maps an address to the same number on both sides.
                ExtendedGroupAddress rfAddress = new ExtendedGroupAddress(tpAddressValue, new SerialNumber(txhCouplerInfo.getCoupler().getSerialNumber()));
                translations.put(rfAddress, new GroupAddress(tpAddressValue));
            }
        }
    }

    /**
     * Add the TXH translations of the handlings having links
     * 
     * @param txhCouplerInfo
     *            : the TXH information
     * @param translations
     *            the map receiving the translations
     */
    private void getRfToTpTranslationsV3(TxhCouplerInfo txhCouplerInfo, Map<ExtendedGroupAddress, GroupAddress> translations) {
        if ((txhCouplerInfo == null) || (txhCouplerInfo.getTranslationHandlings() == null) || (txhCouplerInfo.getTranslations() == null))
            return;

        for (int translationPos = 0; translationPos < txhCouplerInfo.getTranslationHandlings().length; translationPos++) {
            TxhTranslationHandling txhTranslationHandling = txhCouplerInfo.getTranslationHandlings()[translationPos];

            // Only handlings with a positive link count produce entries. The same position indexes
            // getTranslations and becomes the low part of each TP address.
            if (txhTranslationHandling.getNbLink() > 0)
                addRfToTpTranslationV3(txhCouplerInfo, translations, translationPos);
        }
    }

    private void addRfToTpTranslationV3(TxhCouplerInfo txhCouplerInfo, Map<ExtendedGroupAddress, GroupAddress> translations, int translationPos) {
        TxhTranslation txhTranslation = txhCouplerInfo.getTranslations()[translationPos];
        // Each bank covers 16 RF addresses: bank b yields 16b to 16b+15. Address 0, from bank 0
        // and number 0, is skipped by the check below.
        for (byte translationNb = 0; translationNb < 0x10; translationNb++) {
            int rfAddressValue = (16 * txhTranslation.getBank()) + translationNb;
            if (rfAddressValue > 0) {
                ExtendedGroupAddress rfAddress = new ExtendedGroupAddress(rfAddressValue, new SerialNumber(txhTranslation.getSerialNumber()));
                // The TP address is 0x7000 plus the coupler number shifted by 6, the translation
                // number shifted by 8 and the handling position. For example, coupler 1, number 2
                // and position 3 give 0x7000+0x40+0x200+3 = 0x7243. Compound += narrows each sum
                // to short, so totals past 0x7FFF wrap to negative values.
                short tpAddressValue = 0x7000;
                tpAddressValue += (txhCouplerInfo.getCoupler().getCouplerNumber() << 6);
                tpAddressValue += (translationNb << 8);
                tpAddressValue += translationPos;
                if (tpAddressValue != 0) {
                    translations.put(rfAddress, new GroupAddress(tpAddressValue));
                }
            }
        }
    }
    
    /**
     * Add the TXH translations of a version 4 installation
     * 
     * @param txhInstallation
     *            the TXH installation
     * @param translations
     *            the map receiving the translations
     * @param info
     *            : the TXH coupler information
     */
    private void setTranslationV4(TxhInstallation txhInstallation, Map<ExtendedGroupAddress, GroupAddress> translations, TxhCouplerInfo info) {
        // Entries are kept only if their product id is not the unused marker and both their RF and
        // TP addresses are non-zero.
        for(TxhTranslationV4 txhTranslation : info.getTranslationTableV4()) {
        	int productIndex = txhTranslation.getProductId();
        	if(productIndex != INVALID_PRODUCT_ID && txhTranslation.getRFAddress() != 0 && txhTranslation.getTPAddress() != 0) {
            	ExtendedGroupAddress rfGroupAddress = null;

            	// addresses with products id fffe are translations concerning the coupler self
            	if(productIndex != COUPLER_ID) { 
                	// The range check keeps the array access in bounds. An out-of-range id is
                	// logged and its entry dropped, because rfGroupAddress stays null.
                	if(productIndex >= 0 && productIndex < txhInstallation.getProductInfo().getProducts().length) {
            			TxhProduct txhProduct = txhInstallation.getProductInfo().getProducts()[txhTranslation.getProductId()];
	            		byte[] serialNumber = txhProduct.getSerialNumber();
	            		rfGroupAddress = new ExtendedGroupAddress(txhTranslation.getRFAddress(), new SerialNumber(serialNumber));
	            	} else {
	            		logger.error("the product with index {} is not in the array txhProducts", productIndex);
	            	}
                } else {
            		// Coupler-self entries pair the RF address with the coupler's own serial
            		// number.
            		rfGroupAddress = new ExtendedGroupAddress(txhTranslation.getRFAddress(), new SerialNumber(info.getCoupler().getSerialNumber()));
                }
	            // Null here means the product index was out of range, so nothing is added.
	            if(rfGroupAddress != null)
	            	translations.put(rfGroupAddress , new GroupAddress(txhTranslation.getTPAddress()));
            	
            }
        }
    }


}
