/*
 * Finds the couplers on the bus, compares what it finds with the stored coupler configuration, and
 * classifies the result as a conflict cause. It then publishes that cause as a couplerStatus event
 * through EventAdmin and records coupler availability in the DAO. A discovery run clears per-run
 * state, waits for the receive filters to stop, queues a discovery request and blocks until the
 * event handler reports the couplers found. It then branches on zero, one or several couplers; the
 * one-coupler path addresses the coupler, reads its configuration back and may write configuration
 * to it. The fields filled during that run are reused by a later resolveConflict call.
 * waitForConflictResolution blocks on a shared lock until resolveConflict or stopDiscovery clears
 * the waiting flag, or until the timeout passes.
 */
package com.welvera.txa100.easy.coupler.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.dao.coupler.constants.KnxCouplerConstants;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.Coupler;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.coupler.CouplerConflictActionEnum;
import com.welvera.txa100.easy.coupler.CouplerConflictCauseEnum;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.knx.rf.CouplerDiscovererEventHandler;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.CouplerRequestFactory;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.session.CouplerSessionManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the couplers on the bus and evaluates conflicts with the stored coupler configuration.
 */
@Component
@Service
public class CouplerDiscovererImpl implements CouplerDiscoverer {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Used both as the topic of the status event and as the key of its integer status property.
   */
  private static final String COUPLER_STATUS = "couplerStatus";
  /**
   * The waiter wakes at least this often to re-check the flag and the deadline, so a timeout is
   * noticed at most about half a second late.
   */
  private static final long WAITING_STEP_MS = 500L;

  /**
   * Each reference below is set and cleared through the matching bind/unbind method at the end of
   * the class.
   */
  @Reference
  private IndividualAddressService individualAddressService;
  @Reference
  private KnxCouplerDAO couplerDAO;
  @Reference
  private EventAdmin eventAdmin;
  @Reference
  private RequestManager requestManager;
  @Reference
  private CouplerSessionManager couplerSessionManager;
  @Reference
  private CouplerDiscovererEventHandler eventListener;

  @Reference
  private CouplerFiltersControllerService couplerFiltersControllerService;

  /**
   * Coupler picked and moved to the coupler address in the last one-coupler run; null otherwise.
   * resolveConflict NEW dereferences it, so NEW needs such a run first.
   */
  private Coupler discoveredCoupler;
  /**
   * Stored configuration, loaded only when at most one coupler is on the bus; NEW replaces it with
   * a fresh configuration.
   */
  private CouplerConfiguration persistedCoupler;
  /**
   * Configuration read back from the coupler by isCouplerOnBusEmpty; used by isSameConf, by the
   * serial number replacement and by RELEARN.
   */
  private CouplerConfiguration relearnedCoupler;
  /**
   * Last published status; null means nothing published since a reset or timeout, and
   * hasStatusChanged treats null as a change.
   */
  private CouplerConflictCauseEnum currentCouplerConflictCause;
  /**
   * Set by stopDiscovery and cleared at the start of every discovery, so it only affects a run
   * already in progress.
   */
  private boolean isDiscoveryInterrupted;

  /**
   * Monitor shared by the waiter and stopWaitingForConflictResolution for wait/notifyAll.
   */
  private Object lockWaitingForConflictResolution = new Object();
  /**
   * True while a caller should keep waiting in waitForConflictResolution; it is only written while
   * holding the lock.
   */
  private volatile boolean isWaitingForConflictResolution;

  @Activate
  protected void activate() {
    reset();
  }

  @Override
  public void reset() {
    // Clearing the status makes the next discovery result count as changed, so its event is always
    // sent.
    currentCouplerConflictCause = null;
    initDiscovery();
  }

  @Deactivate
  protected void deactivate() {
    reset();
  }

