package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.jar.Attributes;
import com.zalnoren.util.jar.JarManifest;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.osgi.service.deploymentadmin.DeploymentException;

/**
 * Internal framework class.
 */
public class DeploymentManifestParser implements DPConstants{

  /**
   * Each manifest entry goes into exactly one of these three vectors, as decided in addDpEntry.
   */
  Vector localFilesHashtables = new Vector(5);
  Vector bundlesHashtables = new Vector(10);
  Vector resourcesHashtables = new Vector(10);

    //is it FixPack Manifest
    private final boolean isFixPack;
    //the candidate localization file names for the default locale
    private Vector localeVariants;
    //dplocalize.properties file with texts in the default locale of the system (used for localization of the DP)
    private ResourceBundle resourceBundle;
    //the main manifest headers as "key: value" lines, taken at construction time
    private final String manifestString;
    Vector missingLocalFilesEntries;
    Vector missingBundleEntries;
    Vector missingResourceEntries;
    
    private final JarManifest originalManifest;

  public DeploymentManifestParser(JarManifest manifest) throws DeploymentException {
    if(manifest == null) {
      throw new DeploymentException(
          DeploymentException.CODE_ORDER_ERROR,
          "Deployment Package does not have Manifest or the Manifest is not the first file in the archive!"
      );
    }
    originalManifest = manifest;

    //the checks for mandatory headers are performed here not in processManifest()
    //bacause every entry created by processManifest() here is NESESSARILY
    //for Bundle or for Resource or for Local File, not for DP

    String tmp = (String)originalManifest.get(DP_NAME);
    if(tmp == null) {
      throw new DeploymentException(
          451,
          NLS.fmt("{0} attribute is missing", DP_NAME)
      );
    }

    tmp = (String)originalManifest.get(DP_VERSION);
    if(tmp == null) {
      throw new DeploymentException(
          451,
          NLS.fmt("{0} attribute is missing", DP_VERSION)
      );
    }
    // Must be set before processManifest, because addDpEntry rejects Missing entries unless this
    // is a fix-pack.
    tmp = (String)originalManifest.get(DP_FIXPACK);
    isFixPack = tmp != null;

    tmp = (String)originalManifest.get(BUNDLE_LOCALIZATION);
    if(tmp != null) {
      localeVariants = makeLocaleVariants(tmp, ".properties");
    }

    //In the end processManifest() is called for creation of the entries for each resource of the DP
    processManifest(manifest);
    // Taken after parsing but before any localize() call, so toString keeps the raw "%key" values.
    manifestString = toString(manifest);
  }
  
  public String get(String headerName) {
    return (String) originalManifest.get(headerName);   
  }
  
  /**
   * Returns list of all localization file names, than can be used as localization.
   */
  Vector getLocaleVariants() {
    return localeVariants;
  }
  
  /**
   * Adds localization procesed resource.
   * 
   * @param resourceName current resource name
   * @param is the resource input stream 
   * @throws IOException if any
   */
  void addLocalization(String resourceName, InputStream is) throws IOException {
    // Files not listed in localeVariants are ignored, and so is everything when the manifest has
    // no Bundle-Localization header.
    if(localeVariants != null && localeVariants.contains(resourceName)) {
      ResourceBundle newBundle = new ResourceBundle(resourceName, is);
      if (resourceBundle == null) {
        resourceBundle = newBundle;
      } else {
        // Only the text before the first separator is stripped. With no separator, max(-1, -1) + 1
        // = 0 keeps the whole name. The new file replaces the current one only if its stripped
        // name starts with the current one's.
        String old = resourceBundle.getName();
        old = old.substring(Math.max(old.indexOf('/'), old.indexOf(File.separatorChar)) + 1);
        String nw = resourceName.substring(Math.max(resourceName.indexOf('/'), resourceName.indexOf(File.separatorChar)) + 1);
        if (nw.startsWith(old)) {
          resourceBundle = newBundle;
        }
      }
    }
  }
  
