/*
 * Wraps one PdfPTable whose column count and proportions come from the given relative widths. The
 * first row is a repeated header row, so callers add one full row of header cells before any
 * content. The table stays marked incomplete so the document can lay it out in parts until
 * setComplete() is called. Each product line goes in as a single keep-together cell.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TXA100PdfPTableBuilder {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final PdfPTable table;

	public TXA100PdfPTableBuilder(float tableWith, float[] relativeWidths) {
		table = new PdfPTable(relativeWidths.length);
		table.setComplete(false);
		table.setTotalWidth(tableWith);
		table.setWidthPercentage(100f);
		table.getDefaultCell().setUseAscender(true);
		table.getDefaultCell().setUseDescender(true);
		table.setHeaderRows(1);

		try {
			// The columns were created from the same array, so its length always matches the
			// column count; any DocumentException is only logged.
			table.setWidths(relativeWidths);
		} catch (DocumentException e) {
			logger.error("Error during table initialization", e);
		}
		table.setComplete(false);
	}

	public void addHeaderCell(Phrase... phrases) {
		addHeaderCell(1, phrases);
	}

	public void addHeaderCell(int colSpan, Phrase... phrases) {
		final PdfPCell cell = GenericComponentFactory.createReportHeaderCell();
		if (phrases.length > 0) {
			for (Phrase ph : phrases) {
				cell.addElement(ph);
			}
		}
		cell.setColspan(colSpan);
		// In iText, 5 is vertical middle alignment; this overrides the value set by the
		// header-cell factory.
		cell.setVerticalAlignment(5);
		cell.setPadding(2f);
		addCell(cell);
	}

	public void addCell(PdfPCell cell) {
		table.addCell(cell);
	}

	public PdfPTable getTable() {
		return table;
	}

	/**
	 * Pass the table's column count as colSpan so the wrapping cell fills a whole row.
	 * Keep-together asks iText to avoid splitting the line across pages when it fits.
	 */
	public void addLinesToKeepTogetherIfPossible(PdfPTable line, int colSpan) {
		line.setKeepTogether(true);
		final PdfPCell lineCell = GenericComponentFactory.createPdfReportContentCellWithBoxBorder(colSpan, 1);
		lineCell.addElement(line);

		addCell(lineCell);
    }

	public void setComplete() {
		table.setComplete(true);

	}
}
