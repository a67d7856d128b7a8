/*
 * Merges each discovery run's products into the shared products collection and, through
 * getNextStep, chooses between branching back to STARTDISCOVERYAGAIN and finishing. process
 * appends one flag per run to newProductsFound, telling whether the run added products not yet
 * seen in the current cycle, as tracked by the newProducts set. getNextStep reads those flags, so
 * it must follow process; when it finishes it clears both, so the next process call starts a new
 * cycle.
 */
package com.welvera.txa100.rf.workflow.impl.step;

import com.google.common.collect.Iterables;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.rf.workflow.DiscoveryProgressInfo;
import com.welvera.txa100.rf.workflow.RfDiscoveryConditions;
import com.hg.osgi.fwk.utils.workflow.AbstractWorkflowStep;
import com.hg.osgi.fwk.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Discovery workflow step: it adds the products read during the last discovery run to the products' list
 * of this workflow and decides whether the discovery has to be launched again
 * 
 */
public class WrapUpRfDiscoveryStep extends AbstractRequestWorkflowStep {

	private static final int NB_MIN_LOOP = 2;
	private static final int NB_MAX_LOOP = 64;
	/**
	 * Shared with the caller; every read product is added, repeats included, so its size counts
	 * duplicates unless the collection itself drops them.
	 */
	private Collection<Product> products;
	int nbResults;
	private Collection<Product> newProducts;
	/**
	 * One entry per run of the current cycle, true when that run enlarged newProducts.
	 */
	private List<Boolean> newProductsFound = new ArrayList<>();

	private DiscoveryProgressInfo discoveryProgressInfo;

	public WrapUpRfDiscoveryStep(final String name, final BundleContext bc, final Collection<Product> products,
			final ConsumerManager consumerManager, final DiscoveryProgressInfo discoveryProgressInfo) {
		super(name, bc, consumerManager);
		this.products = products;
		this.discoveryProgressInfo = discoveryProgressInfo;
	}

	@Override
	public Object process(final Object param) {
		setState(WorkflowStepState.PROCESSING);
		List<Product> readProducts = new ArrayList<>();
		if (param instanceof List<?>) {
			readProducts = (List<Product>) param;
			nbResults = readProducts.size();
		}
		if (newProducts == null) {
			// The first run of a cycle counts as finding new products even when its list is empty.
			newProducts = new HashSet<>(readProducts);
			newProductsFound.add(true);
		} else {
			int size = newProducts.size();
			newProducts.addAll(readProducts);
			// Product equality decides what counts as new: re-reading known products leaves the
			// size unchanged and records false.
			newProductsFound.add(newProducts.size() > size);
		}
		logger.debug("newProductsFound : " + Iterables.getLast(newProductsFound));
		products.addAll(readProducts);
		discoveryProgressInfo.setDiscoveredProductsCount(products.size());

		setState(WorkflowStepState.SUCCESS);
		return null;
	}


	@Override
	public AbstractWorkflowStep getNextStep() {
		// The discovery is run again until two consecutive runs found no new product (bounded by NB_MAX_LOOP runs)
		if (isFirstRun() || isNeedRestartDiscovery()) {
			logger.debug("STARTDISCOVERYAGAIN");
			return getStep(RfDiscoveryConditions.STARTDISCOVERYAGAIN);
		} else {
			logger.debug("FINISH");
			// Cleared only when finishing; a restart keeps the history so the flags accumulate
			// across runs.
			this.newProductsFound = new ArrayList<Boolean>();
			this.newProducts = null;
			return super.getNextStep();
		}
	}

	/**
	 * Called only once isFirstRun is false, so there are at least two entries and get(size - 2) is
	 * valid. Flags true, false, true restart; true, true, false also restart because the previous
	 * run found products; true, false, false stop. Once 64 entries exist, the cycle ends
	 * regardless.
	 */
	private boolean isNeedRestartDiscovery() {
		return newProductsFound.size() < NB_MAX_LOOP && (Iterables.getLast(newProductsFound) || newProductsFound.get(newProductsFound.size() - 2));
	}

	private boolean isFirstRun() {
		// True after zero or one run, so every cycle has at least two runs.
		return newProductsFound.size() < NB_MIN_LOOP;
	}
}
