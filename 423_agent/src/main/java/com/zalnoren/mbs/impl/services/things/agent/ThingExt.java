package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A thing of the agent that also remembers its main feature, the one made from the item the thing
 * stands for.
 */
public class ThingExt extends Thing {

    /**
     * Null until set. Read by ThingAdminImpl on pool threads while exec runs, hence volatile.
     */
    private volatile Feature mainFeature;

    /**
     * An empty thing without a model, to which features are mapped until its own item comes.
     */
    public ThingExt(String id) {
        // The thing id doubles as policy id; both maps are synchronized.
        this(id, id, null, Collections.synchronizedMap(new HashMap<String, Object>()),
                Collections.synchronizedMap(new HashMap<String, Feature>()));
    }

    public ThingExt(String id, String policyId, Type model, Map<String, Object> attributes,
            Map<String, Feature> features) {
        super(id, policyId, model, attributes, features);
    }

    public Feature getMainFeature() {
        return mainFeature;
    }

    public void setMainFeature(Feature mainFeature) {
        this.mainFeature = mainFeature;
    }
}
