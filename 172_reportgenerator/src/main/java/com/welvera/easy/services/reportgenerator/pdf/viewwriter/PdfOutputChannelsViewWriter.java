/*
 * Lists each output channel with its linked input channels and its parameters, on a page shown
 * only when the report data asks for it. The parent link layout takes its rows from getChannels
 * and, for each row, the linked ids from getLinkedChannelsDOIds. Here those ids are found from an
 * output channel id to input channel ids, the reverse of the input channel page. The header holds
 * three icon/label pairs: outputs with their count, linked inputs, and parameters.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.lowagie.text.Phrase;

import java.util.Collection;
import java.util.List;

public class PdfOutputChannelsViewWriter extends AbstractPdfChannelsLinksViewWriter implements PdfViewWriter {


    @Override
    protected Collection<ChannelReportDO> getChannels(TXA100ReportData reportData) {
        return reportData.getOutputChannelsReportDO().values();
    }

    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        return data.shouldAppendOutputChannelsPage();
    }

    @Override
    protected List<Long> getLinkedChannelsDOIds(TXA100ReportData reportData, ChannelReportDO channel) {
        // This uses the same channel id that the input page passes to
        // getOutputChannelsIdByInputChannelId, read in the other direction.
        return reportData.getInputChannelsIdByOutputChannelId(channel.getChannel().getId());
    }

    @Override
    protected void appendHeaders(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder) {
        tableBuilder.addHeaderCell(getOutputIconForHeader());
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("" + getChannels(reportData).size(), " ", "outputs.label"));
        tableBuilder.addHeaderCell(getInputIconForHeader());
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.linked.inputs.label"));
        tableBuilder.addHeaderCell(getParameterIconForHeader());
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("parameters.label"));
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.OUTPUTCHANNELS;
    }

    @Override
    protected Phrase getTitle() {
        return buildHeaderTitlePhrase("channels.output.list.label");
    }

    @Override
    protected ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData) {
        return reportData.getOutputChannelLayoutStrategy();
    }

    @Override
    public int getProgressWeight() {
        // This weight matches the input channel page and is half that of the detail pages.
        return 5;
    }
}
