/*
 * Writes a value to a KNX group address by sending a group value write frame through the DataLink.
 * The constructor checks its services and builds the datapoint type from the configured major and
 * minor numbers. It then reads the display and raw value ranges, parses the group address and
 * loads the value, which is either fixed in the configuration or read from a Variable item. In
 * variable mode the value is read again on every execute, while in fixed mode the DPT keeps the
 * value set at construction. Numeric values are scaled from the display range to the raw range
 * when both ranges are known.
 */
package com.welvera.domovea.automation.handler.core.action;

import com.welvera.domovea.automation.handler.type.action.KnxActionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.Creator;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTUtility;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.dpt.DatapointTypeMetadata;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;

public class KnxActionHandler extends AbstractActionHandler implements KnxActionConstants {

    private static final int UNICODE_SLASH = 0x002f;
    private static final char CHAR_DELIMITER_SLASH = (char) UNICODE_SLASH;
    private static final char CHAR_DELIMITER_POINT = '.';

    /**
     * KNX carries data of at most six bits inside the APCI octet, so such types send only the
     * first PDU byte.
     */
    private static final short MAX_LENGTH_FOR_SHORT_DATA = 6;

    private DataLink dataLink;

    private int groupAddress;

    private DPT dpt;

    /**
     * These are the bounds of the full major.minor type and of the major type alone, taken from
     * their metadata. Any of them may stay null when no metadata exists, and setValue then skips
     * scaling.
     */
    private Number minValueRaw;
    private Number maxValueRaw;
    private Number minValueDisplay;
    private Number maxValueDisplay;

    /**
     * When true, the value is fetched from the Variable item named by uidVariable instead of from
     * the fixed "value" key.
     */
    private boolean useVariable;
    private String uidVariable;

    private FunctionalItemAdminSpi functionalItemAdminSpi;
    private BundleContext bundleContext;

    public KnxActionHandler(Action action, DataLink dataLink, BundleContext bundleContext,
            FunctionalItemAdminSpi functionalItemAdminSpi) throws DPTException {
        super(action);

        if (dataLink == null)
            throw new IllegalArgumentException(getMessageForParameterNull("dataLink"));
        this.dataLink = dataLink;

        if (bundleContext == null)
            throw new IllegalArgumentException(getMessageForParameterNull("bundleContext"));
        this.bundleContext = bundleContext;

        if (functionalItemAdminSpi == null)
            throw new IllegalArgumentException(getMessageForParameterNull("functionalItemAdminSpi"));
        this.functionalItemAdminSpi = functionalItemAdminSpi;

        verifyConfigurationModule(action.getConfiguration());
    }

    /**
     * The order matters: the DPT must exist before initMinMaxValues runs and before verifyValue
     * stores a value into it. Creator.createDPT throws DPTException for types it can't build. Both
     * type numbers accept any Number, truncated by intValue.
     */
    private void verifyConfigurationModule(Configuration configuration) throws DPTException {
        if (configuration.get("majorDatapointType") == null)
            throw new IllegalArgumentException(getMessageForParameterNull("majorDatapointType"));
        int majorType = ((Number)configuration.get("majorDatapointType")).intValue(); 
        if (configuration.get("minorDatapointType") == null)
            throw new IllegalArgumentException(getMessageForParameterNull("minorDatapointType"));
        int minorType = ((Number)configuration.get("minorDatapointType")).intValue();

        this.dpt = Creator.createDPT(majorType, minorType);
        initMinMaxValues();

        String address = (String)configuration.get("address");
        if (address == null)
            throw new IllegalArgumentException(getMessageForParameterNull("address"));
        // An address containing a slash, such as "1/2/3", is split on slashes. Any other address,
        // such as "1.2.3", is split on points.
        groupAddress = getGroupAddress(address);

        this.useVariable = ConfigurationUtil.getBooleanProperty(configuration, false, "useVariable", false, getClass());
        this.verifyValue(configuration);
    }

