/*
 * Builds the report's cover page in three parts, from top to bottom. First comes a right-aligned
 * block with the installation name and contract number, then a block with the modification and
 * printing dates. Last comes one row of three bordered boxes holding installer, customer and
 * installation figures. Every text row is a Paragraph made of a label phrase followed by a phrase
 * with a space and the value, and three wrappers differ only in font, color and alignment. Cells
 * are filled with addElement, so each paragraph's own alignment decides where its text sits. The
 * writer is always included, ordered as COVER, with a progress weight of 1.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Strings;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import org.joda.time.DateTime;

public class PdfCoverViewWriter extends AbstractTXA100PdfViewWriter implements PdfViewWriter {

    @Override
    public void appendView(Document document, TXA100ReportData reportData, PdfWriter pdfWriter)  {
        // The parent's view content is appended first, so everything below follows it; the three
        // tables are then added in this fixed order.
        super.appendView(document, reportData);
        addTable(document, createInstallationTable(reportData));

        PdfPTable datesTable = createDatesTable(reportData);
        // The 6pt gap keeps the dates just under the installation block instead of touching it.
        datesTable.setSpacingBefore(6f);
        addTable(document, datesTable);

        // Three columns filled by exactly three section cells form a single row: installer on the
        // left, customer in the middle and installation on the right.
        PdfPTable coverTable = new PdfPTable(3);
        coverTable.setSpacingBefore(20f);
        createSection(coverTable, createInstallerSection(reportData));
        createSection(coverTable, createCustomerSection(reportData));
        createSection(coverTable, createInstallationSection(reportData));
        addTable(document, coverTable);
    }

    /**
     * Wraps a one-column section table in a single cell whose blue border frames the whole
     * section; the section's own rows stay borderless because createCoverMainPdfPCell removes
     * their borders.
     */
    private void createSection(PdfPTable table, PdfPTable section) {
        PdfPCell mainTableCell = new PdfPCell(section);
        mainTableCell.setBorderColor(ReportColor.BLUE.getBaseColor());
        table.addCell(mainTableCell);
    }

    /**
     * A heading row followed by six label/value rows; the address row joins four installer fields
     * into one multi-line value through buildAddressValue.
     */
    private PdfPTable createInstallerSection(TXA100ReportData reportData) {
        PdfPTable table = new PdfPTable(1);

        table.addCell(getPhrase("pdf.generator.installer.label"));
        table.addCell(getCell("company.label", reportData.getInstallerCompany()));
        table.addCell(getCell("name.label", reportData.getInstallerName()));
        table.addCell(getCell("mobile.label", reportData.getInstallerMobilePhoneNumber()));
        table.addCell(getCell("phone.label", reportData.getInstallerPhoneNumber()));
        table.addCell(getCell("address.label",
                buildAddressValue(reportData.getInstallerAddress1(),
                                  reportData.getInstallerAddress2(),
                                  reportData.getInstallerZipCode(),
                                  reportData.getInstallerCity())));
        table.addCell(getCell("email.label", reportData.getInstallerEmail()));

        return table;
    }

    /**
     * Customer data is read from the installation report object rather than from top-level report
     * fields, and this box has no company or mobile rows.
     */
    private PdfPTable createCustomerSection(TXA100ReportData reportData) {
        PdfPTable table = new PdfPTable(1);

        table.addCell(getPhrase("customer.label"));
        table.addCell(getCell("name.label", reportData.getInstallationReportDO().getCustomerName()));
        table.addCell(getCell("phone.label", reportData.getInstallationReportDO().getPhoneNumber()));

        table.addCell(getCell("address.label",
                buildAddressValue(reportData.getInstallationReportDO().getAddress1(),
                                  reportData.getInstallationReportDO().getAddress2(),
                                  reportData.getInstallationReportDO().getZipCode(),
                                  reportData.getInstallationReportDO().getCity())));

        table.addCell(getCell("email.label", reportData.getInstallationReportDO().getEmail()));

        return table;
    }

    private PdfPTable createInstallationSection(TXA100ReportData reportData) {
        PdfPTable table = new PdfPTable(1);

        table.addCell(getPhrase("installation.label"));
        // Counts are rendered with String.valueOf, so an empty channel map shows 0 rather than the
        // "--" used for a missing address.
        table.addCell(getCell("server.version.label", reportData.getSoftwareVersion().getSoftwareVersion()));
        table.addCell(getCell("products.label", String.valueOf(reportData.getProductsSize())));
        // The map's size() equals the values().size() that the channel list pages print in their
        // headers, so the cover and those pages report the same count.
        table.addCell(getCell("inputs.label", String.valueOf(reportData.getInputChannelsReportDO().size())));
        table.addCell(getCell("outputs.label", String.valueOf(reportData.getOutputChannelsReportDO().size())));

        return table;
    }

    /**
     * The heading row of a section holds only a label phrase, with the same left alignment and 5pt
     * padding as the data rows below it.
     */
    private PdfPCell getPhrase(String key) {
        return createCoverMainPdfPCell(buildCoverLabelsPhrase(key));
    }

    /**
     * A data row of a section: a black label with a colon, then the value in the cover font, left
     * aligned.
     */
    private PdfPCell getCell(String key, String value) {
        return createCoverMainPdfPCell(buildTableContentParagraph(key, value));
    }

    /**
     * The key goes to translateAndAppend with a leading space and a trailing colon, which forms
     * the label half of every label/value row.
     */
    private String createTitleString(String titleKey) {
        return translateAndAppend(" ", titleKey, ":");
    }

    /**
     * Returns "--" only when all four parts are null or empty. Otherwise the parts are joined with
     * newlines, and the second line is left out when it is empty: ("A", "", "Z", "C") gives "A\nZ
     * C", and ("A", "B", "Z", "C") gives "A\nB\nZ C".
     */
    private String buildAddressValue(String ligne1, String ligne2, String zipCode, String city) {
        if (Strings.isNullOrEmpty(ligne1) && Strings.isNullOrEmpty(ligne2) && Strings.isNullOrEmpty(zipCode) && Strings.isNullOrEmpty(city)) {
            return "--";
        }
        return ligne1 + (!Strings.isNullOrEmpty(ligne2) ? "\n" + ligne2 : "") + "\n" + zipCode + " " + city;
    }

    /**
     * The default padding of 4pt is used for the installation and contract rows; the date rows
     * pass 1pt instead so they sit closer together.
     */
    private PdfPCell createCoverPdfPCell(Element element) {
        return createCoverPdfPCell(element, 4f);
    }

    /**
     * Returns a right-aligned, borderless cell; a null element gives an empty cell rather than an
     * error.
     */
    private PdfPCell createCoverPdfPCell(Element element, float padding) {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(padding);

        if (element != null) {
            cell.addElement(element);
        }

        return cell;
    }

    /**
     * Returns a left-aligned, borderless cell with 5pt padding, used for every row inside the
     * three cover sections; a null element leaves the cell empty.
     */
    private PdfPCell createCoverMainPdfPCell(Element element) {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(5f);

        if (element != null) {
            cell.addElement(element);
        }

        return cell;
    }

    /**
     * Two right-aligned rows, the installation name and then the contract number, each with a blue
     * label and a black value.
     */
    private PdfPTable createInstallationTable(final TXA100ReportData reportData) {
        PdfPTable installationDetailInnerTable = new PdfPTable(1);

        //First Row for installation
        String installationName = reportData.getInstallationReportDO().getInstallation().getName();
        PdfPCell installationCell = createCoverPdfPCell(
                buildTopParagraph("installation.label", installationName));
        installationDetailInnerTable.addCell(installationCell);

        //Second Row for contract number
        String contractNumber = reportData.getInstallationReportDO().getContractNumber();
        PdfPCell contractNumberCell = createCoverPdfPCell(
                buildTopParagraph("contract.number.label", contractNumber));
        installationDetailInnerTable.addCell(contractNumberCell);

        return installationDetailInnerTable;
    }

    private PdfPTable createDatesTable(final TXA100ReportData reportData) {
        PdfPTable installationDetailInnerTable = new PdfPTable(1);
        //First Row for modification date
        String modificationDate = formatDate(reportData.getInstallationReportDO().getModificationDate());
        PdfPCell modificationDateCell = createCoverPdfPCell(
                buildDateParagraph("date.modification.label", modificationDate), 1f);
        installationDetailInnerTable.addCell(modificationDateCell);

        //Second Row for date printing
        String printingDate = formatDate(new DateTime());
        PdfPCell printingDateCell = createCoverPdfPCell(
                buildDateParagraph("pdf.generator.date.printing.label", printingDate), 1f);
        installationDetailInnerTable.addCell(printingDateCell);

        return installationDetailInnerTable;
    }

    /**
     * A blue label in COVER_LABEL_FONT_2 and a black value in COVER_FONT, right aligned to match
     * the top-right block.
     */
    private Paragraph buildTopParagraph(String leftPartTitleKey, String rightPartValue) {
        Paragraph paragraph = buildTableContentParagraph(leftPartTitleKey,
                ReportFont.COVER_LABEL_FONT_2, ReportColor.BLUE,
                rightPartValue, ReportFont.COVER_FONT, ReportColor.BLACK);
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Keeps the right alignment and blue label of buildTopParagraph and changes only the two
     * fonts.
     */
    private Paragraph buildDateParagraph(String leftPartTitleKey, String rightPartValue) {
        Paragraph paragraph = buildTableContentParagraph(leftPartTitleKey,
                ReportFont.DATE_COVER_TITLE_FONT, ReportColor.BLUE,
                rightPartValue, ReportFont.DATE_COVER_FONT, ReportColor.BLACK);
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * A black label with left alignment, used for the section rows; the six-argument overload
     * below does the assembly.
     */
    private Paragraph buildTableContentParagraph(String leftPartTitleKey, String rightPartValue) {
        Paragraph paragraph = buildTableContentParagraph(leftPartTitleKey,
                ReportFont.COVER_LABEL_FONT_2, ReportColor.BLACK,
                rightPartValue, ReportFont.COVER_FONT, ReportColor.BLACK);
        paragraph.setAlignment(Element.ALIGN_LEFT);
        return paragraph;
    }

    /**
     * All three wrappers share this assembly: the label phrase built from the key is added first,
     * then a phrase holding a space and the value, so the label and the value read as one line.
     */
    private Paragraph buildTableContentParagraph(String leftPartTitleKey,
                                                 ReportFont leftReportFont,
                                                 ReportColor leftReportColor,
                                                 String rightPartValue,
                                                 ReportFont rightReportFont,
                                                 ReportColor rightReportColor) {
        Paragraph paragraph = new Paragraph();
        paragraph.add(buildPhrase(fontService.getFont(leftReportFont, leftReportColor),
                createTitleString(leftPartTitleKey)));
        paragraph.add(buildPhrase(
                fontService.getFont(rightReportFont, rightReportColor),
                " ",
                rightPartValue));
        return paragraph;
    }

    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        return true;
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.COVER;
    }

    @Override
    protected Phrase getTitle() {
        // The title uses DOCUMENT_TITLE_FONT in black, unlike the list pages, which go through
        // buildHeaderTitlePhrase.
        return buildPhrase(fontService.getFont(ReportFont.DOCUMENT_TITLE_FONT, ReportColor.BLACK), "pdf.generator.title.label");
    }

    @Override
    public Rectangle getMargin() {
        return PdfGeneratorConstants.COVER_MARGIN;
    }

    @Override
    public int getProgressWeight() {
        // This is the lowest weight among these writers, equal to the notes page, against 5 for
        // the channel link pages and 10 for the detail pages.
        return 1;
    }
}
