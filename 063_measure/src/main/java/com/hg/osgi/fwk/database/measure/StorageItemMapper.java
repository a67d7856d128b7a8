/*
 * Translates between measure items and storage items in both directions, one item or a whole list
 * at a time. convertTo picks the storage type from the runtime class of the measure item.
 * convertFrom picks the branch from the given MeasureType and then checks the storage item's
 * class. Both directions carry over id, begin date and end date, and map values are copied into a
 * new HashMap. A combination that matches no branch yields null instead of an exception, and the
 * list variants keep such nulls at the same index.
 */
package com.hg.osgi.fwk.database.measure;

import com.hg.osgi.fwk.database.data.BoolMeasureItem;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IndexMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.JsonMeasureItem;
import com.hg.osgi.fwk.database.data.MapMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;
import com.hg.osgi.fwk.database.storage.items.BoolStorageItem;
import com.hg.osgi.fwk.database.storage.items.MapStorageItem;
import com.hg.osgi.fwk.database.storage.items.MultiNumericStorageItem;
import com.hg.osgi.fwk.database.storage.items.NumericStorageItem;
import com.hg.osgi.fwk.database.storage.items.StorageItem;
import com.hg.osgi.fwk.database.storage.items.StringStorageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper used for MeasureItem<-->StorageItems or StorageItem<-->MeasureItem 
 */
public class StorageItemMapper {
	
	/**
	 * Used only by convertFrom, to report an unsupported measure type at debug level.
	 */
	static Logger LOGGER = LoggerFactory.getLogger(StorageItemMapper.class);


