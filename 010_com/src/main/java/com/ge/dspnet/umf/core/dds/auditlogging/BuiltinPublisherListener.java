/*
 * Writes an audit log entry for each newly discovered remote publication. Each data-available
 * callback on the publication builtin reader takes the samples of new-view instances. For every
 * valid sample it logs the local domain id and enabled transports together with the transports
 * named by the publication's unicast locators. Afterwards the loan is handed back. dataSeq and
 * infoSeq are shared by readData and returnLoan, and the finally block pairs each take with a
 * return_loan on those same sequences.
 */
package com.ge.dspnet.umf.core.dds.auditlogging;

import com.ge.dspnet.umf.core.dds.UmfcoreDdsResources;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.infrastructure.RETCODE_NO_DATA;
import com.lornevex.dds.infrastructure.ResourceLimitsQosPolicy;
import com.lornevex.dds.publication.builtin.PublicationBuiltinTopicData;
import com.lornevex.dds.publication.builtin.PublicationBuiltinTopicDataDataReader;
import com.lornevex.dds.publication.builtin.PublicationBuiltinTopicDataSeq;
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
 * read listener that listens to Publication builtin topic - discovers the other publishers
 */
public class BuiltinPublisherListener extends DataReaderAdapter {

    private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(BuiltinPublisherListener.class);
    
    /**
     * Empty until take fills it. The same pair must still be held here when returnLoan runs,
     * because both methods read these fields.
     */
    private PublicationBuiltinTopicDataSeq dataSeq;
    private SampleInfoSeq infoSeq;
    
    /**
     * Only read, to describe the local side in every log entry.
     */
    private int participantDomainId;
    private DomainParticipantQos participantQosDds;
    
    public BuiltinPublisherListener(int participantDomainId, DomainParticipantQos qosDds) {
        super();
        this.participantDomainId = participantDomainId;
        this.participantQosDds = qosDds;
        this.dataSeq = new PublicationBuiltinTopicDataSeq();
        this.infoSeq = new SampleInfoSeq();
    }
    
    /**
     * Called for data-available events only. A reader that is not a publication builtin reader
     * makes readData return false, so the loop is skipped and returnLoan does nothing.
     */
    public void on_data_available(DataReader reader) {
        try {
            // read data
            if (readData(reader)) {
                for (int i = 0; i < dataSeq.size(); ++i) {
                    // The info and the data entries share an index.
                    SampleInfo info = (SampleInfo) infoSeq.get(i);
                    // Invalid-data samples report only an instance state change and have no
                    // publication data.
                    if (info.valid_data) {
                        PublicationBuiltinTopicData curPublicationBuiltinTopicData = (PublicationBuiltinTopicData) dataSeq.get(i);

                        // The same text results for every sample, since it uses only the
                        // listener's own fields.
                        String sourceParticipant = _resource.getString("SecurityLogging.discovery.source.participant", 
                                new Object[]{participantDomainId, 
                                participantQosDds.discovery.enabled_transports.toString()});
                        
                        // Reads the publication's unicast locators. Unmapped kinds are ignored, so
                        // a publication whose locator kinds are all unmapped gets an empty
                        // transport set.
                        String foundPublisher = _resource.getString("SecurityLogging.discovery.found.publisher",
                                new Object[]{SecurityLoggingUtil.getTransports(curPublicationBuiltinTopicData.unicast_locators)});
                        
                        // Source line, then a newline and a tab before the publisher line.
                        _logger.info("\n" + sourceParticipant + "\n\t" + foundPublisher);
                  }
              }
            }
        } catch (RETCODE_NO_DATA noData) {
            // control may reach here on take only when there was no data in receive buffer,
            // thus ignoring exception and silently return as normal case.
            return;
        } finally {
            // Returns the loan whether the take succeeded, found no data or threw.
            returnLoan(reader);
        }
    }
    
    
    /**
     * Sets the sequence that samples are taken into
     */
    public void setDataSeq(PublicationBuiltinTopicDataSeq dataSeq) {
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
        if (reader instanceof PublicationBuiltinTopicDataDataReader) {
            PublicationBuiltinTopicDataDataReader builtinReader =
                    (PublicationBuiltinTopicDataDataReader) reader;
            // Restricting the view state to new means each publication instance is logged when
            // first seen, not on each later update.
            builtinReader.take(dataSeq, infoSeq,
                    ResourceLimitsQosPolicy.LENGTH_UNLIMITED,
                    SampleStateKind.ANY_SAMPLE_STATE, ViewStateKind.NEW_VIEW_STATE, 
                            InstanceStateKind.ANY_INSTANCE_STATE);
            return true;
        }
        // No take was made, which tells the caller to skip the loop.
        return false;
    }
    
    protected void returnLoan(DataReader reader) {
        if (reader instanceof PublicationBuiltinTopicDataDataReader) {
            PublicationBuiltinTopicDataDataReader builtinReader =
                    (PublicationBuiltinTopicDataDataReader) reader;
            builtinReader.return_loan(dataSeq, infoSeq);
        }
      }

}
