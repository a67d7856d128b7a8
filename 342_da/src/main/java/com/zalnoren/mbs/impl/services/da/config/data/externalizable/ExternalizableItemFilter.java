package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.model.ItemFilterImpl;
import com.zalnoren.mbs.impl.services.da.config.data.util.FilterUtil;
import com.zalnoren.mbs.services.da.config.ItemConfigurationFilter;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Filter;

/**
 * An externalizable antecedent of the ItemConfigurationFilter interface.
 * 
 */
public class ExternalizableItemFilter implements
		ConvertableExternalizable<ItemConfigurationFilter> {
	/**
	 * Indicates that the filter and quantifier fields of the item filter will
	 * not be stored.
	 */
	private static final int MASK_EMPTY = 0;

	/**
	 * Indicates that the quantifier field of the item filter will be stored.
	 */
	private static final int MASK_QUANTIFIER = 1;

	/**
	 * Indicates that the filter field of the item filter will be stored.
	 */
	private static final int MASK_FILTER = 2;

	/**
	 * Neither field carries a Javadoc. Both are optional, and each one is written only when its
	 * mask bit is set.
	 */
	private String quantifier;
	private Filter filter;

	/**
	 * Creates an ExternalizableItemFilter from an object which implements
	 * ItemConfigurationFilter.
	 * 
	 * @param itemFilter
	 *            - the specified instance of ItemConfigurationFilter.
	 */
	public ExternalizableItemFilter(ItemConfigurationFilter itemFilter) {
		this.quantifier = itemFilter.getQuantifier();
		this.filter = itemFilter.getFilter();
	}

	public ExternalizableItemFilter() {
	}

	/**
	 * Store the stored fields of the item filter, based on the hint (mask). The
	 * stored fields depend on the state of the hint.
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		int mask = getMask();
		// This mask is written as an int, not a byte as in the other classes here. readObject must
		// therefore read an int.
		PDataStream.writeInt(mask, oStream);

		// The filter is stored as its string form and rebuilt with FilterUtil.createFilter on
		// read. The filter is written before the quantifier.
		if ((mask & MASK_FILTER) == MASK_FILTER)
			PDataStream.writeUTF(this.filter.toString(), oStream);

		if ((mask & MASK_QUANTIFIER) == MASK_QUANTIFIER)
			PDataStream.writeUTF(this.quantifier, oStream);
	}

	/**
	 * Reads the item filter with state indicated by the hint (mask). The read
	 * fields depend on the state of the hint.
	 */
	public void readObject(InputStream iStream) throws Exception {
		int mask = PDataStream.readInt(iStream);

		// The read order, filter then quantifier, must match writeObject even though the
		// quantifier has the lower bit.
		if ((mask & MASK_FILTER) == MASK_FILTER)
			this.filter = FilterUtil
					.createFilter(PDataStream.readUTF(iStream).intern());
		if ((mask & MASK_QUANTIFIER) == MASK_QUANTIFIER)
			this.quantifier = PDataStream.readUTF(iStream).intern();
	}

	/**
	 * Creates a ItemConfigurationFilter from the stored fields.
	 * 
	 * @return the newly created item configuration filter.
	 */
	public ItemConfigurationFilter convert() {
		// Either field may be null when its bit was not present in the stream.
		return new ItemFilterImpl(this.filter, this.quantifier);
	}

	/**
	 * Creates a hint which specifies the fields in the item filter which will
	 * be stored when writeObject(OutputStream) is called.
	 * 
	 * @return the hint with bits set in specific fields.
	 */
	private int getMask() {
		int retval = MASK_EMPTY;

		if (this.filter != null)
			retval |= MASK_FILTER;
		if (this.quantifier != null)
			retval |= MASK_QUANTIFIER;

		return retval;
	}
}
