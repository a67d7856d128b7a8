/*
 * OSGi component that is both the installation manager and an event handler. Reads go straight to
 * the InstallationDAO; writes validate first, persist through the DAO, then post an event whose
 * topic is the prefix plus a kind. Opening is serialized and runs close then open, where each
 * stage calls the switcher listeners and then posts the stage topic. On error a stage runs its
 * failed topic and throws InstallationSwitchException. The bus status field is reset on open and
 * then set by the two bus comparison topics this component subscribes to.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.InstallationSwitcher;
import com.welvera.knxng.services.installation.constants.InstallationManagerConstants;
import com.welvera.knxng.services.installation.constants.InstallationManagerEvent;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.entity.InstallationStatusOnBus;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.exception.InstallationSwitchException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.knxng.services.installation.utils.InstallationFileNameUtils;
import com.welvera.knxng.services.installation.validation.impl.InstallationValidator;
import com.hg.osgi.fwk.utils.events.InstallationSwitcherEvents;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the installations on top of the installation DAO: validates them, posts the installation
 * events ("Id" holds the installation id), and opens one by closing the current installation and
 * running the switcher listeners at each step. It follows the bus comparison results to tell
 * whether the current installation is the one on the bus.
 */
@Component
@Service({ InstallationManagerAdmin.class, EventHandler.class })
@Property(name = EventConstants.EVENT_TOPIC, value = { "productsFoundOnBus", "productsNotFoundOnBus" })
public class InstallationManagerAdminImpl implements InstallationManagerAdmin, EventHandler {

    // post() appends the kind, so post("OPENED", 7) posts the topic ending in OPENED with Id 7.
    private static final String EVENT_TOPIC_PREFIX = "com/welvera/knxng/services/installation/InstallationEvent/";

    /** Event property holding the installation id. */
    private static final String ID = "Id";

    /** Name of the metadata file in an installation archive, read by InstallationArchiveMetadataReader. */
    private static final String METADATA_FILE = "install.ini";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Set and cleared through the bind and unbind methods below.
    @Reference
    private InstallationDAO installationDAO;

    @Reference
    private InstallationSwitcher installationSwitcher;

    @Reference
    private EventAdmin eventAdmin;

    private final InstallationValidator validator = new InstallationValidator();

    // Written by open() and handleEvent(), which may run on event-delivery threads, and read by
    // the getter; volatile makes each write visible to other threads without locking.
    private volatile InstallationStatusOnBus currentInstallationOnBus = InstallationStatusOnBus.UNDEFINED;

    @Override
    public List<Installation> getInstallations() {
        return installationDAO.getInstallations();
    }

