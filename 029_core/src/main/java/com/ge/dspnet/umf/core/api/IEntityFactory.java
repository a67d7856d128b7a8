package com.ge.dspnet.umf.core.api;

import com.ge.dspnet.umf.core.api.internal.IEntityFactoryInternal;
import com.ge.dspnet.umf.core.shared.QualityOfService;

/**
 * Makes the transport's entities (topics and the internal helpers); offered as a service by the transport.
 */
public interface IEntityFactory extends IEntityFactoryInternal {
    void destroy() throws CoreException;

    /**
     * The sample class is given by name, not as a Class. topicType tells whether the topic carries
     * data, metadata or both.
     */
    ITopic createTopic(ITopic.TopicType topicType, int domainId, String name, QualityOfService qos, String typeClazz)
            throws CoreException;
}