  /**
   * Localizes the manifest headers and the resource attributes.
   */
  void localize() {
    // Does nothing until addLocalization has accepted a file.
    if(resourceBundle != null) {
      for(Iterator i = originalManifest.keySet().iterator(); i.hasNext(); ) {
        String key = i.next().toString();
        String value = (String) originalManifest.get(key);
        // A value of "%title" is replaced by the bundle's text for "title". The manifest is
        // changed in place, so get(headerName) returns localized text afterwards.
        if(value.startsWith("%")) {
          value = resourceBundle.getString(value.substring(1));
          originalManifest.put(key, value);
        }
      }
      localizeResources(localFilesHashtables);
      localizeResources(bundlesHashtables);
      localizeResources(resourcesHashtables);
    }
  }
  
  /**
   * Return the value of the header for the corresponding resource attribute
   * @param resourceName - for the resource
   * @param headerName - the header we are after
   * @return the value for this header
   */
  String get(String resourceName, String headerName) {
    Dictionary attr = getResourceAttributes(resourceName);
    return (String)(attr == null ? null : attr.get(headerName));
  }
  
  /**
   * Returns if the desired bundle attributes exists in the parsed result
   * @param name Name of the bundle
   * @return If the desired bundle attributes exists in the parsed result
   */
  public boolean hasBundle(String name) {
    // Name matching ignores case, and the first match wins.
    return getAttributes(bundlesHashtables, NAME, name) != null;
  }

  /**
   * Returns if the desired resource attributes exists in the parsed result
   * @param name Name of the resource
   * @return If the desired resource attributes exists in the parsed result
   */
  boolean hasResource(String name) {
    return getAttributes(resourcesHashtables, NAME, name) != null;
  }

  /**
   * Returns if the desired localization file attributes exists in the parsed result
   * @param name Name of the file
   * @return If the desired localization file attributes exists in the parsed result
   */
  public boolean hasLocalizationFile(String name) {
    return getAttributes(localFilesHashtables, NAME, name) != null;
  }
  
  /**
   * Checks if the entry exists in the parsed manifest as bundle, resource file or localization
   * file.
   * @param name Name of the entry
   * @return If the entry exists in the parsed manifest
   */
  boolean exists(String name) {
    return hasBundle(name) || hasResource(name) || hasLocalizationFile(name);
  }

  /**
   * If this manifest is for FixPack
   * @return If this manifest is for FixPack
   */
  public boolean isFixPack() {
    return isFixPack;
  }

  /**
   * Returns the desired entry attributes.
   * @param name Entry name
   * @return The desired entry attributes
   */
  Dictionary getResourceAttributes(String name) {
    // Searched in this order: bundles, then resources, then localization files. The first hit
    // wins.
    Dictionary ret = getAttributes(bundlesHashtables, NAME, name);
    if(ret == null) {
      ret = getAttributes(resourcesHashtables, NAME, name);
    }
    if(ret == null) {
      ret = getAttributes(localFilesHashtables, NAME, name);
    }
    return ret;
  }
  
  /**
   * Called from constructor
   *
   * Fills in the private fields of this parser
   *
   * @param mf original Manifest created by jar stream
   * @throws DeploymentException if initialization of manifester parser failed
   */
  private void processManifest(JarManifest mf) throws DeploymentException {
    // One localization prefix from the main manifest applies to every entry.
    String localization = (String)originalManifest.get(BUNDLE_LOCALIZATION);
    Vector entries = mf.getEntries();
    if(entries != null) {
      for(int i=0, I=entries.size(); i < I; i++) {
        Attributes attr = (Attributes)entries.elementAt(i);
        addDpEntry(attr, localization);
      }
    }
  }

