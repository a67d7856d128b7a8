/*
 * Imports rules and templates from resource URLs into the automation admin and records, per URL,
 * which UIDs were added so they can be removed together later. importFile dispatches on the Parser
 * kind, and each deserialized item is added on its own. An IllegalArgumentException for one item
 * is logged and skipped without stopping the rest, and that UID is not recorded. removeRules and
 * removeTemplates remove every recorded UID of each URL the predicate matches, then drop that
 * URL's entry.
 */
package com.zalnoren.mbs.impl.services.automation.core.provider;

import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminAccess;
import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminImpl;
import com.zalnoren.mbs.impl.services.automation.core.parser.AutomationParser;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.TemplateInfo;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AbstractProvider
{
    /**
     * Chooses which deserializer and which portfolio importFile uses.
     */
    enum Parser
    {
        RULE,
        TEMPLATE;
    }

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected AutomationAdminImpl admin;

    /*
     * The provider portfolio is represented with map {resourceURL -> {ruleUIDs}}
     * The ResourceURL is entry from resource directory (for the BundleResourceTracker this is the URL for the rule in the bundle)
     */
    private final Map<URL, Set<String>> providerRulePortfolio = new ConcurrentHashMap<>();
    private final Map<URL, Set<String>> providerTemplatePortfolio = new ConcurrentHashMap<>();

    protected AbstractProvider(AutomationAdminImpl admin)
    {
        this.admin = admin;
    }

    /**
     * An IOException from deserializing the URL propagates to the caller; only per-item add
     * failures are caught below.
     */
    protected void importFile(Parser parser, URL url) throws IOException
    {
        switch(parser)
        {
            case RULE:
            {
                importRules(url);
                break;
            }

            case TEMPLATE:
            {
                importTemplates(url);
                break;
            }
        }
    }

    private void importRules(URL url) throws IOException
    {
        for( RuleInfo rule : AutomationParser.deserializeRuleInfos(admin, url) )
        {
            try
            {
                // The UID is recorded only after the admin accepts it, so a rejected rule is never
                // removed later by this provider.
                AutomationAdminAccess.providerAddRule(admin, rule);

                // The set is created on the first successful add, so a URL whose items all fail
                // gets no portfolio entry.
                Set<String> rules = providerRulePortfolio.computeIfAbsent(url, u -> new HashSet<>());
                rules.add(rule.getUID());
            }
            catch(IllegalArgumentException e)
            {
                logger.warn("Loading rule '{}' from '{}' fails.", rule.getUID(), url, e);
            }
        }
    }

    private void importTemplates(URL url) throws IOException
    {
        for( TemplateInfo template : AutomationParser.deserializeTemplates(url) )
        {
            try
            {
                AutomationAdminAccess.providerAddTemplate(admin, template, logger);

                Set<String> templates = providerTemplatePortfolio.computeIfAbsent(url, u -> new HashSet<>());
                templates.add(template.getUID());
            }
            catch(IllegalArgumentException e)
            {
                logger.warn("Loading template '{}' from '{}' fails.", template.getUID(), url, e);
            }
        }
    }

    protected void removeRules(Object o, BiPredicate<URL, Object> match)
    {
        // removeIf on the entry set drops each matched URL entry even when some of its admin
        // removals failed, since those failures are only logged at debug.
        providerRulePortfolio.entrySet().removeIf(entry -> {
            Set<String> objectsForRemove = entry.getValue();
            if(match.test(entry.getKey(), o))
            {
                for( String uid : objectsForRemove )
                {
                    try
                    {
                        AutomationAdminAccess.providerRemoveRule(admin, uid);
                    }
                    catch(IllegalArgumentException e)
                    {
                        logger.debug("Removing rule '{}' from Automation Admin fails. {}", uid, e);
                    }
                }

                return true;
            }

            return false;
        });
    }

    protected void removeTemplates(Object o, BiPredicate<URL, Object> match)
    {
        // Same matching and removal as removeRules, but for template UIDs and the template
        // portfolio.
        providerTemplatePortfolio.entrySet().removeIf(entry -> {
            Set<String> objectsForRemove = entry.getValue();
            if(match.test(entry.getKey(), o))
            {
                for( String uid : objectsForRemove )
                {
                    try
                    {
                        AutomationAdminAccess.providerRemoveTemplate(admin, uid);
                    }
                    catch(IllegalArgumentException e)
                    {
                        logger.debug("Removing template '{}' from Automation Admin fails. {}", uid, e);
                    }
                }

                return true;
            }

            return false;
        });
    }
}
