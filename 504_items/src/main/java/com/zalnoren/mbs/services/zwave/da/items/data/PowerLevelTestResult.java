package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * <p>
 * PowerLevelTestResult represents information regarding 
 * the state of a Power Level test.
 * </p>
 * 
 */
@Version("1.0.0")
public final class PowerLevelTestResult {
	
	/** The test is failed. */
	public static final int ZW_TEST_FAILED = 0x00;
	
	/** The test is successed. */
	public static final int ZW_TEST_SUCCES = 0x01;
	
	/** The test is in progress. */
	public static final int ZW_TEST_INPROGRESS = 0x02;
	
	/** The id of the node that is tested. */
	private final int testNodeId;
	
	/** The success of the test. */
	private final int resultStatus;
	
	/** The number of the test frames successfully received by the test node. */
	private final int ackFramesCount;

	/**
	 * Constructs PowerLevelTestResult.
	 * 
	 * @param testNodeId test node id
	 * @param resultStatus test state
	 * @param ackFramesCount number of test frames successfully received by test node
	 */
	@Constructor({"testNodeId", "resultStatus", "ackFramesCount"})
	public PowerLevelTestResult(int testNodeId, int resultStatus, int ackFramesCount) {
		// No field is checked; resultStatus is expected to be one of the ZW_TEST_ constants.
		this.testNodeId = testNodeId;
		this.resultStatus = resultStatus;
		this.ackFramesCount = ackFramesCount;
	}

	/**
	 * Returns id of the tested node.
	 * 
	 * @return node id
	 */
	@Description("The NodeID on the node, which is under test.")
	public int getTestNodeId() {
		return testNodeId;
	}
	
	/**
	 * Returns state of the test.
	 * 
	 * @return test result
	 */
	@Description("The result of latest PowerLevel TestNode Set Command.")
	public int getResultStatus() {
		return resultStatus;
	}

	/**
	 * Returns number of frames received successfully by test node.
	 * 
	 * @return frames acknowledged
	 */
	@Description("The number of test frames transmitted, which the Test NodeID has acknowledged.")
	public int getAckFramesCount() {
		return ackFramesCount;
	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The fields are combined in the order ackFramesCount, resultStatus, testNodeId, starting
		// from 1, e.g. (1,1,5) gives ((31+1)*31+1)*31+5.
		result = prime * result + ackFramesCount;
		result = prime * result + resultStatus;
		result = prime * result + testNodeId;
		return result;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (!(obj instanceof PowerLevelTestResult)){
			return false;
		}
		PowerLevelTestResult other = (PowerLevelTestResult) obj;
		if (ackFramesCount != other.ackFramesCount){
			return false;
		}
		if (resultStatus != other.resultStatus){
			return false;
		}
		if (testNodeId != other.testNodeId){
			return false;
		}
		return true;
	}

}
