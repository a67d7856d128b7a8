// Stand-in for the DDS middleware API, not served: the name of a discovery topic.
package com.lornevex.dds.publication.builtin;

/** Names the builtin discovery topic of this data. */
public final class PublicationBuiltinTopicDataTypeSupport {
    public static final String PUBLICATION_TOPIC_NAME = "DCPSPublication";

    private PublicationBuiltinTopicDataTypeSupport() { }
}
