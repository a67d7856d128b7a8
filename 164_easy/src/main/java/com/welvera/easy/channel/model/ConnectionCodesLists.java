package com.welvera.easy.channel.model;

import java.util.List;

public interface ConnectionCodesLists {

	/** List of all input DP codes */
	List<Integer> getInputConnectionCodes();

	/** List of all output DP codes */
	List<Integer> getOutputConnectionCodes();

	/**
	 * Merges newly read codes into the existing lists without adding duplicates.
	 */
	void complete(List<Integer> readInputConnectionCodes, List<Integer> readOutputConnectionCodes);

}
