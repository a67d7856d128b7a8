package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for EN50523 Appliance Identification cluster metadata
 */
@ProviderType
public interface EN50523ApplianceIdentification {
	
	/**	 Cluster id - 0x0b00 */
	int ID = 0x0b00;
	
	/** Supported Info Prfl Uns64 Attribute - 0x0000 */
	int BASIC_IDENTIFICATION = 0x0000;
	
	/** IsSigned Supported Info Prfl Str16 Attribute - 0x0010 */
	int COMPANY_NAME = 0x0010;
	
	/** Supported Info Prfl Uns16 Attribute - 0x0011 */
	int COMPANY_ID = 0x0011;
	
	/** IsSigned Supported Info Prfl Str16 Attribute - 0x0012 */
	int BRAND_NAME = 0x0012;
	
	/** Supported Info Prfl Uns16 Attribute - 0x0013 */
	int BRAND_ID = 0x0013;
	
	/** IsSigned Supported Info Prfl Str16 Attribute - 0x0014 */
	int MODEL = 0x0014;
	
	/** IsSigned Supported Info Prfl Str16 Attribute - 0x0015 */
	int PART_NUMBER = 0x0015;
	
	/** IsSigned Supported Info Prfl Str3 Attribute - 0x0016 */
	int PRODUCT_REVISION = 0x0016;
	
	/** IsSigned Supported Info Prfl Str6 Attribute - 0x0017 */
	int SOFTWARE_REVISION = 0x0017;
	
	/** IsSigned Supported Info Prfl Str16 Attribute - 0x0018 */
	int PRODUCT_TYPE_NAME = 0x0018;
	
	/** Supported Info Prfl Uns8 Attribute - 0x0019 */
	int PRODUCT_TYPE_ID = 0x0019;
	
	/** Supported Info Prfl Uns8 Attribute - 0x001a */
	int CECED_SPECIFICATION_VERSION = 0x001a;

}
