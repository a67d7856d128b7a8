/*
 * Sends the prepared KNX frames of a serial number discovery request onto the data link through
 * the KNX media service. processRequest first validates the request, which ensures a "frames"
 * property exists, then sends each frame in turn. It reports DONE unless a send fails. The class
 * has no superclass and holds no state beyond the injected media service, and optimize passes
 * request collections through unchanged.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request provider in charge of receiving a serial number response request and dispatching with KnxMediaService
 */
public class SerialNumberRequestProvider implements RequestProvider {

    /** SLF4J logger */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private KnxMediaService knxMediaService;

    /**
     * @param knxMediaService the knx media service
     */
    public SerialNumberRequestProvider(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    @Override
    public List<String> getSupportedRequests() {
        return Arrays.asList("serialNumberDiscovery");
    }

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        validateRequest(request);

        final Response response = new Response(request);
        // The state starts as DONE and can only move to ERROR. One failed frame marks the whole
        // response ERROR, yet the loop still sends the remaining frames.
        response.setState(MessageState.DONE);
        @SuppressWarnings("unchecked")
        final Collection<cEMI> frames = (Collection<cEMI>) request.getProperties().get("frames");

        // Frames that are not L_Data_cEMI are skipped with no send and no error, because the
        // instanceof test short-circuits the send.
        for (final cEMI frame : frames) {
            try {
                // Example: three L_Data frames where the second send returns false give one logged
                // error, three send attempts and a final state of ERROR.
                if (frame instanceof L_Data_cEMI && !knxMediaService.rawDataRequestOnDataLink((L_Data_cEMI) frame)) {
                    logger.error("Could not send the frame {}, dataRequest returned false", frame);
                    response.setState(MessageState.ERROR);
                }
            } catch (final KnxMediaServiceException e) {
                logger.error("Could not send the frame {} ", frame, e);
                response.setState(MessageState.ERROR);
            }
        }
        return response;
    }

    /**
     * Throws ValidationException, an unchecked exception since it is undeclared, so invalid input
     * leaves processRequest before any frame is sent.
     */
    private void validateRequest(Request request) {
        if (request == null) {
            throw new ValidationException(RequestResponseExceptionCode.NO_REQUEST.toString(), "The request is null");
        }
        if (!getSupportedRequests().contains(request.getType())) {
            throw new ValidationException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED.toString(),
                    "The request " + request.getType() + " is not supported by this provider");
        }

        // Only presence is checked: an empty collection passes and yields DONE with nothing sent.
        if (request.getProperties().get("frames") == null) {
            throw new ValidationException("frames", "There is no frame for the serial number request");
        }
    }

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        // requests are returned unchanged
        return requests;
    }

}