  /**
   * Like discoverCoupler, but it first forgets the last status so the result is published. The
   * session is closed in finally even when discovery throws.
   */
  public CouplerConflictCauseEnum resetAndDiscoverCoupler() throws KnxCouplerException {
    try {
      couplerSessionManager.open(this);
      reset();
      return discoverCouplerWithoutSession();
    } finally {
      couplerSessionManager.close();
    }
  }

  @Override
  public CouplerConflictCauseEnum discoverCoupler() throws KnxCouplerException {
    try {
      couplerSessionManager.open(this);
      return discoverCouplerWithoutSession();
    } finally {
      couplerSessionManager.close();
    }
  }

  @Override
  public CouplerConflictCauseEnum discoverCouplerWithoutSession() throws KnxCouplerException {
    // Logs discoverCouplerWithoutSession and its two callers to show who started the run.
    logger.debug("coupler discovery launched by {}", getStackTrace());
    // Clears the previous run's couplers and the stop flag, so a stopDiscovery issued before this
    // point has no effect on this run.
    initDiscovery();

    // Wait until the receive filters are stopped before discovering the couplers.
    couplerFiltersControllerService.waitFiltersStopped();

    // Blocks until the event handler reports the end of discovery, unless the run was stopped.
    discoverCouplers();
    CouplerConflictCauseEnum conflictCause = evaluateCouplerConflict();
    // Only COUPLER_FOUND makes the coupler available. This overrides any value set inside the
    // evaluation branches; for example, CONF_WITH_USED_COUPLER ends with the coupler unavailable.
    couplerDAO.setCouplerAvailable(CouplerConflictCauseEnum.COUPLER_FOUND.equals(conflictCause));
    // A status is published only when it differs from the last one, but COUPLER_FOUND is resent
    // every time. Example: two runs in a row that give CONF_WITH_NO_COUPLER send one event; two
    // runs that give COUPLER_FOUND send two.
    if (hasStatusChanged(conflictCause)) {
      currentCouplerConflictCause = conflictCause;
      sendEvent(conflictCause);
    } else if (CouplerConflictCauseEnum.COUPLER_FOUND.equals(conflictCause)) {
      // Send the event again when the coupler is found even if the status has not changed
      sendEvent(conflictCause);
    }

    return conflictCause;
  }

  private void initDiscovery() {
    isDiscoveryInterrupted = false;
    discoveredCoupler = null;
    persistedCoupler = null;
    relearnedCoupler = null;
    eventListener.reset();
  }

  private String getStackTrace() {
    // Frame 2 is the method that called this helper and frames 3 and 4 are its callers.
    // copyOfRange pads the result with nulls if the stack is shorter.
    return Arrays.toString(Arrays.copyOfRange(Thread.currentThread().getStackTrace(), 2, 5));
  }

  private boolean hasStatusChanged(CouplerConflictCauseEnum conflictCause) {
    return currentCouplerConflictCause == null || !currentCouplerConflictCause.equals(conflictCause);
  }

  public void waitForConflictResolution(int timeoutSec) {
    // Waits only when the run was not stopped and the last status needs a user decision; otherwise
    // it returns at once.
    if (!isDiscoveryInterrupted && isConflict(currentCouplerConflictCause)) {
      synchronized (lockWaitingForConflictResolution) {
        isWaitingForConflictResolution = true;
        DateTime timeout = DateTime.now().plusSeconds(timeoutSec);
        // wait releases the lock, which lets stopWaitingForConflictResolution take it and notify.
        // Example: timeoutSec 30 loops in steps of 500 ms until the flag is cleared or 30 s have
        // passed.
        while (isWaitingForConflictResolution && DateTime.now().isBefore(timeout)) {
          try {
            lockWaitingForConflictResolution.wait(WAITING_STEP_MS);
          } catch (InterruptedException e) {
            // The loop continues after an interrupt; only the flag or the deadline ends the wait.
            logger.error("Thread interruped while waiting for conflict resolution");
          }
        }
        // The flag is still set only when the deadline passed without a resolution or a stop.
        if (isWaitingForConflictResolution) {
          // after timeout
          conflictNotResolvedInTime(timeoutSec);
        }
      }
    }
  }

