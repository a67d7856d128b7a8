/*
 * Keeps an input and an output list of connection codes, seeded from the constructor and extended
 * by complete without repeating codes already held.
 */
package com.welvera.easy.channel.model;

import java.util.ArrayList;
import java.util.List;

public class ConnectionCodesListsImpl implements ConnectionCodesLists {

	private final List<Integer> inputConnectionCodes = new ArrayList<>();
	private final List<Integer> outputConnectionCodes = new ArrayList<>();

	/**
	 * A null argument leaves that list empty; duplicates inside the given lists are copied as they
	 * are.
	 */
	public ConnectionCodesListsImpl(List<Integer> inputConnectionCodes, List<Integer> outputConnectionCodes) {
		if (inputConnectionCodes != null) {
			this.inputConnectionCodes.addAll(inputConnectionCodes);
		}
		if (outputConnectionCodes != null) {
			this.outputConnectionCodes.addAll(outputConnectionCodes);
		}
	}

	@Override
	public List<Integer> getInputConnectionCodes() {
		// Returns the internal list itself, so a caller's changes alter this object.
		return inputConnectionCodes;
	}

	@Override
	public List<Integer> getOutputConnectionCodes() {
		return outputConnectionCodes;
	}

	@Override
	public void complete(List<Integer> newInputConnectionCodes, List<Integer> newOutputConnectionCodes) {
		// Unlike the constructor, this does not skip null lists; each code is checked with a
		// linear contains.
		for (Integer inputCode : newInputConnectionCodes) {
			if (!inputConnectionCodes.contains(inputCode)) {
				inputConnectionCodes.add(inputCode);
			}
		}
		for (Integer outputCode : newOutputConnectionCodes) {
			if (!outputConnectionCodes.contains(outputCode)) {
				outputConnectionCodes.add(outputCode);
			}
		}
	}

}
