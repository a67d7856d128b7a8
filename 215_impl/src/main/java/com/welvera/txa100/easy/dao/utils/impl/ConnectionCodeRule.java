/*
 * A Validator that checks that the datapoints in each link are paired with opposite-direction
 * partners sharing a connection code. validate walks every link. Both channel-to-datapoint maps of
 * a link must be non-empty, and each datapoint is resolved through ChannelDAO by channel and then
 * by id. A malformed link or an unresolvable datapoint throws RuleException at once. Pairing
 * failures are collected across all links and reported as one RuleException at the end.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.link.exception.RuleException;
import com.welvera.easy.link.model.Link;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.Validator;

import java.util.Collection;
import java.util.Map;

/**
 * {@link Validator} implementation that validates the connection codes of the given {@link Link}s.
 */
public class ConnectionCodeRule implements Validator<Collection<Link>> {

    /**
     * Supplied by the constructor and used only to resolve a channel and then its datapoint.
     */
    private ChannelDAO channelDao;

    public ConnectionCodeRule(ChannelDAO channelDao) {
        super();
        this.channelDao = channelDao;
    }

    @Override
    public void validate(Collection<Link> links) {
        // A null or empty collection is rejected before any link is examined.
        if (CollectionUtils.isNullOrEmpty(links)) {
            throw new RuleException("ConnectionCodeRule validate : Invalid parameters");
        }

        boolean isValid = true;

        for (Link link : links) {
            final Map<Long, Long> inputsChannelDatapoint = link.getInputsChannelDatapoint();
            final Map<Long, Long> outputsChannelDatapoint = link.getOutputsChannelDatapoint();

            // check exception
            checkLinkChannelException(inputsChannelDatapoint, outputsChannelDatapoint);

            // The &= keeps the result false after any failing link. The loop continues, so later
            // links are still checked for empty maps and missing datapoints, which throw
            // immediately.
            isValid &= validateLink(inputsChannelDatapoint, outputsChannelDatapoint);
        }

        if (!isValid) {
            throw new RuleException("The group link is not valid");
        }
    }

    private void checkLinkChannelException(Map<Long, Long> inputsChannelDatapoint, Map<Long, Long> outputsChannelDatapoint) {
        if ((inputsChannelDatapoint == null) || inputsChannelDatapoint.isEmpty() || (outputsChannelDatapoint == null) || outputsChannelDatapoint.isEmpty()) {
            throw new RuleException("ConnectionCodeRule validate : parameters are invalid");
        }
    }

    private boolean validateLink(Map<Long, Long> inputsChannelDatapoint, Map<Long, Long> outputsChannelDatapoint) {
        boolean isValid = true;

        // Keys are channel ids and values are datapoint ids. Every input-side datapoint must find
        // at least one compatible output-side datapoint.
        for (Map.Entry<Long, Long> inputChannelDatapoint : inputsChannelDatapoint.entrySet()) {
            DataPoint inputDatapoint = getDatapointFromEntry(inputChannelDatapoint);
            boolean foundPair = false;

            for (Map.Entry<Long, Long> outputChannelDatapoint : outputsChannelDatapoint.entrySet()) {
                DataPoint outputDatapoint = getDatapointFromEntry(outputChannelDatapoint);

                // Directions must be opposite. A datapoint flagged both input and output matches a
                // partner in either direction.
                if ((inputDatapoint.isInput() && outputDatapoint.isOutput()) || (inputDatapoint.isOutput() && outputDatapoint.isInput())) {
                    foundPair = true;
                    // Every compatible pair must share a code. One failing pair makes this input
                    // fail, although the remaining outputs are still resolved.
                    isValid &= checkConnectionCodes(inputDatapoint.getConnectionCodes(), outputDatapoint.getConnectionCodes());
                }
            }

            // For example, an input datapoint whose outputs all have the same direction sets no
            // pair, so the link is invalid.
            if (!foundPair || !isValid) {
                return false;
            }
        }
        return isValid;
    }

    private DataPoint getDatapointFromEntry(Map.Entry<Long, Long> inputChannelDatapoint) {
        DataPoint inputDatapoint = getDatapointById(inputChannelDatapoint.getKey(), inputChannelDatapoint.getValue());

        if (inputDatapoint == null) {
            // Also thrown when the channel itself is missing, because getDatapointById then
            // returns null.
            throw new RuleException("ConnectionCodeRule validate: Impossible to find datapoint with ID " + inputChannelDatapoint.getValue());
        }
        return inputDatapoint;
    }

    private boolean checkConnectionCodes(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
        // Uses ConnectionCode.equals and stops at the first shared code. An empty collection on
        // either side gives false.
        for (ConnectionCode code : inputCodes) {
            for (ConnectionCode codeToCompare : outputsCodes) {
                if (code.equals(codeToCompare)) {
                    return true;
                }
            }
        }

        return false;
    }

    private DataPoint getDatapointById(Long channelId, Long datapointId) {
        Channel channel = channelDao.getChannel(channelId);

        // An unknown channel yields null, which the caller turns into a RuleException.
        if (channel != null) {
            return channel.getDataPoint(datapointId);
        }

        return null;
    }
}
