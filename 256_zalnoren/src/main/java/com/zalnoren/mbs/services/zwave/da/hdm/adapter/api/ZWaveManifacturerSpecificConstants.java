/*
 * Collects named int constants for product type ids, product ids and manufacturer ids. Because
 * this is an interface, every field is implicitly public static final. Each product constant's
 * suffix is the four hex digits of its value, so PRODUCT_TYPE_ID_0100 is 0x100, which is decimal
 * 256.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import org.osgi.annotation.versioning.ProviderType;

/**
 * In OSGi semantic versioning terms, ProviderType marks this as an interface that consumers use
 * but do not implement.
 */
@ProviderType
public interface ZWaveManifacturerSpecificConstants {

	/**
	 * Product type ids and product ids share values: 0x01, 0x0002 and 0x1000 appear in both
	 * groups. A value must therefore be compared with the constant of the right kind, because a
	 * numeric match alone does not show which kind was meant.
	 */
	public final static int	PRODUCT_TYPE_ID_0001	= 0x01;

	public final static int	PRODUCT_TYPE_ID_0003	= 0x03;

	public final static int	PRODUCT_TYPE_ID_8005	= 0x8005;

	public final static int	PRODUCT_TYPE_ID_0100	= 0x100;

	public final static int	PRODUCT_TYPE_ID_0014	= 0x14;

	public final static int	PRODUCT_TYPE_ID_0015	= 0x15;

	public final static int	PRODUCT_TYPE_ID_5002	= 0x5002;

	public final static int	PRODUCT_TYPE_ID_0002	= 0x0002;

	public final static int	PRODUCT_TYPE_ID_8001	= 0x8001;
	
	public final static int	PRODUCT_TYPE_ID_8201	= 0x8201;

	public final static int	PRODUCT_TYPE_ID_201B	= 0x201B;

	public final static int	PRODUCT_TYPE_ID_1000	= 0x1000;

	public final static int	PRODUCT_TYPE_ID_0901	= 0x0901;

	public final static int	PRODUCT_TYPE_ID_0D01	= 0x0D01;

	public final static int	PRODUCT_TYPE_ID_0904	= 0x0904;

	public final static int	PRODUCT_TYPE_ID_0101	= 0x0101;

	/**
	 * Product id constants follow the same naming rule: PRODUCT_ID_0016 is 0x16, which is decimal
	 * 22, and PRODUCT_ID_0000 is 0.
	 */
	public final static int	PRODUCT_ID_0003		= 0x0003;

	public final static int	PRODUCT_ID_0016		= 0x16;

	public final static int	PRODUCT_ID_8010		= 0x8010;

	public final static int	PRODUCT_ID_0001		= 0x0001;

	public final static int	PRODUCT_ID_0101		= 0x101;
	
	public final static int	PRODUCT_ID_0103		= 0x103;
	
	public final static int	PRODUCT_ID_0102		= 0x102;

	public final static int	PRODUCT_ID_0000		= 0x0000;

	public final static int	PRODUCT_ID_0002		= 0x0002;

	public final static int	PRODUCT_ID_0009			= 0x0009;

	public final static int	PRODUCT_ID_8020			= 0x8020;

	public final static int	PRODUCT_ID_8021			= 0x8021;

	public final static int	PRODUCT_ID_1B02			= 0x1B02;

	public final static int	PRODUCT_ID_0004			= 0x0004;
	
	public final static int	PRODUCT_ID_0026			= 0x0026;
	
	public final static int	PRODUCT_ID_0058			= 0x0058;

	public final static int	PRODUCT_ID_1000			= 0x1000;

	public final static int	PRODUCT_ID_6000			= 0x6000;

	public final static int	PRODUCT_ID_0082			= 0x0082;

	public final static int	PRODUCT_ID_0038			= 0x0038;

	public final static int	PRODUCT_ID_8377			= 0x8377;

	/**
	 * Manufacturer ids are written with up to eight hex digits, but the leading zeros do not
	 * change the value: 0x00000086 is decimal 134.
	 */
	public final static int	MANIFACTURER_ID_AEON			= 0x00000086;

	public final static int	MANIFACTURER_ID_DANFOSS		= 0x00000002;

	public final static int	MANIFACTURER_ID_DEVOLO					= 0x00000175;

	public final static int	MANIFACTURER_ID_DIGITAL_HOME_SYSTEMS	= 0x0000008a;

	public final static int	MANIFACTURER_ID_DUWI		= 0x00000064;

	public final static int	MANIFACTURER_ID_HOMESEER	= 0x0000001e;

	public final static int	MANIFACTURER_ID_MERTEN		= 0x0000007a;

	public final static int	MANIFACTURER_ID_RCS			= 0x00000010;

	public final static int	MANIFACTURER_ID_REMOTEC		= 0x00005254;

	public final static int	MANIFACTURER_ID_VISION		= 0x00000109;

	public final static int	MANIFACTURER_ID_ZWAVE_ME	= 0x00000115;

	public final static int	MANIFACTURER_ID_POPP		= 0x00000154;

	public final static int	MANIFACTURER_ID_NOD_ON		= 0x0000165;

	public final static int	MANIFACTURER_ID_FIBARO		= 0x0000010f;

}
