/*
 * Page-event handler that draws the report's page furniture: a cover layout on the first page and,
 * on every later page, a blue separator at page start plus a centered title, logo and a footer
 * with installation name and "current / total" page numbers at page end. Both logo pairs are
 * loaded from the bundle once, at two scales, in the constructor. The pagenumber counter is shared
 * by onStartPage, onEndPage and the page-number cell, and the total template is created in
 * onOpenDocument and filled only in onCloseDocument. setDocumentTitle (called from the view writer
 * base class) and initializeInstallationData must both run before pages end, since the headers and
 * footer read documentTitle and reportData.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Strings;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.hg.osgi.fwk.services.translation.TranslationManager;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a utility class used to build header and footer parts of the report.
 * 
 *
 */
public class HeaderFooterEventHelper extends PdfPageEventHelper {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private PdfFontService fontService;
	private TranslationManager translationServiceManager;
	/**
	 * Stays null until setDocumentTitle is called; the cover adds it to a ColumnText and later
	 * pages pass it to showTextAligned.
	 */
	private Phrase documentTitle = null;

	/**
	 * Count of pages started, reset to 0 in onOpenDocument; the value 1 selects the cover layout
	 * and values above 1 the content layout.
	 */
	private int pagenumber;
	private String language;
	private TXA100ReportData reportData;

	private Image coverEasyLogo;
	private Image coverWelveraLogo;

	private Image contentEasyLogo;
	private Image contentWelveraLogo;

	/**
	 * Placeholder drawn into every page footer but written only at document close, so every page
	 * shows the final page count.
	 */
	private PdfTemplate total = null;

	public HeaderFooterEventHelper(BundleContext bc, PdfFontService fontService, TranslationManager translationServiceManager) {
		this.fontService = fontService;
		this.translationServiceManager = translationServiceManager;
		loadLogos(bc);
	}

	/**
	 * A failure in either loader is logged and swallowed; cover logos are loaded first, so if they
	 * throw, the content logos are never loaded either.
	 */
	private void loadLogos(BundleContext bc) {
		try {
			initializeCoverLogos(bc);
			initializeContentLogos(bc);
		} catch (BadElementException | IOException e) {
			logger.error("An error occurs when trying to activate " + HeaderFooterEventHelper.class, e);
		}
	}

