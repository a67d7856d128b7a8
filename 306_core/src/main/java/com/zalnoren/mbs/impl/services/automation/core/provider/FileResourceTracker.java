package com.zalnoren.mbs.impl.services.automation.core.provider;

import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminImpl;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Supports rules provisioning from a folder of the file system, named by the "path" property of the
 * AutomationFileResources configuration: templates are read from its "templates" and rules from its
 * "rules" sub folder, as the bundle trackers read them from bundles.
 */
public class FileResourceTracker extends AbstractProvider
{
    /**
     * Configuration property naming the folder.
     */
    static final String PROP_PATH = "path";

    public FileResourceTracker(AutomationAdminImpl admin)
    {
        super(admin);
    }

    public void activate(Map<String, Object> config)
    {
        Object path = config == null ? null : config.get(PROP_PATH);
        // Without a path nothing is imported.
        if(path == null)
        {
            return;
        }

        File folder = new File(path.toString());
        //templates should be imported first
        importFolder(Parser.TEMPLATE, new File(folder, "templates"));
        importFolder(Parser.RULE, new File(folder, "rules"));
    }

    public void modified(Map<String, Object> config)
    {
        // Removes everything first and then imports again, so files deleted since the last import
        // vanish too.
        deactivate();
        activate(config);
    }

    public void deactivate()
    {
        // The accept-all predicate drops every rule and template. Rules go before the templates
        // they may use, the reverse of import order.
        removeRules(null, (url, o) -> true);
        removeTemplates(null, (url, o) -> true);
    }

    private void importFolder(Parser parser, File folder)
    {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or unreadable, so either sub folder is
        // optional.
        if(files == null)
        {
            return;
        }

        for( File file : files )
        {
            // Sub folders are skipped, not searched.
            if( !file.isFile() )
            {
                continue;
            }

            try
            {
                importFile(parser, file.toURI().toURL());
            }
            catch(IOException e)
            {
                // One unreadable file is logged and the rest are still imported.
                logger.error("Can't read automation resource '{}'", file, e);
            }
        }
    }
}