  /**
   * Add resource to lists and resource manifest to <code>resourcesHashtables</code>
   * according to resouce type (bundle, ressource or localization).
   * This method is called for all resources when filling in manifest.
   * 
   * @param entryAttributes resource Manifest
   * @param localization path to <code>dplocalization*.properties</code> files (for all resources)
   * @throws DeploymentException if resource processing failed
   */
  private void addDpEntry(Attributes entryAttributes, String localization) throws DeploymentException {
    // check if this is bundle or resource
    String missing = (String) entryAttributes.get(MISSING);
    // Only "true", in any case, counts as missing.
    boolean hasMissing = missing == null ? false : missing.equalsIgnoreCase("true");
    if (hasMissing && !isFixPack) {
      throw new DeploymentException(
        452,
        NLS.fmt("{0} header is only allowed in fix-pack ", MISSING)
      );
    }
    // Either header alone makes the entry a bundle; validateBundleElements then requires both.
    boolean isBundle = entryAttributes.get(BUNDLE_SYMBOLIC_NAME) != null ||
          entryAttributes.get(BUNDLE_VERSION) != null;

    Dictionary resourceAttributes = toExternalizableDictionary(entryAttributes);
    if(isBundle) {
      //validate bundle elements
      validateBundleElements(entryAttributes);
      // Added only after validation, so the duplicate check does not find this entry itself.
      bundlesHashtables.add(resourceAttributes);
      // add missing bundle
      if (hasMissing) {
        if (null == missingBundleEntries) {
          missingBundleEntries = new Vector(5);
        }
        // No jar entry is passed here, so the jar manifest cross-check in BundleEntry.init is
        // skipped. A missing Bundle-SymbolicName would still fail in init.
        missingBundleEntries.addElement(new BundleEntry(resourceAttributes));
      }
    } else {
      //add resource
      String resourceName = (String)resourceAttributes.get(NAME);
    
      // An entry without Name, or any entry when there is no localization prefix, is treated as a
      // plain resource.
      if(resourceName != null && localization != null && resourceName.startsWith(localization)) {
        //localizatin file
        localFilesHashtables.add(resourceAttributes);
        // add missing resource 
        if (hasMissing) {
          if (null == missingLocalFilesEntries) {
            missingLocalFilesEntries = new Vector(5);
          }
          missingLocalFilesEntries.addElement(new ResourceEntry(resourceAttributes));
        }
      } else {
        //resource file
        resourcesHashtables.add(resourceAttributes);
        // add missing resource 
        if (hasMissing) {
          if (null == missingResourceEntries) {
            missingResourceEntries = new Vector(5);
          }
          missingResourceEntries.addElement(new ResourceEntry(resourceAttributes));
        }
      }
    }
  }

  /**
   * Throws DeploymentException if the bundle lacks one of the
   * mandatory attributes - Bundle-SymbolicName or Bundle-Version,
   * or if a bundle with the same symbolic name is already listed.
   * @throws DeploymentException If a mandatory attribute is missing
   * or the bundle is duplicated
   */
  private void validateBundleElements(Dictionary attr) throws DeploymentException {
    //name
    String tmp = (String)attr.get(BUNDLE_SYMBOLIC_NAME);
    // Throws 451 for a missing header and 460 for a duplicate symbolic name.
    if(tmp == null) {
      throw new DeploymentException(
          451,
          NLS.fmt("{0} header is mandatory for bundles", BUNDLE_SYMBOLIC_NAME)
      );
    }
    // Compares whole header values ignoring case. "A" and "a" count as duplicates, but
    // "a;singleton:=true" and "a" do not.
    if (getAttributes(bundlesHashtables, BUNDLE_SYMBOLIC_NAME, tmp) != null) {
      throw new DeploymentException(
          460,
          NLS.fmt("The bundle {0} is duplicated in the deployment package!", tmp)
      );
    }

    //Bundle-Version
    tmp = (String)attr.get(BUNDLE_VERSION);
    if(tmp == null) {
      throw new DeploymentException(
          451,
          NLS.fmt("{0} header is mandatory for bundles", BUNDLE_VERSION)
      );
    }
  }

