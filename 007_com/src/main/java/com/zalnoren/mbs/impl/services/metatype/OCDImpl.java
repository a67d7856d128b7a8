/*
 * Holds the raw data of one object class definition, built either from parsed attribute lists or
 * by reading a stream in one of the provider's version formats. Attribute arrays are null rather
 * than empty when there are none. createCloned copies the definition and swaps attribute defaults
 * for values taken from a designate object, and generateAll merges every attribute group into one
 * array sorted by each attribute's order value.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.Attribute;
import com.zalnoren.mbs.services.metatype.DesignateObject;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Represents an &lt;OCD&gt; from the metatype metadata.
 */
class OCDImpl {
	/**
	 * Sorts by ascending order value, using explicit comparisons so that no subtraction can
	 * overflow for large or negative order values.
	 */
	static private final Comparator<ADImpl> COMP = new Comparator<ADImpl>() {

		public int compare(ADImpl ad1, ADImpl ad2) {
			int ord1 = ad1.getOrder();
			int ord2 = ad2.getOrder();
			return ord1 == ord2 ? 0 : ord1 < ord2 ? -1 : 1;
		}

	};

	String id;
	String pid;
	String name;
	String description;
	//	The name of the file whith localized MetaData
	String localization = null;
	String version;

	ADImpl[] required;
	ADImpl[] optional;
	ADImpl[] input;
	ADImpl[] output;
	ADImpl[] all;

	DesignateObject dobj = null;

	HashIntObjNS icons;
	OCDImpl[] nestedRawOCD;
	ObjectClassDefinition[] nestedDef;
	Dictionary<String,String> modifiers;

	long bundleID = -1; // to catch errors.
	boolean factory = false;
	Dictionary<String, DesignateObject> designates; // pid to designate object.

	/**
	 * The id doubles as the pid here, which is why createCloned gets an id equal to the source's
	 * pid.
	 */
	OCDImpl(String id) {
		this.id = id;
		this.pid = id;
	}

	OCDImpl(String name, String id, String desc, List<ADImpl> required, List<ADImpl> optional, List<ADImpl> input, List<ADImpl> output,
			HashIntObjNS icons, OCDImpl[] nestedRawOCD, ObjectClassDefinition[] nestedDef, Dictionary<String,String> modifiers,
			long bID) {
		this.id = id;
		this.pid = id;
		this.name = name;
		this.description = desc;
		this.required = valuesAsArray(required);
		this.optional = valuesAsArray(optional);
		this.input = valuesAsArray(input);
		this.output = valuesAsArray(output);
		this.icons = icons;
		this.nestedRawOCD = nestedRawOCD;
		this.nestedDef = nestedDef;
		this.modifiers = modifiers;
		this.bundleID = bID;
	}

	/**
	 * Fields must be read in exactly the order the writer emits them. The version constants are
	 * negative, so a test like version <= VERSION_MBS_751 selects that format and every format
	 * with a lower constant. With OLD_VERSION, pid and localization stay null.
	 */
	OCDImpl(long bID, InputStream in, int version) throws IOException {
		name = PDataStream.readString(in);
		id = PDataStream.readString(in);
		if (version <= MetatypeProviderImpl.VERSION_MBS_751) {
			// A flag byte of 1 means a pid follows, and 2 means a pid and then a localization name
			// follow. Any other value, including -1 at the end of the stream, reads neither.
			int v = in.read();
			if (v >= 1) {
				pid = PDataStream.readString(in);
			}
			if (v == 2) {
				localization = PDataStream.readString(in);
			}
		}
		description = PDataStream.readString(in);
		required = MetatypeStorage.readADArray(in, version);
		optional = MetatypeStorage.readADArray(in, version);
		if (version <= MetatypeProviderImpl.VERSION_MBS_80) {
			boolean hasDobj = PDataStream.readBoolean(in);
			if (hasDobj) {
				int size = PDataStream.readInt(in);
				designates = new Hashtable<String, DesignateObject>(size);
				for (int i = 0; i < size; ++i) {
					String key = PDataStream.readString(in);
					designates.put(key, MetatypeStorage.readDesignateObject(in));
				}
				// dobj can only be chosen from the designates when a pid was read; otherwise it
				// stays null.
				if (pid != null) {
					dobj = designates.get(pid);
				}
			}
		}
		icons = MetatypeStorage.readIcons(in, version);
		if (version <= MetatypeProviderImpl.VERSION_MBS_751) {
			input = MetatypeStorage.readADArray(in, version);
			output = MetatypeStorage.readADArray(in, version);
			nestedRawOCD = MetatypeStorage.readOCDArray(in, version);
			modifiers = MetatypeStorage.readDictionary(in);
		}
		bundleID = bID;
	}

