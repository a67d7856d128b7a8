package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.constants.ChannelConstants;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.LinkBuilder;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * 
 * Implementation of {@link LinkBuilder}
 * 
 *
 */
@Component(immediate=true)
@Service(LinkBuilder.class)
public class LinkBuilderImpl implements LinkBuilder {

    @Reference
    private ChannelDAO channelDao;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Link> create(List<Channel> inputChannels, List<Channel> outputChannels) throws GroupLinkException {
        // Both lists must hold at least one channel; a null or empty side is rejected before any
        // grouping is done.
        if(CollectionUtils.isNullOrEmpty(inputChannels) || (CollectionUtils.isNullOrEmpty(outputChannels))) {
            throw new GroupLinkException("LinkBuilder create: at least one of arguments is illegal" , GroupLinkExceptionCode.BAD_ARGUMENT);
        }

        List<Link> result = new ArrayList<Link>();
        
        //build containers of input and output needed for the algorithm
        Map<ConnectionCode, Map<Channel,List<DataPoint>>> inputsToLinkByConnectionCode = orderChannelAndDatapointsByConnectionCode(inputChannels);
        Map<ConnectionCode, Map<Channel,List<DataPoint>>> outputsToLinkByConnectionCode = orderChannelAndDatapointsByConnectionCode(outputChannels);
        
        //for each connection code possible, fill link container
        for(Entry<ConnectionCode, Map<Channel,List<DataPoint>>> inputEntry: inputsToLinkByConnectionCode.entrySet()) {
            // Only connection codes present on both sides produce links; an input code with no
            // matching output code is skipped.
            Map<Channel, List<DataPoint>> outputsToLink = outputsToLinkByConnectionCode.get(inputEntry.getKey());
            if (outputsToLink != null) {
                result.addAll(createLinks(inputEntry.getValue(), outputsToLink));
            }
        }

        // Links are built per connection code, so one datapoint pair sharing several codes appears
        // several times here; the filter collapses them.
        return filterInputChannelDatapointLinkSurplus(result) ;
    }
    
    /**
     * Filter the link result to delete extras links : input channel linked to the same output channel with the same datapoint (input or output)
     * Only one link is then possible and if the input channel is linked for example to the the output channel for its up/down datapoint, 
     * the links to this same output channel for on/off datapoint don't have to be created
     * @param result links to be filter
     * @return a correct filtering of links result
     */
    private List<Link> filterInputChannelDatapointLinkSurplus(List<Link> result) {
        
        // Key is [input datapoint id, output channel id], so at most one link survives per input
        // datapoint and output channel.
        Map<List<Long>, Link> filteredLinks = new HashMap<List<Long>, Link>();  
        
        if(!CollectionUtils.isNullOrEmpty(result)){
            for(Link link : result) {
                filterInputChannelDatapointLinkSurplusForLink(filteredLinks, link);
            }     
        }

        // Order of the returned links follows the HashMap, not the order in which they were
        // created.
        return new ArrayList<Link>(filteredLinks.values());
    }

    private void filterInputChannelDatapointLinkSurplusForLink(Map<List<Long>, Link> filteredLinks, Link link) {
        Long datapointId = link.getInputDatapointId() ;
        Long linkedChannelId = link.getOutputChannelId() ;
        // A later link for an already seen key replaces the kept one only when the output
        // datapoint shares the first connection code of the input datapoint.
        if(filteredLinks.containsKey(Arrays.asList(datapointId, linkedChannelId))) {
            //datapoint-outputChannel surplus
            Long channelId = link.getInputChannelId() ;
            Collection<ConnectionCode> connectionCodes = getConnectionCodes(channelId, datapointId) ;
            if (!CollectionUtils.isNullOrEmpty(connectionCodes)) {
                ConnectionCode firstConnectionCode = connectionCodes.iterator().next() ; //all the connection codes can be used, take the first
                // Takes the single output datapoint of a freshly built link; each link created
                // here holds exactly one output entry.
                Long linkedDatapointId = link.getOutputsChannelDatapoint().values().iterator().next() ;
                Collection<ConnectionCode> linkedConnectionCodes = getConnectionCodes(linkedChannelId, linkedDatapointId) ;
                if(!CollectionUtils.isNullOrEmpty(linkedConnectionCodes) && linkedConnectionCodes.contains(firstConnectionCode)) {
                    filteredLinks.put(Arrays.asList(datapointId, linkedChannelId), link) ;
                }
            }
        } else {
            filteredLinks.put(Arrays.asList(datapointId, linkedChannelId), link) ;
        }
    }

    /**
     * Looks up the datapoint through the DAO rather than the link; an unknown channel or datapoint
     * yields an empty list, which leaves the earlier link in place.
     */
    private Collection<ConnectionCode> getConnectionCodes(Long channelId,  Long datapointId) {
        Channel channel = channelDao.getChannel(channelId) ;
        if(channel!=null) {
            DataPoint linkedDataPoint = channel.getDataPoint(datapointId);
            if (linkedDataPoint != null) {
                return linkedDataPoint.getConnectionCodes() ;
            }
        }
        return new ArrayList<ConnectionCode>() ;
    }

    /**
     * Create links based on following rules:
     *   - Two DP cannot link if they are from the same channel
     *   - Input to Output links are possible
     *   - Output to Input links are possible
     *   - Input to Input are not possible
     *   - Output to Output are not possible
     */
    private List<Link> createLinks(Map<Channel, List<DataPoint>> inputsDatapoints,
                              Map<Channel, List<DataPoint>> outputsDatapoints) {
        List<Link> result = new ArrayList<>();
        
        result.addAll(createLinksFromInputsChannels(inputsDatapoints, outputsDatapoints));
        
        return result;
    }
    
