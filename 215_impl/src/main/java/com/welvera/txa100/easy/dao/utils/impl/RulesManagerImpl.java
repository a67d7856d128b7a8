/*
 * Validates collections of links against named rules. The rules are held in a map built at
 * activation, which holds one validator, ConnectionCodeRule, given the channel DAO. validate runs
 * the requested rule names in list order. Both a failed validation and an unknown name are turned
 * into a RuleException.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.link.exception.RuleException;
import com.welvera.easy.link.model.Link;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.RulesManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.hg.osgi.fwk.utils.validation.Validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Manage rules validation.
 * 
 */
@Component(immediate = true)
@Service(RulesManager.class)
public class RulesManagerImpl implements RulesManager {

    /**
     * Validators mapped from entity we want to test against.
     */
    private Map<String, Validator<Collection<Link>>> rules;

    @Reference
    private ChannelDAO channelDao;

    @Activate
    public void activate() {
        rules = new HashMap<String, Validator<Collection<Link>>>();
        rules.put("ConnectionCodeRule", new ConnectionCodeRule(channelDao));
    }

    @Deactivate
    public void deactivate() {
        // After deactivation the map is empty, so any later validate call fails with the
        // unknown-rule exception.
        rules.clear();
    }

    /**
     * {@inheritDoc}
     * 
     * @throws RuleException if one of the rule was not validated
     */
    public void validate(Collection<Link> links, List<String> rulesToApply) {
        // Null or empty rule names or links are rejected up front rather than treated as nothing
        // to check.
        if (CollectionUtils.isNullOrEmpty(rulesToApply) || CollectionUtils.isNullOrEmpty(links)) {
            throw new RuleException("RulesManagerImpl validate: parameters are invalid");
        }

        // Call all rules
        for (final String ruleKey : rulesToApply) {
            // Rules run one by one and the first failure stops the loop. For example, with
            // [ConnectionCodeRule, X] the connection code rule runs and, if it passes, X then
            // throws as unknown. A name listed twice is run twice.
            if (rules.containsKey(ruleKey)) {
                try {
                    rules.get(ruleKey).validate(links);
                }
                catch (ValidationException ex) {
                    // The ValidationException is kept as the cause, so its details survive in the
                    // RuleException.
                    throw new RuleException("RulesManagerImpl validate: validation of rule failed", ex);
                }
            } else {
                throw new RuleException("RulesManagerImpl validate: try to run an unknown rule");
            }

        }
    }

    /**
     * Bind {@link ChannelDAO} service.
     * 
     * @param channelDao
     */
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    /**
     * Unbind {@link ChannelDAO} service.
     * 
     * @param dao
     */
    protected void unbindChannelDao(ChannelDAO dao) {
        if (channelDao == dao) {
            channelDao = null;
        }
    }
}
