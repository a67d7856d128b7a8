/*
 * Pairs a MethodInternal with an int position; both are fixed at construction and only read
 * afterwards.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

public class MethodIndex {

	private MethodInternal method;
	private int index;


	public MethodIndex(MethodInternal method, int index) {
		this.method = method;
		this.index = index;
	}


	public MethodInternal getMethod() {
		return method;
	}

	public int getIndex() {
		return index;
	}
}
