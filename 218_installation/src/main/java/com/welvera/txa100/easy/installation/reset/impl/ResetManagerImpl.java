/*
 * Serves reset requests for single products and the coupler, and starts and tracks the three
 * master-reset runnables. The start methods give a runnable to the service executor, and it stays
 * there until doHandleEvent sees its finished or failed topic and removes it. getMasterResetState
 * and getMasterResetType therefore read progress from executor membership alone. A
 * RESETRETRYFROMFRONT event is resolved to one product by individual address and serial number,
 * and that product is then reset and removed in a task handed to the thread pool manager. Every
 * collaborator is injected by the component runtime through its bind and unbind methods.
 */
package com.welvera.txa100.easy.installation.reset.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.model.FactoryResetType;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.installation.executor.ServiceExecutor;
import com.welvera.txa100.easy.installation.reset.HardResetRunnable;
import com.welvera.txa100.easy.installation.reset.HardResetUnknownRfProductsRunnable;
import com.welvera.txa100.easy.installation.reset.HardResetUnknownTpProductsRunnable;
import com.welvera.txa100.easy.installation.reset.ResetManager;
import com.welvera.txa100.easy.installation.reset.ResetService;
import com.welvera.txa100.easy.product.ProductRemoverService;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Reset manager implementation. It is used to reset or master reset products. It can also master reset all known
 * products, unknown RF products only or unknown TP products only. Master resets are started through the service
 * executor, so the calls do not block. <br>
 * <br>
 * Used events are: <br>
 * <ul>
 * <li>RESETRETRYFROMFRONT: resets the product matching the event's individual address and serial number.</li>
 * <li>MASTERRESET/FINISHED and MASTERRESET/FAILED: end the master reset of all known products.</li>
 * <li>MASTERRESETUNKNOWNTPFINISHED: ends the master reset of unknown TP products.</li>
 * <li>MASTERRESETUNKNOWNRFFINISHED and the RF failure events: end the master reset of unknown RF products.</li>
 * </ul>
 */

