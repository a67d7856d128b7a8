/*
 * Installs, analyses and uninstalls kits, where a kit is a text script of install and shell
 * commands run against the OSGi framework. installKit and analyseKit both read the script from a
 * local file or URL under mbs.script.base and feed each command line to processInstallLine;
 * installKit installs bundles or runs commands through the parser service, while analyseKit only
 * records each bundle's status. The scripts and childrenScripts tables are loaded from and saved
 * to the DataStore and tie each script to its installed bundles and called scripts. Thread-local
 * flags make the outermost install or uninstall call on a thread the only one that refreshes
 * packages.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.services.kitmanager.DependencyList;
import com.zalnoren.mbs.services.kitmanager.EnvironmentMappings;
import com.zalnoren.mbs.services.kitmanager.InstallStatus;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.mbs.services.kitmanager.KitStatus;
import com.zalnoren.util.hash.HashObjIntS;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

class KitManagerServiceImpl implements KitManagerService {
  /**
   * Shared parser service; psInst is the instance taken from it, made on first use and reused by
   * later installs and uninstalls until released.
   */
  private com.zalnoren.util.parser.ParserService ps;
  private com.zalnoren.util.parser.ParserService psInst;
  private com.zalnoren.mbs.framework.access.FrameworkAccess fwAccess;
  private BundleContext bc;
  /**
   * Status strings kept as element 0 of each script's bundle vector in scripts; createKitStatus
   * reads them back.
   */
  public static String INSTALLATION_OK = "ok";
  public static String INSTALLATION_WITH_ERRORS = "errors";
  static final int OPT_START     = 1;    // -s
  static final int OPT_FROM_FILE = 2;    // -f
  static final int OPT_LAZY      = 4;    // -l

  /**
   * Maps a relative script location to a Vector whose element 0 is the install status string and
   * whose later elements are the bundle entries recorded by PackagesManager for that script.
   */
  private Hashtable scripts = null;
  /**
   * Maps a script location to a Vector of the script locations it called through kitman.install or
   * kitman.i lines, so uninstall and failed installs can clear those entries too.
   */
  private Hashtable childrenScripts = new Hashtable(1);
  /**
   * Copy of the system properties in which comma-separated values are split into lists, used as a
   * second match target by checkFilter.
   */
  private java.util.Dictionary parsedProperties;
  private ServiceReference pAdminRef;
  private PackageAdmin pAdmin;
  private DataStore dataStore;
  
  // we need an indicator whether this is the first or a nested call
  private ThreadLocal alreadyCalledInstall = new ThreadLocal(){
    protected Object initialValue() {
      return Boolean.FALSE;
    }
  };
  
  /**
   * Same per-thread marker as alreadyCalledInstall, for uninstallKit, so only the outermost
   * uninstall on a thread refreshes packages.
   */
  private ThreadLocal alreadyCalledUninstall = new ThreadLocal(){
    protected Object initialValue() {
      return Boolean.FALSE;
    }
  };
    
  public KitManagerServiceImpl(
com.zalnoren.util.parser.ParserService ps,
com.zalnoren.mbs.framework.access.FrameworkAccess fwAccess,
org.osgi.framework.BundleContext bc) throws java.io.IOException {
    this.ps = ps;
    this.fwAccess = fwAccess;
    this.bc = bc;
    // The store must be initialised with the bundle context before loadData; loadData returns the
    // scripts table at index 0 and the children table at index 1.
    dataStore = new DataStoreDB();
    
    // get reference to the PackageAdmin service
    pAdminRef = this.bc.getServiceReference(PackageAdmin.class.getName());
    // Without PackageAdmin the install and uninstall paths skip the package refresh in their
    // finally blocks.
    if (pAdminRef != null)
      pAdmin = (PackageAdmin) bc.getService(pAdminRef);

    dataStore.init(bc);
    Hashtable[] data = dataStore.loadData();
    scripts = data[0];
    childrenScripts = data[1];

    initSystemProps();
  }
  
  /**
   * Builds parsedProperties from the system properties: non-String values are copied as they are,
   * a String without a comma is copied, and a String with commas becomes a List of trimmed tokens,
   * e.g. "x86, i386" becomes ["x86", "i386"]. os.aliases and cpu.aliases are filled from
   * EnvironmentMappings only when not already set.
   */
  private void initSystemProps(){
    parsedProperties = new Hashtable();
    Iterator it = System.getProperties().entrySet().iterator();
    while (it.hasNext()){
      Map.Entry entry = (Map.Entry)it.next();
      Object propValue = entry.getValue();
      if (!(propValue instanceof String)){
        parsedProperties.put(entry.getKey(), propValue);
      } else {
        String value = (String)propValue;
        if (value.indexOf(',') == -1){
          parsedProperties.put(entry.getKey(), value);
        } else {
          StringTokenizer tokenizer = new StringTokenizer(value, ",", false);
          List valueItems = new ArrayList(3);
          while (tokenizer.hasMoreTokens()) {
            valueItems.add(tokenizer.nextToken().trim());
          }
          parsedProperties.put(entry.getKey(), valueItems);
        }
      }
    }
    
    // os.aliases
    if (parsedProperties.get("os.aliases") == null) {
      Object aliases = EnvironmentMappings.getOSAliases(System.getProperty("os.name"));
      if (aliases != null)
        parsedProperties.put("os.aliases", aliases);

    }
 
    //cpu.aliases
    if (parsedProperties.get("cpu.aliases") == null) {
      Object aliases = EnvironmentMappings.getCPUAliases(System.getProperty("os.arch"));
      if (aliases != null)
        parsedProperties.put("cpu.aliases", aliases);
    }
  }

  /**
   * Reads the kit list from mbs.kitlist.url, or from kits.txt through getExecInputStream when that
   * property is empty or unset, and parses it into {name, script} pairs. Any read or parse failure
   * yields an empty list, which is still passed to KitsDirsList.listDirs.
   */
  public java.util.Vector listKits() throws java.net.MalformedURLException, java.io.IOException {
    String extKitsXML = System.getProperty("mbs.kitlist.url");
    java.util.Vector result;
    try {
      String listOfDemos;
      if ((extKitsXML == null) || (extKitsXML.length() == 0)) {
        extKitsXML = "kits.txt";
        listOfDemos = readTextFile(extKitsXML);
      } else {
        listOfDemos = readTextFile(extKitsXML);
      }

      result = parseList(listOfDemos);
    } catch (Exception ex) {
      result = new Vector(5);
    }

    try {
      KitsDirsList.listDirs(result);
    } catch (Exception ex) {
      ManagerActivator.log.error("[Kitman] An error occurred while listing the kits", ex);
    }

    return result;
  }
  
  /**
   * Scans for each "<name>" tag and takes the text up to the next "</name>", then the text between
   * the next "<script>" and "</script>"; e.g. "<name>Demo</name><script>demo.txt</script>" gives
   * {"Demo", "demo.txt"}. Offsets 6 and 8 are the tag lengths. Any exception returns an empty
   * vector.
   */
  protected static Vector parseList(String list) {
    try { 

      Vector answer = new Vector(2);
      for (int indexOfNameTag = list.indexOf("<name>");
        indexOfNameTag != -1;
        indexOfNameTag = list.indexOf("<name>", indexOfNameTag + 1)) {
        String name = list.substring(indexOfNameTag + 6, list.indexOf("</name>", indexOfNameTag));
        String script = list.substring(list.indexOf("<script>", indexOfNameTag) + 8, list.indexOf("</script>", indexOfNameTag));
        answer.addElement(new String[]{name, script});
      }
    
      return answer;
    }
    catch (Exception ex) {
      ManagerActivator.log.error("[Kitman] Error while parsing the", ex);
      return new Vector(1);
    }
  }

  /**
   * Returns the archived vector for a script, creating and storing an empty one on a miss, so a
   * lookup of an unknown key adds an entry to scripts.
   */
  private Vector getBundles(String key) {
    Vector v = (Vector) scripts.get(key);
    if (v == null) {
      v = new Vector(5);
      scripts.put(key, v);
    }
    return v;
  }
  
  private boolean scriptExistsInArchive(String key){
    return scripts.containsKey(key);
  }

  /**
   * Resolves the script under mbs.script.base, temporarily points mbs.bundles.base at that base,
   * then processes the script line by line. On any failure it drops the script and its children
   * from the archive, uninstalls the bundles recorded so far and rethrows as IOException; on
   * success it saves the archive and finishes repair.
   */
  public InstallStatus installKit(String relativeScriptLoc, boolean repairOption) throws IOException {
    
    // mark the installation state as ok
    Vector bundles = getBundles(relativeScriptLoc);
    // Element 0 is the status slot, so it is reset to ok on each install rather than appended
    // again.
    if (bundles.size() > 0)
      bundles.setElementAt(INSTALLATION_OK, 0);
    else
      bundles.addElement(INSTALLATION_OK);

    String oldBase = null, scriptBase = null;
    String mess = "";
    String[] postletInfo = new String[2];
    boolean shouldRefresh = false;

    // The outer call sets the flag; install commands run through psInst during this call see it
    // already set on the same thread and do not refresh on their own.
    if (!( (Boolean) alreadyCalledInstall.get() ).booleanValue()){
      //first call
      shouldRefresh = true;
      alreadyCalledInstall.set(Boolean.TRUE);
    }

    try {
      if (ps == null) {
        rollbackInstall(bc, bundles, relativeScriptLoc);
        throw new IOException("[Kitman] ParserService not available");
      }

      if (psInst == null)
        psInst = ps.getInstance();

      oldBase = System.getProperty("mbs.bundles.base");
      scriptBase = System.getProperty("mbs.script.base");
      if(scriptBase==null){
        rollbackInstall(bc, bundles, relativeScriptLoc);
        throw new IOException("Property mbs.script.base not set");
      }

      // Adds a trailing separator so addScriptBasePrefix can append the relative path, e.g.
      // "file:/kits" becomes "file:/kits/".
      if ((scriptBase.length() > 0) && (scriptBase.charAt(scriptBase.length() - 1) != '/') && (scriptBase.charAt(scriptBase.length() - 1) != '\\'))
        scriptBase = scriptBase + '/';

      String newMbsBundlesBase = scriptBase;
      if (oldBase != null)
        newMbsBundlesBase = addScriptBasePrefix(scriptBase, oldBase);

      setSystemProperty("mbs.bundles.base", newMbsBundlesBase);

      // read the script file and install the bundles
      String scriptText;
      String installScriptLoc = addScriptBasePrefix(scriptBase, relativeScriptLoc);
      URL installURL;
      try {
        installURL = new URL(installScriptLoc);
        mess += NLS.fmt("Reading the install script from the location {0} <br>", installURL.toString());
        scriptText = null;
      } catch (Exception ex) {
        rollbackInstall(bc, bundles, relativeScriptLoc);
        mess += NLS.fmt("Reading the install script from the location {0} <br>", installScriptLoc);
        Exception toThrow = new Exception(NLS.fmt("The location of the install script is invalid. Details: {0}", ex.getMessage())); 
        toThrow.initCause(ex);
        throw toThrow;
      }
        
      try {
        String oldScriptBase = scriptBase;
        try {
          if (scriptBase.indexOf(':') != -1 && scriptBase.toLowerCase().indexOf("file:") != 0)
            throw new Exception("not a real exception");

          if (scriptBase.length() > 0 && scriptBase.toLowerCase().startsWith("file:"))
            scriptBase = scriptBase.substring(5);
          // The local path is read through KitsDirsList, which also receives the repair flag;
          // after "file:" is stripped, "file:/kits/" becomes "/kits/".
          scriptText = readTextFile( KitsDirsList.readTextFileAsFile(addScriptBasePrefix(scriptBase, relativeScriptLoc), relativeScriptLoc, repairOption));
          scriptBase = oldScriptBase;
        } catch (Throwable t) {
          // A failed local read ends repair as unsuccessful before falling back to the URL read.
          if (repairOption) // fall back to the original location
            KitsDirsList.finishRepair(relativeScriptLoc, false);
            
          scriptBase = oldScriptBase;
          scriptText = readTextFile(installURL);
        }
      } catch (FileNotFoundException fnf) {       // kit can be present in the fw but deleted from disk
        rollbackInstall(bc, bundles, relativeScriptLoc);
        throw new IOException("Kit not present");
      }

      // Header comment lines fill this block, which applies to the next command line only; it is
      // replaced after each command so headers never carry over. The offsets 13, 15 and 16 are the
      // header key lengths, e.g. "#Bundle-Name: Foo" gives "Foo".
      String[] block = new String[4]; // space for name, vendor, version and target
      StringTokenizer st = new StringTokenizer(scriptText, "\r\n");
      while (st.hasMoreTokens()) {
        String line = st.nextToken();
        if (line == null || line.length() <= 0)
          continue;
        
        if (line.indexOf('#') != -1) {
          
          int pos = line.indexOf("#Bundle-Name:");
          if (pos != -1) 
            block[0] = line.substring(pos + 13).trim();
          else if ((pos = line.indexOf("#Bundle-Vendor:")) != -1) 
            block[1] = line.substring(pos + 15).trim();
          else if ((pos = line.indexOf("#Bundle-Version:")) != -1) 
            block[2] = line.substring(pos + 16).trim();
          else if ((pos = line.indexOf("#Bundle-Target:")) != -1) 
            block[3] = line.substring(pos + 15).trim();
          else if ((pos = line.indexOf("#Postlet-Alias:")) != -1) 
          {
            // Postlet alias and group end up in the returned InstallStatus; in repair mode these
            // and other comment lines are copied to the repaired script, while Bundle headers are
            // not.
            postletInfo[0] = line.substring(pos + 15).trim();
            if (repairOption)
              KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
          }
          else if ((pos = line.indexOf("#Postlet-Group:")) != -1) 
          {
            postletInfo[1] = line.substring(pos + 15).trim();
            if (repairOption)
              KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
          }
          else if (repairOption)
            KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
             
          continue;
        }
        
        // Install messages from each command are appended to the text returned in InstallStatus.
        mess += processInstallLine(line, block, scriptBase, true, null, bundles, relativeScriptLoc, repairOption);
        block = new String[4];
      }      
      

      // Restores the previous base only when one existed; when it was unset, the value set above
      // stays in the system properties.
      if (oldBase != null) {
        setSystemProperty("mbs.bundles.base", oldBase);   // restore values
      }
    } catch (Throwable ex) {

      ManagerActivator.log.error("[Kitman] An error occurred while installing a kit.", ex);

      if ((psInst != null) && (oldBase != null)) {
        setSystemProperty("mbs.bundles.base", oldBase);   // restore values
      }

      // The archive entries of the script and of the scripts it called are dropped, as their
      // bundles are rolled back below.
      scripts.remove(relativeScriptLoc);
      Vector cs = (Vector) childrenScripts.remove(relativeScriptLoc);
      for (int i = 0; (cs != null) && (i < cs.size()); i++)
        scripts.remove(cs.get(i));

      // The bundle vector already holds entries of child scripts merged in by processInstallLine,
      // so those bundles are rolled back too.
      rollbackInstall(bc, bundles, relativeScriptLoc);     
      if (ex instanceof IOException)
        throw (IOException) ex;
      else {
        IOException toThrow = new IOException(ex.getMessage());
        toThrow.initCause(ex);
        throw toThrow;
      }
    } finally {
      
      // PackageAdmin.refreshPackages(null) refreshes all bundles that were updated or uninstalled,
      // done once per outermost install whether it succeeded or failed.
      if (shouldRefresh) {
        alreadyCalledInstall.set(Boolean.FALSE);
        // refresh packages
        if (null != pAdmin) {
          pAdmin.refreshPackages(null);
        }
      }
    }

    InstallStatus instStatus = new InstallStatus(mess, postletInfo[0], postletInfo[1]);
    // The archive is saved only on the success path; the failure path throws before reaching it.
    dataStore.saveData(scripts, childrenScripts);
    
    KitsDirsList.finishRepair(relativeScriptLoc, true);   //repair successful
    
    return instStatus;
  }

  /**
   * Uninstalls every bundle in the script's vector; errors from the uninstall are swallowed so
   * rollback never masks the original failure.
   */
  private void rollbackInstall(BundleContext bc, Vector bundles, String scriptName){
    ManagerActivator.log.info("Attempting to roll back kitman script " + scriptName);
    long[] ids = PackagesManager.getIDs(bundles, bc);
    try {
      PackagesManager.uninstallAllBundles(ids, bc);
    } catch (Exception e) {}

    ManagerActivator.log.info("Successful roll back for kitman script " + scriptName);
  }
  
  /**
   * Analyses the script's recorded bundles and, when doUninstall is set and every bundle is
   * independent of others, uninstalls them all; otherwise the dependency list is returned without
   * uninstalling. Child scripts are visited with doUninstall false, since their bundles were
   * merged into this script's vector at install time.
   */
  public DependencyList uninstallKit(String relativeScriptLoc, boolean doUninstall) throws java.io.IOException {
    Vector bundles = getBundles(relativeScriptLoc);
    if ((ps != null) && (psInst == null))
      psInst = ps.getInstance();
    
    // disable update:eager
    String updateValue = bc.getProperty("mbs.update");
    // mbs.update is forced to lazy while bundles are removed and set to eager in the finally
    // block, but only if it was not lazy before.
    boolean isEager = !"lazy".equalsIgnoreCase(updateValue);
    if (isEager)
      System.getProperties().put("mbs.update", "lazy");
    
    boolean shouldRefresh = false;

    if (!( (Boolean) alreadyCalledUninstall.get() ).booleanValue()){
      //first call
      shouldRefresh = true;
      alreadyCalledUninstall.set(Boolean.TRUE);
    }

    try {
      // getBundles never returns null, so this returns null only for a script with no recorded
      // entries, which getBundles has just added as an empty vector.
      if (bundles == null || bundles.size() == 0)
        return null;
  
      long[] ids = PackagesManager.getIDs(bundles, bc);
      DependencyList depList = PackagesManager.analysePackages(ids, bc);
      // Uninstall happens only when the independent bundle count equals the total, so a kit with
      // any bundle others depend on is left fully installed.
      if (depList.getIndependentBundles().length == (depList.getAllBundles()).length) {
        if (doUninstall) {
          String listOfUninstBundles = PackagesManager.uninstallAllBundles( depList.getIndependentBundles(), bc );
          depList = new DependencyList(listOfUninstBundles, depList.getIndependentBundles(), depList.getAllBundles());
        }
      }
      
      // The script's archive entry is removed on doUninstall even when the dependency check
      // blocked the bundle uninstall.
      if (doUninstall)
        scripts.remove(relativeScriptLoc);

      // remove from the archive the scripts this script calls
      Vector cs = (Vector) childrenScripts.get(relativeScriptLoc);
      for (int i = 0; (cs != null) && (i < cs.size()); i++){
        uninstallKit((String)cs.get(i), false);
        scripts.remove((String)cs.get(i));
      }
      childrenScripts.remove(relativeScriptLoc);
  
      if (doUninstall)
        dataStore.saveData(scripts, childrenScripts);
  
      return depList;
    } catch (Exception ex) {
      ManagerActivator.log.error("[Kitman] An error occurred while uninstalling a kit.", ex);
      // The parser instance is released on failure so the next call takes a fresh one from ps.
      if (psInst != null) {
        psInst.release();
        psInst = null;
      }

      if (ex instanceof IOException)
        throw (IOException) ex;
      else {
        IOException toThrow = new IOException(ex.getMessage());
        toThrow.initCause(ex);
        throw toThrow;
      }
    } finally {
      
      if (isEager)
        System.getProperties().put("mbs.update", "eager"); // enable update:eager
      
      if (shouldRefresh) {
        alreadyCalledUninstall.set(Boolean.FALSE);
        // refresh packages
        if (null != pAdmin) {
          pAdmin.refreshPackages(null);
        }
      }
    }
  }
  
  /**
   * Re-reads an archived script the same way installKit does, but calls processInstallLine with
   * doInstall false to fill bundlesStatus per bundle file name. Scripts not in the archive or with
   * no entries skip parsing and get status 4 from createKitStatus.
   */
  public KitStatus analyseKit(String relativeScriptLoc) throws java.io.IOException {
    if (ManagerActivator.log.getDebug())
      ManagerActivator.log.debug( NLS.fmt("[Kitman] Scripts=", scripts), null);

    Vector bundles = null;
    // The existence check comes first because getBundles would otherwise add an empty entry to the
    // archive.
    if (scriptExistsInArchive(relativeScriptLoc))
      bundles = getBundles(relativeScriptLoc);
    else
      bundles = new Vector(1);

    String oldBase = null;
    HashObjIntS bundlesStatus = new HashObjIntS(8);

    if (scriptExistsInArchive(relativeScriptLoc) && bundles != null && bundles.size() > 0) {
      try {
        // get bundles base location
        oldBase = System.getProperty("mbs.bundles.base");
        String scriptBase = System.getProperty("mbs.script.base");
        if(scriptBase==null){
          throw new IOException("Property mbs.script.base not set");
        }

        if ((scriptBase.length() > 0) && (scriptBase.charAt(scriptBase.length() - 1) != '/') && (scriptBase.charAt(scriptBase.length() - 1) != '\\'))
          scriptBase = scriptBase + '/';

        String newMbsBundlesBase = scriptBase;
        if (oldBase != null)
          newMbsBundlesBase = addScriptBasePrefix(scriptBase, oldBase);

        setSystemProperty("mbs.bundles.base", newMbsBundlesBase);

        // read the script file
        String scriptText;
        String installScriptLoc = addScriptBasePrefix(scriptBase, relativeScriptLoc);
        
        URL installURL;
        try {
          installURL = new URL(installScriptLoc);
        } catch (Exception ex) {
          // Status 16 is returned both for a bad script URL and for an unreachable script, 32 for
          // a script file missing from disk.
          return new KitStatus(16, null);       // script bad url
        }
        
        try {
          String oldScriptBase = scriptBase;
          try {
            if (scriptBase.indexOf(':') != -1 && scriptBase.toLowerCase().indexOf("file:") != 0)
              throw new IOException("not a real exception");

            if (scriptBase.length() > 0 && scriptBase.toLowerCase().startsWith("file:"))
              scriptBase = scriptBase.substring(5);
            scriptText = readTextFile( KitsDirsList.readTextFileAsFile(addScriptBasePrefix(scriptBase, relativeScriptLoc), relativeScriptLoc, false));
          } catch (Throwable t) {
            scriptBase = oldScriptBase;
            scriptText = readTextFile(installURL);
          }
        } catch (FileNotFoundException fnf) {       // kit can be present in the fw but deleted from disk
          return new KitStatus(32, null);
        } catch (IOException ioex) {       // script not reachable
          return new KitStatus(16, null);
        }
                
        String[] block = new String[4]; // space for name, vendor, version and target
        StringTokenizer st = new StringTokenizer(scriptText, "\r\n");
        while (st.hasMoreTokens()) {
          String line = st.nextToken();
          if (line == null || line.length() <= 0)
            continue;
          
          if (line.indexOf('#') != -1) {
            
            // Unlike installKit, Name, Vendor and Version headers are each checked independently
            // here, and postlet headers are ignored.
            int pos = line.indexOf("#Bundle-Name:");
            if (pos != -1) 
              block[0] = line.substring(pos + 13).trim();
            pos = line.indexOf("#Bundle-Vendor:");
            if (pos != -1) 
              block[1] = line.substring(pos + 15).trim();
            pos = line.indexOf("#Bundle-Version:");
            if (pos != -1) 
              block[2] = line.substring(pos + 16).trim();
            else if ((pos = line.indexOf("#Bundle-Target:")) != -1) 
              block[3] = line.substring(pos + 15).trim();
          
            continue;
          }
          
          processInstallLine(line, block, scriptBase, false, bundlesStatus, bundles, relativeScriptLoc, false);
          
          block = new String[4];
        }      
        
        if (oldBase != null)
          setSystemProperty("mbs.bundles.base", oldBase);   // restore values
      } catch (Exception ex) {
        ManagerActivator.log.error("[Kitman] An error occurred while analysing a kit.", ex);
        if (oldBase != null)
          setSystemProperty("mbs.bundles.base", oldBase);   // restore values
        if (ex instanceof IOException)
          throw (IOException) ex;
        else {
          IOException toThrow = new IOException(ex.getMessage());
          toThrow.initCause(ex);
          throw toThrow;
        }
      }
    }
	
  return createKitStatus(relativeScriptLoc, bundlesStatus);
  }
  
  /**
   * Matches an LDAP-style filter from a #Bundle-Target header first against the raw system
   * properties, then against parsedProperties so a filter can match one item of a comma-separated
   * value; a syntax error counts as no match.
   */
  boolean checkFilter(String filter){
    try {
      Filter f = bc.createFilter(filter);
      return (f.match((java.util.Dictionary) System.getProperties()) || f.match(parsedProperties));
    } catch (InvalidSyntaxException e){
      return false;
    }
  }
  
  /**
   * Handles one script command. Install commands ("i", "install", "fw.i", "fw.install") are
   * skipped when the target filter fails, then installed or, in analysis mode, recorded in
   * bundlesStatus. "set mbs.bundles.base=" changes the bundles base for later lines, and any other
   * line is run through psInst only when installing, recording kitman.install calls as children.
   */
  protected String processInstallLine(String line, String[] block, String scriptBase, boolean doInstall, HashObjIntS bundlesStatus, Vector bundles, String relativeScriptLoc, boolean repairOption) {
    String mess= "";
    String[] newInfo = new String[]{null, null, null};
    String l = line.toLowerCase().trim();
    // The command name is matched on the lower-cased line, so "INSTALL" works; bundle locations
    // are later taken from the original line to keep their case.
    if(l.startsWith("i ") || l.startsWith("install ") || l.startsWith("fw.i ") || l.startsWith("fw.install ")){
      // bundle installation
      String newStr = l.substring(l.indexOf(' ')+1).trim();
      if ((block[3]!=null)&&!checkFilter(block[3])){
        if (ManagerActivator.log.getDebug())
          ManagerActivator.log.debug( NLS.fmt("No match for {0}", block[3]), null);
        return "";
      }
      
      // With name, vendor and version all set, only the first location is used and is matched by
      // those headers; otherwise every location on the line is matched by location alone.
      if (block[0] != null && block[1] != null && block[2] != null){
        String bundleLoc = getLocationsFromInstallLine(line)[0];
        int indexFound = newStr.indexOf(bundleLoc.toLowerCase());
        // newStr keeps only the option text before the location, e.g. "install -s a/b.jar" gives
        // newStr "-s a/b.jar", the location is found at 3, newStr becomes "-s" and getopts returns
        // OPT_START.
        newStr = indexFound == 0 ? "" : newStr.substring(0, indexFound).trim();
        int opts = getopts(newStr);
        // Only a location with a path separator and no "://" is resolved against the script base;
        // a bare file name is left for KitsDirsList.makeURL.
        if((bundleLoc.indexOf('/') != -1) || (bundleLoc.indexOf('\\') != -1)){
          if(bundleLoc.indexOf("://")==-1)
            bundleLoc = addScriptBasePrefix(scriptBase, bundleLoc);
        }
        bundleLoc = KitsDirsList.makeURL(bundleLoc);
        // With -f the URL's file part is used as the location, e.g. "file:/kits/a.jar" becomes
        // "/kits/a.jar"; a malformed URL is kept unchanged.
        if((opts & OPT_FROM_FILE) == OPT_FROM_FILE) {
          try {
            bundleLoc = new java.net.URL(bundleLoc).getFile();
          } catch (java.net.MalformedURLException e) {}
        }
        
        int res = PackagesManager.checkByNameVendorVersion(block, bundleLoc, bc, bundles, newInfo);
        // A check result of 0 means the bundle is not yet installed; in analysis mode it is
        // recorded as 4, while a result of 1 is recorded as 8 and any other nonzero result as 1.
        if (res == 0) {
          if (doInstall)
            mess += PackagesManager.installBundle(bundleLoc, line, opts, fwAccess, bc, bundles, newInfo);
          else
            bundlesStatus.put(getBundleName(bundleLoc), 4);
        } else {
          if (!doInstall)
            bundlesStatus.put(getBundleName(bundleLoc), (res == 1) ? 8 : 1); //already installed in the fw
          mess += NLS.fmt("<br>Bundle {0}  matches a bundle already installed in the Framework. <br>Bundle installation skipped.", PackagesManager.cleanLoc(bundleLoc));
        }  
      } else {
        //bundle name & ver & vendor is not defined
        // multiple bundles installation
        String[] locs = getLocationsFromInstallLine(line);
        if (locs[0] != null) {
          int indexFound = newStr.indexOf(locs[0]);
          newStr = (indexFound == 0) ? "" : newStr.substring(0, (newStr.indexOf(locs[0].toLowerCase()))).trim();
        } else {
          newStr = "";
        }
        int opts = getopts(newStr);
        // The location array can have trailing null slots, so the loop stops at the first null.
        for(int i=0; i<locs.length && locs[i]!=null; i++){
          String bundleLoc = locs[i];
          if((bundleLoc.indexOf('/') != -1) || (bundleLoc.indexOf('\\') != -1)){
            if(bundleLoc.indexOf("://")==-1)
              bundleLoc = addScriptBasePrefix(scriptBase, bundleLoc);
          }
          bundleLoc = KitsDirsList.makeURL(bundleLoc);
          if((opts & OPT_FROM_FILE) == OPT_FROM_FILE) {
            try {
              bundleLoc = new URL(bundleLoc).getFile();
            } catch (java.net.MalformedURLException e) {}
          }
          boolean res = PackagesManager.checkByLocation(bundleLoc, bc, newInfo);
          
          if (res == false) {
            if (doInstall)
              mess += PackagesManager.installBundle(bundleLoc, line, opts, fwAccess, bc, bundles, newInfo);
            else
              bundlesStatus.put(getBundleName(bundleLoc), 4);
          } else {
            if (!doInstall)
              bundlesStatus.put(getBundleName(bundleLoc), 1);  //already in fw
            mess += NLS.fmt("<br>Bundle {0}  matches a bundle already installed in the Framework. <br>Bundle installation skipped.", PackagesManager.cleanLoc(bundleLoc));
          }
        }
      }
      
      if(repairOption){
        // When the checks found no bundle details, the header block is passed to the repaired
        // script instead.
        if(newInfo[0]==null && newInfo[1]==null && newInfo[2]==null)
          newInfo = block;
        KitsDirsList.processInstallLine(relativeScriptLoc, line, newInfo[0], newInfo[1], newInfo[2]);
      }    
    }else if (l.startsWith("set mbs.bundles.base=")) {
        // The value is taken from the original line to keep its case and resolved against the
        // script base, e.g. "../bundles" under "/kits/scripts/" becomes "/kits/bundles".
        String lineBundlesBase = line.substring("set mbs.bundles.base=".length()).trim();
        lineBundlesBase = addScriptBasePrefix(scriptBase, lineBundlesBase);
        setSystemProperty("mbs.bundles.base", lineBundlesBase);
        if (doInstall && repairOption)
            KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
    } else if(doInstall) {
        
      l = line.trim();
      String relLocInner = null;
      String rli = null;
      if (l.startsWith("kitman.install "))
        rli = l.substring(15).trim();
      else if (l.startsWith("kitman.i "))
        rli = l.substring(9).trim();

      if (rli != null) {
        String[] info = getRelativeLocation(rli);
        if (info != null)
          relLocInner = info[1];
      }

      // The command runs before the child bundles are copied, so the child's archive entry already
      // holds the bundles that command installed.
      psInst.parseCommand(line);
      if (relLocInner != null) {
        Vector innerBundles = (Vector) getBundles(relLocInner).clone();
        // Starts at 1 to skip the child's status string; the clone keeps the child's own vector
        // unchanged.
        for (int i = 1; i < innerBundles.size(); i++)
          bundles.add(innerBundles.get(i));

        Vector cs = (Vector) childrenScripts.get(relativeScriptLoc);
        if (cs == null)
          cs = new Vector(1);

        cs.add(relLocInner);
        childrenScripts.put(relativeScriptLoc, cs);
      }

      if (repairOption)
        KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
    }
    
    return mess;
  }

  /**
   * Resolves a kitman.install argument against listKits: a number is a 1-based index, e.g. "2"
   * gives the second entry; otherwise surrounding quotes are removed and the name is compared
   * case-insensitively, e.g. "\"Demo\"" matches Demo. Returns the {name, script} pair, or null.
   */
  private String[] getRelativeLocation(String param) {
    Vector allKits = null;
    try {
      allKits = listKits();
    } catch (IOException ioException) {
      return null;
    }

    try {
      int num = Integer.parseInt(param);

        if ((num > 0) && (num <= allKits.size()))
        return (String[])allKits.get(num - 1);
    } catch (Exception e) {
    }

    if ((param.length() > 1) && (param.charAt(0) == '"')) {
      param = param.substring(1);
    }

    if ((param.length() > 1) && (param.charAt(param.length() - 1) == '"')) {
      param = param.substring(0, param.length() - 1);
    }

    for (int i = 0; (allKits != null) && (i < allKits.size()); i++) {
      String[] info = (String[])allKits.get(i);
      if ((info.length > 1) && (param.equalsIgnoreCase(info[0]))) {
        return info;
      }
    }

    return null;
  }

  protected static String readTextFile(URL url) throws IOException
  {
    if(url == null)
      throw new IOException( NLS.fmt("The location of the install script is invalid. Details:The URL {0}  is not accessible or doesn't exist.", url) );

    InputStream inputstream = url.openStream();
    return readTextFile(inputstream);
  }
      
  protected static String readTextFile(String externalFileLoc) throws IOException
  {
    return readTextFile(getExecInputStream(externalFileLoc)); 
  }
  
  /**
   * Reads the stream fully in 1024-byte chunks and closes it on both the normal and the error
   * path; bytes are decoded with the platform default charset.
   */
  protected static String readTextFile(InputStream inputstream) throws IOException
  {
    if(inputstream == null)
      throw new IOException("The location of the install script is invalid. Details:The location is not accessible or doesn't exist.");

    java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
    byte buffer[] = new byte[1024];
    try
    {
      do
      {
        int count = inputstream.read(buffer);
        if(count != -1)
          content.write(buffer, 0, count);
        else
          break;
      } while(true);
      inputstream.close();
    } catch (IOException ex) {
      try { inputstream.close(); } catch (IOException e) {}

      throw ex;
    }
    
    return new String(content.toByteArray());
  }
  
  protected void setParserService(com.zalnoren.util.parser.ParserService ps){
    this.ps = ps;
  }
  
  protected void unsetParserService(){
    ps = null;
  }
  
  /**
   * Joins a relative location to a base path, converting both kinds of slash to
   * File.separatorChar; locations containing ':' are returned unchanged. Leading "./" pieces are
   * dropped and each leading "../" removes one directory from the base. Example with '/' as
   * separator: prefix "file:/opt/kits/scripts/" and "../bundles/a.jar" give
   * "file:/opt/kits/bundles/a.jar".
   */
  protected  String addScriptBasePrefix(String prefix, String locString) throws IllegalArgumentException {
    if((locString == null) || (locString.length() <= 0))
      return locString;

    if(locString.indexOf(':') != -1)
      return locString;            // already absolute, e.g. "C:" or "http://"
    else {
      int indOfCleanLoc = 0;
      int numOfLevelsBack = 0;
      StringBuffer loc = new StringBuffer(locString);
      int locLength = loc.length();
      
      for(int i = 0 ; i < locLength ; i++) {
        if((loc.charAt(i) == '\\') || (loc.charAt(i) == '/') )
          loc.setCharAt(i, File.separatorChar);
      }
              
      StringBuffer prefixBuffer = new StringBuffer(prefix);
      for(int i = 0 ; i < prefixBuffer.length() ; i++) {
        if((prefixBuffer.charAt(i) == '\\') || (prefixBuffer.charAt(i) == '/') )
          prefixBuffer.setCharAt(i, File.separatorChar);
      }

      prefix = prefixBuffer.toString();

      // A leading "../../../" (9 characters) is cut off without going up any levels, so
      // "../../../x.jar" is treated as "x.jar".
      if(startsWith(loc, ".." + File.separatorChar + ".." + File.separatorChar + ".." + File.separatorChar)){
        loc.reverse();
        loc.setLength(locLength - 9);
        loc.reverse();
        locLength = loc.length();
      }
      
      while((indOfCleanLoc < locLength) && (loc.charAt(indOfCleanLoc) == '.')) {
        if((indOfCleanLoc + 1 < locLength) && (loc.charAt(indOfCleanLoc) == '.') && 
           (loc.charAt(indOfCleanLoc + 1) == File.separatorChar)) {
            indOfCleanLoc += 2;
        }
        
        else if((indOfCleanLoc + 2 < locLength) && (loc.charAt(indOfCleanLoc) == '.') && 
           (loc.charAt(indOfCleanLoc + 1) == '.') && (loc.charAt(indOfCleanLoc + 2) == File.separatorChar)) {
            indOfCleanLoc += 3;
            numOfLevelsBack += 1;
        }
        
        else
          break;
      }
      
      if(indOfCleanLoc != 0) {
        loc.reverse();
        loc.setLength(locLength - indOfCleanLoc);
        loc.reverse();
      }

      int index = prefix.indexOf("" + File.separatorChar + File.separatorChar);
      String intPrefix = prefix.substring(0);
      if(index != -1)
        intPrefix = prefix.substring(index+2);

      if( numOfLevelsBack > 0 ) {
        // Starts at the prefix's trailing separator; each level finds the separator before it,
        // e.g. "/opt/kits/scripts/" back one level keeps "/opt/kits/". Too many levels throws
        // IllegalArgumentException.
        int indOfSlash = intPrefix.length() - 1;
        while(numOfLevelsBack > 0) {
          int sl = intPrefix.lastIndexOf(File.separatorChar, indOfSlash - 1);
          if(sl == -1)
            throw new IllegalArgumentException(NLS.fmt("Illegal value of the mbs.script.base system property : not enough levels available to go back while parsing the location", locString));
          else {
            indOfSlash = sl;
            numOfLevelsBack -= 1;
          }
        }
        intPrefix = intPrefix.substring(0, indOfSlash + 1);
      }

      String ret = "";
      if(index != -1) {
        ret = prefix.substring(0, index+2);
      }

      return ret + intPrefix + loc.toString();
    }
  }
  
  protected final static boolean startsWith(StringBuffer s, String start) {
    int l = start.length();
    if(s.length() < l)
      return false;
    for(int i=0; i<l; i++) {
      if(s.charAt(i) != start.charAt(i))
        return false;
    }
    return true;
  }
  
  public String uninstallList(long[] ids) throws IOException {
    return PackagesManager.uninstallAllBundles(ids, bc);
  }
  
  /**
   * Returns the location from its last slash or backslash, including that separator, e.g.
   * "file:/a/b.jar" gives "/b.jar"; with no separator the whole string is returned.
   */
  private final static String getBundleName(String loc) {
    try {
      int ind1 = loc.lastIndexOf('/');
      int ind2 = loc.lastIndexOf('\\');
      return loc.substring( ind1 > -1 ? (ind1 > ind2 ? ind1 : ind2) : 0);
    } catch (Exception ex) {
      return "unknown";
    }
  }
  
  /**
   * Gives status 4 when the archive has no entries for the script, else 2 when element 0 is the
   * errors marker and 1 otherwise, together with the per-bundle map from analysis.
   */
  private KitStatus createKitStatus(String relativeScriptLoc, HashObjIntS bundlesStatus ){
    Vector bundlesArchive = getBundles(relativeScriptLoc);
    if (!scriptExistsInArchive(relativeScriptLoc) || bundlesArchive == null || bundlesArchive.size() <= 0)
      return new KitStatus(4, null);      //no bundles from this script in the archive

    int status = INSTALLATION_WITH_ERRORS.equals( bundlesArchive.elementAt(0) ) ? 2 : 1;
    return new KitStatus(status, bundlesStatus);
  }
  
  /**
   * Null names or values are ignored, so a property is never cleared through this helper.
   */
  private static void setSystemProperty(String prop, String value) {
    if (prop != null && value != null){
      java.util.Properties p = System.getProperties();
      p.put(prop, value);
      System.setProperties(p);
    }
  }
  
  /**
   * http, ftp and file URLs are opened directly; any other location is prefixed with mbs.exec.base
   * (default "../../pscripts/"), e.g. "kits.txt" becomes "../../pscripts/kits.txt", then opened as
   * a URL or as a local file. Errors other than IOException are wrapped in IOException.
   */
  private static InputStream getExecInputStream(String location) throws IOException {
    InputStream inputstream;
    
    try {
      if ((location.startsWith("http://")) || (location.startsWith("ftp://")) || (location.startsWith("file:/")) )
        inputstream = new java.net.URL(location).openStream();
      else {
        String execBase = System.getProperty("mbs.exec.base", "../../pscripts/");
        String fileLocation = location;
        if (execBase != null)
          fileLocation = execBase + fileLocation;
              
        if ((fileLocation.startsWith("http://")) || (fileLocation.startsWith("ftp://")) || (fileLocation.startsWith("file:/")))
          inputstream = new java.net.URL(fileLocation).openStream();
        else {
          Class fisClass = Class.forName("java.io.FileInputStream");
          Class[] argTypes = new Class[] { String.class };
          Constructor fisConstructor = fisClass.getConstructor(argTypes);
          inputstream = (InputStream) fisConstructor.newInstance(new Object[] { fileLocation });
        }
      }
    } catch (IOException e) {
      throw e;      // rethrow I/O errors as they are
    } catch (Throwable ex) {
      throw new IOException(NLS.fmt("Could not read the list of kits. Details:{0}", ex));
    }
    
    return inputstream;
  }

  /**
   * The parser instance is released and PackageAdmin ungotten only when a PackageAdmin reference
   * was obtained at construction.
   */
  public void stopService()
  {
    KitsDirsList.destroy();
    if (pAdminRef != null) {
      if (psInst != null){
        psInst.release();
        psInst = null;
      }
      bc.ungetService(pAdminRef);
    }
    if (dataStore != null)
      dataStore.close();
  }

  /**
   * Returns the non-option words after the command name, in a String array sized by the number of
   * spaces, so unused slots stay null. E.g. "install -s a.jar b.jar" has 3 spaces and gives
   * {"a.jar", "b.jar", null}; words starting with '-' are skipped, and a line without spaces gives
   * an empty array.
   */
  private final static String[] getLocationsFromInstallLine(String line){
    try {
      int length = line.length();
      int count = 0;
      for (int i = 0; i < length; i++) {
        if (line.charAt(i) == ' ')
          count++;
      }

      String[] answer = new String[count];
      if (line.indexOf(' ') == -1)
        return (new String[0]);

      int pos = 0;
      int indexInAnswer = 0;
      while (line.charAt(pos) == ' ') pos++;  // skip spaces
      while (line.charAt(pos) != ' ') pos++;  // pass the command name
      while (line.charAt(pos) == ' ') pos++;
      while (pos < length) {
        if (line.charAt(pos) == '-'){  // parameter(s)
          while (pos < length && line.charAt(pos) != ' ') pos++;
          while (pos < length && line.charAt(pos) == ' ') pos++;
          continue;
        }
        
        int beginFound = pos;
        while (pos < length && line.charAt(pos) != ' ') pos++;
        answer[indexInAnswer++] = line.substring(beginFound, pos);
        while (pos < length && line.charAt(pos) == ' ') pos++;
      }

      return answer;
    } catch (Exception ex) {
      return (new String[0]);
    }
  }

  /**
   * Flags are found by substring search in the option text, in either case; -l also sets
   * OPT_START, so "-l" gives 5.
   */
  private int getopts(String options)
  {
    int flags = 0;
    if ((options.indexOf("-s") != -1) || (options.indexOf("-S") != -1)){
      flags |= OPT_START;
    }

    if ((options.indexOf("-f") != -1) || (options.indexOf("-F") != -1)){
      flags |= OPT_FROM_FILE;
    }

    if ((options.indexOf("-l") != -1) || (options.indexOf("-L") != -1)){
      flags |= OPT_LAZY;
      flags |= OPT_START;
    }

    return flags;
  }
  
  /**
   * Takes a fresh parser instance and runs "exec <script>", adding "&" unless the
   * mbs.kitman.startup.nobkgrd system property is "true".
   */
  public void execStartupScript(String script) throws IOException {
    if (ps == null)
      throw new IOException("[Kitman] ParserService not available");
    psInst = ps.getInstance();
    // runs in the background unless mbs.kitman.startup.nobkgrd is set
    psInst.parseCommand("exec " + script + (java.lang.Boolean.getBoolean("mbs.kitman.startup.nobkgrd") ? "" : "&"));
  }
}
