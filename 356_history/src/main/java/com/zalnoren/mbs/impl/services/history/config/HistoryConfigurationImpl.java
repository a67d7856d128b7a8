/*
 * Value holder for one history configuration, built by the storage and handed to callers, events
 * and listeners. All fields are final, but the two maps are kept as the references passed in, so
 * changes made through those references show through the getters.
 */
package com.zalnoren.mbs.impl.services.history.config;

import com.zalnoren.mbs.services.history.config.HistoryConfiguration;

import java.util.Map;

public class HistoryConfigurationImpl implements HistoryConfiguration {

  private final String id;
  private final String group;
  private final String namespacePattern;
  private final Map<String, String> tokenPatterns;
  private final Map<String, String> properties;

  public HistoryConfigurationImpl(String id,
                                  String group, String namespacePattern, Map<String, String> tokenPatterns,
                                  Map<String, String> properties) {
    this.id = id;
    this.group = group;
    this.namespacePattern = namespacePattern;
    this.tokenPatterns = tokenPatterns;
    this.properties = properties;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getGroup() {
    return group;
  }

  @Override
  public String getNamespacePattern() {
    return namespacePattern;
  }

  @Override
  public Map<String, String> getTokenPatterns() {
    return tokenPatterns;
  }

  @Override
  public Map<String, String> getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(50);
    sb.append("HistoryConfiguration(id=\"").append(id);
    sb.append("\", group=\"").append(group).append('"');
    // The token patterns and properties are never printed. For example, id "a", group "g" and a
    // null pattern give HistoryConfiguration(id="a", group="g").
    if (namespacePattern != null) {
      sb.append(", namespacePattern=\"").append(namespacePattern);
      sb.append('\"');
    }
    sb.append(')');
    return sb.toString();
  }
}
