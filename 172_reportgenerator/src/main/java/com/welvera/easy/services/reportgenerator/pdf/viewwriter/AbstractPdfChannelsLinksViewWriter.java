/*
 * Lays out each channel as one or more six-column PDF table lines: the channel icon, its
 * description, a nested column of linked channel icons, a nested column of linked channel
 * descriptions, and the parameters across the last two columns. Subclasses say which channel IDs
 * are linked. Each pass renders the linked channels that fit within the page height and removes
 * them from that same list, so a long link list continues on further lines. After every line the
 * builder's table is added to the document.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.layout.channel.ChannelReportDOComparatorUtils;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractPdfChannelsLinksViewWriter extends AbstractPdfChannelsViewWriter {

	/**
	 * Sums to 33; the fourth entry is the linked channel description column, which
	 * getLinkedChannelsCellWidth uses to size that nested table.
	 */
	protected static final float[] RELATIVE_WIDTHS = { 1f, 10f, 1f, 10f, 1f, 10f };
	/**
	 * The returned list is shrunk with removeAll as channels are rendered, so it must be mutable;
	 * null or empty means no links.
	 */
	protected abstract List<Long> getLinkedChannelsDOIds(TXA100ReportData reportData, ChannelReportDO currentChannel);

	private Paragraph buildCurrentChannelParametersPhrase(ChannelReportDO channel) {
		Paragraph parametersParagraphe = new Paragraph();
		for (Map.Entry<String, String> p : channel.getParametersTranslatedValues().entrySet()) {
			// Each parameter becomes its name with spacing and a colon, then its value and a line
			// break, in map iteration order.
			parametersParagraphe.add(buildParametersNamePhrase(p.getKey(), " ", ":", " "));
			parametersParagraphe.add(buildParametersValuePhrase(p.getValue()));
			parametersParagraphe.add(buildParametersValuePhrase("\n"));
		}
		return parametersParagraphe;
	}

	private int getRowspan(List<Long> channelsIds) {
		// Measured on the IDs still left at the start of the pass, not the original count.
		return CollectionUtils.isNullOrEmpty(channelsIds) ? 1 : channelsIds.size();
	}

	@Override
	protected void appendLine(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder,
			final ChannelReportDO channel) {
		List<Long> linkedChannelsDOIDs = getLinkedChannelsDOIds(reportData, channel);

		// initialize
		int linksCount = CollectionUtils.isNullOrEmpty(linkedChannelsDOIDs) ? 0 : linkedChannelsDOIDs.size();
		// linksCount is taken before any ID is consumed, so continuation lines still show the full
		// count. One line is always written, even with no links, and the loop ends because each
		// pass removes the IDs it rendered.
		appendMaxLinkedChannelsInMaxHeight(reportData, tableBuilder, channel, linkedChannelsDOIDs, linksCount);
		// call as many times necessary to append all linked channel cells
		while (!CollectionUtils.isNullOrEmpty(linkedChannelsDOIDs)) {
			appendMaxLinkedChannelsInMaxHeight(reportData, tableBuilder, channel, linkedChannelsDOIDs, linksCount);
		}
	}

	/**
	 * The group heading is written only when its key changes, so continuation lines of the same
	 * channel get none.
	 */
	private void appendMaxLinkedChannelsInMaxHeight(final TXA100ReportData reportData,
			final TXA100PdfPTableBuilder tableBuilder, final ChannelReportDO channel,
			List<Long> linkedChannelsDOIDs, int linksCount) {
		// create the line
		PdfPTable line = createLineTable(getColumnsRelativesWidths());

		// manage the group separator
		appendGroupSeparator(reportData, line, channel);

		// add cells which composes the line
		for (PdfPCell cell : getLineCells(reportData, channel, linkedChannelsDOIDs, linksCount)) {
			line.addCell(cell);
		}

		// add the line to the builder
		tableBuilder.addLinesToKeepTogetherIfPossible(line, getColumnsRelativesWidths().length);

		// push to document if possible
		try {
			// A DocumentException is only logged with the line's computed height, so the remaining
			// lines are still written.
			document.add(tableBuilder.getTable());
		} catch (DocumentException e) {
			logger.error("generateReport: cell height {} exceed the page height", line.calculateHeights(true), e);
		}
	}

	private Collection<PdfPCell> getLineCells(final TXA100ReportData reportData, final ChannelReportDO channel,
			List<Long> linkedChannelsDOIDs, int linksCount) {
		Collection<PdfPCell> cells = new ArrayList<>();
		// Read before getLinkedChannelsWithIconsCells removes IDs. The five cells fill six columns
		// because the parameters cell spans two.
		Integer rowspan = getRowspan(linkedChannelsDOIDs);
		// add as many times your cell as rowspan tells you
		// channel icon
		cells.add(getCurrentChannelIconCell(reportData, channel, rowspan));
		// channel description (name, commercial reference/channel function,
		// location)
		cells.add(getCurrentChannelCell(reportData, channel, linksCount, rowspan));
		// linked channels
		cells.addAll(getLinkedChannelsWithIconsCells(reportData, linkedChannelsDOIDs));
		// channel set parameters
		cells.add(getParametersCell(channel, rowspan));
		return cells;
	}

	private PdfPCell getCurrentChannelCell(final TXA100ReportData reportData, final ChannelReportDO channel, int linksCount, Integer rowspan) {
		// channel description (name, commercial reference/channel function,
		// location)
		PdfPCell channelCell = GenericComponentFactory.createPdfReportContentCell(1, rowspan);
		channelCell.addElement(getChannelDescriptionParagraph(reportData, channel, linksCount));
		return channelCell;
	}

	private PdfPCell getParametersCell(final ChannelReportDO channel, Integer rowspan) {
		// channel set parameters
		PdfPCell parametersCell = GenericComponentFactory.createPdfReportContentCell(2, rowspan);
				if (!channel.getChannel().isDevice()) {
					parametersCell.addElement(buildCurrentChannelParametersPhrase(channel));
				}
		return parametersCell;
	}

	private final Collection<PdfPCell> getLinkedChannelsWithIconsCells(final TXA100ReportData reportData,
			final List<Long> linkedChannelsIds) {
		PdfPTable iconsTable = new PdfPTable(1);
		PdfPTable channelsTable = new PdfPTable(1);
		if (!CollectionUtils.isNullOrEmpty(linkedChannelsIds)) {
			// get a view of the list sorted and sub list of the current max
			// height
			Iterator<ChannelReportDO> listOfChannels = getSortedLinkedChannels(reportData, linkedChannelsIds)
					.iterator();
			float minOneChannelCellSize = 32;
			// Page content height minus two minimum rows: with top 800 and bottom 40 the limit is
			// 760 - 64 = 696.
			float maxLinkedChannelsCellSize = getMaxCellHeight(minOneChannelCellSize);

			// Gives the description table a fixed width so its height can be measured against the
			// limit as rows are added.
			channelsTable.setTotalWidth(getLinkedChannelsCellWidth());

			List<Long> processedlinkedChannelsIds = new ArrayList<>();

			// add channels incrementally
			while (listOfChannels.hasNext() && channelsTable.getTotalHeight() < maxLinkedChannelsCellSize) {
				// Height is checked before adding, so the last channel may pass the limit. With a
				// positive limit, at least one channel is added per pass, so the caller's loop
				// makes progress.
				ChannelReportDO channel = listOfChannels.next();

				PdfPCell iconCell = createChannelIconCell(channel);
				iconCell.setMinimumHeight(minOneChannelCellSize);
				iconsTable.addCell(iconCell);

				PdfPCell channelCell = GenericComponentFactory.createPdfReportContentCell();
				channelCell.addElement(getLinkedChannelDescriptionParagraph(channel));
				channelCell.setMinimumHeight(minOneChannelCellSize);
				channelsTable.addCell(channelCell);

				processedlinkedChannelsIds.add(channel.getChannel().getId());
			}

			// Rendered IDs leave the caller's list; the rest go on the next line.
			linkedChannelsIds.removeAll(processedlinkedChannelsIds);
		} else {
			// Blank cells keep both linked columns present when there are no links.
			addBlankCell(iconsTable, 1);
			addBlankCell(channelsTable, 1);
		}

		logger.debug("generateReport: add cell of height {}", channelsTable.getTotalHeight());
		return Arrays.asList(addLinkedChannelCell(iconsTable), addLinkedChannelCell(channelsTable));
	}

	private float getMaxCellHeight(float minimumSize) {
		return document.top() - document.bottom() - 2 * minimumSize;
	}

	private float getLinkedChannelsCellWidth() {
		float lineTotalWidth = 0;
		for (float width : RELATIVE_WIDTHS) {
			lineTotalWidth += width;
		}
		// Fourth column's share of the content width, e.g. 495 points gives 495 * 10 / 33 = 150.
		return (document.right() - document.left()) * RELATIVE_WIDTHS[3] / (lineTotalWidth);
	}

	private List<ChannelReportDO> getSortedLinkedChannels(final TXA100ReportData reportData,
			final List<Long> linkedChannelsIds) {
		List<ChannelReportDO> listOfChannels = reportData.getChannelReportDOById(linkedChannelsIds);
		// Linked channels appear in topology order whatever the order of the IDs.
		Collections.sort(listOfChannels, ChannelReportDOComparatorUtils.TOPOLOGY_CHANNEL_COMPARATOR);
		return listOfChannels;
	}

	private PdfPCell addLinkedChannelCell(PdfPTable iconsTable) {
		PdfPCell cell = new PdfPCell(iconsTable);
		cell.setBackgroundColor(ReportColor.WHITE.getBaseColor());
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setBorderColor(ReportColor.BLUE.getBaseColor());
		cell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		cell.setLeading(1f, 0);
		cell.setPadding(4);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		return cell;
	}

	@Override
	protected float[] getColumnsRelativesWidths() {
		return RELATIVE_WIDTHS;
	}

}
