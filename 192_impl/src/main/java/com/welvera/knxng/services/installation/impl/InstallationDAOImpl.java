/*
 * Keeps an in-memory map of installations keyed by id, mirrored from the configuration handler,
 * plus a field for the current installation. Activation and restore rebuild state in the same
 * order: empty the map and clear current, replace the map with the handler's full set and sanitize
 * every name, then ask the handler for the current one. Add and delete call the handler before
 * changing the map, while update changes the map first. Lookups read only the map, and the current
 * installation is set by update, setInstallationToCurrent and close.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationNotFoundException;
import com.welvera.knxng.services.installation.impl.util.ConfigurationInstallationHandler;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.hg.osgi.fwk.utils.file.FileUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <strong>Description :</strong><br />
 * Implementation of the InstallationDAO interface. Manipulating Installation entities.
 */
@Component
@Service({ InstallationDAO.class, Restorable.class })
public class InstallationDAOImpl implements InstallationDAO, Restorable {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ConfigurationInstallationHandler confManager;

    /** Hold the opened list of installations. */
    private Map<Long, Installation> installations;

    /** Hold the current installation. */
    private Installation currentInstallation;

    private FileUtils fileUtils;

    @Activate
    protected void activate() {
        // Created before loading because loadInstallations sanitizes names with it.
        fileUtils = new FileUtils();
        // Resetting first means a failed handler call leaves an empty map and no current
        // installation instead of stale state.
        initialize();
        loadInstallations();
        loadCurrentInstallation();
    }

    // Repeats the activate sequence but reuses the fileUtils instance created in activate.
    public void restore() {
        initialize();
        loadInstallations();
        loadCurrentInstallation();
    }

    private void initialize() {
        installations = new ConcurrentHashMap<Long, Installation>();
        currentInstallation = null;
    }

    @Deactivate
    protected void deactivate() {
        this.installations = null;
        this.currentInstallation = null;
        this.fileUtils = null;
    }

    private void loadCurrentInstallation() {
        try {
            // On failure the error is only logged and current stays null from initialize.
            currentInstallation = confManager.getCurrent();
        } catch (final InstallationException e) {
            logger.error("Activate: Could not retrieve current installation.", e);
        }
    }

    private void loadInstallations() {
        loadInstallationsFromPersistence();
        // Names are rewritten in place on the objects returned by the handler.
        for (final Installation installation : installations.values()) {
            try {
                installation.setName(fileUtils.sanitizeFileName(installation.getName()));
            } catch (final ValidationException e) {
                // Set the name of Installation with its id
                installation.setName(String.valueOf(installation.getId()));
                logger.error("Installation name not valid {}", installation.getName(), e);
            }
        }
    }

    /**
     * Loads the installation collection from the ConfigurationInstallationHandler.
     */
    @Override
    public void loadInstallationsFromPersistence() {
        try {
            // Replaces the whole map with the handler's own instance; on failure the previous map
            // is kept.
            installations = confManager.getAll();
        } catch (final InstallationException e) {
            logger.error("Could not retrieve the list of installations from persistence", e);
        }
    }

    @Override
    public Installation loadInstallation(String installationId) throws InstallationException {
        // The loaded installation is not put in the map, so callers must add it themselves.
        final Installation installation = confManager.findById(installationId);
        if (installation != null) {
            if (installations.containsKey(installation.getId())) {
                // An id already open is replaced with the high 64 bits of a random UUID, so a
                // later add does not overwrite the open entry.
                installation.setId(UUID.randomUUID().getMostSignificantBits());
            }
            installation.setCurrent(false);
        }
        return installation;
    }

    @Override
    public void addInstallation(final Installation installation) throws InstallationException {
        if (installation != null) {
            // One timestamp for both dates, so a new installation has equal creation and
            // modification dates.
            final DateTime date = DateTime.now();
            installation.setCreationDate(date);
            installation.setModificationDate(date);
            // Sanitized before persisting, so the handler and the map hold the same name.
            installation.setName(fileUtils.sanitizeFileName(installation.getName()));
            confManager.add(installation);
            installations.put(installation.getId(), installation);
        }
    }

    @Override
    public void updateInstallation(final Installation installation, final boolean updateModificationDate)
            throws InstallationException {
        if (installation == null) {
            // Null is rejected here, whereas add and delete silently ignore it.
            throw new InstallationNotFoundException("null parameter");
        }

        if (updateModificationDate) {
            confManager.updateModificationDate(installation);
        }
        // Only promotes: updating a non-current installation never clears currentInstallation.
        if (installation.isCurrent()) {
            currentInstallation = installation;
        }
        installation.updateJournalDate();
        installation.setName(this.fileUtils.sanitizeFileName(installation.getName()));
        // The map is updated before persistence; if confManager.update throws, the map already
        // holds the new state.
        installations.put(installation.getId(), installation);
        confManager.update(installation);

    }

    @Override
    public void deleteInstallation(final Installation installation) throws InstallationException {
        if (installation != null) {
            confManager.delete(installation);
            installations.remove(installation.getId());
        }
    }

    @Override
    public List<Installation> getInstallations() {
        // A copy, so callers cannot change the map through the returned list.
        return new ArrayList<Installation>(installations.values());
    }

    @Override
    public Installation getInstallationById(final Long id) throws InstallationNotFoundException {
        if (id == null) {
            throw new InstallationNotFoundException("GetInstallationById : ID is null");
        }
        // An unknown id gives null rather than an exception.
        return installations.get(id);
    }

    @Override
    public Installation getCurrentInstallation() {
        return currentInstallation;
    }

    @Override
    public void setInstallationToCurrent(final Installation installation) {
        // Not checked against the map, and null is accepted.
        currentInstallation = installation;
    }

    @Override
    public void closeCurrentInstallation() {
        currentInstallation = null;
    }

    @Override
    public boolean contains(final Long id) {
        return installations.containsKey(id);
    }

    protected void bindConfManager(final ConfigurationInstallationHandler confManager) {
        this.confManager = confManager;
    }

    protected void unbindConfManager(final ConfigurationInstallationHandler confManager) {
        // Clears only if the unbound handler is the bound one, so a replacement bound earlier is
        // kept.
        if (this.confManager == confManager) {
            this.confManager = null;
        }
    }

}