  /**
   * Call when timeout is reached while waiting for conflict resolution.
   * 
   * @param timeoutSec the timeout in seconds
   */
  private void conflictNotResolvedInTime(int timeoutSec) {
    logger.error("conflict has not been resolved after {} seconds, stop waiting and reseting coupler status", timeoutSec);

    // Forgetting the status makes the next discovery result count as a change, so it is published
    // again.
    currentCouplerConflictCause = null;

    Map<String, Object> properties = new HashMap<String, Object>();
    // sendEvent delivers the event synchronously, before this method returns.
    eventAdmin.sendEvent(new Event("couplerNotResolved", properties));
  }

  /**
   * Check if a coupler conflict is present.
   * 
   * @param couplerConflict the coupler conflict cause
   * @return <code>true</code> if there is conflict, <code>false</code> if no conflict or an error occurs
   */
  private boolean isConflict(CouplerConflictCauseEnum couplerConflict) {
    // Only the three causes that need a user decision count as a conflict; null, the other causes
    // and unknown values give false.
    boolean isConflict = false;
    if (couplerConflict != null) {
      switch (couplerConflict) {
      case CONF_WITH_USED_COUPLER:
      case NO_CONF_WITH_EMPTY_COUPLER:
      case NO_CONF_WITH_USED_COUPLER:
        isConflict = true;
      
        logger.debug("conflict {}, waiting user to resolve conflict to be able to finish coupler configuration",
            couplerConflict.name());
        break;
      case CONF_WITH_MORE_THAN_ONE_COUPLER:
      case COUPLER_FOUND:
      case CONF_WITH_NO_COUPLER:
      case NO_CONF_WITH_NO_COUPLER:
        logger.debug("no conflict {}, coupler configuration is finished", couplerConflict.name());
        break;
      default:
        logger.error("unknown coupler conflict state {}", couplerConflict.name());
        break;
      }
    } else {
      logger.error("an error occured while configuring coupler");
    }
    return isConflict;
  }

  /**
   * Compare the discovered couplers to the stored configuration.
   * 
   * @return the coupler conflict cause
   * @throws KnxCouplerException
   */
  protected CouplerConflictCauseEnum evaluateCouplerConflict() throws KnxCouplerException {
    CouplerConflictCauseEnum conflictCause = null;
    // The case of several couplers is checked first and does not read the stored configuration, so
    // persistedCoupler stays null after initDiscovery.
    if (eventListener.getDiscoveredCouplers().size() > 1) {
      // More than one coupler on bus
      conflictCause = moreThanOneCouplerOnBus(eventListener.getDiscoveredCouplers());
    } else {
      // 0 or 1 coupler
      persistedCoupler = couplerDAO.getConfiguration();
      // A missing or empty stored configuration is treated the same as no configuration.
      boolean isCouplerInConf = persistedCoupler != null && !persistedCoupler.isEmpty();

      if (eventListener.getDiscoveredCouplers().isEmpty()) {
        // No coupler on bus
        conflictCause = noCouplerOnBus(isCouplerInConf);
      } else {
        // One coupler on bus
        conflictCause = oneCouplerOnBus(isCouplerInConf);
      }
    }
    return conflictCause;
  }

  /**
   * @param couplersToSet the couplers to reset
   * @return {@link CouplerConflictCauseEnum#CONF_WITH_MORE_THAN_ONE_COUPLER}
   */
  private CouplerConflictCauseEnum moreThanOneCouplerOnBus(Collection<Entry<Coupler, IndividualAddress>> couplersToSet) {
    CouplerConflictCauseEnum conflictCause = CouplerConflictCauseEnum.CONF_WITH_MORE_THAN_ONE_COUPLER;
    // currentCouplerConflictCause still holds the previous run's status here. Couplers are reset
    // only the first time this cause appears, not on repeated runs with the same cause.
    if (this.hasStatusChanged(conflictCause)) {
      resetOtherCouplers(couplersToSet);
      couplerDAO.setCouplerAvailable(false);
      logger.error("Could not choose a coupler because there are {} couplers connected.", couplersToSet.size());
    }
    return conflictCause;
  }