    private void verifyValue(Configuration configuration) throws DPTException {
        if (!this.useVariable) {
            Object value = configuration.get("value");
            if (value == null)
                throw new IllegalArgumentException(getMessageForParameterNull("value"));
            this.setValue(value);
        }
        else {
            // In variable mode the variable is also read once here, so the DPT already holds a
            // value before the first execute if the item is available.
            if (configuration.get("uidVariable") == null)
                    throw new IllegalArgumentException(getMessageForParameterNull("uidVariable"));
            this.uidVariable = (String)configuration.get("uidVariable");
            this.setValueFromVariable();
        }
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> context) {
        boolean toExecute = true;

        // Reading the variable on each run picks up its current value. Only a DPTException from
        // storing that value cancels the send.
        if (this.useVariable) {
            try {
                this.setValueFromVariable();
            }
            catch (DPTException ex) {
                logger.error("KnxActionHandler : failed to send request to knx field bus. "
                        + "It is not possible to set the value from variable.", ex);
                toExecute = false;
            }
        }

        if (toExecute) {
            // A type whose PDU length is 1 bit goes in the short form. A 16-bit type exceeds six
            // bits, so the whole PDU array is sent.
            L_Data_cEMI frame = (this.dpt.getPDUBitsLength() <= MAX_LENGTH_FOR_SHORT_DATA)
                    ? MulticastService.A_GroupValue_Write(this.groupAddress, 1, this.dpt.getPDU()[0], false)
                    : MulticastService.A_GroupValue_Write(this.groupAddress, 1, this.dpt.getPDU(), false);
            try {
                // Send errors are logged and not rethrown, and the boolean result is only logged.
                boolean res = this.dataLink.dataRequest(frame);
                logger.info("dataRequest result : "+res);
            }
            catch (IOException | InterruptedException ex) {
                logger.error("KnxActionHandler : failed to send request to knx field bus.", ex);
            }
        }
        return null;
    }

    private void setValueFromVariable() throws DPTException {
        Object value = null;
        try {
            value = this.getValue(this.uidVariable);
        }
        catch (InvocationTargetException | InvalidSyntaxException ex) {
            logger.error("KnxActionHandler : failed to send request to knx field bus. "
                    + "It is not possible to get the value from variable '" + this.uidVariable + "'.", ex);
        }

        // If the lookup failed or returned null, setValue is skipped and the DPT keeps its
        // previous value, so execute still sends the last value.
        if (value != null) {
            this.setValue(value);
        }
    }

    /**
     * Returns null when no Variable item has this UID or the admin provides no invoker. Otherwise
     * it reads the item's "value" property through the invoker.
     */
    private Object getValue(String uid) throws InvalidSyntaxException, InvocationTargetException {
        Object result = null;
        Variable variable = FIUtils.getItemByUid(uid, Variable.class, this.bundleContext);
        FunctionalItemInvoker invoker = this.functionalItemAdminSpi.getInvoker();
        if (variable != null && invoker != null) {
            result = invoker.getProperty(variable, "value");
        }
        return result;
    }

    private static int getGroupAddress(String address) {
        // The slash takes precedence: an address containing both a slash and a point is split on
        // slashes.
        char delimiter = ((address.indexOf((char) UNICODE_SLASH)) != -1) ? CHAR_DELIMITER_SLASH : CHAR_DELIMITER_POINT;
        return KnxUtil.toAddress(address, delimiter);
    }

    /**
     * Scaling needs all four bounds and a parseable number, and the conversion goes through
     * DPTUtility.toRawValue. Otherwise the original object reaches setValueObject unchanged, so a
     * text value such as "on" is passed on as is.
     */
    private void setValue(Object value) throws DPTException {
        boolean valuesDisplayNotNull = ((minValueDisplay != null) && (maxValueDisplay != null));
        boolean valuesRawNotNull = ((minValueRaw != null) && (maxValueRaw != null));

        Number numValue = this.parseNumber(value.toString());
        if (numValue != null && valuesDisplayNotNull && valuesRawNotNull) {
            Object rawValue = DPTUtility.toRawValue(numValue, minValueRaw, maxValueRaw, minValueDisplay, maxValueDisplay);
            this.dpt.setValueObject(rawValue);
        }
        else {
            this.dpt.setValueObject(value);
        }
    }

    private Number parseNumber(String value) {
        try {
            // Parsing uses the root locale, so "1.5" reads the same whatever the default locale; a
            // partial parse such as "12abc" gives 12.
            return NumberFormat.getInstance(Locale.ROOT).parse(value);
        }
        catch (ParseException e) {
            // Returning null tells setValue to skip scaling.
            logger.debug("this value " + value + "is not a number.");
            return null;
        }
    }

    private void initMinMaxValues() {
        // Display bounds come from the exact major.minor type, while raw bounds come from the
        // major type alone.
        DatapointType datapointType = DatapointType.getDatapointType(this.dpt.getMajor(), this.dpt.getMinor());
        DatapointTypeMetadata metadata = (datapointType != null) ? DPTUtility.getMetadata(datapointType) : null;
        if (metadata != null) {
            this.minValueDisplay = metadata.getMinValue();
            this.maxValueDisplay = metadata.getMaxValue();
        }
        else {
            this.minValueDisplay = null;
            this.maxValueDisplay = null;
        }

        DatapointType datapointTypeRaw = DatapointType.getDatapointType(this.dpt.getMajor());
        DatapointTypeMetadata metadataRaw = (datapointTypeRaw != null) ? DPTUtility.getMetadata(datapointTypeRaw) : null;
        if (metadataRaw != null) {
            this.minValueRaw = metadataRaw.getMinValue();
            this.maxValueRaw = metadataRaw.getMaxValue();
        }
        else {
            this.minValueRaw = null;
            this.maxValueRaw = null;
        }
    }
}
