/*
 * Writes a ruled notes page. Each journal entry of the installation becomes "date : comments",
 * split into one table row per text line, and blank ruled rows are added after the entries.
 * writeMemos returns the number of memo rows written, and that number drives the padding. The
 * padding always leaves at least 10 blank rows and rounds the total up to a multiple of 39. A
 * missing journal counts as empty, so the page then has 39 blank rows; the page is always included
 * and is ordered as NOTES.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.List;

public class PdfNotesViewWriter extends AbstractTXA100PdfViewWriter implements PdfViewWriter {

    /**
     * The block size that the total row count is rounded up to.
     */
    private static final int NOTES_LINE_COUNT = 39;
    /**
     * The fewest blank rows left after the memos.
     */
    private static final int MIN_EMPTY_LINES = 10;
    private static final String DATE_SEPARATOR = " : ";

    @Override
    public void appendView(Document document, TXA100ReportData reportData, PdfWriter pdfWriter) {
        super.appendView(document, reportData);

        // getMemos returns an empty list instead of null, so the loop in writeMemos needs no null
        // check.
        List<JournalEntry> memos = getMemos(reportData);
        addTable(document, createNotesTable(memos));
    }

    private List<JournalEntry> getMemos(TXA100ReportData reportData) {
        return reportData.getInstallationReportDO().getInstallation().getJournal() == null ? new ArrayList<>() : reportData.getInstallationReportDO().getInstallation().getJournal();
    }

    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        return true;
    }

    private PdfPTable createNotesTable(List<JournalEntry> memos) {
        PdfPTable notesTable = getNotesTable();

        int writtenLines = writeMemos(notesTable, memos);

        writeRemainingEmptyLines(notesTable, writtenLines);

        return notesTable;
    }

    /**
     * With 29 written lines the remainder is 38, so only the minimum of 10 blanks is added and the
     * total is exactly 39; the blank count therefore always lies between 10 and 48.
     */
    private void writeRemainingEmptyLines(PdfPTable notesTable, int writtenLines) {
        // Rounds memo lines plus 10 blanks up to a multiple of 39. Example: 0 written lines gives
        // 10 + 38 - 9 = 39 empty lines, 39 in total; 30 written gives 10 + 38 - 0 = 48, 78 in total.
        // Keep the minus 1, or an exact multiple adds a whole extra page.
        int count = MIN_EMPTY_LINES + NOTES_LINE_COUNT - 1 - ((writtenLines + MIN_EMPTY_LINES - 1) % NOTES_LINE_COUNT);

        for (int i = 0; i < count; i++) {
            notesTable.addCell(getNotesCell(" "));
        }
    }

    private int writeMemos(PdfPTable notesTable, List<JournalEntry> memos) {
        int writtenLines = 0;

        for (JournalEntry memo : memos) {
            // Each piece of the split is one row and one counted line; String.split drops trailing
            // empty pieces, so blank lines at the end of a comment are neither written nor
            // counted.
            String[] lines = dateAndComments(memo).split(System.getProperty("line.separator"));
            for (String line : lines) {
                notesTable.addCell(getNotesCell(line));
                ++writtenLines;
            }
        }

        return writtenLines;
    }

    private String dateAndComments(JournalEntry memo) {
        StringBuilder sb = new StringBuilder();
        // The date goes first, so the first row of each memo starts with its date and the
        // continuation rows carry only text.
        sb.append(formatDate(memo.getDate()));
        sb.append(DATE_SEPARATOR);
        sb.append(memo.getComments());
        return sb.toString();
    }

    private PdfPTable getNotesTable() {
        PdfPTable notesTable = new PdfPTable(1);
        notesTable.setWidthPercentage(100);
        notesTable.setSpacingBefore(0f);
        notesTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        return notesTable;
    }

    /**
     * The bottom border set last replaces NO_BORDER, so each row shows only a grey bottom line
     * with 1pt padding; blank rows are passed a single space in the same font as memo rows.
     */
    private PdfPCell getNotesCell(String line) {
        PdfPCell notesCell = new PdfPCell();
        notesCell.setPadding(1f);
        notesCell.setBorder(Rectangle.NO_BORDER);
        notesCell.setBorder(Rectangle.BOTTOM);
        notesCell.setBorderColor(ReportColor.GREY.getBaseColor());
        notesCell.addElement(new Phrase(line, fontService.getFont(ReportFont.COVER_FONT, ReportColor.BLACK)));
        return notesCell;
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.NOTES;
    }

    @Override
    protected Phrase getTitle() {
        return buildHeaderTitlePhrase("pdf.generator.notes.label");
    }

    @Override
    public int getProgressWeight() {
        return 1;
    }
}