  /**
   * @return {@link CouplerConflictCauseEnum#CONF_WITH_NO_COUPLER} or {@link CouplerConflictCauseEnum#NO_CONF_WITH_NO_COUPLER}
   * @throws KnxCouplerException
   */
  private CouplerConflictCauseEnum noCouplerOnBus(boolean isCouplerInConf) throws KnxCouplerException {
    logger.info("no coupler on bus");
    CouplerConflictCauseEnum conflictCause;
    if (isCouplerInConf) {
      conflictCause = CouplerConflictCauseEnum.CONF_WITH_NO_COUPLER;
    } else {
      conflictCause = CouplerConflictCauseEnum.NO_CONF_WITH_NO_COUPLER;
    }
    // Availability is forced off only when the status changes; the caller clears it again anyway
    // for any cause other than COUPLER_FOUND.
    if (this.hasStatusChanged(conflictCause)) {
      // Force that the coupler is no more considered available when no coupler is on bus
      couplerDAO.setCouplerAvailable(false);
    }
    return conflictCause;
  }

  /**
   * Make some tests to check conflict.
   * 
   * @return the coupler conflict cause
   *         {@link CouplerConflictCauseEnum#CONF_WITH_USED_COUPLER}
   *         {@link CouplerConflictCauseEnum#NO_CONF_WITH_EMPTY_COUPLER}
   *         {@link CouplerConflictCauseEnum#NO_CONF_WITH_USED_COUPLER}
   *         {@link CouplerConflictCauseEnum#COUPLER_FOUND}
   * @throws KnxCouplerException
   */
  private CouplerConflictCauseEnum oneCouplerOnBus(boolean isCouplerInConf) throws KnxCouplerException {
    CouplerConflictCauseEnum conflictCause = null;
    // Only one coupler is present here. If it cannot be moved to the coupler address, it is
    // treated as absent.
    discoveredCoupler = addressTheFirstCoupler(eventListener.getDiscoveredCouplers());
    if (discoveredCoupler == null) {
      // The coupler could not be addressed, so it cannot be used
      return noCouplerOnBus(isCouplerInConf);
    }

    // Get current coupler configuration on bus
    boolean isCouplerOnBusEmpty = isCouplerOnBusEmpty();

    if (isCouplerInConf) {
      conflictCause = oneCouplerOnBusAndOneCouplerInConfiguration(isCouplerOnBusEmpty);
    } else {
      conflictCause = oneCouplerOnBusAndNoCouplerInConfiguration(isCouplerOnBusEmpty);
    }

    return conflictCause;
  }

  private CouplerConflictCauseEnum oneCouplerOnBusAndOneCouplerInConfiguration(boolean isCouplerOnBusEmpty)
      throws KnxCouplerException {
    CouplerConflictCauseEnum conflictCause = null;
    // An empty coupler with a stored configuration is taken over: the serial number is updated
    // first, then the configuration is written to the coupler.
    if (isCouplerOnBusEmpty) {
      // Coupler on bus is empty: take over its serial number if it changed and write the configuration to it
      conflictCause = CouplerConflictCauseEnum.COUPLER_FOUND;
      couplerDAO.setCouplerAvailable(true);
      replaceSerialNumberIfCouplerChangedOnBus();
      updateCouplerOnBus();
    } else if (areCouplersOnBusAndInConfIdentical(isCouplerOnBusEmpty)) {
      conflictCause = CouplerConflictCauseEnum.COUPLER_FOUND;
      couplerDAO.setCouplerAvailable(true);
    } else {
      // Coupler is used with another configuration
      conflictCause = CouplerConflictCauseEnum.CONF_WITH_USED_COUPLER;
    }
    return conflictCause;
  }

