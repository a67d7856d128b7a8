/*
 * Exposes RF workflows as an OSGi declarative-services component. Each launch method builds a new
 * workflow from the bundle context and, for download addressing, the bound coupler DAO, then runs
 * it and reports the outcome. The bundle context is set only in activate, so the launch methods
 * depend on the component having been activated first.
 */
package com.welvera.txa100.rf.workflow.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.rf.workflow.RfWorkflowService;
import com.hg.osgi.fwk.utils.workflow.WorkflowResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

@Component
@Service
public class RfWorkflowServiceImpl implements RfWorkflowService {

    /**
     * Set by the framework through bindCouplerDAO and cleared through unbindCouplerDAO.
     */
    @Reference
    private KnxCouplerDAO couplerDAO;

    private BundleContext bundleContext;

    @Activate
    protected void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
    }

    @Override
    public boolean launchRfDownloadAddressingWorkflow(IndividualAddress addr, Product product) {
        RfDownloadAddressingWorkflow downloadAddressingWorkflow = new RfDownloadAddressingWorkflow(couplerDAO, product,
                bundleContext, addr);
        // Only the success flag of the response is returned; launchRfResetWorkflowUnknownProduct
        // returns the whole response instead.
        return downloadAddressingWorkflow.launch().isSuccess();
    }

    @Override
    public boolean launchRfCheckResetWorkflow(SerialNumber serialNumber) {
        RfCheckResetWorkflow checkResetWorkflow = new RfCheckResetWorkflow(bundleContext, serialNumber);
        return checkResetWorkflow.launch().isSuccess();
    }

    @Override
    public boolean launchRfResetWorkflow(IndividualAddress ia, SerialNumber serialNumber, boolean checkReset) {
        RfResetWorkflow resetWorkflow = new RfResetWorkflow(bundleContext, ia, serialNumber, checkReset);
        return resetWorkflow.launch().isSuccess();
    }

    @Override
    public WorkflowResponse launchRfResetWorkflowUnknownProduct() {
        RfResetWorkflowUnknownProduct resetWorkflow = new RfResetWorkflowUnknownProduct(bundleContext);
        return resetWorkflow.launch();
    }

    protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
        this.couplerDAO = couplerDAO;
    }

    protected void unbindCouplerDAO(KnxCouplerDAO dao) {
        // Clears the field only when the service being unbound is the one held, so unbinding an
        // older DAO after a replacement was bound leaves the new one in place.
        if (couplerDAO == dao) {
            couplerDAO = null;
        }
    }

}
