package com.zalnoren.mbs.services.history.config;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@link HistoryConfiguration} represents a configuration filter for entries (id, group, namespace and tokens).
 */
@Version("1.1.0")
@ProviderType
public interface HistoryConfiguration {

    /**
     * Defines the character separator to manage entry group.
     */
    char GROUP_SEPARATOR = '/';

    /**
     * Defines the character separator to manage references for history consuming functional items.
     */
    char REFERENCE_SEPARATOR = '/';

    /**
     * Returns the mandatory configuration unique identifier.
     * @return the mandatory configuration unique identifier.
     */
    @Description("The mandatory configuration unique identifier.")
    String getId();

    /**
     * Returns the mandatory configuration group.
     * @return the mandatory configuration group.
     */
    @Description("The mandatory configuration group.")
    @Regex("[a-zA-Z0-9_.-]+(\\/[a-zA-Z0-9_.-]+)*")
    String getGroup();

    /**
     * Returns the optional configuration namespace pattern.
     * @return the optional configuration namespace pattern.
     */
    @Description("The optional configuration namespace pattern.")
    String getNamespacePattern();

    /**
     * Returns the optional configuration token patterns.
     * @return the optional configuration token patterns.
     */
    @Description("The optional configuration token patterns.")
    Map<String, String> getTokenPatterns();


    /**
     * Returns the optional configuration properties.
     * @return the optional configuration properties.
     */
    @Description("The optional configuration properties.")
    Map<String, String> getProperties();
}
