package com.welvera.easy.services.reportgenerator.pdf.impl;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.HeaderFooterEventHelper;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.PdfViewWriter;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.ViewWriterFactory;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.hg.osgi.fwk.services.reportgenerator.ReportGenerator;
import com.hg.osgi.fwk.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.hg.osgi.fwk.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a generator for TXA100 PDF reports.
 */
@Component
@Service(ReportGenerator.class)
public class TXA100PdfReportGeneratorImpl implements ReportGenerator<TXA100ReportData> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdminService;

	@Reference
	private TranslationManager translationServiceManager;

	@Reference
	private ThreadPoolManager threadPoolManager;

	private PdfFontService fontService;

	private HeaderFooterEventHelper headerFooterEventHelper;

	private BundleContext bc;

	private ViewWriterFactory viewWriterFactory;

	/**
	 * Initializes required services.
	 * 
	 * @param bc A {@link BundleContext}.
	 */
	@Activate
	protected void activate(BundleContext bc) {
		logger.debug("Activate " + TXA100PdfReportGeneratorImpl.class.getCanonicalName());
		this.bc = bc;
	}

	/**
	 * Initialize data needed for generation.
	 */
	private void init() {

		// The font service and header/footer helper are built lazily and reused until clean()
		// drops them, so a generation after clean() builds fresh ones.
		if (null == fontService) {
			fontService = new PdfFontService(bc);
		}

		if (null == headerFooterEventHelper) {
			headerFooterEventHelper = new HeaderFooterEventHelper(bc, fontService, translationServiceManager);
		}

		// A new factory is built on every call, so each report gets its own set of view writers.
		viewWriterFactory = new ViewWriterFactory();
	}

	/**
	 * Clean data used for generation from memory.
	 */
	private void clean() {
		// Nulling these makes the next init() rebuild them, since init() only creates them when
		// null.
		fontService = null;
		headerFooterEventHelper = null;

		if (null != viewWriterFactory) {
			viewWriterFactory.clean();
			viewWriterFactory = null;
		}
	}

	@Deactivate
	protected void deactivate() {
		logger.debug("Deactivate " + TXA100PdfReportGeneratorImpl.class.getCanonicalName());
		clean();
	}

	/**
	 * @param reportData the report data
	 * @return the PDF document's title
	 */
	private String getDocumentTitle(final TXA100ReportData reportData) {

		String title = "";

		if (null != reportData.getInstallationReportDO() && null != reportData.getInstallationReportDO().getInstallation()
				&& null != reportData.getInstallationReportDO().getInstallation().getName()) {
			title = reportData.getInstallationReportDO().getInstallation().getName();
		}

		return title;
	}

	/**
	 * @param reportData the report data
	 * @return the pdf document correctly configured
	 */
	private Document createAndConfigureDocument(final TXA100ReportData reportData) {

		// create document
		final Document document = new Document(PageSize.A4, PdfGeneratorConstants.CONTENT_MARGIN.getLeft(),
				PdfGeneratorConstants.CONTENT_MARGIN.getRight(), PdfGeneratorConstants.CONTENT_MARGIN.getTop(),
				PdfGeneratorConstants.CONTENT_MARGIN.getBottom());

		if (null != reportData) {

			// set the languages of the document
			document.setDocumentLanguage(reportData.getLanguage());

			// set the document's title
			document.addTitle(getDocumentTitle(reportData));
		}

		return document;
	}

	@Override
	public byte[] generateReport(TXA100ReportData reportData) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		if (null != reportData) {

			// initialize objects needed for generation
			init();

			// update stopwatches
			startGenerateReportStopwatchesHandler(reportData);

			// build the sorted list of pdf view writers
			LinkedList<PdfViewWriter> writers = buildPdfViewWritersList(reportData);

			// create and configure a pdf document
			Document document = createAndConfigureDocument(reportData);

			// create and configure a pdf writer
			PdfWriter pdfWriter = createAndConfigurePdfWriter(reportData, document, byteArrayOutputStream);

			// get the total weight of all steps
			int totalWeight = getStepsWeight(writers, writers.size());

			PdfViewWriter writer = null;
			int step = 0;

			// With no applicable writers the document is never opened or closed, so the returned
			// array stays empty and clean() is not run.
			if (!writers.isEmpty()) {
				writer = writers.removeFirst();

				// initialize the writer
				writer.init(fontService, translationServiceManager, headerFooterEventHelper, eventAdminService,
						threadPoolManager);

				// The third argument is the summed weight of the writers ahead of this one, not a
				// count. The list has already lost its removed head, so getStepsWeight(writers,
				// step++) sums the first "step" writers that are still queued.
				sendProgressEvent(totalWeight, writer, getStepsWeight(writers, step++));

				// Margins must be set before open() or newPage(), because the document applies
				// them to the page that is created next.
				setDocumentMargin(document, writer);

				// write the report content
				document.open();
				addContentToDocument(writer, document, reportData, pdfWriter);

				writer = null;

				while (!writers.isEmpty()) {
					writer = writers.removeFirst();

					// initialize the writer
					writer.init(fontService, translationServiceManager, headerFooterEventHelper, eventAdminService,
							threadPoolManager);

					// send generation progress event
					sendProgressEvent(totalWeight, writer, getStepsWeight(writers, step++));

					setDocumentMargin(document, writer);

					// new page as default
					document.newPage();

					// add the writer content to the document
					addContentToDocument(writer, document, reportData, pdfWriter);

					writer = null;
				}

				// close the document
				document.close();

				// clean the generator for the next use
				clean();
			}

			// update stopwatches
			stopGenerateReportStopwatchesHandler(reportData);
		}

		// A null reportData gives an empty array, with no events posted.
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * @param writers the list of view writers
	 * @param currentStepCount the number of leading writers to sum
	 * @return the summed progress weight of those writers
	 */
	private int getStepsWeight(List<PdfViewWriter> writers, int currentStepCount) {

		int step = 0;
		int totalWeight = 0;

		// The loop stops at whichever comes first, the end of the list or currentStepCount
		// writers. Passing writers.size() sums the whole list.
		for (Iterator<PdfViewWriter> writerIterator = writers.iterator(); writerIterator.hasNext() && step < currentStepCount;) {
			step++;
			PdfViewWriter writer = writerIterator.next();
			totalWeight += writer.getProgressWeight();
		}

		return totalWeight;
	}

	/**
	 * @param totalWeight the total weight of all steps
	 * @param writer the current pdf view writer
	 * @param currentStepCount the weight reached so far
	 */
	private void sendProgressEvent(int totalWeight, PdfViewWriter writer, int currentStepCount) {

		// The value is a percentage. For example, with total weight 40 and 10 already done,
		// progress is 25.0. A total weight of 0 gives NaN or infinity, because this is float
		// division.
		float progressSoFar = (float) (currentStepCount * 100) / totalWeight;
		eventAdminService.postEvent(
				ReportGeneratorEventUtils.buildGenerationProgressEvent("generateReportInProgress", progressSoFar));

		// The writer's interval runs from the progress so far to the point after its own weight.
		// With weight 10 of 40 it runs 25.0 to 50.0.
		writer.setProgressInterval(progressSoFar, ((float) ((currentStepCount + writer.getProgressWeight()) * 100) / totalWeight));
	}

	/**
	 * Set document's margins
	 * 
	 * @param document the current document
	 * @param writer the current view writer
	 */
	private void setDocumentMargin(Document document, PdfViewWriter writer) {
		document.setMargins(writer.getMargin().getLeft(), writer.getMargin().getRight(), writer.getMargin().getTop(),
				writer.getMargin().getBottom());
	}

	/**
	 * Stops stopwatches for managed steps of the generateReport method.
	 *
	 * @param reportData The report data.
	 */
	private void stopGenerateReportStopwatchesHandler(TXA100ReportData reportData) {

		eventAdminService.postEvent(ReportGeneratorEventUtils.buildGlobalProcessStoppedEvent(computeKey(reportData),
				getClass().toString()));
	}

	/**
	 * Starts stopwatches for managed steps of the generateReport method.
	 *
	 * @param reportData The report data.
	 */
	private void startGenerateReportStopwatchesHandler(TXA100ReportData reportData) {

		eventAdminService.postEvent(ReportGeneratorEventUtils.buildGlobalProcessStartedEvent(computeKey(reportData),
				getClass().toString()));
	}

	/**
	 * @param reportData the report data
	 * @return an ordered list of the pdf view writers to use
	 */
	private LinkedList<PdfViewWriter> buildPdfViewWritersList(final TXA100ReportData reportData) {

		LinkedList<PdfViewWriter> listOfWriters = new LinkedList<>();

		for (PdfViewWriter writer : viewWriterFactory.getViewWriters()) {
			if (writer.shouldBeAddedToReport(reportData)) {
				listOfWriters.add(writer);
			}
		}

		Collections.sort(listOfWriters);
		return listOfWriters;
	}

	/**
	 * @param reportData the report data
	 * @param document the document used for the writing
	 * @param byteArrayOutputStream the buffer which will contain the data of the PDF document
	 * @return the pdf writer correctly configured
	 */
	private PdfWriter createAndConfigurePdfWriter(final TXA100ReportData reportData, final Document document,
			final ByteArrayOutputStream byteArrayOutputStream) {

		PdfWriter pdfWriter = null;
		try {
			// The writer must be bound to the document before open(). Otherwise the document has
			// no listener and nothing reaches the byte stream.
			pdfWriter = PdfWriter.getInstance(document, byteArrayOutputStream);

			// set the size of the art box
			pdfWriter.setBoxSize("art", PdfGeneratorConstants.CONTENT_PAGE);

			// set the PDF version
			pdfWriter.setPdfVersion(PdfWriter.PDF_VERSION_1_7);

			// indicate that the PDF is tag
			pdfWriter.setTagged();

			// specify how the document is to be displayed
			pdfWriter.setViewerPreferences(131072);

			// create an xmp metadata
			pdfWriter.createXmpMetadata();

			// initialize headerFooterEventHelper
			headerFooterEventHelper.initializeInstallationData(reportData);

			// attach the page event handler
			pdfWriter.setPageEvent(headerFooterEventHelper);
		} catch (DocumentException e) {
			// On failure null is returned, and the caller goes on with a null pdfWriter.
			logger.error("Error during report generation : unable to create writer", e);
		}
		return pdfWriter;
	}

	public String getFormat() {
		return "PDF";
	}

	public String getType() {
		return "TXA100";
	}

	/**
	 * @param writer the current pdf view writer
	 * @param document the document used for the writing
	 * @param reportData the report data
	 * @param pdfWriter the pdf writer that manages the PDF document creation
	 */
	private void addContentToDocument(PdfViewWriter writer, Document document, final TXA100ReportData reportData,
			final PdfWriter pdfWriter) {

		// update stopwatches
		startWriterStopwatchesHandler(writer, reportData);

		// appends the view to the document
		writer.appendView(document, reportData, pdfWriter);

		// update stopwatches
		stopWriterStopwatchesHandler(writer, reportData);
	}

	/**
	 * Stops stopwatches for a managed step in a writer.
	 *
	 * @param writer The writer
	 * @param reportData the report data
	 */
	private void stopWriterStopwatchesHandler(PdfViewWriter writer, final TXA100ReportData reportData) {
		eventAdminService.postEvent(ReportGeneratorEventUtils.buildStepStoppedEvent(computeKey(reportData), writer.getClass()
				.toString()));
	}

	/**
	 * Starts stopwatches for a managed step in a writer.
	 *
	 * @param writer The writer
	 * @param reportData the report data
	 */
	private void startWriterStopwatchesHandler(PdfViewWriter writer, final TXA100ReportData reportData) {

		eventAdminService.postEvent(ReportGeneratorEventUtils.buildStepStartedEvent(computeKey(reportData), writer.getClass()
				.toString()));
	}

	/**
	 * Computes key corresponding to the report data.
	 *
	 * @param reportData the report data
	 * @return {@link String} the key of the report data
	 */
	private String computeKey(TXA100ReportData reportData) {
		// An empty key is used whenever the installation id is not reachable. Stopwatch events for
		// such reports then share the same key.
		String key = "";
		if (null != reportData && null != reportData.getInstallationReportDO()
				&& null != reportData.getInstallationReportDO().getInstallation()
				&& null != reportData.getInstallationReportDO().getInstallation().getId()) {
			key = reportData.getInstallationReportDO().getInstallation().getId().toString();
		}
		return key;
	}

	/**
	 * Binds an event admin service
	 *
	 * @param eventAdminService the event admin service
	 */
	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	/**
	 * Unbinds an event admin service
	 *
	 * @param admin the event admin service
	 */
	protected void unbindEventAdminService(EventAdmin admin) {
		// Only the reference actually held is cleared, so unbinding an older service after a
		// rebind keeps the current one.
		if (eventAdminService == admin) {
			eventAdminService = null;
		}
	}

	/**
	 * Binds a translation service
	 *
	 * @param translationServiceManager the translation service
	 */
	protected void bindTranslationServiceManager(TranslationManager translationServiceManager) {
		this.translationServiceManager = translationServiceManager;
	}

	/**
	 * Unbinds a translation service
	 *
	 * @param manager the translation service
	 */
	protected void unbindTranslationServiceManager(TranslationManager manager) {
		if (translationServiceManager == manager) {
			this.translationServiceManager = null;
		}
	}

	/**
	 * Binds a thread pool manager
	 * 
	 * @param threadPoolManager a ThreadPoolManager
	 */
	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	/**
	 * Unbinds a thread pool manager
	 * 
	 * @param manager a ThreadPoolManager
	 */
	protected void unbindThreadPoolManager(ThreadPoolManager manager) {
		if (threadPoolManager == manager) {
			this.threadPoolManager = null;
		}
	}
}
