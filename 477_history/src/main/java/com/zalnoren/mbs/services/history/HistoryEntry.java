package com.zalnoren.mbs.services.history;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@link HistoryEntry} represents a mandatory timestamp, namespace, value and optional tokens.
 * <br>
 * The {@code timestamp} defines when the event occurs. The {@code namespace} categorizes the different input sources.
 * The {@code tokens} allow adding additional information to the input.
 */
@Version("1.0.0")
@ProviderType
public interface HistoryEntry<T> {

    /**
     * Defines the character separator to manage entry namespace.
     */
    char NAMESPACE_SEPARATOR = '/';

    /**
     * Returns the entry unique identifier.
     * @return the entry unique identifier.
     */
    @Description("The entry unique identifier.")
    long getId();

    /**
     * Returns the entry value.
     * @return the entry value.
     */
    @Description("The entry value.")
    FunctionalItemObject<T> getValue();

    /**
     * Returns the entry timestamp.
     * @return the entry timestamp.
     */
    @Description("The entry timestamp.")
    long getTimestamp();

    /**
     * Returns the entry namespace.
     * @return the entry namespace.
     */
    @Description("The entry namespace.")
    @Regex("[a-zA-Z0-9_.-]+(\\/[a-zA-Z0-9_.-]+)*")
    String getNamespace();

    /**
     * Returns the entry tokens.
     * @return the entry tokens.
     */
    @Description("The entry tokens.")
    Map<String, String> getTokens();
}
