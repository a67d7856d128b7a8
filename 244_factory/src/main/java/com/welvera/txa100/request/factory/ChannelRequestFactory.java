/*
 * Builds Request objects for channel work: parameter writes, a single parameter read, group
 * address reads, init parameter frame writes, and label reads and writes. Each public static
 * method starts a RequestBuilder with an operation name, sets a group derived from the channel,
 * adds named properties and builds the request. No state is kept between calls. Parameters are put
 * into requests as clones, not as the channel's own instances. A clone failure is logged and that
 * parameter is left out, so the call does not fail.
 */
package com.welvera.txa100.request.factory;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.txa100.requestresponse.common.constants.ErrorMode;
import com.welvera.txa100.requestresponse.common.constants.IgnoreMode;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Factory which allows the creation of channel related requests
 * 
 */
public class ChannelRequestFactory {
    /**
     * Used by the two paths that only warn on a clone failure: getParameter and
     * createReadParameterRequest.
     */
    private static final String  CANT_CLONE_PARAMETER_LOG_MESSAGE = "Can't clone parameter";
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelRequestFactory.class);

    /**
     * Private so that the class is used only through its static factory methods.
     */
    private ChannelRequestFactory() {
    }

    /**
     * With user function parameters, adds at most one inner write request that carries the
     * channel's public parameters, with user values swapped in by name. The "cachedid" property is
     * set even when cachedChannelId is null. When functionParameter is null, neither the address
     * nor "channel.params" is set, so the outer request carries only the cached id, the index, the
     * group and any inner request.
     */
    public static Request createSetFunctionRequest(Channel channel, Long cachedChannelId, Parameter functionParameter,
            Collection<Parameter> userFunctionParameters) {
        RequestBuilder requestBuilder = new RequestBuilder("writeParameter");
        requestBuilder.withProperty("cachedid", cachedChannelId);
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        if (functionParameter != null) {
            requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
            requestBuilder.withProperty("channel.params", getParameter(functionParameter));
        }

        // Empty when there are no user parameters or no eligible channel parameter, and the
        // isEmpty check then attaches no inner requests at all.
        List<Request> innerRequests = createInnerRequests(channel, userFunctionParameters);
        if (!innerRequests.isEmpty()) {
            requestBuilder.withInnerRequests(innerRequests);
        }

        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));

        return requestBuilder.build();
    }

    /**
     * Returns a one-entry map keyed by the id's string form, holding a clone. If cloning fails,
     * only a warning is logged and an empty map comes back, so the request is still built but
     * without parameters.
     */
    private static Map<String, Parameter> getParameter(Parameter functionParameter) {
        Map<String, Parameter> map = new HashMap<String, Parameter>();
        try {
            map.put(functionParameter.getId().toString(), functionParameter.clone());
        } catch (CloneNotSupportedException e) {
            LOGGER.warn(CANT_CLONE_PARAMETER_LOG_MESSAGE, e);
        }
        return map;
    }

    /**
     * Same shape as createSetFunctionRequest, minus the cached id and inner requests. A null
     * parameter gives a request with only the channel index and group.
     */
    public static Request createSingleParameterRequest(Channel channel, Parameter parameter) {
        RequestBuilder requestBuilder = new RequestBuilder("writeParameter");
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        if (parameter != null) {
            requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
            Map<String, Parameter> map = getParameter(parameter);
            requestBuilder.withProperty("channel.params", map);
        }
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        return requestBuilder.build();
    }

    /**
     * Uses getParameters, which keeps every listed parameter that has a start index whatever its
     * private flag, unlike getChannelParametersMap. defaultValue and count are set as properties
     * as given. A null list throws NullPointerException in the loop.
     */
    public static Request createPrivateParameterRequest(final Channel channel, final List<Parameter> privateParameters,
            final byte[] defaultValue, final int count) {
        final RequestBuilder requestBuilder = new RequestBuilder("writeParameter");
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        requestBuilder.withProperty("channel.params", ChannelRequestFactory.getParameters(privateParameters));
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withProperty("privateParameterDefaultValue", defaultValue);
        requestBuilder.withProperty("privateParameterSize", count);
        requestBuilder.withProperty("isPrivateParameter", true);

        return requestBuilder.build();
    }
    
    private static Map<String, Parameter> getParameters(final List<Parameter> privateParameters) {
        final Map<String, Parameter> parameters = new HashMap<String, Parameter>();
        for (final Parameter param : privateParameters) {
            try {
                // Parameters with a null start index are left out of the map.
                if (param.getStartIndex() != null) {
                    // Keys are id strings, so when two parameters share an id, the later one in
                    // the list replaces the earlier.
                    parameters.put(param.getId().toString(), param.clone());
                }
            }
            catch (final CloneNotSupportedException e) {
                logErrorParameterCouldNotBeCloned(param, e);
            }
        }
        return parameters;        
    }
    
    /**
     * Logs at error level, while getParameter only warns. The exception is passed after the
     * placeholder argument, so SLF4J records its stack trace.
     */
    private static void logErrorParameterCouldNotBeCloned(final Parameter param, final CloneNotSupportedException e) {
        LOGGER.error("The parameter {} could not be cloned, it will not be set.", param, e);
    }
    
    /**
     * Writes every public channel parameter that has a start index. The "channel.params" property
     * is still set, as an empty map, when none qualify.
     */
    public static Request createParameterRequest(Channel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("writeParameter");

        requestBuilder.withProperty("channelIndex", channel.getIndex());
        requestBuilder.withProperty("channel.params", getChannelParametersMap(channel));
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        return requestBuilder.build();
    }

    private static Map<String, Parameter> getChannelParametersMap(Channel channel) {
        Map<String, Parameter> parameters = new HashMap<String, Parameter>();
        for (Parameter param : channel.getParameterList()) {
            try {
                // Private parameters and those with no start index are excluded.
                if (!param.isPrivate() && param.getStartIndex() != null) {
                    parameters.put(param.getId().toString(), param.clone());
                }
            } catch (CloneNotSupportedException e) {
                logErrorParameterCouldNotBeCloned(param, e);
            }
        }
        return parameters;
    }

    /**
     * Returns an empty list or a list of exactly one request. User parameters whose names match no
     * eligible channel parameter are never sent, because the loop walks the channel's list, not
     * the user's.
     */
    private static List<Request> createInnerRequests(Channel channel, Collection<Parameter> userFunctionParameters) {
        List<Request> innerRequests = new ArrayList<Request>();
        // Returns before touching the channel, so a null or empty collection never produces an
        // inner request.
        if (CollectionUtils.isNullOrEmpty(userFunctionParameters)) {
            return innerRequests;
        }

        Map<String, Parameter> parameters = new HashMap<String, Parameter>();
        for (Parameter param : channel.getParameterList()) {
            addParameters(userFunctionParameters, parameters, param);
        }

        if (!CollectionUtils.isMapNullOrEmpty(parameters)) {
            Request innerRequest = getInnerRequest(parameters, channel);
            innerRequests.add(innerRequest);
        }

        return innerRequests;
    }

    /**
     * Clones the channel parameter, then checks every user parameter. Each name match replaces the
     * candidate, so with duplicate names the last match in iteration order wins. The key is the id
     * of the object that won. Example: channel parameter id 5 named "speed" and user parameter id
     * 9 named "speed" give the entry "9" and no entry "5".
     */
    private static void addParameters(Collection<Parameter> userFunctionParameters, Map<String, Parameter> parameters,
            Parameter param) {
        if (!param.isPrivate() && param.getStartIndex() != null) {
            try {
                Parameter paramToAdd = param.clone();
                // a user function parameter with the same name replaces the channel's one
                for (Parameter ufParam : userFunctionParameters) {
                    // A user parameter with a null name makes this throw NullPointerException.
                    if (ufParam.getName().equals(paramToAdd.getName())) {
                        paramToAdd = ufParam.clone();
                    }
                }

                parameters.put(paramToAdd.getId().toString(), paramToAdd);

            } catch (CloneNotSupportedException e) {
                logErrorParameterCouldNotBeCloned(param, e);
            }
        }
    }

    /**
     * Sets priority 2 and, unlike the outer request, no channel index.
     */
    private static Request getInnerRequest(Map<String, Parameter> parameters, Channel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("writeParameter");
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withProperty("channel.params", parameters);
        return requestBuilder.withPriority(2).build();
    }

    /**
     * The request is not persisted and uses RETRY error mode. The address comes from the caller,
     * not from the channel. If cloning fails, a warning is logged and the "parameter" property
     * stays unset, but the request is still built. A null parameter throws NullPointerException.
     */
    public static Request createReadParameterRequest(Channel channel, IndividualAddress individualAddress,
            Parameter parameter) {

        RequestBuilder requestBuilder = new RequestBuilder("readParameter");
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withPersist(false);
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withProperty("individualAddress", individualAddress);
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        try {
            requestBuilder.withProperty("parameter", parameter.clone());
        } catch (CloneNotSupportedException e) {
            LOGGER.warn(CANT_CLONE_PARAMETER_LOG_MESSAGE, e);
        }
        return requestBuilder.build();
    }

    /**
     * Non-persisted RETRY read. The product profile goes in as its enum name, and the data point
     * type numbers keep the channel's list order.
     */
    public static Request createReadGroupAddressRequest(Channel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("readGroupAddresses");
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withPersist(false);
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withProperty("objectIndex", channel.getObjectIndex());
        requestBuilder.withProperty("channelId", channel.getId());
        requestBuilder.withProperty("productProfile", channel.getProductProfile().name());
        requestBuilder.withProperty("offset", channel.getBaseOffset());
        requestBuilder.withProperty("dataPointsList", getDpNumbers(channel.getDatapointList()));
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        return requestBuilder.build();
    }

    /**
     * Persisted write with priority 2. The frame's object index and property id are converted
     * through BigInteger to int. intValue keeps only the low 32 bits, so values beyond int range
     * wrap instead of failing.
     */
    public static Request createInitParameterFrame(Channel channel,
            ChannelOfProduct.InitParameterFrames.InitParameterFrame initParameterFrame) {
        RequestBuilder requestBuilder = new RequestBuilder("writeInitParameterFrames");
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withPersist(true);

        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withProperty("objectIndex",
                (new BigInteger(initParameterFrame.getObjectIndex())).intValue());
        requestBuilder.withProperty("propertyId", (new BigInteger(initParameterFrame.getPropertyId())).intValue());
        requestBuilder.withProperty("count", initParameterFrame.getNbElement());
        requestBuilder.withProperty("startIndex", initParameterFrame.getStartIndex());
        requestBuilder.withProperty("data", initParameterFrame.getData());
        return requestBuilder.build();

    }

    /**
     * Position i holds the type number of the i-th data point. An empty list gives an empty array.
     */
    private static int[] getDpNumbers(List<DataPoint> dataPointsList) {
        int tab[] = new int[dataPointsList.size()];

        for (int i = 0; i < dataPointsList.size(); i++) {
            tab[i] = dataPointsList.get(i).getDptNumber();
        }

        return tab;
    }

    /**
     * Priority-2 label write. When blackListProductIfFailed is true, the "IgnoreMode" property is
     * CHANNEL_NO_MORE_EXISTS; otherwise it is ALLOW_REQUEST_FAILURE. Either way it is stored as
     * the enum name string.
     */
    public static Request createLabelWriteRequest(MappableChannel channel, Map<String, Object> modifiedLabels, boolean blackListProductIfFailed) {
        RequestBuilder requestBuilder = new RequestBuilder("requestChannelWriteLabel");
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withProperty("IgnoreMode", blackListProductIfFailed
                ? IgnoreMode.CHANNEL_NO_MORE_EXISTS.name() : IgnoreMode.ALLOW_REQUEST_FAILURE.name());
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withProperty("channelId", channel.getId());
        requestBuilder.withProperty("channelLabels", modifiedLabels);

        return requestBuilder.build();
    }

    /**
     * The label read is not persisted, uses RETRY with 3 retries, and sets the
     * skip-configuration-mode flag.
     */
    public static Request createReadLabelsRequest(MappableChannel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("requestChannelReadLabels");
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(RequestFactoryGroupFormatter.getGroup(channel));
        requestBuilder.withPersist(false);
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        requestBuilder.withSkipConfigurationMode(true);
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        requestBuilder.withProperty("channelId", channel.getId());

        return requestBuilder.build();
    }
}