	private void initializeContentLogos(BundleContext bc) throws BadElementException, IOException {
		// The same resources as the cover logos, loaded as separate Image instances because each
		// instance carries its own scale and absolute position (15% and 5% here against 32% and
		// 10% on the cover).
		contentEasyLogo = Image.getInstance(bc.getBundle().getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_easy.png"));
		contentEasyLogo.scalePercent(15);

		contentWelveraLogo = Image.getInstance(bc.getBundle().getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_welvera.png"));
		contentWelveraLogo.scalePercent(5);
	}

	private void initializeCoverLogos(BundleContext bc) throws BadElementException, IOException {
		coverEasyLogo = Image.getInstance(bc.getBundle().getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_easy.png"));
		coverEasyLogo.scalePercent(32);

		coverWelveraLogo = Image.getInstance(bc.getBundle().getResource("com/welvera/easy/services/reportgenerator/pdf/font/logo_welvera.png"));
		coverWelveraLogo.scalePercent(10);
	}

	/**
	 * Also sets the language used by translate; the footer dereferences reportData on every page
	 * after the first.
	 */
	public void initializeInstallationData(TXA100ReportData reportData) {
		this.reportData = reportData;
		this.language = reportData.getLanguage();
	}

	public void onOpenDocument(PdfWriter writer, Document document) {
		pagenumber = 0;
		// 28 by 18 point canvas that holds the total page count once it is known.
		total = writer.getDirectContent().createTemplate(28, 18);
	}

	public void onStartPage(PdfWriter writer, Document document) {
		// The separator goes in before any content of pages 2 onward; the cover page gets none.
		pagenumber++;
		if (pagenumber > 1) {
			addBlueLineSeparator(document);
		}
	}

	private void addFirstHeader(PdfWriter writer, Document document) {
		try {
			// The horizontal position is the page's left plus right divided by 4.5, e.g. a page
			// spanning 0 to 450 puts the logo at x = 100, 125 points below the top.
			coverEasyLogo.setAbsolutePosition((PdfGeneratorConstants.CONTENT_PAGE.getLeft() + PdfGeneratorConstants.CONTENT_PAGE.getRight()) / 4.5f,
					PdfGeneratorConstants.CONTENT_PAGE.getTop() - 125);
			document.add(coverEasyLogo);
		} catch (DocumentException e) {
			this.logger.error("An error occurs when trying to add coverEasyLogo", e);
		}

		// Title box starts at the horizontal center and is 250 points wide, lying between 100 and
		// 10 points below the top of the content page.
		Rectangle r = new Rectangle(getCenterPosition(PdfGeneratorConstants.CONTENT_PAGE), PdfGeneratorConstants.CONTENT_PAGE.getTop() - 100,
				getCenterPosition(PdfGeneratorConstants.CONTENT_PAGE) + 250, PdfGeneratorConstants.CONTENT_PAGE.getTop() - 10);
		ColumnText c = new ColumnText(writer.getDirectContent());
		c.setSimpleColumn(r.getLeft(), r.getBottom(), r.getRight(), r.getTop());

		c.addElement(documentTitle);

		try {
			c.go();
		} catch (DocumentException e) {
			this.logger.error("An error occurs when trying to add document title", e);
		}

		try {
			coverWelveraLogo.setAbsolutePosition(getCenterPosition(PdfGeneratorConstants.CONTENT_PAGE) - 30,
					PdfGeneratorConstants.CONTENT_PAGE.getBottom() + 20);
			document.add(coverWelveraLogo);
		} catch (DocumentException e) {
			this.logger.error("An error occurs when trying to add coverWelveraLogo", e);
		}
	}

	private float getLogoTopPosition(Rectangle rect) {
		return rect.getTop() - 40;
	}

	private void addOtherHeader(PdfWriter writer, Document document) {
		Rectangle rect = PdfGeneratorConstants.CONTENT_PAGE;

		// The title is centered horizontally 35 points below the content top, with no rotation,
		// above the logo placed at 40 points below the top.
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, this.documentTitle, getCenterPosition(rect), rect.getTop() - 35,
				0);

		addPageNumberFooterPart(document, writer, rect);

		try {
			contentEasyLogo.setAbsolutePosition(rect.getLeft(), getLogoTopPosition(rect));
			document.add(contentEasyLogo);
		} catch (DocumentException e) {
			this.logger.error("An error occurs when trying to add contentEasyLogo", e);
		}

	}

	private void addBlueLineSeparator(Document document) {
		try {
			PdfPTable blueLine = GenericComponentFactory.createBlueLine(12);
			blueLine.setSpacingAfter(16);
			document.add(blueLine);
		} catch (DocumentException e) {
			this.logger.error("An error occurs when trying to add blue line separator", e);
		}
	}

	private void addPageNumberFooterPart(Document document, PdfWriter writer, Rectangle rect) {
		// footer right part
		addFooterPageNumber(writer, rect);

		// footer middle part
		addFooterInstallationName(writer, rect);

		// footer left part
		try {
			contentWelveraLogo.setAbsolutePosition(rect.getLeft(), rect.getBottom() - 18);
			contentWelveraLogo.setTransparency(new int[] { 0xF0, 0x80 });
			document.add(contentWelveraLogo);
		} catch (DocumentException e) {
			this.logger.error("An error occurs when trying to add contentWelveraLogo", e);
		}
	}

	/**
	 * Builds "label : name" from the translated label and the installation's name, centered on the
	 * same line as the footer logo, 18 points below the content bottom.
	 */
	private void addFooterInstallationName(PdfWriter writer, Rectangle rect) {
		// footer middle part
		ColumnText.showTextAligned(
				writer.getDirectContent(),
				Element.ALIGN_CENTER,
				new Phrase(translate("installation.reporting.label") + " " + ":" + " "
						+ this.reportData.getInstallationReportDO().getInstallation().getName(), this.fontService.getFont(
						ReportFont.FOOTER_INSTALLATION_NAME_FONT, ReportColor.GREY)), getCenterPosition(rect), rect.getBottom()
						- 18, 0);
	}

	private void addFooterPageNumber(PdfWriter writer, Rectangle rect) {
		PdfPTable table = createPageNumberTable();

		PdfPCell cell = createCurrentPageCell();
		table.addCell(cell);

		PdfPCell cellSep = createPageNumberSeparatorCell();
		table.addCell(cellSep);

		PdfPCell c = createTotalPageNumberCell();
		table.addCell(c);

		// Writes all rows with the table's top-left corner 50 points left of the content's right
		// edge; the locked width of 59 makes it extend 9 points beyond that edge.
		table.writeSelectedRows(0, -1, rect.getRight() - 50, rect.getBottom(), writer.getDirectContent());
	}

	private PdfPCell createTotalPageNumberCell() {
		Image i = null;
		PdfPCell cell = null;
		try {
			// Wrapping the template in an Image lets the cell display whatever onCloseDocument
			// later writes into total.
			i = Image.getInstance(total);
			i.setAlignment(Element.ALIGN_LEFT);
			cell = new PdfPCell(i);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setPadding(0);
		} catch (BadElementException e) {
			this.logger.error("Error when create total page number cell", e);
		}
		return cell;
	}

	private PdfPCell createPageNumberSeparatorCell() {
		PdfPCell cellSep = new PdfPCell();
		cellSep.setBorder(Rectangle.NO_BORDER);
		cellSep.setPadding(0);
		Paragraph pSep = new Paragraph(new Phrase("/", this.fontService.getFont(ReportFont.FOOTER_PAGE_NUMBER_FONT, ReportColor.BLUE)));
		pSep.setAlignment(Element.ALIGN_CENTER);
		cellSep.addElement(pSep);
		return cellSep;
	}

	private PdfPCell createCurrentPageCell() {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPadding(0);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		Paragraph p = new Paragraph(new Phrase(String.valueOf(this.pagenumber), this.fontService.getFont(ReportFont.FOOTER_PAGE_NUMBER_FONT,
				ReportColor.BLUE)));
		p.setAlignment(Element.ALIGN_RIGHT);
		cell.addElement(p);
		return cell;
	}

	private PdfPTable createPageNumberTable() {
		PdfPTable table = new PdfPTable(3);
		try {
			// Column widths for current page number, slash and total: 40, 4 and 15 points.
			table.setTotalWidth(new float[] { 40, 4, 15 });
		} catch (DocumentException e1) {
			this.logger.error("Error when creatingPageNumberTable", e1);
		}
		table.setLockedWidth(true);
		table.getDefaultCell().setFixedHeight(20);
		return table;
	}

	private float getCenterPosition(Rectangle rect) {
		return (rect.getLeft() + rect.getRight()) / 2;
	}

	public void onEndPage(PdfWriter writer, Document document) {
		// The layout is chosen from the counter incremented in onStartPage, so page 1 always gets
		// the cover header.
		if (pagenumber > 1) {
			addOtherHeader(writer, document);
		} else {
			addFirstHeader(writer, document);
		}
	}

	public void onCloseDocument(PdfWriter writer, Document document) {
		// One is subtracted from the writer's page number to give the count shown, e.g. a writer
		// reporting 6 yields "5" on every footer.
		ColumnText.showTextAligned(total, Element.ALIGN_LEFT, new Phrase(String.valueOf(writer.getPageNumber() - 1),
				this.fontService.getFont(ReportFont.FOOTER_PAGE_NUMBER_FONT, ReportColor.BLUE)), 0, 0, 0);
	}

	/**
	 * Unlike the view writer base class, returns null for a null or empty key, and falls back to
	 * the key itself when no translation exists.
	 */
	private String translate(String key) {
		String translatedString = null;
		if (!Strings.isNullOrEmpty(key)) {
			translatedString = this.translationServiceManager.translate(this.language, key);
			if (translatedString == null) {
				translatedString = key;
			}
		}
		return translatedString;
	}

	public void setDocumentTitle(Phrase documentTitle) {
		this.documentTitle = documentTitle;
	}

}
