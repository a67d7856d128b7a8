package com.welvera.easy.address.constants;

import com.welvera.easy.address.model.IndividualAddress;

/**
 * IndividualAddressConstants constants bounds of the logical unique address for
 * every device connected on the easy Bus.
 *
 */
public final class IndividualAddressConstants {

    /*
     * IA address for RF temp product
     */
    public static final Integer LOWER_BOUND_TEMP_RF = 1281; // 0x501
    /**
     * The last usable RF temp address sits one below the factory address, so 0x5FF is never handed
     * out from this range.
     */
    public static final Integer UPPER_BOUND_TEMP_RF = 1534; // 0x5FE
    public static final Integer RF_PRODUCT_FACTORY_ADRESS = 1535; // 0x5FF

    /*
     * IA address for RF product
     */
    public static final Integer LOWER_BOUND_RF = 5377; // 0x1501
    /**
     * RF range 0x1501..0x15FE lies in the same line as the coupler at 0x1500, which is never
     * inside the range.
     */
    public static final Integer UPPER_BOUND_RF = 5630; // 0x15FE
    public static final Integer FACTORY_ADRESS_RF = 5631; // 0X15FF

    /*
     * IA address for TP product
     */
    public static final Integer LOWER_BOUND_TP = 513; // 0x0201
    /**
     * TP bounds are checked by getMedia; 0x2FF, the factory address, falls outside the range and
     * yields TP only by being excluded.
     */
    public static final Integer UPPER_BOUND_TP = 766; // 0x2FE
    public static final Integer FACTORY_ADRESS_TP = 767; // 0X2FF

    /*
     * IA address for TR131 coupleur rf
     */
    public static final Integer TR131_INDIVIDUAL_ADRESS = 5376; // 0x1500

    /** Some useful values of IndividualAddress */
    public static final IndividualAddress RF_FACTORY_ADDRESS = new IndividualAddress(RF_PRODUCT_FACTORY_ADRESS);

    /**
     * Shared instance whose getBytes returns its live array, so writing to those bytes changes the
     * constant for every user.
     */
    public static final IndividualAddress TP_FACTORY_ADDRESS = new IndividualAddress(FACTORY_ADRESS_TP);

    public static final IndividualAddress UPPER_BOUND_TP_ADDRESS = new IndividualAddress(UPPER_BOUND_TP);

    public static final IndividualAddress COUPL_ADDRESS = new IndividualAddress(TR131_INDIVIDUAL_ADRESS);

    private IndividualAddressConstants() {

    }
}
