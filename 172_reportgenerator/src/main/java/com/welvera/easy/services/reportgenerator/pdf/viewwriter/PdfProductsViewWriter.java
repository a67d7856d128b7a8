/*
 * Renders the products page into the PDF as one five-column table: a row of header cells, then
 * either one boxed nested line table per product or a single empty cell spanning every column when
 * there are no products. Each line table holds an optional separator row followed by description,
 * use and parameter cells. The separator depends on the layout strategy and on groupSeparator,
 * which appendView clears before any line is built, so the reference grouping only works if
 * appendView runs before addLines. The same RELATIVE_WIDTHS drive the outer table, every line
 * table and all the column spans.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Joiner;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.data.UseReportDO;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.Map;

public class PdfProductsViewWriter extends AbstractTXA100PdfViewWriter implements PdfViewWriter {

	/**
	 * Five relative column widths summing to 30, so the description cell, spanning the first two,
	 * gets 13/30 of the line width and the parameters cell, spanning the last two, gets 12/30.
	 */
	private static final float[] RELATIVE_WIDTHS = new float[] { 2.0f, 11.0f, 5.0f, 2.0f, 10.0f };

	@Override
	public void appendView(final Document document, final TXA100ReportData reportData, final PdfWriter pdfWriter) {
		super.appendView(document, reportData);
		// With the field null, the first product's reference can never equal it, so under the
		// REFERENCE strategy the first group always gets a separator.
		groupSeparator = null;

		final TXA100PdfPTableBuilder tableBuilder =
		        new TXA100PdfPTableBuilder(document.right() - document.left(), RELATIVE_WIDTHS);
		addHeader(tableBuilder, reportData);

		if (reportData.hasProducts()) {
			addLines(reportData, tableBuilder);
		} else {
			// The empty cell spans all five columns, so the table still has one complete body row
			// under its header row.
			final PdfPCell emptyCell = GenericComponentFactory.createPdfReportContentCell(RELATIVE_WIDTHS.length, 1);
			tableBuilder.addCell(emptyCell);
		}
		appendTableToDocument(document, tableBuilder);
	}

	@Override
	public boolean shouldBeAddedToReport(TXA100ReportData data) {
		return data.shouldAppendProductPage();
	}

	private void addLines(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder) {
		for (ProductReportDO p : reportData.getProductReportDO()) {
			addLine(reportData, tableBuilder, p);
		}
	}

	private void addLine(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder,
	        ProductReportDO productReportDO) {
		// Cells must be added in this order: the separator spans all five columns and forms its
		// own row, then the description (2), use (1) and parameters (2) spans fill exactly the
		// next row.
		final PdfPTable line = createLineTable(RELATIVE_WIDTHS);
		appendGroupSeparator(reportData, line, productReportDO);
		addProductDescriptionCell(line, productReportDO);
		addProductUseCell(line, productReportDO);
		addProductParametersCell(line, productReportDO);
		tableBuilder.addLinesToKeepTogetherIfPossible(line, RELATIVE_WIDTHS.length);
	}

	private void addProductParametersCell(final PdfPTable line, ProductReportDO p) {
		final PdfPCell parametersCell = GenericComponentFactory.createPdfReportContentCell();
		parametersCell.addElement(addProductParameters(p));
		parametersCell.setColspan(2);
		line.addCell(parametersCell);
	}

	private void addProductUseCell(final PdfPTable line, ProductReportDO p) {
		final Paragraph paragraphe = buildProductUseParagraph(p);
		final PdfPCell useCell = GenericComponentFactory.createPdfReportContentCell();
		useCell.addElement(paragraphe);
		line.addCell(useCell);
	}

	/**
	 * For non-input products each displayable use becomes one line, and the prefix is empty only
	 * for the first one, so there is no leading line break. Example: uses A (shown), B (hidden), C
	 * (shown) give "A\nC". Input products get an empty paragraph.
	 */
	private Paragraph buildProductUseParagraph(final ProductReportDO p) {
		final Paragraph paragraphe = new Paragraph();
		String prefix = "";
		if (!p.isInput()) {
			for (UseReportDO useReportDo : p.getTranslatedUse()) {
				if (useReportDo.isDiplayableUse()) {
					paragraphe.add(buildProductAndChannelNamePhrase(prefix, useReportDo.getTranslatedUse()));
					prefix = "\n";
				}

			}
		} else {
			paragraphe.add("");
		}
		return paragraphe;
	}

	private void addProductDescriptionCell(final PdfPTable line, ProductReportDO p) {
		final Paragraph paragraph = buildProductDescriptionParagraph(p);
		final PdfPCell productCell = GenericComponentFactory.createPdfReportContentCell(2, 1);
		productCell.addElement(paragraph);
		line.addCell(productCell);
	}

	/**
	 * Builds "name (address)", then the location on a new line, then the description. TP media
	 * show the description directly; any other media get the icon from getRfProductIcon before it,
	 * and the serial number in parentheses after it.
	 */
	private Paragraph buildProductDescriptionParagraph(final ProductReportDO p) {
		final Paragraph paragraph = new Paragraph();
		paragraph.add(buildProductAndChannelNamePhrase(getProductName(p)));
		paragraph.add(buildParametersValuePhrase("\n", p.getTranslatedLocation()));
		if (MediaType.TP.equals(p.getProduct().getMedia())) {
			paragraph.add(buildProductAndChannelDescriptionPhrase("\n", p.getTranslatedDescription()));
		} else {
			paragraph.add(buildProductAndChannelDescriptionPhrase("\n"));
			paragraph.add(buildTableChannelIconPhrase(getRfProductIcon()));
			paragraph.add(buildProductAndChannelDescriptionPhrase(" ", p.getTranslatedDescription(), " (", p
			        .getProduct().getSerialNumber().toString(), ")"));
		}
		// iText leading is fixed plus multiplied: 2 points plus 1 times the font size.
		paragraph.setLeading(2, 1);
		return paragraph;
	}

	/**
	 * Example: name "Switch" and address "1.1.3" give "Switch (1.1.3)".
	 */
	private String getProductName(ProductReportDO p) {
		StringBuilder sb = new StringBuilder();
		sb.append(p.getName()).append(" ");
		sb.append("(").append(p.getProduct().getIndividualAddress().toString()).append(")");
		return sb.toString();
	}

	private String getRfProductIcon() {
		return "\ue6a5";
	}

	/**
	 * Each map entry becomes "key : value" followed by a line break, in the map's iteration order.
	 * Example: {"Delay": "5 s"} gives "Delay : 5 s\n". An empty map gives an empty paragraph.
	 */
	private Phrase addProductParameters(final ProductReportDO product) {
		final Paragraph parametersParagraphe = new Paragraph();

		for (Map.Entry<String, String> p : product.getTranslatedProductParameters().entrySet()) {
			parametersParagraphe.add(buildParametersNamePhrase(p.getKey(), " ", ":", " "));
			parametersParagraphe.add(buildParametersValuePhrase(p.getValue()));
			parametersParagraphe.add(buildParametersValuePhrase("\n"));
		}
		return parametersParagraphe;
	}

	/**
	 * Five header cells, one per column and in column order. Their count matches RELATIVE_WIDTHS,
	 * so they fill exactly the first row, which the builder repeats as the header.
	 */
	private void addHeader(final TXA100PdfPTableBuilder tableBuilder, final TXA100ReportData reportData) {
		tableBuilder.addHeaderCell(getProductsColumnIconHeader());
		tableBuilder.addHeaderCell(getProductDescriptionHeader(reportData));
		tableBuilder.addHeaderCell(getProductUseColumnHeader());
		tableBuilder.addHeaderCell(getParameterIconForHeader());
		tableBuilder.addHeaderCell(getParametersColumnHeader());
	}

	private Phrase getParametersColumnHeader() {
		return buildTableHeaderPhrase("parameters.label");
	}

	private Phrase getProductUseColumnHeader() {
		return buildTableHeaderPhrase("use.label");
	}

	/**
	 * The header reads the product count, a space, then the label that translate picks from the
	 * two keys for that count, e.g. 3 followed by its label.
	 */
	private Phrase getProductDescriptionHeader(final TXA100ReportData reportData) {
		return buildTableHeaderPhrase(Joiner.on(" ").join(
                reportData.getProductsSize(),
                translate(reportData.getProductsSize(), "product.label", "products.label")));
	}

	private Phrase getProductsColumnIconHeader() {
		return buildTableHeaderIconPhrase("\ue6a1");
	}

	@Override
	public ViewWriterOrder getOrder() {
		return ViewWriterOrder.PRODUCTS;
	}

	@Override
	protected Phrase getTitle() {
		return buildHeaderTitlePhrase("products.list.label");
	}

    protected ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData) {
	    return reportData.getProductLayoutStrategy();
    }
	
	/**
	 * Only the REFERENCE strategy produces separators; every other strategy adds none, so the line
	 * table starts straight with the product cells.
	 */
	private void appendGroupSeparator(final TXA100ReportData reportData, PdfPTable table, ProductReportDO product){
		Phrase newSeparator = null;
		ReportLayoutStrategy viewLayoutStrategy = getViewLayoutStrategy(reportData);
		switch (viewLayoutStrategy) {
		case REFERENCE:
			newSeparator = manageReferenceGroupSeparator(product);
			break;
		default:
			break;
		}
		if (newSeparator != null) {
			appendGroupSeparator(table, newSeparator);
		}
    }
	
	/**
	 * Holds the last commercial reference seen, so products must arrive sorted by reference or a
	 * group repeats. It is reset at the start of each report, so no state carries across reports.
	 */
	private String groupSeparator = null;
	/**
	 * Returns a phrase only when the reference differs from the last one seen, and then stores it.
	 * Example: references A, A, B give separators before the first and the third product only.
	 */
	private Phrase manageReferenceGroupSeparator(final ProductReportDO product) {
		Phrase newSeparator = null;
	    String currentChannelGroupSeparator = product.getCommercialReference();
		if (!currentChannelGroupSeparator.equals(groupSeparator)) {
			groupSeparator = currentChannelGroupSeparator;
			newSeparator = buildSeparatorPhrase(currentChannelGroupSeparator);
        }
	    return newSeparator;
    }
	
	/**
	 * The separator cell spans all five columns and draws only its bottom border, underlining the
	 * group name above that product's cells.
	 */
	private void appendGroupSeparator(final PdfPTable table, final Phrase newSeparator) {
		final PdfPCell separatorCell = GenericComponentFactory.createPdfReportContentCell(RELATIVE_WIDTHS.length, 1);
		separatorCell.setBorder(Rectangle.BOTTOM);
		separatorCell.addElement(newSeparator);
		table.addCell(separatorCell);
	}

	@Override
	public int getProgressWeight() {
		return 5;
	}
}
