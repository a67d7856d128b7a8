/*
 * Lists each input channel with its linked output channels and its parameters, on a page included
 * only when the report data asks for it. The parent link layout takes its rows from getChannels
 * and, for each row, the linked ids from getLinkedChannelsDOIds. Here those ids are looked up from
 * an input channel id to output channel ids. The header holds three icon/label pairs: inputs with
 * their count, linked outputs, and parameters.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.lowagie.text.Phrase;

import java.util.Collection;
import java.util.List;

public class PdfInputChannelsViewWriter extends AbstractPdfChannelsLinksViewWriter implements PdfViewWriter {

    @Override
    protected Collection<ChannelReportDO> getChannels(TXA100ReportData reportData) {
        return reportData.getInputChannelsReportDO().values();
    }

    @Override
    public boolean shouldBeAddedToReport(TXA100ReportData data) {
        return data.shouldAppendInputChannelsPage();
    }

    @Override
    protected List<Long> getLinkedChannelsDOIds(TXA100ReportData reportData, ChannelReportDO channel) {
        // The lookup uses the id of the channel wrapped in the report object; the output page does
        // the reverse lookup with getInputChannelsIdByOutputChannelId.
        return reportData.getOutputChannelsIdByInputChannelId(channel.getChannel().getId());
    }

    @Override
    protected void appendHeaders(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder) {
        tableBuilder.addHeaderCell(getInputIconForHeader());
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("" + getChannels(reportData).size(), " ", "inputs.label"));
        tableBuilder.addHeaderCell(getOutputIconForHeader());
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("pdf.generator.linked.ouputs.label"));
        tableBuilder.addHeaderCell(getParameterIconForHeader());
        tableBuilder.addHeaderCell(buildTableHeaderPhrase("parameters.label"));
    }

    @Override
    public ViewWriterOrder getOrder() {
        return ViewWriterOrder.INPUT_CHANNELS;
    }

    @Override
    protected Phrase getTitle() {
        return buildHeaderTitlePhrase("channels.input.list.label");
    }

    @Override
    protected ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData) {
        return reportData.getInputChannelLayoutStrategy();
    }

    @Override
    public int getProgressWeight() {
        // A weight of 5 sits between the cover and notes pages (1) and the detail pages (10).
        return 5;
    }
}
