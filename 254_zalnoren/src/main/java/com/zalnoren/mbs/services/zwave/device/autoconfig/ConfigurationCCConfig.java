package com.zalnoren.mbs.services.zwave.device.autoconfig;

/**
 * This class represents auto configuration for any device specific parameter which can be configured. 
 * A device configuration should define all its configuration parameters in order to prevent changing them manually.
 * 
 * @see ZWaveDeviceConfigurationProvider
 * @see ZWaveDeviceConfigurator
 * 
 * @see ZWaveCommandClassConfig
 * @see ConfigurationCCAssociation
 * @see ConfigurationCCWakeUp
 *
 */
public class ConfigurationCCConfig extends ZWaveCommandClassConfig {

    /**
     * Represents a configuration parameter for Z-Wave device.
     * <p> 
     * The list with configuration vars should define all configuration parameters from the docs for the devices in order to have a correct configuration.
     * It should use description about the devices' configuration parameters.
     *<p>
     * Example of using ConfigVar with parameter not exceeding 255 range (which is usual):
     * <br>
     * 	ConfigVar [] configVars = {
     * <br>
     * 		new ConfigVar(1, 1, 0, true),
     * <br>
     * 		new ConfigVar(2, 1, 1, false)
     * <br>
     * }:
     * <br>
     * <b>varId</b> -> parameter 1 has a value 0 (1 byte param)
     * <br>
     * <b>varId</b> -> parameter 2 has a value 1 (1 byte param)
     * <br>
     * from the configuration docs.
     * The indexing should be correct - f.e. counting of id's should not start from zero
     *
     * <p>  
     * Example of using ConfigVar with parameter exceeding 255:
     * <br>
     *  	ConfigVar configVar = new ConfigVar(2, 2, 256, false)
     * <br>
     * <b>varId</b> -> parameter 2 has a value 256 (2 byte param)
     * <br>  		
     * from configuration docs
     * 
     * <p>
     * Example of using ConfigVar (can be considered as enumeration) with parameter exceeding 255:
     * <br>
     * 	ConfigVar [] configVars = {
     * <br>
     * 			new ConfigVar(1, 2, 255, false),
     * <br>
     * 			new ConfigVar(1, 2, 25400, false),
     * <br>
     * 			new ConfigVar(1, 2, 40599, false)
     * <br>
     *  }:
     * <br> 
     * <b>varId</b> -> parameter 1 has a value 255 (2 byte param)
     * <br>
     * <b>varId</b> -> parameter 1 has a value 25400 (2 byte param)
     * <br>
     * <b>varId</b> -> parameter 1 has a value 40599 (2 byte param)
     * <br>
     * from the configuration docs.
     *
     */
    public static class ConfigVar {
        
        /**
         * The parameter number provided from the configuration docs
         *
         * @see ConfigVar
         */
        public final int varId;

        /**
         * The length of the parameter's value which a device accepts (the specific value for the specific parameter)
         * Can be 1 2 or 4 bytes long values.
         *
         * @see ConfigVar
         */
        public final int varLen;

        /**
         * The configuration parameter's value from the configuration docs for the devices
         *
         * @see ConfigVar
         */
        public final int value;

        /**
         * True on setting the device's configuration parameter to the default value from the device's configuration docs.
         * False on changing the parameter's value by 'value' parameter. 
         * <p>
         * If setting setDefault to true, the value param is insignificant, so use arbitrary value - usually zero.
         *
         * @see ConfigVar
         */
        public final boolean setDefault;
        
        /**
         * Creates new ConfigVar object with <code>varId</code> (parameter number), <code>varLen</code> (of the param's value)
         * and <code>value</code> of the param (from the device's config docs).
         * 
         * @param varId 			 	the parameter's number
         * @param varLen 	 	the paramter's length
         * @param value 	 	the param's value
         * @param setDefault	indicates whether the param's value should be changed by the value or the default one
         * 
         * @see ConfigVar
         */
        public ConfigVar(int varId, int varLen, int value, boolean setDefault) {
            // Values are stored unchecked: varLen is meant to be 1, 2 or 4 and value must fit in
            // that many bytes, for example 256 needs varLen 2.
            this.varId = varId;
            this.varLen = varLen;
            // With setDefault true this value is ignored, so zero is the usual filler.
            this.value = value;
            // Nothing here rejects a varId of zero or a varLen other than 1, 2 or 4; a bad entry
            // passes through to whatever applies it.
            this.setDefault = setDefault;
        }
    }

    /**
     * The array of configuration vars which should be set for the device.
     * The list should define all configuration parameters from the configuration docs for the devices to have correct configuration.
     * 
     * @see #ConfigurationCCConfig(ConfigVar[])
     */
    public final ConfigVar[] vars;

    /**
     * Constructs ConfigurationCCConfig object for configuring the devices' parameters.
     * The configuration should define all its configuration parameters in order to prevent changing them manually.
     * 
     * @param vars 	the device parameters to be configured
     */
    public ConfigurationCCConfig(ConfigVar[] vars) {
        // 112 is the Configuration command class id
        super(112);
        // The array is kept as passed, not copied. Its entries are applied per parameter, so a
        // device needing every parameter fixed must list each one, including repeated varIds when
        // one parameter takes several values.
        this.vars = vars;
    }

}
