/*
 * Writes an audit log entry for each newly discovered remote participant. On each data-available
 * callback it takes the samples of instances in new view state from the participant builtin
 * reader. For each valid sample it builds a source line from the local domain id and enabled
 * transports, and a found line from the remote participant's metatraffic unicast transports, and
 * logs both as one info entry. It then returns the loan. readData and returnLoan share the dataSeq
 * and infoSeq fields, so every take is paired with a return_loan on the same sequences through the
 * finally block.
 */
package com.ge.dspnet.umf.core.dds.auditlogging;

import com.ge.dspnet.umf.core.dds.UmfcoreDdsResources;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.domain.builtin.ParticipantBuiltinTopicData;
import com.lornevex.dds.domain.builtin.ParticipantBuiltinTopicDataDataReader;
import com.lornevex.dds.domain.builtin.ParticipantBuiltinTopicDataSeq;
import com.lornevex.dds.infrastructure.RETCODE_NO_DATA;
import com.lornevex.dds.infrastructure.ResourceLimitsQosPolicy;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.DataReaderAdapter;
import com.lornevex.dds.subscription.InstanceStateKind;
import com.lornevex.dds.subscription.SampleInfo;
import com.lornevex.dds.subscription.SampleInfoSeq;
import com.lornevex.dds.subscription.SampleStateKind;
import com.lornevex.dds.subscription.ViewStateKind;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * read listener that listens to Participant builtin topic - discovers the other participants
 */
public class BuiltinParticipantListener extends DataReaderAdapter{

    private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(BuiltinParticipantListener.class);
    
    /**
     * Local participant's domain id and QoS. They are only read, to describe the source side of
     * each log entry.
     */
    private int participantDomainId;
    private DomainParticipantQos participantQosDds;
    /**
     * Starts empty and is filled by take in readData. readData and returnLoan both use whatever
     * pair these fields hold, so the same pair must stay in place from take until return_loan.
     */
    private ParticipantBuiltinTopicDataSeq dataSeq;
    private SampleInfoSeq infoSeq;
    
    public BuiltinParticipantListener(int participantDomainId, DomainParticipantQos qosDds) {
        super();
        this.participantDomainId = participantDomainId;
        this.participantQosDds = qosDds;
        this.dataSeq = new ParticipantBuiltinTopicDataSeq();
        this.infoSeq = new SampleInfoSeq();
    }
    
    /**
     * Invoked for DATA_AVAILABLE_STATUS, the only status SecurityLoggingUtil enables. If the
     * reader is not a participant builtin reader, readData returns false and nothing is logged.
     */
    public void on_data_available(DataReader reader) {
        try {
            // read data
            if (readData(reader)) {
                for (int i = 0; i < dataSeq.size(); ++i) {
                    // The info at index i describes the sample at the same index in dataSeq.
                    SampleInfo info = (SampleInfo) infoSeq.get(i);
                    // A sample without valid data carries only an instance state change, such as a
                    // disposal, and has no topic data to log.
                    if (info.valid_data) {
                        ParticipantBuiltinTopicData curParticipantBuiltinTopicData = (ParticipantBuiltinTopicData) dataSeq.get(i);
                        

                        // Built anew for each sample, yet it depends only on this listener's
                        // fields, so every entry repeats the same source line.
                        String sourceParticipant = _resource.getString("SecurityLogging.discovery.source.participant", 
                                new Object[]{participantDomainId, 
                                participantQosDds.discovery.enabled_transports.toString()});
                        
                        // Locator kinds absent from the transport map are dropped and duplicates
                        // collapse. For example, kinds 1, 1 and 2 yield two labels.
                        String foundParticipant = _resource.getString("SecurityLogging.discovery.found.participant",
                                new Object[]{SecurityLoggingUtil.getTransports(curParticipantBuiltinTopicData.metatraffic_unicast_locators)});
                        
                                
                        // The entry spans two lines, with the found line indented by a tab.
                        _logger.info("\n" + sourceParticipant + "\n\t" + foundParticipant);
                  }
              }
            }
        } catch (RETCODE_NO_DATA noData) {
            // control may reach here on take only when there was no data in receive buffer,
            // thus ignoring exception and silently return as normal case.
            return;
        } finally {
            // Runs after success, after the NO_DATA return and after any other exception. For a
            // reader of another type it does nothing.
            returnLoan(reader);
        }
    }
    
    /**
     * Sets the sequence that samples are taken into
     */
    public void setDataSeq(ParticipantBuiltinTopicDataSeq dataSeq) {
        this.dataSeq = dataSeq;
    }
    
    /**
     * Sets the sequence that sample infos are taken into
     */
    public void setInfoSeq(SampleInfoSeq infoSeq) {
        this.infoSeq = infoSeq;
    }
    
    /**
     * take the samples of new-view instances from the reader
     */
    protected boolean readData(DataReader reader) {
        if (reader instanceof ParticipantBuiltinTopicDataDataReader) {
            ParticipantBuiltinTopicDataDataReader builtinReader =
                    (ParticipantBuiltinTopicDataDataReader) reader;
            // Only instances in new view state are taken, so a participant this reader has already
            // viewed is not logged again on later updates.
            builtinReader.take(dataSeq, infoSeq,
                    ResourceLimitsQosPolicy.LENGTH_UNLIMITED,
                    SampleStateKind.ANY_SAMPLE_STATE, ViewStateKind.NEW_VIEW_STATE, 
                            InstanceStateKind.ANY_INSTANCE_STATE);
            return true;
        }
        // False tells on_data_available that no take happened.
        return false;
    }
    
    protected void returnLoan(DataReader reader) {
        if (reader instanceof ParticipantBuiltinTopicDataDataReader) {
            ParticipantBuiltinTopicDataDataReader builtinReader =
                    (ParticipantBuiltinTopicDataDataReader) reader;
            builtinReader.return_loan(dataSeq, infoSeq);
        }
      }

}