	/**
	 * Private constructor
	 */
	private StorageItemMapper() {
	}
	
	
	/**
	 * Converts the given MeasureItem into a StorageItem
	 * 
	 * @param measureItem The MeasureItem to convert
	 * 
	 * @return The converted StorageItem.
	 */
	public static StorageItem convertTo(MeasureItem measureItem) {
		
		// Stays null when no branch below matches, including a null measureItem, since instanceof
		// is false for null.
		StorageItem storageItem = null;
		
		if (measureItem instanceof BoolMeasureItem ) {
			storageItem = new BoolStorageItem( measureItem.getId(), measureItem.getBeginDate(), measureItem.getEndDate(), ((BoolMeasureItem)measureItem).getValue() );
		} else if (measureItem instanceof DoubleMeasureItem) {
			storageItem = new NumericStorageItem( measureItem.getId(), measureItem.getBeginDate(), measureItem.getEndDate(), ((DoubleMeasureItem)measureItem).getValue() );
		} else if (measureItem instanceof IndexMeasureItem) {
			// Copies the index map so the storage item does not share the measure item's map
			// instance; a null map makes the HashMap constructor throw.
			Map<Integer, Double> indexes = new HashMap<>(((IndexMeasureItem)measureItem).getValue());
			storageItem = new MultiNumericStorageItem( measureItem.getId(), measureItem.getBeginDate(), measureItem.getEndDate(), indexes);
		} else if (measureItem instanceof IntegerMeasureItem) {
			// Integers are stored as doubles; a null value is kept as null.
			Double val = ((IntegerMeasureItem)measureItem).getValue()!=null?Double.valueOf(((IntegerMeasureItem)measureItem).getValue().doubleValue()):null;
			// Both DoubleMeasureItem and IntegerMeasureItem become a NumericStorageItem, so the
			// stored item no longer records which one it came from; the MeasureType later passed
			// to convertFrom decides that.
			storageItem = new NumericStorageItem( measureItem.getId(), measureItem.getBeginDate(), measureItem.getEndDate(), val );
		} else if (measureItem instanceof JsonMeasureItem) {
			storageItem = new StringStorageItem( measureItem.getId(), measureItem.getBeginDate(), measureItem.getEndDate(), ((JsonMeasureItem)measureItem).getValue() );
		} else if (measureItem instanceof MapMeasureItem) {
			Map<String, String> items = new HashMap<>(((MapMeasureItem)measureItem).getValue());
			storageItem = new MapStorageItem( measureItem.getId(), measureItem.getBeginDate(), measureItem.getEndDate(), items );
		}

		return storageItem;
	}
	
	
	/**
	 * Converts the given MeasureItems into a StorageItems
	 * 
	 * @param measureItems The MeasureItems to convert
	 * 
	 * @return The converted StorageItem.
	 */
	public static List<StorageItem> convertTo(List<MeasureItem> measureItems) {
		// Sized to the input, and each position holds the conversion of the item at the same
		// index, null where no branch matched; a null list throws at size().
		List<StorageItem> storageItems = new ArrayList<>(measureItems.size());
		
		for (MeasureItem measureItem: measureItems) {
			storageItems.add(convertTo(measureItem));
		}
		
		return storageItems;
	}
	
	
	/**
	 * Converts the given StorageItem into a MeasureItem
	 * 
	 * @param sItem The StorageItem to convert
	 * @param measureType The type of the Measure used for conversion
	 * 
	 * @return The converted MeasureItem.
	 */
	public static MeasureItem convertFrom(MeasureType measureType, StorageItem sItem) {
		
		MeasureItem measureItem = null;
		
		// The MeasureType, not the storage class, selects the case, and the instanceof check in
		// each case only guards the cast, so a pair such as BOOLEAN with a NumericStorageItem
		// returns null.
		switch (measureType) {
			case BOOLEAN:
				if (sItem instanceof BoolStorageItem) {
					measureItem = new BoolMeasureItem( sItem.getId(), sItem.getBeginDate(), sItem.getEndDate(), ((BoolStorageItem)sItem).getValue());	
				}
				break;
			case DOUBLE:
				if (sItem instanceof NumericStorageItem) {
					measureItem = new DoubleMeasureItem(sItem.getId(), sItem.getBeginDate(), sItem.getEndDate(), ((NumericStorageItem)sItem).getValue());
				}
				break;
			case INDEXES:
				if (sItem instanceof MultiNumericStorageItem) {
					Map<Integer, Double> indexes = new HashMap<>(((MultiNumericStorageItem)sItem).getValue());
					measureItem = new IndexMeasureItem(sItem.getId(), sItem.getBeginDate(), sItem.getEndDate(), indexes);
				}
				break;
			case INTEGER:
				if (sItem instanceof NumericStorageItem) {
					// intValue truncates toward zero, so a stored 3.9 comes back as 3 and -3.9 as
					// -3, while a null value stays null.
					Integer val = ((NumericStorageItem)sItem).getValue()!=null?((NumericStorageItem)sItem).getValue().intValue():null;
					measureItem = new IntegerMeasureItem(sItem.getId(), sItem.getBeginDate(), sItem.getEndDate(), val);
				}
				break;
			case JSON:
				if (sItem instanceof StringStorageItem) {
					measureItem = new JsonMeasureItem(sItem.getId(), sItem.getBeginDate(), sItem.getEndDate(), ((StringStorageItem)sItem).getValue());
				}
				break;
			case MAP:
				if (sItem instanceof MapStorageItem) {
					Map<String, String> items = new HashMap<>(((MapStorageItem)sItem).getValue());
					measureItem = new MapMeasureItem(sItem.getId(), sItem.getBeginDate(), sItem.getEndDate(), items);
				}
				break;

			default:
				// Reached for any MeasureType constant without a case above, in which case the
				// method returns null.
				LOGGER.debug("Impossible to convert StorageItem to MeasureItem as the measure type is not supported: {0}.", measureType);
		}
		return measureItem; 
	}
	
	
	/**
	 * Converts the given StorageItems into MeasureItems
	 * 
	 * @param measureType The type of the Measure used for conversion
	 * @param storageItems The StorageItems to convert
	 * 
	 * @return The converted MeasureItems.
	 */
	public static List<MeasureItem> convertFrom(MeasureType measureType, List<StorageItem> storageItems) {
		// Same index-for-index mapping as the list form of convertTo, with null wherever the type
		// and the storage class do not match.
		List<MeasureItem> res = new ArrayList<>(storageItems.size());
		
		for (StorageItem sItem: storageItems) {
			res.add(convertFrom(measureType, sItem));
		}
		
		return res;
	}
}