    // Null or empty ids mean all installations. Otherwise the DAO list is filtered, so results
    // keep the DAO's order, ids with no installation are skipped and a repeated id yields its
    // installation once.
    @Override
    public List<Installation> getInstallations(final List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return getInstallations();
        }
        final List<Installation> found = new ArrayList<Installation>();
        for (final Installation installation : installationDAO.getInstallations()) {
            if (ids.contains(installation.getId())) {
                found.add(installation);
            }
        }
        return found;
    }

    // Turns the DAO's null into InstallationNotFoundException, so the callers below use the result
    // without a null check.
    @Override
    public Installation getInstallationById(final Long id) throws InstallationException {
        final Installation installation = installationDAO.getInstallationById(id);
        if (installation == null) {
            throw new InstallationNotFoundException("No installation of id " + id);
        }
        return installation;
    }

    @Override
    public Installation getCurrentInstallation() {
        return installationDAO.getCurrentInstallation();
    }

    @Override
    public Long getCurrentInstallationId() {
        // Null when no installation is current.
        final Installation current = getCurrentInstallation();
        return current == null ? null : current.getId();
    }

    @Override
    public InstallationStatusOnBus getCurrentInstallationOnBus() {
        return currentInstallationOnBus;
    }

    @Override
    public Installation addInstallation(final Installation installation) throws InstallationException {
        // Validation runs before anything is stored, so an invalid installation reaches neither
        // the DAO nor the event handlers.
        validate(installation);
        // Only opening makes an installation current.
        installation.setCurrent(false);
        installationDAO.addInstallation(installation);
        // Posted after the DAO call, so the event carries the id the installation holds once it
        // has been added.
        post(InstallationManagerEvent.ADDED.name(), installation.getId());
        return installation;
    }

    @Override
    public String addInstallationFromArchiveFile(final InstallationArchive archive) throws InstallationException {
        final Properties metadata = InstallationArchiveMetadataReader.extractMetadataProperties(Paths.get(archive.getFilePath()));
        // The name comes from the archive's metadata and falls back to the file name when the
        // metadata has no name entry.
        final Installation installation = new Installation(metadata.getProperty("welvera.name", archive.getFileName()));
        // The installation is added, and ADDED posted, before its dates are set; the dates and the
        // import date then go to the DAO in a second update with the flag false.
        addInstallation(installation);
        // A missing date property gives null, which date() turns into the current time.
        installation.setCreationDate(date(metadata.getProperty("welvera.creationTime")));
        installation.setModificationDate(date(metadata.getProperty("welvera.lastModifiedTime")));
        installation.setImportDate(DateTime.now());
        installationDAO.updateInstallation(installation, false);
        return String.valueOf(installation.getId());
    }

    @Override
    public Installation copyInstallationById(final Long id) throws InstallationException {
        // The copy goes through addInstallation, so it is validated, stored as not current and
        // announced as ADDED; an unknown id fails with not-found before anything is copied.
        return addInstallation(new Installation(getInstallationById(id)));
    }

    @Override
    public Installation updateInstallation(final Installation installation, final boolean updateModificationDate)
            throws InstallationException {
        // Looking up the stored installation first makes an unknown id fail with not-found before
        // validation runs.
        final Installation stored = getInstallationById(installation.getId());
        validate(installation);
        // Opening and closing alone change which installation is current.
        installation.setCurrent(stored.isCurrent());
        // A caller that leaves the creation date null keeps the stored one instead of erasing it.
        if (installation.getCreationDate() == null) {
            installation.setCreationDate(stored.getCreationDate());
        }
        installationDAO.updateInstallation(installation, updateModificationDate);
        post(InstallationManagerEvent.MODIFIED.name(), installation.getId());
        return installation;
    }

    @Override
    public void deleteInstallationById(final Long id) throws InstallationException {
        final Installation installation = getInstallationById(id);
        // Closing first runs the closing steps and events for the installation about to be
        // deleted.
        if (installation.isCurrent()) {
            close(installation);
        }
        installationDAO.deleteInstallation(installation);
        // Unlike the other kinds, the deletion event uses the topic constant rather than the
        // prefix plus a kind.
        eventAdmin.postEvent(new Event(InstallationManagerConstants.TOPIC_DELETED, Collections.singletonMap(ID, id)));
    }

    // Synchronized so two opens cannot interleave their close and open steps. The lookup comes
    // first, so an unknown id fails before any event. Opening the installation that is already
    // current still closes and reopens it: open(5) with 5 current posts CLOSING and CLOSED for 5,
    // then runs the opening steps.
    @Override
    public synchronized void open(final Long id) throws InstallationException {
        final Installation installation = getInstallationById(id);
        post("OPENING", id);
        final Installation current = getCurrentInstallation();
        if (current != null) {
            // A failed close throws InstallationSwitchException from here, so no opening step
            // runs, not even OPEN_FAILED.
            close(current);
        }
        try {
            step(InstallationSwitcherEvents.TOPIC_BEFORE_OPENING, id);
            installation.setCurrent(true);
            installationDAO.updateInstallation(installation, false);
            installationDAO.setInstallationToCurrent(installation);
            // Earlier comparison results describe the previous installation, so the status goes
            // back to undefined until the next bus event.
            currentInstallationOnBus = InstallationStatusOnBus.UNDEFINED;
            step(InstallationSwitcherEvents.TOPIC_AFTER_OPENING, id);
        } catch (final InstallationException | RuntimeException e) {
            // Listeners are told of the failure before the exception is wrapped; OPENED is posted
            // only when every step succeeded.
            step(InstallationSwitcherEvents.TOPIC_OPEN_FAILED, id);
            throw new InstallationSwitchException("Could not open installation " + id, e);
        }
        post("OPENED", id);
    }

    /** Closes the current installation, running the closing steps. */
    private void close(final Installation current) throws InstallationException {
        final Long id = current.getId();
        // CLOSING is posted before the try, so it goes out even when the closing steps fail.
        post("CLOSING", id);
        try {
            step(InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING, id);
            current.setCurrent(false);
            installationDAO.updateInstallation(current, false);
            installationDAO.closeCurrentInstallation();
            step(InstallationSwitcherEvents.TOPIC_AFTER_CLOSING, id);
        } catch (final InstallationException | RuntimeException e) {
            // Same failure path as open: the failed topic runs, the cause is wrapped, and CLOSED
            // is not posted.
            step(InstallationSwitcherEvents.TOPIC_CLOSE_FAILED, id);
            throw new InstallationSwitchException("Could not close installation " + id, e);
        }
        post("CLOSED", id);
    }

    /** Runs the switcher listeners of the step, then posts its event to the event handlers. */
    private void step(final String topic, final Long id) {
        // Listeners run first, then the same topic and id go to EventAdmin; postEvent delivers
        // asynchronously, so handlers may see the event after this method returns.
        installationSwitcher.launchSwitchersInThreads(topic, id);
        eventAdmin.postEvent(new Event(topic, Collections.singletonMap(ID, id)));
    }

    @Override
    public Path exportHttp(final Installation installation) throws InstallationException {
        // The archive is named by the export date, as the REST resource names the download; it is written
        // to the upload folder, where the archives offered for import are.
        installation.setLastExportDate(DateTime.now());
        // The file name depends on the export date set just above, so that assignment must stay
        // first.
        final Path file = Paths.get(FileUploaderImpl.TMP_FOLDER,
                InstallationFileNameUtils.getInstallationFileName(installation, InstallationArchive.TXA_EXTENSION));
        final Properties metadata = new Properties();
        metadata.setProperty("welvera.name", installation.getName());
        // A null date is written as the text "null", which date() turns into the current time when
        // this archive is imported.
        metadata.setProperty("welvera.creationTime", String.valueOf(installation.getCreationDate()));
        metadata.setProperty("welvera.lastModifiedTime", String.valueOf(installation.getModificationDate()));
        // Files.newOutputStream creates the file or truncates an existing one of the same name.
        // Resources close in reverse order, so the zip is finished before the file stream closes.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(METADATA_FILE));
            // Properties.store writes the metadata as key=value text inside the single metadata
            // entry.
            metadata.store(zip, null);
            zip.closeEntry();
        } catch (final IOException e) {
            throw new InstallationException("Could not export installation " + installation.getId(), e);
        }
        // Stored only after the archive is written; on an IOException the new export date is set
        // on the object but not saved.
        installationDAO.updateInstallation(installation, false);
        return file;
    }

    @Override
    public void exportUsb(final Long id) throws InstallationException {
        getInstallationById(id);
        // No part of the program gives the place of a USB key.
        throw new InstallationException("No USB key to export installation " + id + " to");
    }

    /**
     * The switcher listeners stop their work (discovery, download, relearning...) before the
     * installation closes.
     */
    @Override
    public void stopWorkInProgress() {
        // Only the switcher listeners run here and no event is posted, unlike step(); the id is
        // null when nothing is current.
        installationSwitcher.launchSwitchersInThreads(InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING, getCurrentInstallationId());
    }

    /** Follows the result of the comparison of the current installation with the bus. */
    @Override
    public void handleEvent(final Event event) {
        // Only the two subscribed topics arrive here; any topic other than productsFoundOnBus
        // counts as not on the bus.
        currentInstallationOnBus = "productsFoundOnBus".equals(event.getTopic()) ? InstallationStatusOnBus.ON_BUS
                : InstallationStatusOnBus.NOT_ON_BUS;
    }

    private void validate(final Installation installation) throws InstallationValidationException {
        try {
            validator.validate(installation);
        } catch (final ValidationException e) {
            // Keeps the validator's message and cause under the installation exception type.
            throw new InstallationValidationException(e.getMessage(), e);
        }
    }

    private void post(final String kind, final Long id) {
        eventAdmin.postEvent(new Event(EVENT_TOPIC_PREFIX + kind, Collections.singletonMap(ID, id)));
    }

    private static DateTime date(final String text) {
        // Null, or the text "null" that exportHttp writes for a missing date, gives the current
        // time; other text goes to DateTime.parse, which throws IllegalArgumentException when it
        // cannot parse it.
        return text == null || "null".equals(text) ? DateTime.now() : DateTime.parse(text);
    }

    protected void bindInstallationDAO(final InstallationDAO installationDAO) {
        this.installationDAO = installationDAO;
    }

    protected void unbindInstallationDAO(final InstallationDAO installationDAO) {
        // Clears only when the departing service is the bound one, so a late unbind of a replaced
        // service does not drop the newer binding; the other unbind methods follow the same rule.
        if (this.installationDAO == installationDAO) {
            this.installationDAO = null;
        }
    }

    protected void bindInstallationSwitcher(final InstallationSwitcher installationSwitcher) {
        this.installationSwitcher = installationSwitcher;
    }

    protected void unbindInstallationSwitcher(final InstallationSwitcher installationSwitcher) {
        if (this.installationSwitcher == installationSwitcher) {
            this.installationSwitcher = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