  private boolean areCouplersOnBusAndInConfIdentical(boolean isCouplerOnBusEmpty) {
    return !isCouplerOnBusEmpty && isSameConf();
  }

  private CouplerConflictCauseEnum oneCouplerOnBusAndNoCouplerInConfiguration(boolean isCouplerOnBusEmpty) {
    CouplerConflictCauseEnum conflictCause;
    // With no stored configuration, the cause depends only on whether the coupler on the bus is in
    // the empty state.
    if (isCouplerOnBusEmpty) {
      // Coupler not used and not configured
      conflictCause = CouplerConflictCauseEnum.NO_CONF_WITH_EMPTY_COUPLER;
    } else {
      // Coupler used but no configuration
      conflictCause = CouplerConflictCauseEnum.NO_CONF_WITH_USED_COUPLER;
    }
    return conflictCause;
  }

  public CouplerConflictCauseEnum resolveConflict(CouplerConflictActionEnum actionEnum) throws KnxCouplerException {
    // A null action is rejected before any state changes and does not release the waiter.
    if (actionEnum == null) {
      throw new KnxCouplerException("The action to resolve conflict is not correct", KnxCommunicationExceptionCode.OTHER_ERROR);
    } else {
      try {
        switch (actionEnum) {
        case NEW:
          // NEW builds a fresh configuration from the discovered coupler's serial number, stores
          // it and writes it to the coupler.
          persistedCoupler = couplerDAO.createNewConfiguration(discoveredCoupler.getSerialNumber());
          couplerDAO.setCoupler(persistedCoupler);
          updateCouplerOnBus();
          setCouplerFound();
          break;
        case RELEARN:
          // RELEARN adopts the configuration read back from the coupler; nothing is written to the
          // bus.
          couplerDAO.setCoupler(relearnedCoupler);
          setCouplerFound();
          break;
        case REPLACE:
          // REPLACE keeps the stored configuration, takes over the coupler's new serial number and
          // writes the configuration to it.
          replaceSerialNumberIfCouplerChangedOnBus();
          updateCouplerOnBus();
          setCouplerFound();
          break;
        default:
          // Any other action ignores the coupler: it is made unavailable, couplerIgnored is sent,
          // then couplerStatus with IGNORED.
          couplerDAO.setCouplerAvailable(false);
          // Generate specific event for that case
          eventAdmin.sendEvent(new Event("couplerIgnored", new HashMap<String, Object>()));
          currentCouplerConflictCause = CouplerConflictCauseEnum.IGNORED;
          sendEvent(currentCouplerConflictCause);
          break;
        }
      } finally {
        // The waiter is released even when writing to the coupler throws, so
        // waitForConflictResolution does not run until its timeout.
        stopWaitingForConflictResolution();
      }
    }
    // Returns COUPLER_FOUND or IGNORED when no exception is thrown.
    return currentCouplerConflictCause;
  }

  private void setCouplerFound() {
    // Let's set coupler available
    couplerDAO.setCouplerAvailable(true);
    // Send coupler found event
    currentCouplerConflictCause = CouplerConflictCauseEnum.COUPLER_FOUND;
    // postEvent delivers asynchronously. This path sends only the FOUND topic, not a couplerStatus
    // event.
    eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/FOUND", new HashMap<String, Object>()));
  }

  private void stopWaitingForConflictResolution() {
    synchronized (lockWaitingForConflictResolution) {
      // The flag is cleared under the lock before notifyAll, so the woken waiter sees false and
      // skips the timeout handling.
      isWaitingForConflictResolution = false;
      // Notify everyone that waiting is stopped
      lockWaitingForConflictResolution.notifyAll();
    }
  }