@Component
@Service({ ResetManager.class, EventHandler.class })
@Properties(@Property(name = "event.topics", value = {
        "com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT",
        "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/*",
        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED",
        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED",
        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED",
        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED" }))
public class ResetManagerImpl extends AbstractAsyncEventHandler implements ResetManager, EventHandler {

    // Built from getClass(), so log entries carry the runtime class name.
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private ProductDAO productDAO;

    @Reference
    private ThreadPoolManager threadPoolManager;

    @Reference
    private ServiceExecutor serviceExecutor;

    @Reference
    private ProductRemoverService productRemoverService;

    // The three runnable references are what the start methods pass to serviceExecutor and also
    // what contains and remove are later asked about.
    @Reference
    private HardResetRunnable hardResetService;

    @Reference
    private HardResetUnknownRfProductsRunnable hardResetUnknownRfProductsService;

    @Reference
    private HardResetUnknownTpProductsRunnable hardResetUnknownTpProductsService;

    // Used here only by resetCoupler; single-product resets go through productRemoverService
    // instead.
    @Reference
    private ResetService resetService;

    // Dispatches on the topic. The branches test distinct topics, so at most one runs. Subtopics
    // under MASTERRESET other than FINISHED and FAILED match the subscription but fall through
    // every branch and are ignored.
    @Override
    public void doHandleEvent(final Event event) {
        final String eventTopic = event.getTopic();
        // A retry resets only when the event's address and serial number match exactly one stored
        // product; otherwise the event is dropped without a log entry.
        if ("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT".equals(eventTopic)) {
            Long productId = getProductToHardReset(event);
            if (productId != null) {
                hardResetProductInThread(productId);
            }
        }
        else if ("com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FINISHED".equals(event.getTopic())
                || "com/welvera/knxng/services/product/ProductEvent/MASTERRESET/FAILED".equals(event.getTopic())) {
            // A failed known-products master reset is removed the same way as a finished one, so
            // the executor stops reporting it either way.
            serviceExecutor.remove(hardResetService);
        }
        else if (isMasterResetTPFinished(event)) {
            serviceExecutor.remove(hardResetUnknownTpProductsService);
        }
        else if (isMasterResetUnknowRfFinished(event)) {
            serviceExecutor.remove(hardResetUnknownRfProductsService);
        }
    }

    // True for the RF finish topic or either of the two RF failure topics, and only while the RF
    // runnable is bound; a failure ends the RF master reset just as a finish does.
    private boolean isMasterResetUnknowRfFinished(final Event event) {
        return (event.getTopic().equals("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRFFINISHED")
                || event.getTopic().equals(
                        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_NOPRODUCT_DISCOVEREDFAILED")
                || event.getTopic().equals(
                        "com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNRF_MORETHANONEPRODUCTDISCOVEREDFAILED"))
                && hardResetUnknownRfProductsService != null;
    }

    private boolean isMasterResetTPFinished(final Event event) {
        return event.getTopic().equals("com/welvera/knxng/services/product/ProductEvent/MASTERRESETUNKNOWNTPFINISHED")
                && hardResetUnknownTpProductsService != null;
    }

    // Stops the executor before starting, whereas the TP and RF starters call start directly. All
    // three starters share this object's monitor, so two starts never interleave, but event
    // handling is not synchronized with them.
    @Override
    public synchronized void startHardResetKnownProductsProcess() {
        serviceExecutor.stop();
        serviceExecutor.start(hardResetService);
    }

    @Override
    public synchronized void startHardResetUnknownTpProductsProcess() {
        serviceExecutor.start(hardResetUnknownTpProductsService);
    }

    @Override
    public synchronized void startHardResetUnknownRfProductsProcess() {
        serviceExecutor.start(hardResetUnknownRfProductsService);
    }

    // Delegates directly, with no checks and no executor involvement.
    @Override
    public void resetCoupler() {
        resetService.resetCoupler();
    }

    // Only a null or unknown id makes this throw. Failures during the reset and removal are logged
    // by resetProductAndRemove, and the call then returns normally.
    @Override
    public void resetProduct(final Long productId) throws ProductException {

        checkProductId(productId);
        Product product = productDAO.findById(productId);
        resetProductAndRemove(product);
    }

    @Override
    public int getMasterResetState() {
        // Returns 1 while any master-reset runnable is still in the executor and 0 otherwise, the
        // same values as AbstractResetRunnable's RUNNING and IDLE. Example: after
        // startHardResetUnknownTpProductsProcess, contains finds the TP runnable and the result is
        // 1 until a MASTERRESETUNKNOWNTPFINISHED event removes it.
        int state = 0;
        if (serviceExecutor.contains(hardResetUnknownRfProductsService)
                || serviceExecutor.contains(hardResetUnknownTpProductsService)
                || serviceExecutor.contains(hardResetService)) {
            state = 1;
        }
        return state;
    }

    @Override
    public String getMasterResetType() {
        // Checks known, then TP, then RF, so when several runnables are in the executor the
        // known-products type wins. An empty string means none of the three is in the executor.
        String type = "";
        if (serviceExecutor.contains(hardResetService)) {
            type = "MASTERRESET";
        }
        else if (serviceExecutor.contains(hardResetUnknownTpProductsService)) {
            type = "MASTERRESETUNKNOWNTP";
        }
        else if (serviceExecutor.contains(hardResetUnknownRfProductsService)) {
            type = "MASTERRESETUNKNOWNRF";
        }
        return type;
    }

    private void checkProductId(final Long id) throws ProductException {
        // Null is rejected first, then existence is checked through idExists, so findById in
        // resetProduct is reached only for an id the DAO reported as present.
        Preconditions.getInstance().checkNotNull("productId", id);
        if (!productDAO.idExists(id)) {
            logger.error("A product with the given id ({}) doesn't exist", id);
            throw new ProductException("A product with the given id doesn't exist",
                    ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }

    }

    // Removal uses the NORMAL factory reset type. A ProductException is logged and swallowed, so
    // callers cannot tell success from failure.
    private void resetProductAndRemove(final Product product) {
        try {
            productRemoverService.removeProduct(product.getId(), FactoryResetType.NORMAL);
        } catch (ProductException ex) {
            logger.error("An error occured when resetting and removing product", ex);
        }

    }

    // Called from the event handler, which hands the reset to the thread pool manager instead of
    // running it itself. A ProductException is only logged; for example, ENTITY_NOT_FOUND is
    // thrown if the product was deleted between the lookup and the reset.
    private void hardResetProductInThread(final Long productId) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    resetProduct(productId);
                } catch (ProductException e) {
                    logger.error("An error occured when reseting the product.", e);
                }
            }
        };
        threadPoolManager.execute(runnable, "name");
    }

    private Long getProductToHardReset(final Event event) {

        // Both event properties are converted into typed values with PropertiesProcessor, and the
        // filter then requires the address and the serial number to match together.
        IndividualAddress targetAddress = new PropertiesProcessor().process(IndividualAddress.class,
                event.getProperty("IndividualAddress"));
        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class,
                event.getProperty("product.serialNumber"));
        Map<String, Object> filter = new ProductFilterBuilder().withIndividualAddress(targetAddress)
                .withSerialNumber(serialNumber).build();
        List<Product> productToHardReset = productDAO.find(filter);
        // The null test guards size(), and size != 1 also covers the empty list. Example: two
        // products sharing the address and serial give size 2, so null is returned and nothing is
        // reset.
        if (CollectionUtils.isNullOrEmpty(productToHardReset) || productToHardReset.size() != 1) {
            return null;
        }
        return productToHardReset.get(0).getId();

    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    // Clears the field only if it still holds the instance being unbound, so a late unbind of a
    // replaced service does not wipe out its successor; every unbind below follows the same rule.
    protected void unbindProductDAO(ProductDAO productDAO) {
        if (this.productDAO == productDAO) {
            this.productDAO = null;
        }
    }

    protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
    }

    protected void unbindThreadPoolManager(ThreadPoolManager threadPoolManager) {
        if (this.threadPoolManager == threadPoolManager) {
            this.threadPoolManager = null;
        }
    }

    protected void bindServiceExecutor(ServiceExecutor serviceExecutor) {
        this.serviceExecutor = serviceExecutor;
    }

    protected void unbindServiceExecutor(ServiceExecutor serviceExecutor) {
        if (this.serviceExecutor == serviceExecutor) {
            this.serviceExecutor = null;
        }
    }

    protected void bindProductRemoverService(ProductRemoverService productRemoverService) {
        this.productRemoverService = productRemoverService;
    }

    protected void unbindProductRemoverService(ProductRemoverService productRemoverService) {
        if (this.productRemoverService == productRemoverService) {
            this.productRemoverService = null;
        }
    }

    protected void bindHardResetService(HardResetRunnable hardResetService) {
        this.hardResetService = hardResetService;
    }

    protected void unbindHardResetService(HardResetRunnable hardResetService) {
        if (this.hardResetService == hardResetService) {
            this.hardResetService = null;
        }
    }

    protected void bindHardResetUnknownRfProductsService(
            HardResetUnknownRfProductsRunnable hardResetUnknownRfProductsService) {
        this.hardResetUnknownRfProductsService = hardResetUnknownRfProductsService;
    }

    protected void unbindHardResetUnknownRfProductsService(
            HardResetUnknownRfProductsRunnable hardResetUnknownRfProductsService) {
        if (this.hardResetUnknownRfProductsService == hardResetUnknownRfProductsService) {
            this.hardResetUnknownRfProductsService = null;
        }
    }

    protected void bindHardResetUnknownTpProductsService(
            HardResetUnknownTpProductsRunnable hardResetUnknownTpProductsService) {
        this.hardResetUnknownTpProductsService = hardResetUnknownTpProductsService;
    }

    protected void unbindHardResetUnknownTpProductsService(
            HardResetUnknownTpProductsRunnable hardResetUnknownTpProductsService) {
        if (this.hardResetUnknownTpProductsService == hardResetUnknownTpProductsService) {
            this.hardResetUnknownTpProductsService = null;
        }
    }

    protected void bindResetService(ResetService resetService) {
        this.resetService = resetService;
    }

    protected void unbindResetService(ResetService resetService) {
        if (this.resetService == resetService) {
            this.resetService = null;
        }
    }

}
