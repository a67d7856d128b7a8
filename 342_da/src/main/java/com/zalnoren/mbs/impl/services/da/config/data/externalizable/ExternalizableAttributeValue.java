/*
 * Serializes an attribute value, made of a wrapped Value and a list of class names, to and from a
 * stream, and rebuilds an AttributeValue from what was read. A leading mask byte records which of
 * the two parts follow, so absent parts take no space, and readObject must consume the parts in
 * the same order writeObject emits them.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.AttributeValueImpl;
import com.zalnoren.mbs.services.da.config.AttributeValue;
import com.zalnoren.mbs.services.da.config.Value;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ExternalizableAttributeValue implements ConvertableExternalizable<AttributeValue> {
	/**
	 * Bit flags for the mask byte: a value with both parts present writes 0x03, and one with
	 * neither writes 0x00.
	 */
	private static final byte MASK_EMPTY = (byte) 0x00;
	private static final byte MASK_VALUE = (byte) 0x01;
	private static final byte MASK_CLASSES = (byte) 0x02;
	
	private ExternalizableValue value;
	private List<String> classes;
	
	/**
	 * Leaves both fields null so that readObject can fill them from a stream.
	 */
	public ExternalizableAttributeValue() {
		
	}
	
	public ExternalizableAttributeValue(AttributeValue attributeValue) {
		this.value = new ExternalizableValue(attributeValue.getValue());
		this.classes = attributeValue.getClasses();
	}

	// writes value and full classes
	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		byte mask = getMask();
	    PDataStream.writeByte(mask, oStream);
	    
	    if ((mask & MASK_VALUE) == MASK_VALUE) {
	    	value.writeObject(oStream);
	    }
	    
	    if ((mask & MASK_CLASSES) == MASK_CLASSES) {
	    	ExternalizableUtil.writeStringCollection(classes, oStream);
	    }
	}
    
	// creates value and full classes
	@Override
	public void readObject(InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		
		if ((mask & MASK_VALUE) == MASK_VALUE) {
			value = new ExternalizableValue();
			value.readObject(iStream);
		}
		
		// getMask never writes an empty class list, so after a round trip it comes back as null
		// rather than empty, and convert passes that null on.
		if ((mask & MASK_CLASSES) == MASK_CLASSES) {
			classes = ExternalizableUtil.readStringCollection(new ArrayList<String>(10), iStream);
		}
	}

	@Override
	public AttributeValue convert() {
		Value convertedValue = null;
		if (value != null) {
			convertedValue = value.convert();
		}
		return new AttributeValueImpl(convertedValue, classes);
	}
	
	private byte getMask() {
		byte mask = MASK_EMPTY;
		if (value != null) {
			mask |= MASK_VALUE;
		}
		if (classes != null && !classes.isEmpty()) {
			mask |= MASK_CLASSES;
		}
		
		return mask;
	}
}
