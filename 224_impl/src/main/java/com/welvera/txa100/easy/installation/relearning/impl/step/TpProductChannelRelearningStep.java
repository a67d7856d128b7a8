/*
 * Scans every TP individual address from the lower to the upper TP bound, inclusive, and tries a
 * DD0 read at each address that no persisted TP product already holds. When a read answers and the
 * new runnable reports a known product against the progress info, the counters go up and the
 * runnable is queued on a RunnableManager, which beforeProcess builds fresh for each run.
 * processList drives the scan, and afterProcess terminates the manager and posts the step-end
 * topic. stopScanning ends the address loop before the next address, stop also halts the manager,
 * and the flags they set choose which scan-end and step-end topics are posted.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductImpl;
import com.welvera.easy.services.common.RunnableManager;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.installation.relearning.step.DD0ReaderService;
import com.welvera.txa100.easy.installation.relearning.step.ScanningStep;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;

@Component(factory="TpProductChannelRelearningStepFactory")
public class TpProductChannelRelearningStep extends AbstractGenericLinearWorkflowStep implements Runnable, ScanningStep, RelearningStep  {
	@Reference private ProductMemoryService productService;
	@Reference private KnxCommunicator communicator;
	@Reference private ConsumerManager consumerManager;
	@Reference(target = "(component.factory=RunnableManagerFactory)") private ComponentFactory runnableManagerFactory;
	@Reference(target = "(component.factory=RelearningTPProductImplFactory)") private ComponentFactory runnableFactory;
	private DD0ReaderService dd0ReaderService;
	private RunnableManager tpDiscoveryManager;
	/**
	 * Read from the component properties in activate, and changed later through setThreadCount; it
	 * sizes each RunnableManager that buildRunnableManager creates.
	 */
	private int threadCount;
	/**
	 * Addresses of the TP products found in persistence, refilled at each beforeProcess so that
	 * products learned earlier are not read again; set to null by deactivate.
	 */
	private Set<Integer> knownProductsIndividualAddresses;
	
	/**
	 * A COUNT progress event is posted only when the scanned count is a multiple of this value.
	 */
	private static final int SCANNING_EVENT_PERIOD = 10;
	/**
	 * Set by stopScanning or stop and checked by the scan loop before each address; beforeProcess
	 * resets all three flags so that a stop from an earlier run cannot end a new run at once.
	 */
	private boolean stopScanning;
	private boolean stopDiscovery;
	/**
	 * Only matters once stopScanning is true: it chooses SKIPPED over CANCELED for the scan-end
	 * topic.
	 */
	private boolean isFromSkipScanning;
	
	
	@Override
	@Activate
	protected void activate(ComponentContext componentContext, Map<String, Object> properties) {
		super.activate(componentContext, properties);
		this.threadCount = RunnableManager.getThreadCount(properties);
		// The reader is built once at activation from the communicator and consumer manager bound
		// at that moment.
		this.dd0ReaderService = new DD0ReaderServiceImpl(communicator, consumerManager);
	}
	
	@Override
	protected void beforeProcess() {
		// STARTED is posted before the flags are reset and before the known-address set is loaded.
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/STARTED", new HashMap<>()));
		this.stopScanning = false;
		this.stopDiscovery = false;
		this.isFromSkipScanning = false;
		
		initializeKnownIndividualAddressesSet();
		
		// A new manager is built for every run because afterProcess terminates the previous one.
		this.tpDiscoveryManager = buildRunnableManager();
		if(relearningProgressInfo != null){
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.TP_RELEARNING);
			relearningProgressInfo.setRelearnedProductsCount(0);
			relearningProgressInfo.setScannedProductsCount(0);
			// The total is the size of the inclusive range, upper bound minus lower bound plus
			// one.
			relearningProgressInfo.setTotalScannedProducts(IndividualAddressConstants.UPPER_BOUND_TP - IndividualAddressConstants.LOWER_BOUND_TP + 1);
		}
	}
	

	private void initializeKnownIndividualAddressesSet(){
		if(this.knownProductsIndividualAddresses == null){
			this.knownProductsIndividualAddresses = new HashSet<>();
		}
		else{
			knownProductsIndividualAddresses.clear();
		}
		
		// The filter keeps only TP products, so products on other media never suppress a TP read.
		List<Product> knownProducts = productService.getProductsFromPersistence(new ProductFilterBuilder().withMediaType(MediaType.TP).build());
		for(Product p : knownProducts){
			knownProductsIndividualAddresses.add(p.getIndividualAddress().getAddress());
		}
	}
	
	@Deactivate
	protected void deactivate() {
		if(knownProductsIndividualAddresses!= null){
			knownProductsIndividualAddresses.clear();
			knownProductsIndividualAddresses = null;
		}
		this.tpDiscoveryManager = null;
	}

	/**
	 * Left empty because the work does not go product by product; processList scans addresses and
	 * ignores the list it is given.
	 */
	protected void process(ListIterator<Product> iterator) {
		// No product to process
	}

	@Override
	protected void processList(List<Product> list) {
		processTPAddressRange();
	}
	
	private RunnableManager buildRunnableManager(){
		Properties runnableManagerProperties = new Properties();
		RunnableManager.setThreadCount(runnableManagerProperties, this.threadCount);
		// The manager is named after this class.
		runnableManagerProperties.put("name", getClass().getCanonicalName());
		return (RunnableManager) ServiceUtils.getNewInstanceFromComponentFactory(runnableManagerFactory, runnableManagerProperties);
	}

	private void processTPAddressRange(){
		Integer scannedAddress = IndividualAddressConstants.LOWER_BOUND_TP;
		while(scannedAddress <= IndividualAddressConstants.UPPER_BOUND_TP && !stopScanning){
			// The count is 1-based: the lower bound gives 1, so the tenth address gives 10 and
			// posts an event.
			sendEventScannedAddressCount(scannedAddress-IndividualAddressConstants.LOWER_BOUND_TP+1);
			// An address held by a persisted product is skipped without any bus read.
			if(!isAlreadyKnownAddress(scannedAddress)){
				readDD0OnIndividualAddressTP(scannedAddress);
			}
			else{
				logger.debug("IndividualAddress " + scannedAddress + " is already known - escaped from relearning ");
			}
			scannedAddress++;
			if(relearningProgressInfo != null){
				relearningProgressInfo.setScannedProductsCount(scannedAddress-IndividualAddressConstants.LOWER_BOUND_TP+1);
			}
		}
		// Posted on every way out of the loop, whether the range was completed or a stop flag
		// ended it.
		sendEventScanFinished();
	}
	
	private void sendEventScanFinished() {
		Map<String, Object> properties = new HashMap<String, Object>();
		String topic = null;
		// Not stopped gives FINISHED; stopScanning(false) or stop() gives CANCELED;
		// stopScanning(true) gives SKIPPED.
		if(!this.stopScanning){
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/FINISHED";
		}
		else if(!this.isFromSkipScanning){
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/CANCELED";
		}
		else{
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/SKIPPED";
		}
		Event event = new Event(topic, properties);
        eventAdmin.postEvent(event);
	}

	private void sendEventScannedAddressCount(int scannedAddressCount) {
		// Counts 10, 20, 30 and so on post an event, and other counts post nothing, so the last
		// count of the range is posted only if it is a multiple of ten.
		if(scannedAddressCount % SCANNING_EVENT_PERIOD == 0){
			Map<String,Object> properties = new HashMap<>();
			properties.put("totalNumberOfAddresses", IndividualAddressConstants.UPPER_BOUND_TP-IndividualAddressConstants.LOWER_BOUND_TP+1);
			properties.put("scannedAddressCount", scannedAddressCount);
			Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/SCANNING/COUNT", properties);
            eventAdmin.postEvent(event);
		}
	}
	
	private boolean isAlreadyKnownAddress(int address) {
		return this.knownProductsIndividualAddresses.contains(address);
	}
	
	private void readDD0OnIndividualAddressTP(int address) {
		IndividualAddress indivAddress = new IndividualAddress(address);
		DD0 dd0 = null;
		try {
			// A DDReaderException counts as no product at this address: it is logged at debug
			// level and the scan moves on, and a null DD0 is ignored the same way.
			dd0 = dd0ReaderService.readDD0(indivAddress);
			if(dd0 != null){
				// The runnable is created before the known-product check, but it is queued only
				// when progress info exists and isKnownProduct returns true.
				TPProductRelearningRunnable runnable = getRelearningRunnable(indivAddress);
				if(relearningProgressInfo != null && runnable.isKnownProduct(relearningProgressInfo)){
					relearningProgressInfo.setRelearnedProductsTpCount(relearningProgressInfo.getRelearnedProductsTpCount()+1);
					relearningProgressInfo.setTotalRelearnedProducts(relearningProgressInfo.getTotalRelearnedProducts()+1);
					
					sendEventProductStarted();
					// Execution is handed to the manager, so scanning goes on while relearning
					// runs on the manager's threads.
					tpDiscoveryManager.askForExecution(runnable);
				}
			}
		} catch (DDReaderException e) {
			 logger.debug("No product at the individual address " + indivAddress.toString(), e);
		}
	}
	
	private void sendEventProductStarted() {
		Map<String, Object> properties =new HashMap<>() ;
		Event event = new Event(DiscoveryConstants.TOPIC_PREFIX.getValue() + DiscoveryConstants.NEWDISCOVEREDPRODUCT, properties);
	    eventAdmin.postEvent(event);
	}

	private TPProductRelearningRunnable getRelearningRunnable(IndividualAddress indivAddress) {
		// Each product found starts as a TP product in the KO relearning state, carrying the
		// address just read.
		Product product = new ProductImpl(null, MediaType.TP);
		product.setRelearningState(RelearningState.KO);
		product.setIndividualAddress(indivAddress);
		Properties productProperties = new Properties();
		productProperties.put("product", product);
		// Every runnable gets the same products list from the base step.
		productProperties.put("products", this.products);
		if(relearningProgressInfo != null){
			productProperties.put("relearningProgressInfo", relearningProgressInfo);
		}
		
		return (TPProductRelearningRunnable) ServiceUtils.getNewInstanceFromComponentFactory(runnableFactory, productProperties);
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/RelearningEvent/";
	}

	protected String getServiceDescription() {
		return "Product Relearning Process - Discovery Process";
	}

	@Override
	public void run() {
		// Running this step as a Runnable simply starts the workflow.
		start();
	}
	
	@Override
	public DiscoveryState stop(){
		// Passing false makes the scan end as CANCELED rather than SKIPPED.
		stopScanning(false);
		stopDiscovery();
		return super.stop();
	}
	
	private void stopDiscovery(){
		// The discovery flag is set only when a manager exists, and afterProcess posts CANCELED
		// only when that flag is set.
		if(this.tpDiscoveryManager != null){
			this.stopDiscovery = true;
			this.tpDiscoveryManager.stop();
		}
	}
	
	@Override
	public void stopScanning(boolean fromSkip) {
		this.stopScanning = true;
		this.isFromSkipScanning = fromSkip;
	}

	@Override
	public RelearningProgressInfo getProgressInfo() {
		return this.relearningProgressInfo;
	}
	
	@Override
	protected void afterProcess() {
		// The manager is terminated before the base afterProcess and before the step-end topic is
		// posted.
		this.tpDiscoveryManager.terminate();
		super.afterProcess();
		String topic;
		// FINISHED unless stop() found a manager to stop during this run.
		if(!this.stopDiscovery){
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/FINISHED";
		}
		else{
			topic = "com/welvera/knxng/services/product/ProductEvent/RELEARNING/TP/CANCELED";
		}
		eventAdmin.postEvent(new Event(topic, new HashMap<>()));
	}
	
	/**
	 * A running manager gets the new limit at once; otherwise the value is used when the next
	 * manager is built.
	 */
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
		if(this.tpDiscoveryManager != null){
			this.tpDiscoveryManager.setMaxThreadCount(threadCount);
		}
	}

	//Bind/unbind references
	
	protected void bindProductService(ProductMemoryService productService) {
		this.productService = productService;
	}

	/**
	 * This and the other unbind methods clear a field only when it still holds the instance being
	 * unbound, so a late unbind of a replaced service leaves the newer binding in place.
	 */
	protected void unbindProductService(ProductMemoryService service) {
		if(this.productService == service){
			this.productService = null;
		}
	}
	
	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	protected void unbindCommunicator(KnxCommunicator communicator) {
		if(this.communicator == communicator){
			this.communicator = null;
		}
	}
	
	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager manager) {
		if(consumerManager == manager){
			consumerManager = null;
		}
	}
	
	protected void bindRunnableManagerFactory(ComponentFactory runnableManagerFactory) {
		this.runnableManagerFactory = runnableManagerFactory;
	}

	protected void unbindRunnableManagerFactory(ComponentFactory factory) {
		if(this.runnableManagerFactory == factory){
			this.runnableManagerFactory = null;
		}
	}
	
	protected void bindRunnableFactory(ComponentFactory runnableFactory) {
		this.runnableFactory = runnableFactory;
	}

	protected void unbindRunnableFactory(ComponentFactory factory) {
		if(this.runnableFactory == factory){
			this.runnableFactory = null;
		}
	}
}
