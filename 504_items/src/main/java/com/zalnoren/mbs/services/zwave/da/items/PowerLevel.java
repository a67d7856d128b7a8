package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.PowerLevelTestResult;
import com.zalnoren.mbs.services.zwave.da.items.data.PowerLevelValue;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provider type: clients use this interface but only the provider implements it, so adding methods
 * does not break callers.
 */
@Item
@Name("Z-Wave Power Level")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Power Level Command Class.")
@ProviderType
public interface PowerLevel extends FunctionalItem {

    /**
     * @return the power level percentage currently set.
     * @throws IOException
     */
    PowerLevelValue getValue() throws IOException;

    /**
     * RWE means read, write and eventing; getValue and setValue below serve this property.
     */
    @Property(access = "RWE")
    @Description(value = "The power level value.")
    String PROPERTY_VALUE = "value";

    /**
     * Changes the power level percentage of the node.
     * 
     * @param value
     *            the specified power level percentage.
     * @throws IOException
     */
    void setValue(PowerLevelValue value) throws IOException;

    /**
     * Initiates a transmission of a number of test frames to the specified node with the RF power level specified.
     * 
     * @param testNodeId
     *            the testNodeId argument specifies the nodeID that should receive the transmitted test frames.
     * @param powerLevel
     *            the power level to use in the test frame transmission.
     * @param frameCount
     *            the number of test frames to transmit to the test node.
     * @throws IOException
     */
    @Operation
    @Description(value = "Initiates a transmission of a number of test frames to the specified node with the RF power level specified.")
    void startTest(@Description(value = "The test nodeID that should receive the transmitted test frames.") int testNodeId,
	    @Description(value = "The power level to use in the test frame transmission.") Level powerLevel,
	    @Description(value = "The number of test frames to transmit to the test node.") int frameCount) throws IOException;

    /**
     * Requests for the result of the latest test frames transmission to a node.
     * 
     * @return the result of the previous test transmission of test frames from this node to the specified node.
     * @throws IOException
     */
    @Operation
    @Description(value = "Requests for the result of the latest test frames transmission to a node.")
    PowerLevelTestResult getLatestTestResult() throws IOException;

    /**
     * Enum for power level.
     */
    enum Level {

	/**
	 * The codes run 0x00 to 0x09 in declaration order, so value() equals ordinal() today; keep
	 * that in mind before reordering or inserting constants.
	 */
	NORMAL_POWER(0x00), MINUS_1_DBM(0x01), MINUS_2_DBM(0x02), MINUS_3_DBM(0x03), MINUS_4_DBM(0x04), MINUS_5_DBM(0x05), MINUS_6_DBM(
		0x06), MINUS_7_DBM(0x07), MINUS_8_DBM(0x08), MINUS_9_DBM(0x09);

	/**
	 * Set only by the constructor; each constant's code is fixed at creation.
	 */
	private int value;

	public int value() {
	    return value;
	}

	private Level(int value) {
	    this.value = value;
	}
    }
}
