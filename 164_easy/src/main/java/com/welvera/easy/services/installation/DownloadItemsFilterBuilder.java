/*
 * Fluent builder that turns optional ids and a state into a filter map under the keys "id" and
 * "state", leaving out any criterion that is unset.
 */
package com.welvera.easy.services.installation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadItemsFilterBuilder {

    private List<Long> ids;
    
    private Integer state;

    public DownloadItemsFilterBuilder withIds(List<Long> ids) {
        this.ids = ids;
        return this;
    }
    
    /**
     * A null id keeps any ids set earlier; otherwise it replaces them with a fixed-size
     * one-element list.
     */
    public DownloadItemsFilterBuilder withId(Long id) {
        
        if(id != null) {
            this.ids = Arrays.asList(id);
        }
        
        return this;
    }
    
    public DownloadItemsFilterBuilder withState (Integer state) {
        this.state = state;
        return this;
    }

    public Map<String, Object> build() {
        Map<String, Object> filter = new HashMap<>();

        // An empty id list is dropped, so it adds no restriction.
        if (this.ids != null && !ids.isEmpty()) {
            filter.put("id", ids);
        }
        
        if(this.state!=null) {
            filter.put("state", state);
        }

        return filter;
    }

}
