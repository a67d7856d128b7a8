package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportColor;
import com.welvera.easy.services.reportgenerator.pdf.font.ReportFont;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public abstract class AbstractPdfChannelsDetailsViewWriter extends AbstractPdfChannelsViewWriter {

	/** the relative widths of the columns */
	private static final float[] RELATIVE_WIDTHS = { 1f, 10f, 1f, 7f, 10f };

	/**
	 * @return the comparator to use to sort datapointList
	 */
	protected abstract Comparator<? super DataPoint> getDatapointReportDOComparator();

	/**
	 * Compute the row span for the channel
	 *
	 * @param list the datapoints of the current channel
	 * @return the row span to use
	 */
	private <T extends DataPoint> int getRowspan(List<T> list) {

		// The count covers only datapoints that have addresses, because addDatapoints skips the
		// rest. An empty or null list still spans 1 row, for the blank cells.
		int rowSpan = 0;

		if (!CollectionUtils.isNullOrEmpty(list)) {
			for (T dp : list) {
				if (!CollectionUtils.isNullOrEmpty(dp.getAddressSet())) {
					rowSpan++;
				}
			}
		}
		if (rowSpan == 0) {
			// No datapoint has an address, or the list is null or empty: one row holds the blank cells.
			rowSpan = 1;
		}

		return rowSpan;
	}

	@Override
	protected float[] getColumnsRelativesWidths() {
		return RELATIVE_WIDTHS;
	}

	@Override
	protected void appendLine(TXA100ReportData reportData, TXA100PdfPTableBuilder tableBuilder, ChannelReportDO channel) {
		final PdfPTable line = createLineTable(getColumnsRelativesWidths());

		appendGroupSeparator(reportData, line, channel);

		buildLine(reportData, line, channel);

		tableBuilder.addLinesToKeepTogetherIfPossible(line, getColumnsRelativesWidths().length);
	}

	/**
	 * Builds a line for channel details table
	 *
	 * @param reportData the report data
	 * @param line the current line of the channels tables
	 * @param channel the current channel to insert
	 */
	private void buildLine(final TXA100ReportData reportData, final PdfPTable line, final ChannelReportDO channel) {

		final List<DataPoint> datapoints = channel.getChannel().getDatapointList();
		final Integer rowspan = getRowspan(datapoints);

		line.addCell(getCurrentChannelIconCell(reportData, channel, rowspan));

		final PdfPCell channelCell = GenericComponentFactory.createPdfReportContentCell(1, rowspan);
		channelCell.addElement(getChannelDescriptionParagraph(reportData, channel, 0));
		line.addCell(channelCell);

		if (CollectionUtils.isNullOrEmpty(datapoints)) {
			// Three blank cells fill the orientation, name and address columns, so the 5-column
			// row is complete.
			addBlankCell(line, 3);
		} else {
			Collections.sort(datapoints, getDatapointReportDOComparator());
			addDatapoints(reportData, line, datapoints);
		}
	}

	/**
	 * Add datapoints to a current line
	 *
	 * @param reportData the report data
	 * @param line the current line of the channels tables
	 * @param datapoints the current datapoint to insert
	 */
	private void addDatapoints(final TXA100ReportData reportData, final PdfPTable line, final List<DataPoint> datapoints) {

		Boolean previousDpOrientation = null;

		for (DataPoint dp : datapoints) {

			if (CollectionUtils.isNullOrEmpty(dp.getAddressSet())) {
				continue;
			}

			PdfPCell datapointOrientationIconCell = GenericComponentFactory.createPdfReportContentCell();

			// check if the two datapoint have the same orientation or no, to print the arrow or not
			if (!Boolean.valueOf(dp.isInput()).equals(previousDpOrientation)) {
				previousDpOrientation = dp.isInput();
				datapointOrientationIconCell.addElement(dp.isInput() ? getInputIconForContent() : getOutputIconForContent());
			} else {
				// The empty phrase keeps the cell count at three per datapoint, so the columns
				// stay aligned.
				datapointOrientationIconCell.addElement(buildTableChannelIconPhrase(""));
			}

			line.addCell(datapointOrientationIconCell);

			PdfPCell dataPointCell = GenericComponentFactory.createPdfReportContentCell();
			dataPointCell.addElement(buildPhrase(fontService.getFont(ReportFont.TABLE_CONTENT_FONT, ReportColor.BLACK),
					dp.getName()));
			line.addCell(dataPointCell);

			PdfPCell groupAddressesCell = GenericComponentFactory.createPdfReportContentCell();
			groupAddressesCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

			Paragraph p = buildGroupAddressesParagraph(dp.getAddressSet(), reportData);
			p.setAlignment(Element.ALIGN_RIGHT);
			groupAddressesCell.addElement(p);

			line.addCell(groupAddressesCell);
		}

		if (previousDpOrientation == null) {
			addBlankCell(line, 3);
		}
	}

	/**
	 * A comparator ordering group addresses by the difference of their addresses
	 */
	private static final Comparator<GroupAddress> GROUPADDRESSES_COMPARATOR = new Comparator<GroupAddress>() {

		@Override
		public int compare(GroupAddress o1, GroupAddress o2) {
			// Subtraction is used as the comparison, which orders correctly only while the
			// difference fits in an int.
			return o1.getAddress() - o2.getAddress();
		}
	};

	/**
	 * Build group addresses paragraph
	 *
	 * @param groupAddressesSet The set of group addresses to process.
	 * @param reportData The report data.
	 * @return {@link Paragraph} the paragraph with the group addresses written
	 */
	private Paragraph buildGroupAddressesParagraph(Set<GroupAddress> groupAddressesSet, final TXA100ReportData reportData) {

		final Paragraph paragraph = new Paragraph();

		// The set is copied into a list so it can be sorted without changing the datapoint's own
		// set.
		final List<GroupAddress> groupAddressesList = new ArrayList<>(groupAddressesSet);
		Collections.sort(groupAddressesList, GROUPADDRESSES_COMPARATOR);

		boolean isFirst = true;
		for (GroupAddress ga : groupAddressesList) {
			if (!isFirst) {
				// Separators use blue and addresses use black, so the commas stand out from the
				// addresses.
				paragraph.add(buildPhrase(fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLUE), ", "));
			}

			paragraph.add(buildPhrase(fontService.getFont(ReportFont.BOLD_TABLE_CONTENT_FONT, ReportColor.BLACK),
					formatteAddress(reportData, ga)));

			isFirst = false;
		}

		return paragraph;
	}

	/**
	 * Formats a group address
	 *
	 * @param ga group address
	 * @return formatted string
	 */
	private String formattedGroupAddress(GroupAddress ga) {
		StringBuilder addressStringBuilder = new StringBuilder();
		// The address is rendered in three-level form with '/' between levels. For
		// ExtendedGroupAddress the serial number follows in parentheses.
		addressStringBuilder.append(KnxUtil.toString(ga.getAddress(), 3, '/', true));
		if (ga instanceof ExtendedGroupAddress) {
			addressStringBuilder.append(" (").append(((ExtendedGroupAddress) ga).getSerialNumber()).append(")");
		}

		return addressStringBuilder.toString();
	}

	/**
	 * Prints original group address then list of group addresses they are been translated to.
	 *
	 * @param reportData the current report data
	 * @param ga a group address
	 * @return a formatted string
	 */
	private String formatteAddress(final TXA100ReportData reportData, final GroupAddress ga) {

		final Collection<GroupAddress> translatedGroupAddresses = reportData.getAllTranslatedGroupAddresses(ga);

		StringBuilder sb = new StringBuilder();
		sb.append(formattedGroupAddress(ga));

		if (!CollectionUtils.isNullOrEmpty(translatedGroupAddresses)) {

			final List<GroupAddress> groupAddressesList = new ArrayList<>(translatedGroupAddresses);
			Collections.sort(groupAddressesList, GROUPADDRESSES_COMPARATOR);

			// Translated addresses follow as " / [a,  b]". Because ", " and " " are appended
			// together, entries are separated by a comma and two spaces.
			sb.append(" / ").append("[");

			boolean isFirst = true;
			for (GroupAddress translatedGroupAddress : groupAddressesList) {
				// Null entries are skipped without moving isFirst, so no leading separator
				// appears.
				if (null != translatedGroupAddress) {
					if (!isFirst) {
						sb.append(", ").append(" ");
					}

					sb.append(formattedGroupAddress(translatedGroupAddress));
					isFirst = false;
				}
			}

			sb.append("]");
		}

		return sb.toString();
	}

}