  private void updateCouplerOnBus() throws KnxCouplerException {
    // Write the configuration to the coupler
    Request requestDiscover = CouplerRequestFactory.createWriteCouplerRequest();

    try {
      Event eventResponse = requestManager.processRequestSynchronously(requestDiscover);
      // Only the ERROR topic counts as a failure; any other response topic is accepted as success.
      if (eventResponse.getTopic().equals("com/welvera/knxng/services/requestEvent/Request/ERROR")) {
        throw new KnxCouplerException("Error while writing coupler configuraiton to bus", KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
      }
    } catch (RequestResponseException e) {
      throw new KnxCouplerException("Error while writing coupler configuraiton to bus", e,
          KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
    }
  }

  /**
   * Check if coupler changed. If so replace the serial number in the stored configuration and its translations.
   * 
   * @throws KnxCouplerException if an error occurs
   */
  private void replaceSerialNumberIfCouplerChangedOnBus() throws KnxCouplerException {
    // Acts only when both configurations exist and the coupler reported a serial number. Example:
    // stored serial A and relearned serial B: the stored configuration becomes B, translations
    // keyed on A are rekeyed to B, the result is saved and a REPLACED event is posted.
    if (persistedCoupler != null && relearnedCoupler != null && relearnedCoupler.getSerialNumber() != null) {
      SerialNumber newSerialNumber = relearnedCoupler.getSerialNumber();
      SerialNumber oldSerialNumber = persistedCoupler.getSerialNumber();
      if (!newSerialNumber.equals(oldSerialNumber)) {
        persistedCoupler.setSerialNumber(newSerialNumber);
        // Change serial number on Translations group addresses
        modifyTranslationsSerialNumber(newSerialNumber, oldSerialNumber);
        couplerDAO.setCoupler(persistedCoupler);
        launchReplacedCouplerEvent(newSerialNumber, oldSerialNumber);
      }
    }
  }

  private void modifyTranslationsSerialNumber(SerialNumber newSerialNumber, SerialNumber oldSerialNumber) {
    // Change serial number on Translations group addresses if they exists
    Map<ExtendedGroupAddress, GroupAddress> translations = persistedCoupler.getTranslations();
    // The loop removes and adds entries in the live map, so it iterates over a snapshot instead.
    for (Entry<ExtendedGroupAddress, GroupAddress> translation : new HashMap<ExtendedGroupAddress, GroupAddress>(translations)
        .entrySet()) {
      if (translation.getKey().getSerialNumber().equals(oldSerialNumber)) {
        translations.remove(translation.getKey());
        // The new key keeps the address part and the translated group address; only the serial
        // number changes.
        translations.put(new ExtendedGroupAddress(translation.getKey().getAddress(), newSerialNumber), translation.getValue());
      }
    }
  }

  private void launchReplacedCouplerEvent(SerialNumber newSerialNumber, SerialNumber oldSerialNumber) {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("oldSerialNumber", oldSerialNumber);
    properties.put("newSerialNumber", newSerialNumber);
    Event event = new Event("com/welvera/knxng/services/coupler/REPLACED", properties);
    eventAdmin.postEvent(event);
  }

  /**
   * Discover couplers on bus
   */
  private void discoverCouplers() {
    logger.debug("Start Coupler Discovery");
    Request requestDiscover;
    try {
      // Discover new Coupler
      requestDiscover = CouplerRequestFactory.createDiscoverCouplerRequest();
      // The request is only queued here; discovered couplers arrive later through the event
      // handler.
      requestManager.addRequest(requestDiscover);
      // If stopDiscovery has already run, the method does not wait.
      if (!isDiscoveryInterrupted) {
        eventListener.waitCouplerDiscoveryFinishes();
      }
    } catch (RequestResponseException e) {
      // A queueing failure is only logged; the evaluation then uses whatever couplers the event
      // handler holds.
      logger.error("coupler discovery request cannot be added to queue. Coupler discovery aborted", e);
    }
  }

  /**
   * Check if coupler on bus is empty.
   * The pin code on bus shall be empty and the domain address equal to the coupler serial number.
   * 
   * @return <code>true</code> if it is empty, <code>false</code> otherwise
   * @throws KnxCouplerException
   */
  private boolean isCouplerOnBusEmpty() throws KnxCouplerException {
    Request requestDiscover = CouplerRequestFactory.createRelearnConfigurationCouplerRequest(discoveredCoupler.getAddress(),
        discoveredCoupler.getSerialNumber());
    try {
      Event eventResponse = requestManager.processRequestSynchronously(requestDiscover);
      // Only the FINISHED topic yields a configuration; any other topic is turned into an
      // exception.
      if (eventResponse.getTopic().equals("com/welvera/knxng/services/requestEvent/Request/FINISHED")) {
        @SuppressWarnings("unchecked")
        Map<String, Object> responseProperties = (Map<String, Object>) eventResponse
            .getProperty("responseProperties");
        relearnedCoupler = (CouplerConfiguration) responseProperties
            .get("couplerConfiguration");
        // Check that the coupler on bus has an empty pin code and a domain address equal to its serial number
        return Arrays.equals(relearnedCoupler.getInstallPinCode(), KnxCommunicationConstants.EMPTY_PIN_CODE)
            && Arrays.equals(relearnedCoupler.getDomainAddress(), discoveredCoupler.getSerialNumber().getBytes());
      } else {
        throw new KnxCouplerException("Error while getting confguration version", KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
      }
    } catch (RequestResponseException e) {
      throw new KnxCouplerException("Error while getting confguration version", e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
    }
  }

  /**
   * Check if persisted coupler in database has the same configuration than
   * the one on the bus.
   * 
   * @return <code>true</code> if conf are identical, <code>false</code> otherwise
   */
  private boolean isSameConf() {
    // Pin code and domain address must match the stored ones. The serial number must match the one
    // taken from the translations, unless the translations carry the default serial number, which
    // accepts any coupler.
    SerialNumber oldSerialNumber = persistedCoupler.getSerialNumberFromTranslations();
    return Arrays.equals(relearnedCoupler.getInstallPinCode(), persistedCoupler.getInstallPinCode())
        && Arrays.equals(relearnedCoupler.getDomainAddress(), persistedCoupler.getDomainAddress())
        && (relearnedCoupler.getSerialNumber().equals(oldSerialNumber)
           || oldSerialNumber.equals(KnxCouplerConstants.DEFAULT_SERIAL_NUMBER));
  }

  /**
   * Reset the other couplers to the RF factory address.
   * 
   * @param couplers other couplers
   */
  private void resetOtherCouplers(Collection<Entry<Coupler, IndividualAddress>> couplers) {
    for (Entry<Coupler, IndividualAddress> entry : couplers) {
      // The coupler already at the coupler address is left alone; every other coupler is moved to
      // the RF factory address, and a failure is logged before the loop continues.
      if (!IndividualAddressConstants.COUPL_ADDRESS.equals(entry.getKey().getAddress())) {
        try {
          individualAddressService.writeAddress(entry.getKey().getSerialNumber(), IndividualAddressConstants.RF_FACTORY_ADDRESS);
          logger.info("The coupler at address {} with serial number {} was adressed at {}", entry.getValue(), entry
              .getKey().getSerialNumber(), IndividualAddressConstants.RF_FACTORY_ADDRESS);
        } catch (AddressingException e) {
          logger.error("The coupler {} could not be reset at address {}", entry.getKey().getSerialNumber(),
              IndividualAddressConstants.RF_FACTORY_ADDRESS, e);
        }
      }
    }
  }

  /**
   * Address the first coupler.
   * 
   * @param couplers all couplers
   * @return the first coupler in collection, or <code>null</code> if it could not be addressed
   */
  private Coupler addressTheFirstCoupler(Collection<Entry<Coupler, IndividualAddress>> couplers) {
    // Called only when exactly one coupler was discovered; an empty collection would make next()
    // throw.
    Entry<Coupler, IndividualAddress> lCouplerEntry = couplers.iterator().next();
    Coupler coupler = lCouplerEntry.getKey();

    if (!IndividualAddressConstants.COUPL_ADDRESS.equals(coupler.getAddress())) {
      try {
        if (!IndividualAddressConstants.COUPL_ADDRESS.equals(coupler.getAddress())) {
          individualAddressService.writeAddress(coupler.getSerialNumber(), IndividualAddressConstants.COUPL_ADDRESS);
        }
        // The in-memory address is updated only after the write to the bus succeeds.
        coupler.setAddress(IndividualAddressConstants.COUPL_ADDRESS);
      } catch (AddressingException e) {
        logger.error("Error while addressing the coupler {} at address {}", coupler, IndividualAddressConstants.COUPL_ADDRESS, e);
        return null;
      }
    }
    return coupler;
  }

  /**
   * Send event to advertise system status
   * 
   * @param conflictCause
   */
  private void sendEvent(CouplerConflictCauseEnum conflictCause) {
    Map<String, Object> properties = new HashMap<String, Object>();
    // A null cause still sends the event, but with no properties.
    if (conflictCause != null) {
      properties.put(COUPLER_STATUS, conflictCause.getIntValue());
      properties.put("coupler.status.string", conflictCause.name());
    }
    Event installationEvent = new Event(COUPLER_STATUS, properties);
    eventAdmin.sendEvent(installationEvent);
  }

  @Override
  public void stopDiscovery() {
    // The flag is set first so that a discoverCouplers call not yet waiting skips the wait. The
    // handler is then told to stop and any waiter is released.
    isDiscoveryInterrupted = true;
    eventListener.stopCouplerDiscovery();
    stopWaitingForConflictResolution();
  }

  public CouplerConflictCauseEnum getCouplerStatus() {
    return currentCouplerConflictCause;
  }

  protected void bindIndividualAddressService(IndividualAddressService individualAddressService) {
    this.individualAddressService = individualAddressService;
  }

  /**
   * Each unbind clears the field only when it is given the bound instance, so unbinding a replaced
   * service leaves the newer one in place.
   */
  protected void unbindIndividualAddressService(IndividualAddressService individualAddressService) {
    if (this.individualAddressService == individualAddressService) {
      this.individualAddressService = null;
    }
  }

  protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
    this.couplerDAO = couplerDAO;
  }

  protected void unbindCouplerDAO(KnxCouplerDAO couplerDAO) {
    if (this.couplerDAO == couplerDAO) {
      this.couplerDAO = null;
    }
  }

  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  protected void unbindEventAdmin(EventAdmin eventAdmin) {
    if (this.eventAdmin == eventAdmin) {
      this.eventAdmin = null;
    }
  }

  protected void bindRequestManager(RequestManager requestManager) {
    this.requestManager = requestManager;
  }

  protected void unbindRequestManager(RequestManager requestManager) {
    if (this.requestManager == requestManager) {
      this.requestManager = null;
    }
  }

  protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
    this.couplerSessionManager = couplerSessionManager;
  }

  protected void unbindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
    if (this.couplerSessionManager == couplerSessionManager) {
      this.couplerSessionManager = null;
    }
  }

  protected void bindEventListener(CouplerDiscovererEventHandler eventListener) {
    this.eventListener = eventListener;
  }

  protected void unbindEventListener(CouplerDiscovererEventHandler eventListener) {
    if (this.eventListener == eventListener) {
      this.eventListener = null;
    }
  }

  protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
    this.couplerFiltersControllerService = couplerFiltersControllerService;
  }

  protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
    if (this.couplerFiltersControllerService == couplerFiltersControllerService) {
      this.couplerFiltersControllerService = null;
    }
  }

}
