/*
 * Validates a product restart request: after the base null and type checks, it requires a
 * product.profile property naming a ProductProfile constant and an IndividualAddress property that
 * the IndividualAddress constructor accepts. throwException always throws, so checks run in that
 * order and stop at the first failure.
 */
package com.welvera.easy.requestresponse.validator;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.util.List;

/**
 * <p>
 * The validator of the Request.
 * </p>
 */
public class ProductRestartRequestValidator extends AbstractRequestValidator {

    public ProductRestartRequestValidator(final List<String> supportedRequests) {
        super(supportedRequests);
    }


    @Override
    public void validate(Request request) {
        // Must run first: it throws on a null request, so the getProperties calls below never see
        // null.
        super.validate(request);

        if (!request.getProperties().containsKey("product.profile")) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED, "The request should have a property with the key "
                    + "product.profile");
        }

        // String.valueOf turns a null value stored under the key into the text "null", which is
        // then judged by the enum check.
        String profile = String.valueOf(request.getProperties().get("product.profile"));
        if (!EnumUtils.isInEnum(ProductProfile.class, profile)) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED, "The request should have a valid value for property with the key "
                    + "product.profile" + ". Got " + profile + " but should have been one of "
                    + EnumUtils.valuesAsString(ProductProfile.class));
        }


        if (!request.getProperties().containsKey("IndividualAddress")) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED, "The request should have a property with the key "
                    + "IndividualAddress");
        }

        String address = String.valueOf(request.getProperties().get("IndividualAddress"));
        try {
            // The object is built only to test parsing; a NumberFormatException marks the value
            // invalid, while any other exception passes through unchanged.
            new IndividualAddress(address);
        } catch (NumberFormatException ex) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED, "The request should have a valid value for property with the key "
                    + "IndividualAddress" + ". Got " + address + " witch is invalid.");
        }



    }
}
