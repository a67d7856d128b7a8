/*
 * Static helpers that build iText cells and tables in the report's shared style. Content cells
 * have a white background, no border, 4-point padding and left alignment. Header cells are filled
 * blue and centered. A one-cell table serves as a full-width blue rule. The public content-cell
 * variants start from the base content cell and then override only the span, padding or border.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils;

import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import java.awt.Color;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

public class GenericComponentFactory {

	private GenericComponentFactory() {
	}

	public static PdfPTable createBlueLine(float spacingBefore) {
		final PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100f);
		table.setSpacingBefore(spacingBefore);
		table.setHorizontalAlignment(1);
		final PdfPCell cell = new PdfPCell();
		// In iText, border value 2 is the bottom edge only, so the empty cell draws a 1-point blue
		// line across the full table width.
		cell.setBorder(2);
		cell.setBorderColorBottom(ReportColor.BLUE.getBaseColor());
		cell.setBorderWidthBottom(1f);
		table.addCell(cell);
		return table;
	}

	public static PdfPCell createPdfReportContentCell() {
		return createPdfReportContentCell(ReportColor.WHITE.getBaseColor(), ReportColor.BLUE.getBaseColor());
	}

	private static PdfPCell createPdfReportContentCell(Color backgroundColor, Color borderColor) {
		final PdfPCell cell = new PdfPCell();
		cell.setBackgroundColor(backgroundColor);
		// Border 0 draws no edges, so the blue border color only shows once a variant such as the
		// box-border one, or a caller, sets a border.
		cell.setBorder(0);
		cell.setBorderColor(borderColor);
		cell.setVerticalAlignment(1);
		cell.setHorizontalAlignment(0);
		cell.setLeading(1f,0f);
		cell.setPadding(4f);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		return cell;
	}

	public static PdfPCell createPdfReportContentCell(int colspan, int rowspan) {
		final PdfPCell cell = createPdfReportContentCell();
		cell.setColspan(colspan);
		cell.setRowspan(rowspan);
		return cell;

	}

	public static PdfPCell createPdfReportContentCellWithBoxBorder(int colspan, int rowspan) {
		final PdfPCell cell = createPdfReportContentCell();
		// Zero padding plus all four edges makes the box sit tight around the nested line table
		// placed inside it.
		cell.setPadding(0);
		cell.setBorder(Rectangle.TOP | Rectangle.RIGHT | Rectangle.LEFT | Rectangle.BOTTOM);
		cell.setBorderColor(ReportColor.BLUE.getBaseColor());
		cell.setColspan(colspan);
		cell.setRowspan(rowspan);
		return cell;
	}

	public static PdfPCell createReportHeaderCell() {
		return createReportHeaderCell(ReportColor.BLUE.getBaseColor(), ReportColor.BLUE.getBaseColor());
	}

	private static PdfPCell createReportHeaderCell(Color backgroundColor, Color borderColor) {
		final PdfPCell cell = new PdfPCell();
		cell.setBackgroundColor(backgroundColor);
		cell.setBorderColor(borderColor);
		cell.setBorder(0);
		// This call replaces the previous setBorder(0), so header cells draw only their bottom
		// edge, in the same blue as their background.
		cell.setBorder(2);
		cell.setVerticalAlignment(1);
		cell.setHorizontalAlignment(1);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setPadding(2f);
		return cell;
	}
}
