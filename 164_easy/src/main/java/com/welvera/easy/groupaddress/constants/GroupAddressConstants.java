package com.welvera.easy.groupaddress.constants;

import com.welvera.easy.address.constants.IndividualAddressConstants;

public final class GroupAddressConstants {

    private GroupAddressConstants() {
    }

    /**
     * Bounds below are inclusive ranges of 16-bit group addresses per medium and mode.
     */
    public static final Integer LOWER_BOUND_TP_EASY_MODE = 0xC400;

    public static final Integer UPPER_BOUND_TP_EASY_MODE = 0xDFFF;

    public static final Integer LOWER_BOUND_TP_ETS_MODE = 0x5400;

    public static final Integer UPPER_BOUND_TP_ETS_MODE = 0x6FFF;

    public static final Integer LOWER_BOUND_RF_EASY_MODE = 0xE000;

    public static final Integer UPPER_BOUND_RF_EASY_MODE = 0xEFFF;

    public static final Integer LOWER_BOUND_RF_ETS_MODE = 0x7000;

    public static final Integer UPPER_BOUND_RF_ETS_MODE = 0x7FFF;

    public static final Integer LOWER_BOUND_SUPERVISION = 0x1400;

    public static final Integer UPPER_BOUND_SUPERVISION = 0x2FFF;

    public static final Integer LOWER_BOUND_GROUP_SUPERVISION = 0x3000;

    /**
     * Unlike other ranges this upper bound ends on a round value rather than ...FFF.
     */
    public static final Integer UPPER_BOUND_GROUP_SUPERVISION = 0x3400;

    /**
     * The rf wiser sec translation is the rf group address + 0x400 (1024)
     */
    public static final int RF_SEC_GROUP_ADDRESS_ADD = 0x0400;

    /**
     * Upper bound of RF broadcast group address for wiser protocol
     */
    public static final int RF_SEC_GROUP_ADDRESS_MAX = 0x0FFF;

    /**
     * The default TP group address for localization mode.
     */
    public static final int LOCALIZATION_MODE_GROUP_ADDRESS = 0xC000;
    
    /**
     * The default TP group address for channel activation.
     */
     public static final int CHANNEL_ACTIVATION_GROUP_ADDRESS = 0xC0FF;

    /**
     * Lower bound of the group addresses unique for each product.
     */
    public static final int CHANNEL_ACTIVATION_INDIVIDUAL_GROUP_ADDRESS_LOWER_BOUND = 0xC001;
   
    /**
     * Together with the lower bound this leaves 0xC000 and 0xC0FF for the shared addresses above.
     */
    public static final int CHANNEL_ACTIVATION_INDIVIDUAL_GROUP_ADDRESS_UPPER_BOUND = 0xC0FE;
    
    public static final int LOCALIZATION_MODE_INDIVIDUAL_GROUP_ADDRESS_LOWER_BOUND = 0xC101;

    /**
     * Leaves 0xC100 and 0xC1FF outside the per-product localization range.
     */
    public static final int LOCALIZATION_MODE_INDIVIDUAL_GROUP_ADDRESS_UPPER_BOUND = 0xC1FE;

    /* ONLY FOR Auto Links Configuration */
    public static final int AUTO_LINKS_GROUP_ADDRESS_LOWER_BOUND = 0xF000;

    public static final int AUTO_LINKS_GROUP_ADDRESS_UPPER_BOUND = 0xF0FF;

    /**
     * Shared mutable array: any writer changes it for every user.
     */
    public static final byte[] EMPTY_SERIAL_NUMBER = new byte[] { 0, 0, 0, 0, 0, 0 };

    // JSON Properties
    public static final String GROUPADDRESS_SERIAL_NUMBER = "serialNumber";
    
    public static final String GROUPADDRESS_TYPE = "type";
    
    public static final String RF_GROUPADDRESS = "rfGroupAddress";
    
    public static final String TP_GROUPADDRESS = "tpGroupAddress";
    
    /**
     * Twelve hex digits, a colon, then four hex digits; the "|" inside the brackets also matches a
     * literal pipe.
     */
    public static final String REG_EXP_EXTENDED_GROUP_ADDRESS = "([0-9|A-F]{12}):([0-9|A-F]{4})";

    /**
     * Returns the default Tp group address of the Localization Mode Perso.
     *
     * @param tpIndividualAddress the tp individual address of the Channel Controller in integer representation
     */
    public static int getLocalizationModePersoGroupAddress(int tpIndividualAddress) {
        // Offsets the individual address from the TP lower bound: an address 5 above that bound
        // gives 0xC101 + 5 = 0xC106. No range check, so addresses far from the bound fall outside
        // 0xC101..0xC1FE.
        return GroupAddressConstants.LOCALIZATION_MODE_INDIVIDUAL_GROUP_ADDRESS_LOWER_BOUND + tpIndividualAddress
                - IndividualAddressConstants.LOWER_BOUND_TP.intValue();
    }

}
