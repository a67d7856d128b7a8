package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.OperationDataImpl;
import com.zalnoren.mbs.services.da.config.OperationConfigurationData;
import com.zalnoren.mbs.services.da.config.Value;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The externalizable antecedent of the OperationConfigurationData interface.
 * 
 */
public class ExternalizableItemOperation implements
		ConvertableExternalizable<OperationConfigurationData> {

	/**
	 * Indicates that the params field of the item operation will not be
	 * stored.
	 */
	private static final byte MASK_EMPTY = 0x00; // 0

	/**
	 * Indicates that the params field of the item will be stored.
	 */
	private static final byte MASK_PARAMETERS = 0x01; // 1

	/**
	 * Stores the name of the item operation. [n bytes]
	 */
	private String name;

	/**
	 * List of the parameters of the operation. [n bytes]
	 */
	private List<ExternalizableValue> params;

	/**
	 * Creates an ExternalizableItemOperation object from object which implement
	 * OperationConfigurationData.
	 * 
	 * @param operationConfigurationData
	 *            - the specified instance of OperationConfigurationData.
	 */
	public ExternalizableItemOperation(
			OperationConfigurationData operationConfigurationData) {
		// An empty parameter list that is not null is still kept, and it is written as an empty
		// collection.
		this.name = operationConfigurationData.getName();
		List<Value> params = operationConfigurationData.getParameters();
		if (params != null)
			this.params = fillParameters(params);
	}

	public ExternalizableItemOperation() {

	}

	/**
	 * Stores all the stored fields in the external configuration. [n bytes]
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		// create mask
		byte mask = getMask();
		// write mask
		PDataStream.writeByte(mask, oStream);
		// The name is written no matter what the mask says, because no bit guards it. writeUTF
		// therefore sees a null name when the source name was null.
		PDataStream.writeUTF(this.name, oStream);
		if ((mask & MASK_PARAMETERS) == MASK_PARAMETERS)
			ExternalizableUtil.writeExternalizableCollection(this.params,
					oStream);
	}

	/**
	 * Reads all the stored fields in the external configuration indicated by
	 * the mask.
	 */
	public void readObject(InputStream iStream) throws Exception {
		// read mask
		byte mask = PDataStream.readByte(iStream);
		// The name is always read, to match the unconditional write. Only the parameters depend on
		// the mask.
		this.name = PDataStream.readUTF(iStream).intern();
		if ((mask & MASK_PARAMETERS) == MASK_PARAMETERS)
			this.params = ExternalizableUtil.readExternalizableCollection(
					new ArrayList<ExternalizableValue>(10), ExternalizableValueFactory.getInstance(),
					iStream);
	}

	/**
	 * Creates OperationConfigurationData from the stored fields.
	 * 
	 */
	public OperationConfigurationData convert() {
		// A null parameter list becomes an empty list, so OperationDataImpl never receives null
		// parameters.
		List<Value> tempParams = CommonUtility.emptyList();
		if (params != null)
			tempParams = ExternalizableUtil.convertCollection(
					new ArrayList<Value>(params.size()), params);
			
		return new OperationDataImpl(name, tempParams);
	}

	/**
	 * Create a hint which specifies the fields in the configuration which will
	 * be stored when writeObject(OutputStream) is called.
	 * 
	 * @return the hint with bits set in specific fields.
	 */
	private byte getMask() {
		byte retval = MASK_EMPTY;
		if (this.params != null)
			retval |= MASK_PARAMETERS;
		return retval;
	}

	/**
	 * Creates a collection of externalizable and ready to be persisted
	 * parameters.
	 * 
	 * @param parameters
	 *            - the parameters to be converted.
	 * 
	 * @return the collection of the converted parameters.
	 */
	private static List<ExternalizableValue> fillParameters(
			List<Value> parameters) {
		int size = parameters.size();
		List<ExternalizableValue> retval = new ArrayList<ExternalizableValue>(
				size);
		for (int i = 0; i < size; i++)
			retval.add(new ExternalizableValue(parameters.get(i)));
		return retval;
	}
}
