package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.hg.osgi.fwk.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the PDF view writers, holding shared translation and phrase building helpers.
 * 
 *
 */
public abstract class AbstractTXA100PdfViewWriter {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected PdfFontService fontService;

	protected TranslationManager translationServiceManager;

	protected HeaderFooterEventHelper headerFooterEventHelper;

	protected EventAdmin eventAdmin;

	protected ThreadPoolManager threadPoolManager;

	private String language;

	protected Document document;

	public void init(PdfFontService theFontService, TranslationManager theTranslationServiceManager,
			HeaderFooterEventHelper headerFooterEventHelper, EventAdmin eventAdmin, ThreadPoolManager threadPoolManager) {
		this.fontService = theFontService;
		this.translationServiceManager = theTranslationServiceManager;
		this.headerFooterEventHelper = headerFooterEventHelper;
		this.eventAdmin = eventAdmin;
		this.threadPoolManager = threadPoolManager;
	}

	/**
	 * Append a view to the document.
	 * 
	 * @param document
	 * @param reportData
	 */
	protected void appendView(Document document, TXA100ReportData reportData) {
		this.document = document;
		// The language must be stored before any phrase is built, since every translation in this
		// writer reads it, including the title built next.
		this.language = reportData.getLanguage();
		// The title is pushed to the shared header helper here, so the cover and page headers show
		// the view currently being appended.
		setHeaderTitle();
	}

	/**
	 * Append a view to the document.
	 * 
	 * @param document
	 * @param reportData
	 * @param writer
	 */
	public abstract void appendView(Document document, TXA100ReportData reportData, PdfWriter writer);

	public Rectangle getMargin() {
		return PdfGeneratorConstants.CONTENT_MARGIN;
	}

	private String translate(String key) {
		String translatedString = null;
		if (!Strings.isNullOrEmpty(key)) {
			// A null or empty key is never sent to the translation service.
			translatedString = this.translationServiceManager.translate(this.language, key);
		}
		// A missing translation falls back to the key itself, and a null key becomes an empty
		// string, so callers never get null.
		if (translatedString == null) {
			if (key != null) {
				translatedString = key;
			} else {
				translatedString = "";
			}
		}
		return translatedString;
	}

	protected String translateAndAppend(String separatorKey, String... keys) {
		Collection<String> translatedStrings = translate(keys);
		String concatenedString = "";
		// Null or empty keys yield an empty string; otherwise the translated parts are joined with
		// the translated separator, e.g. keys "a","b" with separator "-" give "A-B".
		if (!isArrayNullOrEmpty(keys)) {
			concatenedString = Joiner.on(translate(separatorKey)).join(translatedStrings);
		}
		return concatenedString;
	}

	private Collection<String> translate(String[] keys) {
		Collection<String> translatedStrings = new ArrayList<String>();
		if (!isArrayNullOrEmpty(keys)) {
			for (String key : keys) {
				translatedStrings.add(translate(key));
			}
		}
		return translatedStrings;
	}

	protected String translate(int count, String singularKey, String pluralKey) {
		// Zero and one both pick the singular key; only counts of two or more use the plural key.
		return translate(count <= 1 ? singularKey : pluralKey);
	}

	protected void appendTableToDocument(Document document, TXA100PdfPTableBuilder tableBuilder) {
		// The builder must be marked complete before its table is taken and added to the document.
		tableBuilder.setComplete();
		addTable(document, tableBuilder.getTable());
	}

	protected void addTable(Document document, Element element) {
		try {
			document.add(element);
		} catch (DocumentException e) {
			// A failed add is only logged, so the report carries on without this table.
			logger.error("An error occurs when adding table", e);
		}
	}

