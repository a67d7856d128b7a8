/*
 * Provides a shell command group under the name rp, passed to the base class, whose ls command
 * prints each resource type known to the Resource Provider service beside the bundle that supplies
 * it. Type names are kept when a -t value occurs inside them, and bundles when they appear among
 * the -b values; an empty filter lets everything through.
 */
package com.zalnoren.mbs.impl.services.util.commands;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class ResourceProviderCommands extends AnnotatedCommands {

  ResourceProviderCommands(BundleContext bundleContext) {
    super(bundleContext, "rp", "Holds the Resource Provider Service commands.");
  }

  @Command (description = "Lists the resource types and the bundles, providing them.")
  public void ls(@Option (name = "t", def = "", description = "When " +
          "specified only resources from that type(s) will be listed." ) String[] pTypes,
                 @Option (name = "b", def = "", description = "When specified only resources " +
                         "from that bundle(s) will be listed.") final Bundle[] pBundles) {
    ResourceProvider resourceProvider = getService(ResourceProvider.class);
    if (null == resourceProvider) {
      println("Resource Provider service is not available!");
    } else {
      Collection<String> types = Arrays.asList(pTypes);
      Collection<Bundle> bundles = Arrays.asList(pBundles);
      // Each entry maps a type name to the id of the bundle that provides it, and that id is
      // turned into a Bundle below.
      Map<String, Long> typeInfo = resourceProvider.getTypeInfo();
      if (null != typeInfo && !typeInfo.isEmpty()) {
        println("%-30s%s", "Type", "Bundle");
        dashLine();
        for (Map.Entry<String, Long> nfo : typeInfo.entrySet()) {
          String type = nfo.getKey();
          // This is a substring test, so a -t of png keeps a type such as image/png.
          if (!matches(type, types)) {
            continue;
          }
          long bundleId = nfo.getValue();
          // An id with no installed bundle gives null, which a non-empty -b filter then skips.
          Bundle bundle = bundleContext.getBundle(bundleId);
          // an empty bundle filter lists the resources of all bundles
          if (bundles != null && !bundles.isEmpty() && !bundles.contains(bundle)) {
            continue;
          }
          println("%-30s%s", type, BundleUtils.toString(bundle));
        }
      } else {
        println("No data available");
      }
    }
  }

  /**
   * Returns true when patterns is empty or when any pattern occurs inside key; an empty-string
   * pattern matches every key because indexOf("") is 0.
   */
  private static boolean matches(String key, Collection<String> patterns) {
    if (patterns.isEmpty()) {
      return true;
    }
    for (String pattern : patterns) {
      if (key.indexOf(pattern) != -1) {
        return true;
      }
    }
    return false;
  }
}
