/*
 * Lists the input channels in detail, using the shared details layout of the parent class, when
 * the report data asks for that page. It supplies the values of the input channel map and a header
 * row built from four calls that includes the channel count. It also supplies the input layout
 * strategy and the OUTPUT_INPUT_INDEXES datapoint comparator, where the output details page uses
 * INPUT_OUTPUT_INDEXES. Its progress weight of 10 matches the output details page, the heaviest of
 * these writers.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.layout.datapoint.DatapointReportDOComparatorUtils;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.lowagie.text.Phrase;

import java.util.Collection;
import java.util.Comparator;

public class PdfInputChannelsDetailsViewWriter extends AbstractPdfChannelsDetailsViewWriter implements PdfViewWriter {

    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        return data.shouldAppendInputChannelsDetailsPage();
    }

    @Override
    protected Collection<ChannelReportDO> getChannels(TXA100ReportData reportData) {
        return reportData.getInputChannelsReportDO().values();
    }

    @Override
    protected void appendHeaders(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder) {
        tableBuilder.addHeaderCell(getInputIconForHeader());
        // The count is turned into a string first: with 12 channels the phrase is built from "12",
        // " " and the inputs label key, and the count comes from the same collection the rows use.
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("" + getChannels(reportData).size(), " ", "inputs.label"));
        tableBuilder.addHeaderCell(2, buildTableHeaderPhrase("pdf.generator.objects.label"));
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.addresses.label"));
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.INPUT_CHANNELS_DETAILS;
    }

    @Override
    protected Phrase getTitle() {
        return buildHeaderTitlePhrase("pdf.generator.input.details.list.label");
    }

    @Override
    protected Comparator<? super DataPoint> getDatapointReportDOComparator() {
        return DatapointReportDOComparatorUtils.OUTPUT_INPUT_INDEXES_DATAPOINT_COMPARATOR;
    }

    @Override
    protected ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData) {
        return reportData.getInputChannelLayoutStrategy();
    }

    @Override
    public int getProgressWeight() {
        return 10;
    }
}
