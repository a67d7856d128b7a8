/*
 * A single factory hands out blank ExternalizableAttributeValue objects and arrays of them through
 * the InstanceFactory interface, so generic code can create elements and then fill them with
 * readObject.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.InstanceFactory;

public class ExternalizableAttributeValueFactory implements InstanceFactory<ExternalizableAttributeValue> {
	private static ExternalizableAttributeValueFactory INSTANCE = null;
	
	private ExternalizableAttributeValueFactory() {
	}
	
	public static ExternalizableAttributeValueFactory getInstance() {
		// The instance is built on the first call and the same one is returned afterwards.
		if (INSTANCE == null) {
			INSTANCE = new ExternalizableAttributeValueFactory();
		}
		
		return INSTANCE;
	}
	@Override
	public ExternalizableAttributeValue newInstance() {
		return new ExternalizableAttributeValue();
	}

	@Override
	public ExternalizableAttributeValue[] newArray(int size) {
		return new ExternalizableAttributeValue[size];
	}
}
