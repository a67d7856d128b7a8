package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.welnetra.services.metatype.ObjectClassCreator;

public class ObjCreatorWrapper implements ObjectClassCreator {
	private com.zalnoren.mbs.services.metatype.ObjectClassCreator occ;

	ObjCreatorWrapper(
			com.zalnoren.mbs.services.metatype.ObjectClassCreator occ) {
		this.occ = occ;
	}

	public Hashtable createAutoconfOCDs(InputStream is) {
		Hashtable ht = this.occ.createAutoconfOCDs(is);
		convertTable(ht);
		return ht;
	}

	public Hashtable createOCDs(InputStream is, int type) {
		Hashtable ht = this.occ.createOCDs(is, type);
		convertTable(ht);
		return ht;
	}

	/**
	 * Replaces every value with an OCDWrapper. Each value must be a com.zalnoren
	 * ObjectClassDefinitionEx, or the cast throws ClassCastException. A null table is left as it
	 * is.
	 */
	private void convertTable(Hashtable ht) {
		if (ht == null) {
			return;
		}
		for (Iterator it = ht.keySet().iterator(); it.hasNext();) {
			String pid = (String) it.next();
			ObjectClassDefinitionEx ocdEx = (ObjectClassDefinitionEx) ht
					.get(pid);
			// Calling put for a key that already exists does not change the table's structure, so
			// the key iterator stays valid.
			ht.put(pid, new OCDWrapper(ocdEx));
		}
	}
}
