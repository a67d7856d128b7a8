/*
 * Runs one report generation at a time. A request's type and format pick a data builder and a
 * generator from the services bound at that moment; the builder turns the inputs into report data,
 * and the generator renders it to bytes returned in a ReportResult. The inProgress flag both
 * refuses a second concurrent request and answers isGenerationInProgress. Each of the four steps,
 * load started and finished and generate started and finished, is posted through EventAdmin as a
 * progress event.
 */
package com.hg.osgi.fwk.services.reportmanager.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.hg.osgi.fwk.services.reportgenerator.ReportData;
import com.hg.osgi.fwk.services.reportgenerator.ReportDataBuilder;
import com.hg.osgi.fwk.services.reportgenerator.ReportGenerator;
import com.hg.osgi.fwk.services.reportgenerator.entity.AbstractReportDataImpl;
import com.hg.osgi.fwk.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.hg.osgi.fwk.services.reportmanager.ReportManager;
import com.hg.osgi.fwk.services.reportmanager.entity.ReportResult;
import com.hg.osgi.fwk.services.reportmanager.entity.ReportState;

/**
 * The report manager: it builds the data of a report with the data builder of the report's type
 * ({@link AbstractReportDataImpl#REPORT_TYPE} of the description) and renders it with the generator of
 * that type and format ({@link AbstractReportDataImpl#REPORT_FORMAT}), one report at a time, telling
 * the steps as progress events.
 */
@Component(immediate = true)
@Service(ReportManager.class)
public class ReportManagerImpl implements ReportManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final AtomicBoolean inProgress = new AtomicBoolean();

	/**
	 * Copy-on-write lists let bind and unbind change them while generateReport iterates without
	 * locking; each loop walks the snapshot taken when it began.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindBuilder", unbind = "unbindBuilder", referenceInterface = ReportDataBuilder.class, policy = ReferencePolicy.DYNAMIC)
	private final List<ReportDataBuilder<?>> builders = new CopyOnWriteArrayList<ReportDataBuilder<?>>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindGenerator", unbind = "unbindGenerator", referenceInterface = ReportGenerator.class, policy = ReferencePolicy.DYNAMIC)
	private final List<ReportGenerator<?>> generators = new CopyOnWriteArrayList<ReportGenerator<?>>();

	@Reference
	private EventAdmin eventAdmin;

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ReportResult generateReport(final Map<String, String> repDataInputs) {
		// A second caller while one runs gets RUNNING at once and never reaches the finally, so it
		// cannot clear the flag owned by the running call.
		if (!inProgress.compareAndSet(false, true)) {
			return new ReportResult(ReportState.RUNNING, null, null, null);
		}
		try {
			final String type = repDataInputs.get(AbstractReportDataImpl.REPORT_TYPE);
			final String format = repDataInputs.get(AbstractReportDataImpl.REPORT_FORMAT);
			ReportDataBuilder builder = null;
			// There is no break: when several builders share a type, the last one in the list
			// wins, and a null type matches none and ends in FAILED.
			for (final ReportDataBuilder<?> candidate : builders) {
				if (candidate.getType().equals(type)) {
					builder = candidate;
				}
			}
			ReportGenerator generator = null;
			// A generator must match both the type and the format; as with builders, the last
			// match wins.
			for (final ReportGenerator<?> candidate : generators) {
				if (candidate.getType().equals(type) && candidate.getFormat().equals(format)) {
					generator = candidate;
				}
			}
			if (builder == null || generator == null) {
				logger.error("No report builder or generator of type {} and format {}", type, format);
				return new ReportResult(ReportState.FAILED, null, null, null);
			}
			progress(ReportGeneratorEventUtils.LOAD_DATA_STARTED);
			final ReportData data = builder.getData(repDataInputs);
			progress(ReportGeneratorEventUtils.LOAD_DATA_FINISHED);
			progress(ReportGeneratorEventUtils.GENERATE_REPORT_STARTED);
			final byte[] report = generator.generateReport(data);
			progress(ReportGeneratorEventUtils.GENERATE_REPORT_FINISHED);
			// The file and display names come from the built data, not from the inputs.
			return new ReportResult(ReportState.DONE, report, data.getFileName(), data.getDisplayName());
		} catch (final RuntimeException e) {
			logger.error("Report generation failed", e);
			return new ReportResult(ReportState.FAILED, null, null, null);
		} finally {
			inProgress.set(false);
		}
	}

	@Override
	public Boolean isGenerationInProgress() {
		return inProgress.get();
	}

	private void progress(final String step) {
		eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent(step));
	}

	protected void bindBuilder(final ReportDataBuilder<?> builder) {
		builders.add(builder);
	}

	protected void unbindBuilder(final ReportDataBuilder<?> builder) {
		builders.remove(builder);
	}

	protected void bindGenerator(final ReportGenerator<?> generator) {
		generators.add(generator);
	}

	protected void unbindGenerator(final ReportGenerator<?> generator) {
		generators.remove(generator);
	}

	protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = null;
	}
}
