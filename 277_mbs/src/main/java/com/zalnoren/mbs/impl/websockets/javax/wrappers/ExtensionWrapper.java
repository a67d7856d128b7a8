/*
 * Converts between Jetty extension configs and javax Extension objects, in both directions. Each
 * wrapper reads its name straight from the config and builds its parameter list on first request.
 * The static helpers map whole lists, treat a null input list as empty, and return unmodifiable
 * results.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.Extension;

import org.eclipse.jetty.websocket.api.extensions.ExtensionConfig;

/**
 * Wrapper of {@link org.eclipse.jetty.websocket.api.extensions.ExtensionConfig}
 * as a {@link javax.websocket.Extension}
 *
 */
public class ExtensionWrapper
  implements Extension
{
  private ExtensionConfig config;
  /**
   * Null until getParameters builds it on first call.
   */
  private List<Extension.Parameter> parameters;

  static class ParameterImpl
    implements Extension.Parameter
  {
    final String name;
    final String value;

    public ParameterImpl(String name, String value)
    {
      this.name = name;
      this.value = value;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public String getValue()
    {
      return value;
    }
  }

  public ExtensionWrapper(ExtensionConfig config)
  {
    this.config = config;
  }

  @Override
  public String getName()
  {
    return config.getName();
  }

  @Override
  public List<Extension.Parameter> getParameters()
  {
    // Built once and then returned as the same unmodifiable list; a null parameter map gives an
    // empty list.
    if (parameters == null) {
      List<Extension.Parameter> result = new ArrayList<>();
      Map<String, String> parametersMap = config.getParameters();
      if (parametersMap != null) {
        for (Map.Entry<String, String> entry : parametersMap.entrySet())
          result.add(new ParameterImpl(entry.getKey(), entry.getValue()));
      }
      parameters = Collections.unmodifiableList(result);
    }
    return parameters;
  }

  /**
   * Each config gets its own wrapper, in the order of the source list.
   */
  public static List<Extension> toExtensions(List<ExtensionConfig> configs)
  {
    List<Extension> result = new ArrayList<>();
    if (configs != null) {
      for (ExtensionConfig config : configs)
        result.add(new ExtensionWrapper(config));
    }
    return Collections.unmodifiableList(result);
  }

  public static List<ExtensionConfig> toConfigs(List<Extension> extensions)
  {
    List<ExtensionConfig> result = new ArrayList<>();
    if (extensions != null) {
      for (Extension extension : extensions) {
        // Rebuilds a Jetty config from the extension's name and each name/value pair. A null
        // parameter list leaves the config without parameters.
        ExtensionConfig config = new ExtensionConfig(extension.getName());
        List<Parameter> parameters = extension.getParameters();
        if (parameters != null) {
          for (Parameter parameter : parameters)
            config.setParameter(parameter.getName(), parameter.getValue());
        }
        result.add(config);
      }
    }
    return Collections.unmodifiableList(result);
  }
}
