/*
 * Builds seven view writers, one of each kind, the first time they are requested and returns that
 * same synchronized set on later calls. After clean() empties the set, the next call creates fresh
 * instances. The set is a HashSet, so the returned collection has no iteration order of its own.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ViewWriterFactory {

	private Set<PdfViewWriter> viewWriters = Collections.synchronizedSet(new HashSet<PdfViewWriter>());

	public void clean() {
		viewWriters.clear();
	}

	public Collection<PdfViewWriter> getViewWriters() {
		if (viewWriters.isEmpty()) {
			viewWriters.add(new PdfCoverViewWriter());
			viewWriters.add(new PdfInputChannelsDetailsViewWriter());
			viewWriters.add(new PdfInputChannelsViewWriter());
			viewWriters.add(new PdfNotesViewWriter());
			viewWriters.add(new PdfOutputChannelsDetailsViewWriter());
			viewWriters.add(new PdfOutputChannelsViewWriter());
			viewWriters.add(new PdfProductsViewWriter());
		}
		return viewWriters;
	}
}