	/**
	 * Converts a list of ADs to an AD array.
	 * 
	 * @param list The list to be converted.
	 * @return <code>null</code> or an array with the list values.
	 */
	private ADImpl[] valuesAsArray(List<ADImpl> list) {
		// Empty lists become null, so callers must test for null instead of length zero.
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.toArray(new ADImpl[list.size()]);
	}

	OCDImpl createCloned(DesignateObject newDO) {
		// The arrays are cloned so that replaceDefaultValues can swap entries without changing
		// this instance. Icons are shared, and input, output, nested definitions, modifiers and
		// localization are not copied.
		OCDImpl cloned = new OCDImpl(pid);
		cloned.name = name;
		cloned.description = description;
		cloned.required = (required != null) ? required.clone() : null;
		cloned.optional = (optional != null) ? optional.clone() : null;
		cloned.icons = icons;
		cloned.bundleID = bundleID;
		// dobj has to be set before the two calls below, because replaceDefaultValues reads it.
		cloned.dobj = (newDO != null) ? newDO : dobj;
		cloned.replaceDefaultValues(cloned.required);
		cloned.replaceDefaultValues(cloned.optional);
		return cloned;
	}

	@SuppressWarnings({"boxing", "unchecked"})
	private void replaceDefaultValues(ADImpl[] ads) {
		if (dobj != null && dobj.attributes != null && ads != null) {
			for (int i = 0; i < ads.length; i++) {
				for (int j = 0; j < dobj.attributes.size(); j++) {
					Attribute attr = dobj.attributes.get(j);
					// An attribute matches when its adref equals the AD id. The break keeps only
					// the first match, and the rebuilt ADImpl keeps the original fields apart from
					// the defaults and three null arguments.
					if (attr != null && attr.adref.equals(ads[i].id) && attr.content != null) {
						String[] defaults = null;
						// List content is used directly as the defaults. Any other content is
						// converted to a string and passed to Util.stringToArray.
						if (attr.content instanceof List) {
							List<String> content = (List<String>) attr.content;
							defaults = content.toArray(new String[content.size()]);
						} else {
							defaults = Util.stringToArray(attr.content.toString());
						}
						ads[i] = new ADImpl(ads[i].name, ads[i].id, ads[i].description, ads[i].syntax, ads[i].cardinality, ads[i].values,
								ads[i].labels, defaults, null, null, null, ads[i].className, ads[i].getOrder());
						break;
					}
				}
			}
		}
	}

	/**
	 * For example, 2 required and 1 optional with null input and output give count 3, copied in
	 * that order and then sorted. The sort is stable, so ties keep group order. When all four
	 * arrays are null, the result is an empty array, never null.
	 */
	ADImpl[] generateAll() {
		int count = required == null ? 0 : required.length;
		count += optional == null ? 0 : optional.length;
		count += input == null ? 0 : input.length;
		count += output == null ? 0 : output.length;
		ADImpl[] joined = new ADImpl[count];
		if (count > 0) {
			count = 0;
			if (required != null) {
				System.arraycopy(required, 0, joined, count, required.length);
				count += required.length;
			}
			if (optional != null) {
				System.arraycopy(optional, 0, joined, count, optional.length);
				count += optional.length;
			}
			if (input != null) {
				System.arraycopy(input, 0, joined, count, input.length);
				count += input.length;
			}
			if (output != null) {
				System.arraycopy(output, 0, joined, count, output.length);
				count += output.length;
			}
		}

		Arrays.sort(joined, COMP);
		return joined;
	}

}