  /**
   * Copy the Attributes to ExternalizableDictionary
   */
  private ExternalizableDictionary toExternalizableDictionary(Attributes attributes) {
    ExternalizableDictionary ret = new ExternalizableDictionary(attributes.size());
    for(Iterator it = attributes.keySet().iterator(); it.hasNext();) {
      String key = it.next().toString();
      String val = (String)attributes.get(key);
      ret.put(key, val);
    }
    return ret;
  }

  /**
   * Returns Vector filled with prefix + "_" + locale + suffix
   * where locale is the default one for this machine.
   * Also includes prefix + suffix as the last element in the Vector.
   */
  private static Vector makeLocaleVariants(String prefix, String suffix) {
    // Most specific name first. With locale en_US, prefix "p" and suffix ".properties" the result
    // is p_en_US.properties, p_en.properties, p.properties. An empty locale string gives only
    // p.properties.
    Vector result = new Vector(3, 1);
    String nl = Locale.getDefault().toString();

    if(nl.length() > 0) {
      int lastSeparator;
      while((lastSeparator = nl.lastIndexOf('_')) != -1) {
        result.addElement(prefix + "_" + nl + suffix);
        if(lastSeparator != -1) {
          nl = nl.substring(0, lastSeparator);
        }
      }
      result.addElement(prefix + "_" + nl + suffix);
    }
    result.addElement(prefix + suffix);
    return result;
  }

  /**
   * Caller must ensure resourceBundle is non-null; only localize() calls this, and it checks
   * first.
   */
  private void localizeResources(Vector resourceTable) {
    for(Enumeration resources = resourceTable.elements(); resources.hasMoreElements();) {
      Dictionary headers = (Dictionary)resources.nextElement();

      for(Enumeration e = headers.keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        String val = (String)headers.get(key);

        if(val.startsWith("%")) {
          val = resourceBundle.getString(val.substring(1));
          headers.put(key, val);
        }
      }
    }
  }

  /**
   * Converts the main headers of a {@link JarManifest} to a string,
   * one "key: value" line per header.
   *
   * @param  manifest  the {@link JarManifest} to convert.
   *
   * @return  the headers as a newline separated string.
   */
  private static String toString(JarManifest manifest) {
    // An empty manifest gives max = -1 and an empty string. There is no trailing newline after the
    // last header.
    int max = manifest.size() - 1;
    StringBuffer buf = new StringBuffer();
    Iterator it = manifest.entrySet().iterator();
  
    for(int i = 0; i <= max; i++) {
      Map.Entry e = (Map.Entry)it.next();
      buf.append(e.getKey());
      buf.append(": ");
      buf.append(e.getValue());
      if(i < max) {
        buf.append('\n');
      }
    }
    return buf.toString();
  }

  @Override
  public String toString() {
    return manifestString;
  }
  
  public JarManifest getOriginalManifest() {
      return originalManifest;
  }

  public Enumeration getBundlesHashtables() {
      return bundlesHashtables.elements();
  }

  public Enumeration getResourcesHashtables() {
      return resourcesHashtables.elements();
  }

  /**
   * Returns the live vector, so changes made by callers affect this parser.
   */
  public Vector getLocalizationFiles() {
      return localFilesHashtables;
  }
  
  /**
   * Returns the Attributes from the given entries
   * with the requested value of the requested key.
   * The key-value pair should be unique for the given entries,
   * otherwise it returns the first one
   * @param attKey - the requested key
   * @param attVal - the requested value
   * @return the matching Attributes, or null if none
   */
  private Dictionary getAttributes(Vector entries, String attKey, String attVal) {
      // attVal must be non-null, since it is the receiver of equalsIgnoreCase. Entries without
      // attKey never match.
      for(int i = 0; i < entries.size(); i++) {
          Dictionary attrs = (Dictionary)entries.elementAt(i);
          if(attVal.equalsIgnoreCase((String)attrs.get(attKey))) {
              return attrs;
          }
      }
      return null;
  }
}
