/*
 * Builds a restart key from the request type, the "product.id" property and the request priority.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.requestresponse.model.ProductRestartRequestId;
import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.txa100.request.factory.RequestKeyFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Map;

public class ProductRestartRequestKeyFactory implements RequestKeyFactory {

    @Override
    public RequestId getPrimaryKey(Request request) {
        Map<String, Object> properties = request.getProperties();

        // A missing property gives a null id. A value that is not a Long throws
        // ClassCastException.
        Long productId = (Long) properties.get("product.id");

        ProductRestartRequestId prdRestartRequestId = new ProductRestartRequestId(request.getType(), productId, request.getPriority());
        return prdRestartRequestId;
    }
}
