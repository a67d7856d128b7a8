/*
 * Writes one table line per non-device channel through the subclass's appendLine, or a single
 * empty boxed cell when there are no channels, then pushes the table to the document. A group
 * heading is written whenever the key chosen by the layout strategy differs from the previous
 * channel's. Progress events cover the first half of the progress interval while lines are
 * written. A background timer then covers the second half once per second, until appendView stops
 * it or 60 seconds pass.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.google.common.base.Joiner;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.GenericComponentFactory;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.utils.TXA100PdfPTableBuilder;
import com.hg.osgi.fwk.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractPdfChannelsViewWriter extends AbstractTXA100PdfViewWriter {

	/**
	 * Key of the last heading written, shared across the lines of one view; reset to null per view
	 * so the first channel always gets a heading.
	 */
	protected String groupSeparator;
	
	private float minProgress;
	private float maxProgress;
	private ProgressTimer progressTimer;

	public void setMinMaxProgress(float minProgress, float maxProgress) {
		this.minProgress = minProgress;
		this.maxProgress = maxProgress;
	}

	@Override
	public void appendView(final Document document, final TXA100ReportData reportData, final PdfWriter pdfWriter) {
		super.appendView(document, reportData);
		this.groupSeparator = null;

		// channels table builder
		TXA100PdfPTableBuilder tableBuilder = new TXA100PdfPTableBuilder(document.right() - document.left(),
				getColumnsRelativesWidths());

		// add headers
		appendHeaders(reportData, tableBuilder);

		// add lines or blank lines cell
		if (!getChannels(reportData).isEmpty()) {
			appendLines(reportData, tableBuilder, getChannels(reportData));
		} else {
			tableBuilder.addCell(GenericComponentFactory.createPdfReportContentCellWithBoxBorder(getColumnsRelativesWidths().length,
					1));
		}

		// push the built channel table to document
		appendTableToDocument(document, tableBuilder);
		
		// Null until appendLines has run at least once on this writer.
		if(null != progressTimer) {
			progressTimer.stop = true;			
		}
	}

	protected abstract void appendHeaders(final TXA100ReportData reportData,
			final TXA100PdfPTableBuilder tableBuilder);

	protected abstract Collection<ChannelReportDO> getChannels(final TXA100ReportData reportData);

	/**
	 * The second line joins location and use/function with " - ", leaving out what the layout
	 * groups by: TOPOLOGY drops the location, USAGE drops the use, and REFERENCE keeps both.
	 */
	protected Paragraph getChannelDescriptionParagraph(final TXA100ReportData reportData, final ChannelReportDO channel, int linkedChannelsCount) {
		Paragraph paragraph = new Paragraph();
		paragraph.add(buildProductAndChannelNamePhrase(channel.getName()));
		List<String> description = new ArrayList<>();
		if (!ReportLayoutStrategy.TOPOLOGY.equals(getViewLayoutStrategy(reportData))) {
			description.add(channel.getTranslatedLocation());
		}
		if (!ReportLayoutStrategy.USAGE.equals(getViewLayoutStrategy(reportData))) {
			description.add(channel.getDisplayUseOrFunction());
		}
		paragraph.add(buildProductAndChannelDescriptionPhrase("\n",
				Joiner.on(" - ").join(description)));
		paragraph.setLeading(2f, 1f);
		// The count and its icon glyph appear only when the channel has links.
		if (linkedChannelsCount > 0) {
			paragraph.add(buildLinkedChannelsCounterPhrase("\n" + linkedChannelsCount, " "));
			paragraph.add(buildLinkedChannelsCounterIconPhrase("\ue656"));
		}
		return paragraph;
	}

	protected Paragraph getLinkedChannelDescriptionParagraph(final ChannelReportDO channel) {
		Paragraph paragraph = new Paragraph();
		paragraph.add(buildProductAndChannelNamePhrase(channel.getName()));
		paragraph.add(buildParametersValuePhrase("\n", channel.getTranslatedLocation()));
		paragraph.setLeading(2f, 1f);
		return paragraph;
	}

	protected final PdfPCell createChannelIconCell(final ChannelReportDO channel) {
		Phrase p = buildTableChannelIconPhrase(channel.getDisplayIcon());
		PdfPCell cell = GenericComponentFactory.createPdfReportContentCell();
		cell.setPadding(2);
		cell.setLeading(1f, 0);
		cell.addElement(p);
		return cell;
	}

	protected final void appendLines(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder,
			final Collection<ChannelReportDO> channelsDO) {
		int step = 0;
		float linesAppendingCoeff = 0.5f;
		for (ChannelReportDO channel : channelsDO) {
		
				// Devices are skipped and do not advance step, but step is still divided by the
				// full collection size.
				if (!channel.getChannel().isDevice()) {
					// notify progress
					float stepProgress = (float) (step++) / channelsDO.size() * linesAppendingCoeff;
					// stepProgress runs from 0 towards 0.5, so lines cover the first half of the
					// interval. For example, min 0.2, max 0.6 and step 5 of 10 give stepProgress
					// 0.25 and a value of 0.75*0.2 + 0.25*0.6 = 0.30.
					eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("generateReportInProgress",
							(1 - stepProgress) * minProgress + stepProgress * maxProgress));
					
					appendLine(reportData, tableBuilder, channel);
				}
		}
		// keeps the progress moving for at most 60 seconds while the document is finished
		progressTimer = new ProgressTimer(1-linesAppendingCoeff,60);
		// With coeff 0.5 the timer covers the other half. For min 0.2 and max 0.6 it runs from 0.4
		// towards 0.6. appendView sets its stop flag at the end.
		threadPoolManager.execute(progressTimer, ProgressTimer.class.getCanonicalName());
		
	}

	protected void appendGroupSeparator(final TXA100ReportData reportData, final PdfPTable table,
			final ChannelReportDO channel) {
		Phrase newSeparator = null;
		ReportLayoutStrategy viewLayoutStrategy = getViewLayoutStrategy(reportData);
		// Only TOPOLOGY, USAGE and REFERENCE produce headings; any other strategy writes none.
		switch (viewLayoutStrategy) {
		case TOPOLOGY:
			newSeparator = manageTopologyGroupSeparator(channel);
			break;
		case USAGE:
			newSeparator = manageUseGroupSeparator(channel);
			break;
		case REFERENCE:
			newSeparator = manageReferenceGroupSeparator(channel);
			break;
		default:
			break;
		}
		if (newSeparator != null) {
			appendGroupSeparator(table, newSeparator);
		}
	}

	private Phrase manageReferenceGroupSeparator(final ChannelReportDO channel) {
		Phrase newSeparator = null;
		String currentChannelGroupSeparator = channel.getProductCommercialReference();
		// equals is called on the key itself, so a channel's commercial reference must be
		// non-null.
		if (!currentChannelGroupSeparator.equals(groupSeparator)) {
			groupSeparator = currentChannelGroupSeparator;
			newSeparator = buildSeparatorPhrase(currentChannelGroupSeparator);
		}
		return newSeparator;
	}

	private void appendGroupSeparator(PdfPTable table, Phrase newSeparator) {
		PdfPCell separatorCell = GenericComponentFactory.createPdfReportContentCell(getColumnsRelativesWidths().length, 1);
		separatorCell.setBorder(PdfPCell.BOTTOM);
		separatorCell.addElement(newSeparator);
		table.addCell(separatorCell);
	}

	private Phrase manageUseGroupSeparator(final ChannelReportDO channel) {
		Phrase newSeparator = null;
		String currentChannelGroupSeparator = channel.getDisplayUseOrFunction();
		if (!currentChannelGroupSeparator.equals(groupSeparator)) {
			groupSeparator = currentChannelGroupSeparator;
			newSeparator = new Paragraph();
			// Usage headings show the channel icon before the text.
			newSeparator.add(buildTableChannelIconPhrase(channel.getDisplayIcon(), " "));
			newSeparator.add(buildSeparatorPhrase(currentChannelGroupSeparator));
		}
		return newSeparator;
	}

	private Phrase manageTopologyGroupSeparator(final ChannelReportDO channel) {
		Phrase newSeparator = null;
		String currentChannelGroupSeparator = channel.getCompleteTranslatedLocationsPath();
		if (!currentChannelGroupSeparator.equals(groupSeparator)) {
			groupSeparator = currentChannelGroupSeparator;
			newSeparator = buildSeparatorPhrase(currentChannelGroupSeparator);
		}
		return newSeparator;
	}

	protected abstract ReportLayoutStrategy getViewLayoutStrategy(TXA100ReportData reportData);

	protected abstract void appendLine(final TXA100ReportData reportData, final TXA100PdfPTableBuilder tableBuilder,
			final ChannelReportDO channel);

	protected final void addBlankCell(final PdfPTable tableBuilder, int colspan) {
		PdfPCell cell = GenericComponentFactory.createPdfReportContentCell();
		cell.setColspan(colspan);
		tableBuilder.addCell(cell);
	}

	protected final PdfPCell getCurrentChannelIconCell(final TXA100ReportData reportData,
			final ChannelReportDO channel, Integer rowspan) {
		PdfPCell cell = null;
		// In USAGE layout the cell is left empty but keeps the same padding, leading and rowspan,
		// since the usage heading already carries the icon.
		if (!ReportLayoutStrategy.USAGE.equals(getViewLayoutStrategy(reportData))) {
			cell = createChannelIconCell(channel);
			cell.setRowspan(rowspan);
		} else {
			cell = GenericComponentFactory.createPdfReportContentCell();
			cell.setPadding(2);
			cell.setLeading(1f, 0);
			cell.setRowspan(rowspan);
		}
		return cell;
	}

	protected abstract float[] getColumnsRelativesWidths();

	/**
	 * Keeps this class's bounds in step with the parent's, so later progress events use the new
	 * interval.
	 */
	@Override
	public void setProgressInterval(float min, float max) {
		super.setProgressInterval(min, max);

		// update interval default value initialisation
		minProgress = min;
		maxProgress = max;
	}
	
	/**
	 * Copies minProgress and maxProgress when built, so later interval changes do not reach a
	 * running timer.
	 */
	private class ProgressTimer implements Runnable {

		private float min;
		private float max;
		private int timeInSec;
		private boolean stop;


		public ProgressTimer(float coeff, int timeInSec) {
			min = maxProgress-(maxProgress-minProgress)*coeff;
			max = maxProgress;
			this.timeInSec = timeInSec;
		}

		@Override
		public void run() {

			int sec = 0;
			// stop is checked before each one-second sleep, so stopping takes effect within about
			// a second.
			while(sec<timeInSec && !stop) {

				try {
					Thread.sleep(1000);
					// Posted after each sleep for sec 0 to timeInSec - 1, so the last value is
					// 59/60 of the way to max, never max itself.
					float stepProgress = (float) (sec++) / timeInSec ;
					eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("generateReportInProgress",
							(1 - stepProgress) * min + stepProgress * max));
				} catch (InterruptedException e) {
					// An interrupt is only logged. sec is not advanced because sleep threw before
					// the increment, so the loop carries on.
					logger.debug("thread interrupted",e);
				}
			}
		}
	}




}
