/*
 * Exposes report generation and download over JAX-RS as an OSGi component whose four service
 * dependencies are injected through the bind and unbind methods. A POST to generatereport parses
 * the JSON body into a string map and adds the language query parameter. ReportManager then builds
 * the report, and saveFile stores it through ReportFileManager, optionally moves it to USB storage
 * and returns the saved file name while posting progress events. The download endpoint serves a
 * file by name from /root/data/installations, and two GET endpoints report USB availability and
 * whether a generation is running.
 */
package com.hg.osgi.fwk.rest.reportmanager.services.impl;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.hg.osgi.fwk.rest.reportmanager.services.ReportManagerRestService;
import com.hg.osgi.fwk.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.hg.osgi.fwk.services.reportmanager.ReportFileManager;
import com.hg.osgi.fwk.services.reportmanager.ReportManager;
import com.hg.osgi.fwk.services.reportmanager.entity.ReportResult;
import com.hg.osgi.fwk.services.reportmanager.entity.ReportState;
import com.hg.osgi.fwk.services.usb.MassStoragePeripheral;
import com.hg.osgi.fwk.services.usb.exception.MassStoragePeripheralException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the report generator's REST service
 * 
 */

@Path("/v1/easy/reporting")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = Object.class)
@Properties({
				// The component is registered under Object with these properties, so it is found
				// by property rather than by interface.
				@Property(name = "Publish", value = "true"),
				@Property(name = "javax.ws.rs", boolValue = true)
})
public class ReportManagerRestServiceImpl implements ReportManagerRestService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String QUERY_PARAM_LANGUAGE = "language";

	// Body key whose value, read as a case-insensitive boolean, decides whether the saved report
	// is also moved to USB storage.
	private static final String IS_DEVICE_KEY = "isdevice";

	@Reference
	ReportManager reportManager;

	@Reference
	MassStoragePeripheral massStoragePeripheral;

	@Reference
	private ReportFileManager reportFileManager;

	@Reference
	private EventAdmin eventAdmin;

	/**
	 * Generate the report based on the field description pass in method's parameter
	 *
	 * @param language
	 * @param description
	 * @return a Response containing the name of the saved report file
	 */
	@Override
	@POST
	@Path("/generatereport")
	@Consumes("application/json")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response generateReport(
			@QueryParam(QUERY_PARAM_LANGUAGE) final String language,
			String description) {

		final Map<String, String> descriptionMap = parseInput(description);
		// Put after parsing, so the query parameter overrides any language key in the JSON body,
		// and it is stored even when absent as null.
		descriptionMap.put(QUERY_PARAM_LANGUAGE, language);

		ReportResult result = reportManager.generateReport(descriptionMap);
		return saveFile(descriptionMap, result);
	}

	private Response saveFile(Map<String, String> descriptionMap, ReportResult result) {
		// A null result or state gives a 500 before any event is posted.
		if (result == null || result.getState() == null) {
			// TODO Handle better errors
			logger.error("null parameters");
			return Response.serverError().build();
		}
		Response.ResponseBuilder responseBuilder = null;

		try {
			// Only the DONE state saves anything; any other state gives a 500 without events.
			if (result.getState() == ReportState.DONE) {
				// The events bracket the save: saveFileFinished is posted only after the save and
				// the optional USB move succeed, so a failure skips it.
				eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("saveFileStarted"));
				// The name returned by saveToFile, not result.getFileName(), is used for the USB
				// path and the response body.
				String fileName = reportFileManager.saveToFile(result.getReport(), result.getFileName());
				if (exportToUsb(descriptionMap)) {
					// Points the peripheral at the just-saved file in the installations directory,
					// passing the report's display name.
					massStoragePeripheral.moveTo("/root/data/installations//" + fileName, null, result.getDisplayName());
				}
				responseBuilder = Response.ok(buildGenericEntity(fileName));
				eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("saveFileFinished"));
			} else {
				responseBuilder = Response.serverError();
			}
		} catch (IOException | MassStoragePeripheralException e) {
			// A USB failure here happens after saveToFile has already returned, so the 500 does
			// not mean nothing was written.
			responseBuilder = Response.serverError();
			logger.error("error occurs during generating report", e);
		}

		return responseBuilder.build();
	}

	private boolean exportToUsb(Map<String, String> descriptionMap) {
		// Boolean.valueOf ignores case: "true" or "TRUE" export, while a missing key (null), "1"
		// or "yes" do not.
		return Boolean.TRUE.equals(Boolean.valueOf(descriptionMap.get(IS_DEVICE_KEY)));
	}

	private Map<String, String> parseInput(String description) {
		Gson gson = new Gson();
		// The body must be a JSON object with string values, for example {"isdevice":"true"}.
		return gson.fromJson(description, buildTypeToken());
	}

	private Type buildTypeToken() {
		// The anonymous subclass captures Map<String, String> at runtime; Guava's TypeToken is
		// Serializable, hence the serialVersionUID.
		Type typeOfHashMap = new TypeToken<Map<String, String>>() {
			private static final long serialVersionUID = 4273688566172213070L;
		}.getType();
		return typeOfHashMap;
	}

	/**
	 * Retrieve the generated report designated by filename
	 *
	 * @param filename
	 * @param displayname
	 * @return a Response containing the file
	 */
	@Override
	@GET
	@Path("/getreporthttp/{filename}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getReportHttp(@PathParam("filename") String filename, @QueryParam("displayname") String displayname) {
		Response.ResponseBuilder responseBuilder = null;

		try {
			// For filename "../x" the path normalizes to /root/data/x, fails the prefix check and
			// yields 204 No Content, as a missing file does; existence is checked on the path
			// before normalizing.
			java.nio.file.Path destPath = Paths.get("/root/data/installations//" + filename);
			// only serve files located inside the installations directory
			if (destPath.normalize().startsWith(Paths.get("/root/data/installations")) && Files.exists(destPath)) {
				GenericEntity<File> entity = buildGenericEntity(destPath);
				responseBuilder = Response.ok(entity);
				// The download name comes from displayname, independent of the stored name; when
				// the parameter is absent the header carries the text null.
				responseBuilder.header("Content-Disposition", "attachment; filename=\"" + displayname + "\"");
			} else {
				responseBuilder = Response.noContent();
			}
		} catch (Exception e) {
			// Any exception, including an invalid path string, gives a 500.
			responseBuilder = Response.serverError();
			logger.error("error occurs during downloading of report", e);
		}

		return responseBuilder.build();
	}

	private GenericEntity<File> buildGenericEntity(java.nio.file.Path destPath) {
		// GenericEntity's single-argument constructor is protected, so an anonymous subclass is
		// needed; it keeps the File type argument for choosing the message writer.
		return new GenericEntity<File>(destPath.toFile()) {
			// no content
		};
	}

	private GenericEntity<String> buildGenericEntity(String fileName) {
		// generateReport uses this overload to return the saved file name as the response body.
		return new GenericEntity<String>(fileName) {
			// no content
		};
	}

	@GET
	@Path("/isusbavailable")
	public Response isUsbAvailable() {
		// Boolean.valueOf boxes the flag so this call resolves to the Boolean overload rather than
		// the String or Path ones.
		return Response.ok(buildGenericEntity(Boolean.valueOf(massStoragePeripheral.isUsbDeviceAvailable()))).build();
	}

	private GenericEntity<Boolean> buildGenericEntity(final Boolean value) {
		return new GenericEntity<Boolean>(value) {
			//no content
		};
	}

	@GET
	@Path("/isgenerationinprogress")
	public Response isGenerationInProgress() {
		return Response.ok(buildGenericEntity(reportManager.isGenerationInProgress())).build();
	}

	// Each bind method stores the service given by the component runtime; the endpoints use these
	// fields directly.
	protected void bindReportManager(final ReportManager reportManager) {
		this.reportManager = reportManager;
	}

	protected void unbindReportManager(final ReportManager manager) {
		// Clears only when the departing service is the one held, so a replacement bound first is
		// kept; the other unbind methods follow the same rule.
		if (reportManager == manager) {
			reportManager = null;
		}
	}

	protected void bindMassStoragePeripheral(final MassStoragePeripheral massStoragePeripheral) {
		this.massStoragePeripheral = massStoragePeripheral;
	}

	protected void unbindMassStoragePeripheral(final MassStoragePeripheral peripheral) {
		if (massStoragePeripheral == peripheral) {
			massStoragePeripheral = null;
		}
	}

	protected void bindReportFileManager(final ReportFileManager reportFileManager) {
		this.reportFileManager = reportFileManager;
	}

	protected void unbindReportFileManager(final ReportFileManager manager) {
		if (reportFileManager == manager) {
			reportFileManager = null;
		}
	}

	// saveFile posts its progress events through the instance stored here.
	protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(final EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

}
