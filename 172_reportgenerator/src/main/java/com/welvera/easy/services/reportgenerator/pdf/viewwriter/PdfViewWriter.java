package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.PdfFontService;
import com.hg.osgi.fwk.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.service.event.EventAdmin;

/**
 * Comparable lets writers be sorted, presumably by getOrder().
 */
public interface PdfViewWriter extends Comparable<PdfViewWriter> {
	
	/**
	 * Add a view to the existing document
	 * 
	 * @param document
	 *            the document where the view should be added
	 * @param reportData the report data containing all needed data
	 * @param pdfWriter the writer object
	 */
	void appendView(Document document, TXA100ReportData reportData, PdfWriter pdfWriter);

	/**
	 * Returns if this view writer should be added to report based on reportData
	 * 
	 * @param data
	 *            the data to be printed
	 * @return true if the view writer can be added to report, otherwise returns
	 *         false
	 */
	boolean shouldBeAddedToReport(TXA100ReportData data);

	/**
	 * Get the view order within the report.
	 * 
	 * @return the order of the view
	 */
	ViewWriterOrder getOrder();

	/**
	 * View margin
	 */
	Rectangle getMargin();

	/**
	 * Set progresse interval
	 */
	void setProgressInterval(float progrssStart, float progrssEnd);

	/**
	 * Get the weight of the view during progress computation
	 */
	int getProgressWeight();

	/**
	 * Must be called before appendView so fonts, translation and events are available.
	 */
	void init(final PdfFontService pdfFontService, final TranslationManager translationManager,
	        final HeaderFooterEventHelper headerFooterEventHelper, final EventAdmin eventAdmin,
	        final ThreadPoolManager threadPoolManager);
}
