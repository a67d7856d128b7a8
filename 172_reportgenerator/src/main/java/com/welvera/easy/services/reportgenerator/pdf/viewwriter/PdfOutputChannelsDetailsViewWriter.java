/*
 * Lists the output channels in detail, in the same way as the input details page, when the report
 * data asks for it. It gives the parent details layout the values of the output channel map and
 * the output layout strategy. It also gives it the INPUT_OUTPUT_INDEXES datapoint comparator, the
 * opposite of the input details page. The header row holds an icon, the channel count with the
 * outputs label, the objects heading added with the extra argument 2, and the addresses heading;
 * the progress weight is 10.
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

public class PdfOutputChannelsDetailsViewWriter extends AbstractPdfChannelsDetailsViewWriter implements PdfViewWriter {

    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        return data.shouldAppendOutputChannelsDetailsPage();
    }

    @Override
    protected Collection<ChannelReportDO> getChannels(TXA100ReportData reportData) {
        return reportData.getOutputChannelsReportDO().values();
    }

    @Override
    protected void appendHeaders(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder) {
        tableBuilder.addHeaderCell(getInputIconForHeader());
        // With no output channels the count phrase is built from "0", " " and the outputs label
        // key, because the count comes from the same collection the rows use.
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("" + getChannels(reportData).size(), " ", "outputs.label"));
        tableBuilder.addHeaderCell(2, buildTableHeaderPhrase("pdf.generator.objects.label"));
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.addresses.label"));
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.OUTPUT_CHANNELS_DETAILS;
    }

    @Override
    protected Phrase getTitle() {
        return buildHeaderTitlePhrase("pdf.generator.output.details.list.label");
    }

    @Override
    protected Comparator<? super DataPoint> getDatapointReportDOComparator() {
        return DatapointReportDOComparatorUtils.INPUT_OUTPUT_INDEXES_DATAPOINT_COMPARATOR;
    }

    @Override
    protected ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData) {
        return reportData.getOutputChannelLayoutStrategy();
    }

    @Override
    public int getProgressWeight() {
        return 10;
    }
}