	protected Phrase buildTableChannelIconPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.ICON_TABLE_CONTENT_FONT, ReportColor.BLACK));
	}

	protected Phrase buildTableHeaderIconPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.ICON_TABLE_HEADER_FONT, ReportColor.WHITE));
	}

	protected Phrase buildTableHeaderPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.TABLE_HEADER_FONT, ReportColor.WHITE));
	}

	protected Phrase buildParametersNamePhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLACK));
	}

	protected Phrase buildSeparatorPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLACK));
	}

	protected Phrase buildParametersValuePhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.ITALIC_TABLE_CONTENT_FONT, ReportColor.BLACK));
	}

	protected Phrase buildHeaderTitlePhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.VIEW_TITLE_FONT, ReportColor.BLACK));
	}

	protected Phrase buildProductAndChannelNamePhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.TABLE_CONTENT_FONT, ReportColor.BLACK));
	}

	protected Phrase buildProductAndChannelDescriptionPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.ITALIC_TABLE_CONTENT_FONT, ReportColor.BLACK));
	}

	protected Phrase buildLinkedChannelsCounterPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLUE));
	}

	protected Phrase buildLinkedChannelsCounterIconPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.ICON_TABLE_CONTENT_FONT, ReportColor.BLUE));
	}

	/**
	 * Translate each of the given keys and concatenate the results without separator.
	 * 
	 * @param content
	 *            The keys to translate.
	 * @return The concatenated translated string.
	 */
	private String concatenateAndTranslateString(String... content) {
		// An empty separator key translates to an empty string, so the parts are joined with
		// nothing between them.
		return translateAndAppend("", content);
	}

	protected Phrase buildCoverLabelsPhrase(String... content) {
		return createNewPhrase(concatenateAndTranslateString(content),
				fontService.getFont(ReportFont.COVER_LABEL_FONT, ReportColor.BLUE));
	}

	protected Phrase buildPhrase(Font font, String... content) {
		return createNewPhrase(concatenateAndTranslateString(content), font);
	}

	private boolean isArrayNullOrEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	private Phrase createNewPhrase(String content, Font font) {
		return new Phrase(content, font);
	}

	/**
	 * This method allows to set header title.
	 */
	private void setHeaderTitle() {
		this.headerFooterEventHelper.setDocumentTitle(getTitle());
	}

	/**
	 * Return the title associated to this view
	 * 
	 * @return
	 */
	protected abstract Phrase getTitle();

	/**
	 * Compare the current view writer with another to determine where it must be written on the report.
	 * 
	 * @param o
	 *            The view writer that the current view writer will be compared to.
	 * @return the difference between the order of this view writer and the order of o: negative if this view writer comes before o, 0 if
	 *         they are at the same position, positive if it comes after o.
	 */
	public int compareTo(PdfViewWriter o) {
		// The difference of two enum ordinals is small, so the subtraction cannot overflow; views
		// with the same order compare as equal.
		return this.getOrder().ordinal() - o.getOrder().ordinal();
	}

	/**
	 * @return the order of the view writer in the report.
	 */
	protected abstract ViewWriterOrder getOrder();

	/**
	 * @return the output icon phrase (used for header column).
	 */
	protected Phrase getOutputIconForHeader() {
		// The icon strings are passed through translation like any key; with no translation found
		// they are drawn as is in the icon font.
		return buildTableHeaderIconPhrase("\ue67b");
	}

	/**
	 * @return the output icon phrase (used for content column).
	 */
	protected Phrase getOutputIconForContent() {
		return buildTableChannelIconPhrase("\ue67b");
	}

	/**
	 * @return the parameter icon phrase
	 */
	protected Phrase getParameterIconForHeader() {
		return buildTableHeaderIconPhrase("\ue684");
	}

	/**
	 * @return the input icon phrase (used for header column).
	 */
	protected Phrase getInputIconForHeader() {
		return buildTableHeaderIconPhrase("\ue64a");
	}

	/**
	 * @return the input icon phrase (used for content column).
	 */
	protected Phrase getInputIconForContent() {
		return buildTableChannelIconPhrase("\ue64a");
	}

	protected PdfPTable createLineTable(float[] widths) {
		// One column per width entry, so the widths array must not be empty.
		PdfPTable line = new PdfPTable(widths.length);
		try {
			line.setWidths(widths);
			// The line always spans the full usable page width.
			line.setWidthPercentage(100);
		} catch (DocumentException e) {
			logger.error("Error when create new line", e);
		}
		return line;
	}

	protected String formatDate(DateTime date) {
		// Joda "YYYY" is year of era, giving e.g. "05/03/2021 - 14:07".
		return DateTimeFormat.forPattern("dd/MM/YYYY - HH:mm").print(date);
	}

	/**
	 * @param min
	 * @param max
	 */
	public void setProgressInterval(float min, float max) {
		/* override this method to send event of progression to the progression bar */
		logger.debug("progress interval min {} max {}", min, max);
	}

}
