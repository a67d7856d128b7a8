package com.welvera.easy.requestresponse.optimize;

import com.welvera.txa100.easy.requestresponse.optimize.LinkRequestsOptimizerService;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(LinkRequestsOptimizerService.class)
public class LinkRequestsOptimizerServiceImpl implements LinkRequestsOptimizerService {

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {

        // Address only.
        requests = new DuplicateOptimizer(getAddressRequestTypes(), new LinkRequestKeyFactory()).optimize(requests);
        // Translation Only.
        requests = new DuplicateOptimizer(getTranslationRequestTypes(), new TranslationRequestKeyFactory()).optimize(requests);
        // Link requests
        requests = new OppositeLinkOperationsOptimizer(getAddressRequestTypes(), new LinkRequestKeyFactory()).optimize(requests);
        // Translation Only.
        requests = new OppositeLinkOperationsOptimizer(getTranslationRequestTypes(), new TranslationRequestKeyFactory()).optimize(requests);
        // Sort requests
        requests = new SortLinkOperationsOptimizer(getAddRequestTypes(), getRemoveRequestTypes()).optimize(requests);

        return requests;
    }

    private List<String> getAddressRequestTypes() {
        // addGroupAddressLocalization has no remove counterpart in this list. It can still be
        // cancelled by a remove request of any type with the same key, because the opposite check
        // only compares whether each type is a removal.
        return Arrays.asList("addGroupAddress",
                "addGroupAddressSupervision", "addGroupAddressLocalization",
                "removeGroupAddress", "removeGroupAddressSupervision");
    }

    private List<String> getTranslationRequestTypes() {
        return Arrays.asList("writeTranslation", "removeTranslation");
    }

    private List<String> getRemoveRequestTypes() {
        return Arrays.asList("removeGroupAddress", "removeGroupAddressSupervision",
                "removeTranslation");
    }

    private List<String> getAddRequestTypes() {
        return Arrays.asList("addGroupAddress", "addGroupAddressSupervision",
                "addGroupAddressLocalization", "writeTranslation");
    }
}