    /**
     * Create Links from the inputChannels
     * @param inputsDtpoints
     * @param outputsDtpoints
     */
    private List<Link> createLinksFromInputsChannels(Map<Channel, List<DataPoint>> inputsDtpoints, Map<Channel, List<DataPoint>> outputsDtpoints) {
        List<Link> result = new ArrayList<Link>();
        //foreach input channel
        for(Entry<Channel, List<DataPoint>> inputsDatapointsEntry: inputsDtpoints.entrySet()){
            Channel inputChannel = inputsDatapointsEntry.getKey();
            //foreach input datapoint
            for(DataPoint inputDP : inputsDatapointsEntry.getValue()) {
                //foreach output channel
                completeChannelDatapointMapForInput(result, inputChannel, inputDP, outputsDtpoints);
            }
            
        }
        return result;
    }

    /**
     * The two maps are reused for every link and cleared after each add, so a Link must copy them
     * on construction or all links would end up empty.
     */
    private void completeChannelDatapointMapForInput(List<Link> result, Channel inputChannel, DataPoint inputDP,
            Map<Channel, List<DataPoint>> outputsDtpoints) {
        
        //for building not yet add links
        Map<Long, Long> inputsChannelDatapoint = new HashMap<Long, Long>();
        Map<Long, Long> outputsChannelDatapoint = new HashMap<Long, Long>();
        
        //foreach output channel 
        for(Entry<Channel, List<DataPoint>> outputsDatapointsEntry : outputsDtpoints.entrySet()){
            Channel outputChannel = outputsDatapointsEntry.getKey();
            //skip if same channel
            if(outputChannel.getId().equals(inputChannel.getId())) {
                continue;
            }
            
            //foreach output datapoint
            for (DataPoint outputDP : outputsDatapointsEntry.getValue()) {
                
                // Only input-to-output or output-to-input pairs qualify; a datapoint that is both
                // input and output can match in either direction.
                if(isNormalLink(inputDP, outputDP)) {
                    //Normal link (no input to input or output to output).
                    //Put map.
                    inputsChannelDatapoint.put(inputChannel.getId(), inputDP.getId());
                    outputsChannelDatapoint.put(outputChannel.getId(), outputDP.getId());
                    
                    //add the link
                    result.add(new Link(null, inputsChannelDatapoint, outputsChannelDatapoint, LinkState.INIT, null, null));
                    
                    //clear the maps
                    inputsChannelDatapoint.clear();
                    outputsChannelDatapoint.clear();
                }
            }
        }
    }

    /**
     * Is not input -> input and not output -> output
     */
    private boolean isNormalLink(DataPoint inputDP, DataPoint outputDP) {
        return (inputDP.isInput() && outputDP.isOutput()) ||
               (inputDP.isOutput() && outputDP.isInput());
    }
    
    /**
     * Function used to prepare the creation of Links :
     * Order channels into connectionCode->channels->datapoints entries
     */
    private Map<ConnectionCode, Map<Channel, List<DataPoint>>> orderChannelAndDatapointsByConnectionCode(List<Channel> channels) {
        //map ordered by connection code
        //[ConnectionCode] -> [channel1]->[datapoint1,datapoint2, ...] 
        //                    [channel2]->[datapoint3,datapoint1, ...]
        Map<ConnectionCode, Map<Channel, List<DataPoint>>> result = new HashMap<>();
        
        for (Channel channel : channels) {
            orderChannelByConnecitonCode(result, channel);
        }
        
        return result;
    }

    /**
     * A channel is placed under every connection code of each of its datapoints, so one channel
     * can appear under several codes.
     */
    private void orderChannelByConnecitonCode(Map<ConnectionCode, Map<Channel, List<DataPoint>>> result,
                                                         Channel channel) {
        //for each datapoint, orderChannelByConnecitonCode it
        for(DataPoint datapoint : channel.getDatapointList()) {
            //for each connection codes
            for(ConnectionCode connectionCode : datapoint.getConnectionCodes()) {
                //get entries channel/[datapoint]
                Map<Channel, List<DataPoint>> entries = result.get(connectionCode);
                // The new map is stored in result only when a datapoint passes the subunit check,
                // so codes with no accepted datapoint never appear.
                if(entries == null) {
                    entries = new HashMap<Channel, List<DataPoint>>();
                }
                //get datapoint list
                List<DataPoint> datapoints = entries.get(channel);
                if(datapoints == null) {
                    datapoints = new ArrayList<DataPoint>();
                }
                // An undefined channel subunit accepts all datapoints; otherwise only datapoints
                // whose subunit equals the channel subunit are kept. The intValue call fails if
                // the channel subunit is null.
                if (ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(channel.getSubunit()) ||
                    datapoint.getSubUnit() == channel.getSubunit().intValue()) {
                    //add the datapoint to the channel
                    datapoints.add(datapoint);
                    //update
                    entries.put(channel, datapoints);
                    result.put(connectionCode, entries);
                }
                
            }
        }
    }
    
    protected void bindChannelDao(final ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(final ChannelDAO dao) {
        // Clears the reference only when the unbound service is the one held, so a replacement
        // bound first is not lost.
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }

}
