/*
 * Applies auto-configuration resources of a deployment package to ConfigurationAdmin, in the
 * two-phase style of a Deployment Admin resource processor. begin stores the session and loads
 * from a custom DB the PIDs that each resource of the package produced earlier. process parses a
 * resource into object class definitions, turns their attributes into typed property tables and
 * stages one ConfigObject per PID, while dropped and dropAllResources stage removals. commit
 * applies removals first, then updates the staged configurations and writes the resource-to-PID
 * records and the alias keys of factory configurations back to the DB; rollback calls
 * deleteConfiguration on staged additions, and both end in release0, which resets the session
 * state. When the activator's security flag is set, DB and metadata work runs inside
 * doPrivileged(this), with lock() passing the command and its arguments to run() through shared
 * fields.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.config;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.welnetra.services.metatype.Attribute;
import org.welnetra.services.metatype.DesignateObject;
import org.welnetra.services.metatype.ObjectClassCreator;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.welnetra.services.metatype.Util;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPermission;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.deploymentadmin.spi.DeploymentSession;
import org.osgi.service.deploymentadmin.spi.ResourceProcessor;
import org.osgi.service.deploymentadmin.spi.ResourceProcessorException;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This implementation of the ResourceProcessor provides auto configuration of
 * bundles. When used, it results in an update in ConfigurationAdmin that must
 * be reflected in a call to Configuration.update(Dictionary) on the
 * ConfigurationAdmin service.
 */
public class ConfigResourceProcessorImpl implements ResourceProcessor, PrivilegedExceptionAction {
   /**
    * Name handed to DBManager.getCustomDB; all persisted records of this processor live in that
    * one DB.
    */
   private static final String DB_NAME = "AutoConfigProcessor";
   /**
    * First path segment of the alias records, stored as [ALIAS2PID, dpName,
    * alias=realPid=factoryPid], next to the resource records stored as [dpName, resource, PID].
    */
   private static final String TAG_REAL_PIDS = "ALIAS2PID";

   private ServiceTracker confAdminTracker = null;
   
   private ServiceTracker dbManagerTracker = null;
   
   private ServiceTracker ocCreatorTracker = null;
   
   /**
    * When non-null, process demands ConfigurationPermission("*", CONFIGURE) from the caller's
    * access control context before doing any work.
    */
   private PermissionAdmin pa = null;
   
   /**
    * Set by begin and cleared by release0; checkDeploymentSession rejects process, dropped and
    * dropAllResources while it is null, and the DP-name helpers dereference it.
    */
   private DeploymentSession dpSession = null;
   
   /*
    * the OCDs
    */
   private Hashtable currentConfigs = null;
   
   /*
    * the configs to be added
    */
   private Hashtable configsToBeAdded = null;
   
   /*
    * the configs to be deleted
    */
   private Vector configsToBeDeleted = null;

   /**
    * Maps an alias key (alias=realPid=factoryPid) to its real PID. It stays null until
    * loadRealPIDs runs for the session, and release0 resets it to null so the next session reloads
    * it from the DB.
    */
   private Hashtable keyToRealPID = null;
   /**
    * Maps the same alias keys as keyToRealPID to the alias from the metadata; both tables are
    * filled together so their key sets match.
    */
   private Hashtable keyToMappedPID = null;   

   /**
    * @param confAdminTracker
    *            The ServiceTracker to get the ConfigAdmin service.
    * @param dbManagerTracker
    *            The ServiceTracker to get the DBManager service.
    * @param ocCreatorTracker
    *            The ServiceTracker to get the OCCreator service.
    * @param pa
    *            The PermissionAdmin service.
    */
   public ConfigResourceProcessorImpl(ServiceTracker confAdminTracker,ServiceTracker dbManagerTracker,ServiceTracker ocCreatorTracker,PermissionAdmin pa) {
      this.confAdminTracker = confAdminTracker;
      this.dbManagerTracker = dbManagerTracker;
      this.ocCreatorTracker = ocCreatorTracker;
      this.pa = pa;

      // The three collections are created once here; release0 only empties them, and only
      // release() sets them to null.
      this.currentConfigs = new Hashtable(3);
      this.configsToBeAdded = new Hashtable(3);
      this.configsToBeDeleted = new Vector();
   }

   /**
    * Called in order for a ResourceProcessor to release all allocated resources.
    * A ResourceProcessor can be called to release all resources when it is
    * stopped or when the framework itself is being shut down.
    */
   public void release() {
      if (ActivatorConfigProcessor.LOG_DEBUG) ActivatorConfigProcessor.debug("---> [release]",null);
      // Passing null skips the DB pruning in cleanDB0; after this method the collections and
      // service trackers are null.
      release0(null);
      this.configsToBeDeleted = null;
      this.configsToBeAdded = null;
      this.currentConfigs = null;
      this.ocCreatorTracker = null;
      this.dbManagerTracker = null;
      this.confAdminTracker = null;
   }

   /**
    * Ends a session: with a DP name it first prunes empty DB nodes, then drops the alias tables
    * (so the next factory lookup reloads them), empties the staging collections and clears the
    * session.
    */
   private void release0(final String dpName) {
      if (null != dpName) {
         cleanDB0(dpName);
      }
      this.keyToRealPID = null;
      this.keyToMappedPID = null;
      this.configsToBeDeleted.removeAllElements();
      this.configsToBeAdded.clear();
      this.currentConfigs.clear();
      this.dpSession = null;
   }

   /**
    * Deletes the [dpName] node when no resource records remain under it, and the [ALIAS2PID,
    * dpName] node when no alias keys remain. IOExceptions are logged and not rethrown, so commit
    * still completes; a missing DB makes this a no-op.
    */
   private void cleanDB0(final String dpName) {
      try {
         final DB db = getDB();
         if (null == db) return;
         // find number of resources for the given deployment package
         String[] dpDBPath = new String[] { dpName };
         String[] resourceNames = db.list(dpDBPath, (byte) 2);
         if (resourceNames.length == 0) {
            db.delete(dpDBPath);
         }
         // find number of configurations for the given deployment package
         String[] dpAliasToPidDBPath = new String[] { TAG_REAL_PIDS, dpName };
         final String[] dpAliases = db.list(dpAliasToPidDBPath, (byte) 2);
         if (dpAliases.length == 0) {
            db.delete(dpAliasToPidDBPath);
         }
      } catch (IOException ioe) {
         ActivatorConfigProcessor.error(NLS.fmt("DB clean failed for Deployment Package: {0}", dpName), ioe);
      }
   }
   
   //This method is used to check the deloyment package
   private void checkDeploymentSession() throws ResourceProcessorException {
      // Fails with a ResourceProcessorException when begin has not run yet or release0 has already
      // cleared the session.
      if (dpSession == null){
         resourceError("The Deployment Session is null",null);
      }
   }

   /**
    * The name checks only pick the log message: an empty source name means uninstall, two
    * non-empty names mean update, and anything else is treated as install.
    */
   public void begin(DeploymentSession session) {
      final String srcName = session.getSourceDeploymentPackage().getName();
      final String dstName = session.getTargetDeploymentPackage().getName();
      if ((srcName == null) || (srcName.length() <= 0)) {
         if (ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.info(NLS.fmt("Uninstalling '{0}' which contains auto " + "configuration", dstName));
      } else if ((dstName != null) && (dstName.length() > 0)) {
         // update
         if (ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.info(NLS.fmt("Updating '{0}' which contains auto " + "configuration", srcName));
      } else { // install
         if (ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.info(NLS.fmt("Installing '{0}' which contains auto " + "configuration", srcName));
      }

      if (ActivatorConfigProcessor.LOG_DEBUG) {
         ActivatorConfigProcessor.debug("---> [begin] dpSession=" + session,null);
         ActivatorConfigProcessor.debug(
               "             sourceDP='" + srcName + "', ver=" + session.getSourceDeploymentPackage().getVersion(), null);
         ActivatorConfigProcessor.debug(
               "             targetDP='" + dstName + "', ver=" + session.getTargetDeploymentPackage().getVersion(), null);
      }

      // The session must be stored before loadConfiguration, because getSourceDpName reads it to
      // choose the DB node to load.
      dpSession = session;
      loadConfiguration();
   }

   public void process(String resId,InputStream stream) throws ResourceProcessorException {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [process] resId=" + resId + ", dpSession=" + dpSession,null);
      checkDeploymentSession();
      // A failed check throws the AccessControlException from checkPermission directly; it is not
      // converted into a ResourceProcessorException.
      if (pa != null) {
         final AccessControlContext context = AccessController.getContext();
         if (context != null) {
            ConfigurationPermission cp = new ConfigurationPermission("*", ConfigurationPermission.CONFIGURE);
            context.checkPermission(cp);
         }
      }
      if (ActivatorConfigProcessor.security) {
         try {
            // lock() reserves the shared fields resId, stream and type; run() copies them and
            // unlocks before parsing, so they are only held for the hand-off.
            lock(CMD_PROCESS_META_DATA);
            this.resId = resId;
            this.stream = stream;
            // doPrivileged calls this.run(); checked exceptions thrown by processMetaData arrive
            // wrapped in PrivilegedActionException and are unwrapped here into a
            // ResourceProcessorException.
            AccessController.doPrivileged(this);
         } catch (final PrivilegedActionException ex) {
            resourceError(ex.getException().toString(), ex.getException());
         }
      } else {
         try {
            // Every Throwable from parsing, including runtime exceptions, becomes a
            // ResourceProcessorException, so Deployment Admin sees a single failure type.
            processMetaData(resId,stream);
         } catch (final Throwable ex) {
            resourceError(ex.toString(), ex);
         }
      }
   }

   /**
    * Stages one ConfigObject per OCD in the resource. An optional designate is skipped when its
    * bundle tag is missing, its data is invalid, its bundle is not in the package or its
    * configuration cannot be obtained; a non-optional one throws instead, leaving the entries
    * staged so far in configsToBeAdded.
    */
   private void processMetaData(final String resId,InputStream stream) throws Exception {
      final ConfigurationAdmin configAdmin = getConfigAdmin();
      if (configAdmin == null)
         throw new Exception("ConfigurationAdmin service is not available!");
      final ObjectClassCreator oCCreator = getObjectClassCreator();
      if (oCCreator == null)
         throw new Exception("ObjectClassCreator service is not available!");
      
      // The result maps each designate PID (or alias, for factory designates) to its
      // ObjectClassDefinitionEx; a null or empty table aborts the whole resource.
      final Hashtable ocds = oCCreator.createAutoconfOCDs(stream);
      if (ActivatorConfigProcessor.DEBUG_LEVEL > 9 && ActivatorConfigProcessor.LOG_DEBUG) 
         ActivatorConfigProcessor.debug("---> [processMetaData] OCDs=" + ocds,null);
      if (ocds == null || ocds.size() == 0)
         throw new Exception(NLS.fmt("There are no OCDs for resource ID {0}",resId));
      final Enumeration ocdKeys = ocds.keys();
      while (ocdKeys.hasMoreElements()){
         final String pid = (String) ocdKeys.nextElement();
         final ObjectClassDefinitionEx ocd = (ObjectClassDefinitionEx)ocds.get(pid);
            final DesignateObject dObj = ocd.getObject();
            final String bundleName = dObj.bundle;
            if (ActivatorConfigProcessor.LOG_DEBUG){
               ActivatorConfigProcessor.debug("---> [processMetaData] PID="+pid+", factoryPID="+dObj.factoryPid, null);
               ActivatorConfigProcessor.debug("---> [processMetaData] bundleName="+bundleName+", optional="+dObj.optional+", merge="+dObj.merge, null);
               if (ActivatorConfigProcessor.DEBUG_LEVEL > 9)
                  ActivatorConfigProcessor.debug("---> [processMetaData] OCD="+ocd,null);
            }
            
            if (bundleName == null){
               if (dObj.optional)
                  continue;
               else
                  throw new Exception(NLS.fmt("Bundle tag is required, but is missing for PID {0}",pid));
            }
            
            Hashtable values = null;
            try {
               // getData throws on unknown attribute references, missing defaults, wrong
               // cardinality or a value that does not fit the declared size.
               values = getData(ocd);
            } catch (Exception ex){
               if (dObj.optional)
                  continue;
               else 
                  throw ex;
            }
            
            if (ActivatorConfigProcessor.LOG_DEBUG)
               ActivatorConfigProcessor.debug("---> [processMetaData] original values="+values,null);
            
            Configuration config = null;
            if (dObj.factoryPid == null){
               // Non-factory configurations may only target a bundle of the source package;
               // searchForBundle strips the location-like name down to a symbolic name first.
               if (!searchForBundle(bundleName)){
                  if (dObj.optional)
                     continue;
                  else
                     throw new Exception("Only bundles in this Deployment Package can be configured");
               }
               try {
                  // Binding the configuration to bundleName as its location ties it to that
                  // bundle.
                  config = configAdmin.getConfiguration(pid, bundleName);
                  if (ActivatorConfigProcessor.LOG_DEBUG)
                     ActivatorConfigProcessor.info(NLS.fmt("Configuration with PID '{0}' for bundle '{1}' has been created",config.getPid(),bundleName));
               } catch (Throwable ioe) {
                  if (dObj.optional)
                     continue;
                  else
                     throw new Exception(NLS.fmt("Cannot get configuration for bundle {0}",bundleName));
               }
            } else { // non-null factory PID
               // The alias tables are loaded lazily, once per session, from the source package's
               // DB node; loadRealPIDs always leaves both tables non-null, so the puts below work
               // even if the DB read failed.
               if (null == this.keyToRealPID ) {
                  loadRealPIDs(this.dpSession.getSourceDeploymentPackage().getName());
               }
               // Reuses the real PID produced for the same alias and factory PID in an earlier
               // session; if there is none, or ConfigurationAdmin no longer holds that
               // configuration, a new factory configuration is created.
               String realPid = getRealPidMapping(pid, dObj.factoryPid);
               if (realPid != null)
                  config = getConfiguration(realPid, dObj.factoryPid, configAdmin);

               if (config == null){ // getConfiguration fails to find the configuration object
                  // For example alias p1 with factory PID fac yields a new PID such as fac-1, and
                  // both tables get the key p1=fac-1=fac, which saveRealPIDs persists on commit.
                  config = configAdmin.createFactoryConfiguration(dObj.factoryPid, null);
                  realPid = config.getPid();
                  String aliasKey = getAliasKey(pid, realPid, dObj.factoryPid);
                  this.keyToRealPID.put(aliasKey, realPid);
                  this.keyToMappedPID.put(aliasKey, pid);
               }
               if (ActivatorConfigProcessor.LOG_DEBUG){
                  ActivatorConfigProcessor.info(NLS.fmt("Factory configuration with PID '{0}', alias '{1}', factory PID '{2}' has been created",config.getPid(),pid,dObj.factoryPid));
               }
            }

            // Merging keeps every new value and only fills in keys the new values lack: old {a=1,
            // b=2} merged with new {a=5} gives {a=5, b=2}.
            if (dObj.merge){
               final Dictionary oldProps = config.getProperties();
               if (oldProps != null){
                  Enumeration en = oldProps.keys();
                  if (en != null){
                     while (en.hasMoreElements()){
                        final String propName = (String) en.nextElement();
                        final Object propValue = oldProps.get(propName);
                        if (!values.containsKey(propName))
                           values.put(propName, propValue);
                     }
                  }
               }
               if (ActivatorConfigProcessor.LOG_DEBUG)
                  ActivatorConfigProcessor.debug("---> [processMetaData] merged values="+values,null);
            }

            final ConfigObject configObject = new ConfigObject(resId,this.dpSession.getSourceDeploymentPackage().getName(),config,values);
            // Staged by PID in a Hashtable, so a later OCD that resolves to the same PID in this
            // session replaces the earlier entry.
            configsToBeAdded.put(configObject.getPid(),configObject);
      }
   }
   
   /**
    * Builds the property table for one OCD in two passes. The first collects raw values: the
    * defaults of every attribute definition when the designate lists no attributes, otherwise each
    * listed attribute's content or its default. The second converts the raw Strings into typed
    * objects, a Vector or an array according to the cardinality of each definition.
    */
   private Hashtable getData(ObjectClassDefinitionEx ocd) throws Exception {

      final AttributeDefinition[] ads = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
      final DesignateObject dObj = ocd.getObject();

      if (ActivatorConfigProcessor.LOG_DEBUG && ActivatorConfigProcessor.DEBUG_LEVEL > 9)
         ActivatorConfigProcessor.debug("---> [getData] dObj="+dObj+", dObj.attributes="+dObj.attributes,null);
      
      // Index from attribute definition ID to definition; it validates attribute references and
      // supplies type and cardinality in the conversion pass.
      Hashtable types = new Hashtable();
      for (int i = 0;i < ads.length;i++) {
         types.put(ads[i].getID(),ads[i]);
      }
      
      Hashtable values = new Hashtable();

      if ((dObj.attributes == null) || (dObj.attributes.isEmpty())) {
         /*
          * use the defaults, fill the values Hashtable with the default
          * values
          */
         for (int i = 0;i < ads.length;i++) {
            if (ActivatorConfigProcessor.LOG_DEBUG && ActivatorConfigProcessor.DEBUG_LEVEL > 9) 
               ActivatorConfigProcessor.debug("---> [getData] ADs["+i+"].getDefaultValue="+ads[i].getDefaultValue(),null);
            addDefaultValues( values,ads[i]);
         }
      } else {
         int size = dObj.attributes.size();
         for (int i = 0;i < size;i++) {
            final Attribute attribute = (Attribute)dObj.attributes.get(i);
            if (!types.containsKey(attribute.adref))
               throw new Exception(NLS.fmt("Attribute '{0}' has no attribute definition in '{1}'",attribute.adref,ocd.getID()));
            
            final AttributeDefinition ad = (AttributeDefinition) types.get(attribute.adref);
            
            // A cardinality of 0 means a single value, so content given as anything but a String
            // (for example a Vector from a multi-valued element) is rejected.
            if (attribute.content != null){
               // check cardinality and number of strings
               if (ad.getCardinality() == 0 && !(attribute.content instanceof String))
                  throw new IllegalArgumentException(NLS.fmt("The cardinality 0 requires single value! The attribute's reference is: {0}",attribute.adref));
               values.put(attribute.adref,attribute.content);
            } else {
               // add the default value
               addDefaultValues( values,ad);
            }
         }
      }

      // make Objects of the values
      final Enumeration valuesKeys = values.keys();
      while (valuesKeys.hasMoreElements()){
         final Object curValKey = valuesKeys.nextElement();
         // Every key in values is either a definition ID or an adref checked against types above,
         // so this lookup always finds a definition.
         final AttributeDefinition ad = (AttributeDefinition) types.get(curValKey);
         
         if (ActivatorConfigProcessor.LOG_DEBUG && ActivatorConfigProcessor.DEBUG_LEVEL > 9) 
            ActivatorConfigProcessor.debug("---> [getData] AD="+ad,null);
         
         // convert all strings in the Vector to Objects of the
         // corresponding type
         Vector vec = null;
         final int type = ad.getType();

         // For cardinality 0 the stored value is a String at this point, whether it came from
         // content (checked above) or from defaultValue[0] in addDefaultValues.
         if (ad.getCardinality() == 0){
            final String strValue = (String)values.get(curValKey);
            values.put(curValKey,Util.makeObject(strValue,type));
            continue;
         } 
         
         final Object val = values.get(curValKey);
         // A single String is split on commas: "1,2,3" gives ["1","2","3"]. StringTokenizer skips
         // empty tokens, so "1,,2" gives two elements, and spaces around values are kept.
         if (val instanceof String){
            // do the tokenizing
            vec = new Vector(5);
            StringTokenizer tokenizer = new StringTokenizer((String) val,",",false);
            while (tokenizer.hasMoreElements())
               vec.add(tokenizer.nextToken());
            values.put(curValKey,vec);
         } else {
            // Non-String content is expected to be a Vector of Strings, which is what toVector
            // builds for defaults.
            vec = (Vector) values.get(curValKey);
         }
         
         // convert to Objects
         for (int i = 0;i < vec.size();i++){
            String strValue = (String)vec.elementAt(i);
            // setElementAt replaces elements of the Vector that is already stored in values, so a
            // Vector-valued property needs no further put.
            vec.setElementAt(Util.makeObject(strValue,type),i);
         }
         
         // do we have a limited vector or array?
         if (ad.getCardinality() < 0){
            // Negative cardinality keeps the property as a Vector; Integer.MIN_VALUE means
            // unbounded, otherwise at most -cardinality elements are allowed, e.g. cardinality -2
            // with "a,b,c" fails because 3 > 2.
            if (ad.getCardinality() == Integer.MIN_VALUE)
               continue;
            // Negating is safe here because Integer.MIN_VALUE, the only value whose negation
            // overflows, was handled just above.
            final int maxSize = -ad.getCardinality();
            if (vec.size() > maxSize)
               throw new Exception(NLS.fmt("Attribute vector '{0}'.{1} has a maximum size of {2}",ocd.getID(),ad.getID(),Integer.toString(maxSize)));
         } else {
            // check maximum array size
            if ((ad.getCardinality() != Integer.MAX_VALUE) && vec.size() > ad.getCardinality()){
               if (vec.size() > ad.getCardinality())
                  throw new Exception(NLS.fmt("Attribute array '{0}'. {1} has a maximum size of {2}",ocd.getID(),ad.getID(), Integer.toString(ad.getCardinality())));
            }
            // convert the vector to the corresponding primitive array
            Object primitiveArray = null;
            // Positive cardinality turns the Vector into an array: cardinality 3, type INTEGER and
            // content "1,2,3" give int[]{1,2,3}. The casts require Util.makeObject to return the
            // wrapper class matching each type.
            switch (ad.getType()){
               case AttributeDefinition .STRING : {
                  final String[] stra = new String[ vec.size() ];
                  vec.copyInto(stra);
                  primitiveArray = stra;
                  }
               break;
               case AttributeDefinition .LONG   : {
                  final long[] la = new long[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     la[i] = ((Long)vec.elementAt(i)).longValue();
                  primitiveArray = la;
                  }  
               break;
               case AttributeDefinition .INTEGER: {
                  final int[] ia = new int[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     ia[i] = ((Integer)vec.elementAt(i)).intValue();
                  primitiveArray = ia;
                  }   
               break;
               case AttributeDefinition .SHORT  : {
                  final short[] sa = new short[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     sa[i] = ((Short)vec.elementAt(i)).shortValue();

                  primitiveArray = sa;
                  }     
               break;
               case AttributeDefinition .CHARACTER: {
                  final char[] ca = new char[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     ca[i] = ((Character)vec.elementAt(i)).charValue();
                  
                  primitiveArray = ca;
               }  
               break;
               case AttributeDefinition .BYTE   : {
                  final byte[] bya = new byte[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     bya[i] = ((Byte)vec.elementAt(i)).byteValue();
                  primitiveArray = bya;
                  }    
               break;
               case AttributeDefinition .DOUBLE : {
                  final double[] da = new double[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     da[i] = ((Double)vec.elementAt(i)).doubleValue();
                  primitiveArray = da;
                  }   
               break;
               case AttributeDefinition .FLOAT  : {
                  final float[] fa = new float[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     fa[i] = ((Float)vec.elementAt(i)).floatValue();
                  primitiveArray = fa;
                  }  
               break;
               case AttributeDefinition .BOOLEAN: {
                  final boolean[] ba = new boolean[vec.size()];
                  for ( int i = 0; i < vec.size(); i++ )
                     ba[i] = ((Boolean)vec.elementAt(i)).booleanValue();
                  primitiveArray = ba;
                }    
               break;
               // Types outside the listed ones abort the OCD, so such attributes can only be used
               // with cardinality 0 or as Vectors.
               default : throw new Exception(NLS.fmt("No such attribute type '{0}'",Integer.toString(ad.getType())));
            }
            // Replacing the value of an existing key does not change the key set being enumerated.
            values.put(curValKey,primitiveArray); // store the primitive array in the configuration object
         }
      } // for values
      return values;
   }
   
   /**
    * Reduces a bundle reference to a symbolic name and checks that the source package contains a
    * bundle of that name: "loc:my.bundle-1.0.jar" becomes "my.bundle", and "my.bundle.jar" also
    * becomes "my.bundle".
    */
   private boolean searchForBundle(String bundleName) {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [searchForBundle] bundleName="+bundleName,null);
      // Without a ':' indexOf returns -1, so beginIndex becomes 0 and the whole name is kept.
      int beginIndex = bundleName.indexOf(':') + 1;
      if (beginIndex == -1)
         beginIndex = 0;
      
      bundleName = bundleName.substring(beginIndex);      
      // The cut is made at the first '-' if there is one, otherwise at ".jar"; if neither occurs
      // the name is used unchanged.
      int endindex = bundleName.indexOf('-');
      if (endindex == -1)
         endindex = bundleName.indexOf(".jar");
      if (endindex != -1)
         bundleName = bundleName.substring(0,endindex);
      
      DeploymentPackage dp = this.dpSession.getSourceDeploymentPackage();
      return (dp.getBundle(bundleName) != null);
   }

   /**
    * Looks up the PIDs recorded for the resource under the target package's name and stages their
    * loaded ConfigObjects for deletion. Any PID missing from currentConfigs aborts with an error;
    * when getPIDs returns null (no DB or a DB failure) nothing is staged.
    */
   public void dropped(String resource) throws ResourceProcessorException {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [dropped] resource="+resource,null);

      checkDeploymentSession();

      final String[] pids = getPIDs(this.dpSession.getTargetDeploymentPackage().getName(),resource);
      if (pids != null){
         for (int i = 0;i < pids.length;i++){
            final ConfigObject configObject = (ConfigObject)
               currentConfigs.get(pids[i]);
            if (configObject != null){
               // if a ConfigObject with the current PID already exists
               // remove it
               configsToBeDeleted.addElement(configObject);
               if (ActivatorConfigProcessor.LOG_DEBUG)
                  ActivatorConfigProcessor.debug("---> [dropped] resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
            } else {
               resourceError(NLS.fmt("Configuration with PID '{0}' for the resource '{1}' was not found!",pids[i],resource),null);
            }
         }
      }
   }

   /**
    * Stages every configuration loaded in begin for deletion, typically when the whole package is
    * being uninstalled.
    */
   public void dropAllResources() throws ResourceProcessorException {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [dropAllResources] currentConfigs.size="+currentConfigs.size(),null);
      checkDeploymentSession();

      final Enumeration en = currentConfigs.elements();
      while (en.hasMoreElements()){
         final ConfigObject configObject = (ConfigObject)en.nextElement();
         configsToBeDeleted.addElement(configObject);
         if (ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.debug("---> [dropAllResources] resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
      }
   }

   /**
    * Staged work is kept in memory until commit, so preparing has nothing to check or persist.
    */
   public void prepare() throws ResourceProcessorException {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [prepare]",null);
      
   }

   /**
    * Deletions run before additions, and DB records are rewritten only when the matching list is
    * non-empty.
    */
   public void commit() {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [commit] currentConfigs.size="+currentConfigs.size()+", configsToBeAdded.size="+configsToBeAdded.size()+", configsToBeDeleted.size="+configsToBeDeleted.size(),null);

      String targetDpName = null;
      if (!configsToBeDeleted.isEmpty()){
         for (int i = 0;i < configsToBeDeleted.size();i++){
            ConfigObject configObject = (ConfigObject)configsToBeDeleted.get(i);

            if (ActivatorConfigProcessor.LOG_DEBUG)
               ActivatorConfigProcessor.debug("---> [commit] deleting resName="+configObject.getResourceName() +", PID="+configObject.getPid(),null);

            // A PID that is staged both for deletion and for addition (a resource dropped and
            // delivered again) keeps its configuration; only its DB record goes, and
            // saveConfiguration writes it back below.
            if (configsToBeAdded.get(configObject.getPid()) == null){
               currentConfigs.remove(configObject.getPid());
               configObject.deleteConfiguration();
            }
         }
         // The target name is used for deletion and for the later pruning in release0; with no
         // deletions targetDpName stays null and release0 skips the pruning.
         targetDpName = getTargetDpName();
         deleteConfiguration(targetDpName);
      }
      
      if (!configsToBeAdded.isEmpty()) {
         Enumeration en = configsToBeAdded.elements();
         while (en.hasMoreElements()){
            ConfigObject configObject = (ConfigObject)en.nextElement();
            if (ActivatorConfigProcessor.LOG_DEBUG)
               ActivatorConfigProcessor.debug("---> [commit] adding/updating resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
            
            // currentConfigs is updated first so that saveConfiguration, which writes every entry
            // of currentConfigs, includes this PID.
            currentConfigs.put(configObject.getPid(),configObject);
            configObject.updateValues();
         }
         // Writes under the source package name, falling back to the target name, for all current
         // configurations including those loaded in begin.
         saveConfiguration();
      } 
      release0(targetDpName);
   }

   /**
    * Undoes only the staged additions by calling deleteConfiguration on each; staged deletions are
    * discarded and the DB is left untouched.
    */
   public void rollback() {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [rollback] configsToBeAdded.size="+configsToBeAdded.size(),null);
      if (!configsToBeAdded.isEmpty()) {
         Enumeration en = configsToBeAdded.elements();
         while (en.hasMoreElements()){
            ConfigObject configObject = (ConfigObject)en.nextElement();
            if (ActivatorConfigProcessor.LOG_DEBUG)
               ActivatorConfigProcessor.debug("---> [rollback] deleting resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
            configObject.deleteConfiguration();
         }
      } 
      release0(null);
   }

   /**
    * Staged work stays in memory; it is discarded later by commit or rollback through release0.
    */
   public void cancel() {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [cancel]",null);
   }

   /**
    * Failures are logged and not rethrown, so begin succeeds even when the DB or
    * ConfigurationAdmin is unavailable, leaving currentConfigs empty.
    */
   private synchronized void loadConfiguration() {
      final String dpName = getSourceDpName();
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [loadConfiguration] dpName="+dpName,null);
      if (ActivatorConfigProcessor.security) {
         try {
            lock(CMD_LOAD_CONFIGURATION);
            this.dpName = dpName;
            AccessController.doPrivileged(this);
         } catch (final PrivilegedActionException pae) {
            ActivatorConfigProcessor.error(NLS.fmt("Error on loading configuration for '{0}'",dpName),pae.getException());
         }
      } else {
         try {
            loadConfiguration0(dpName);
         } catch (Throwable ex) {
            ActivatorConfigProcessor.error(NLS.fmt("Error on loading configuration for '{0}'",dpName),ex);
         }
      }
   }
   
   /**
    * Reads the DB tree [dpName] -> resource names -> PIDs and rebuilds one ConfigObject per PID
    * with null values, keyed by its PID in currentConfigs.
    */
   private synchronized void loadConfiguration0(String dpName) throws IOException{

      final ConfigurationAdmin configAdmin = getConfigAdmin();
      if (configAdmin == null){
         ActivatorConfigProcessor.error("ConfigurationAdmin service is not available !",null);
         return;
      }
      final DB db = getDB();
      if (null == db) return;
      final String[] resNames = db.list(new String[] {dpName }, (byte) 2);
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [loadConfiguration0] resNames.length="+resNames.length,null);
      ConfigObject configObject = null;
      if (resNames != null){
         for (int i = 0;i < resNames.length;i++){
            if (ActivatorConfigProcessor.LOG_DEBUG)
               ActivatorConfigProcessor.debug("---> [loadConfiguration0] resNames["+i+"]="+resNames[i],null);
            String[] pids = db.list(new String[] {dpName,resNames[i] }, (byte) 2);
            if (pids != null){
               for (int j = 0;j < pids.length;j++){
                  // Lookups pass no factory PID, so getConfiguration first tries
                  // ConfigurationAdmin.getConfiguration(pid) and only falls back to listing all
                  // configurations if that fails.
                  Configuration configuration = getConfiguration(pids[j], null, configAdmin);
                  configObject = new ConfigObject(resNames[i],dpName,configuration,null);
                  if (ActivatorConfigProcessor.LOG_DEBUG)
                     ActivatorConfigProcessor.debug("---> [loadConfiguration0] loaded resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
                  currentConfigs.put(configObject.getPid(),configObject);
               }
            }
         }
      } 
   }
   
   /**
    * Returns the PID names stored under [dpName, resource], or null when the DB is unavailable or
    * listing fails, which the caller treats as nothing to drop.
    */
   private String[] getPIDs(String dpName, String resource) {
      String[] pids = null;
      try {
         final DB db = getDB();
         if (null == db) return null;
         pids = db.list(new String[] {dpName,resource }, (byte) 2);
      } catch (final Throwable ex) {
         ActivatorConfigProcessor.error("DB list failed !",ex);
      }
      return pids;
   }

   private void loadRealPIDs(String dpName) {
      
      // Both tables are replaced with empty ones before any DB access, so they are non-null even
      // when the read below fails or the DB is missing.
      this.keyToRealPID = new Hashtable(3);
      this.keyToMappedPID = new Hashtable(3);

      String[] pids = null;
      try {
         final DB db = getDB();
         if (null == db) return;
         pids = db.list(new String[] {TAG_REAL_PIDS, dpName }, (byte) 2);
         if (pids != null) {
            for (int i = 0; i < pids.length; i++) {
               // Keys are split at their first and last '=': "p1=fac-1=fac" maps to alias p1 and
               // real PID fac-1. Keys with fewer than two '=' are skipped.
               final String[] dbInfos = splitAliasKey(pids[i]);
               if (null != dbInfos) {
                  this.keyToMappedPID.put(pids[i], dbInfos[0]);
                  this.keyToRealPID.put(pids[i], dbInfos[1]);
               }
            }
         }
      } catch (Throwable ex) {
         ActivatorConfigProcessor.error("DB list failed !", ex);
      } 
   }
   
   /**
    * Each alias key is stored as a leaf with a null value, since the key alone carries alias, real
    * PID and factory PID. Every key in keyToRealPID is written, including those loaded at the
    * start of the session.
    */
   private void saveRealPIDs(String dpName) {
      try {
         if (null == this.keyToRealPID) return;
         final DB db = getDB();
         if (null == db) return;
         final Enumeration en = this.keyToRealPID.keys();
         while (en.hasMoreElements()) {
            final String currentKey = (String) en.nextElement(); 
            db.setValue(new String[] { TAG_REAL_PIDS, dpName, currentKey }, null, (byte) 0);
         } 
      } catch (Throwable ex) {
         ActivatorConfigProcessor.error("DB list failed !", ex);
      }
   }

   /**
    * Saves the changes of the configurations and updates 
    * DB.
    */
   private synchronized void saveConfiguration() {
      // The source package name is used, falling back to the target name when the source name is
      // empty.
      String dpName = getSourceDpName();
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [saveConfiguration] dpName="+dpName,null);
      if (ActivatorConfigProcessor.security) {
         try {
            lock(CMD_SAVE_CONFIGURATION);
            this.dpName = dpName;
            AccessController.doPrivileged(this);
         } catch (PrivilegedActionException pae) {
            ActivatorConfigProcessor.error(NLS.fmt("Error on saving configuration for '{0}'",dpName),pae.getException());
         }
      } else {
         try {
            saveConfiguration0(dpName);
         } catch (Throwable ex) {
            ActivatorConfigProcessor.error(NLS.fmt("Error on saving configuration for '{0}'",dpName),ex);
         }
      }
   }

   /**
    * Records [dpName, resource, PID] for every current configuration, then the alias keys, and
    * saves the DB once at the end.
    */
   private synchronized void saveConfiguration0(final String dpName) throws IOException {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [saveConfiguration0] currentConfigs.size="+currentConfigs.size(),null);

      final DB db = getDB();
      if (null == db) return;
      final Enumeration en = currentConfigs.elements();
      while (en.hasMoreElements()) {
         final ConfigObject configObject = (ConfigObject)en.nextElement();
         db.setValue(new String[] {dpName,configObject.getResourceName(),configObject.getPid()},null,(byte) 0);
         if (ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.debug("---> [saveConfiguration0] saved resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
      }
      saveRealPIDs(dpName);
      saveDB(dpName, db);
   }

   /**
    * Same dispatch as saveConfiguration; failures are logged, so commit goes on to the additions.
    */
   private synchronized void deleteConfiguration(final String dpName) {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [deleteConfiguration] dpName="+dpName,null);
      if (ActivatorConfigProcessor.security) {
         try {
            lock(CMD_DELETE_CONFIGURATION);
            this.dpName = dpName;
            AccessController.doPrivileged(this);
         } catch (PrivilegedActionException pae) {
            ActivatorConfigProcessor.error(NLS.fmt("Error on deleting configurations for '{0}'",dpName),pae.getException());
         }
      } else {
         try {
            deleteConfiguration0(dpName);
         } catch (Throwable ex) {
            ActivatorConfigProcessor.error(NLS.fmt("Error on saving configuration for '{0}'",dpName),ex);
         }
      }
   }
   
   /**
    * Deletes the whole [dpName, resource] node for each staged deletion, which removes every PID
    * recorded for that resource, not only the one being deleted.
    */
   private synchronized void deleteConfiguration0(final String dpName) throws IOException {
      final DB db = getDB();
      if (null == db) return;
      for (int i = 0;i < configsToBeDeleted.size();i++){
         final ConfigObject configObject = (ConfigObject)configsToBeDeleted.get(i);
         db.delete(new String[] {dpName, configObject.getResourceName() });
         final String factoryPid = configObject.getFactoryPid();
         if (null != factoryPid){
            // if this is a factory configuration remove its alias mapping from DB 
            if (null == this.keyToRealPID) loadRealPIDs(dpName);

            // The alias key is found by searching for the object's PID among the real PIDs; when
            // no entry matches, no alias record is deleted.
            String mappedKey = getAliasMapping(configObject.getPid(), true);
            if (null != mappedKey)
               db.delete(new String[] { TAG_REAL_PIDS, dpName, mappedKey});
         }
         if (ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.debug("---> [deleteConfiguration0] deleting resName="+configObject.getResourceName()+", PID="+configObject.getPid(),null);
      }
      saveDB(dpName, db);
   }

   /**
    * Linear search over keyToRealPID for the first key whose real PID equals realPid; it returns
    * the full alias key when getKey is true, otherwise the alias. Returns null when the tables are
    * not loaded or nothing matches.
    */
   private String getAliasMapping(final String realPid, final boolean getKey) {
      if (null == this.keyToRealPID) return null;
      final Iterator keysIter = this.keyToRealPID.keySet().iterator();
      while (keysIter.hasNext()) {
         String currentKey = (String) keysIter.next();
         String currentRealPid = (String) this.keyToRealPID.get(currentKey);
         if (currentRealPid.equals(realPid))
            return (getKey ? currentKey : (String) this.keyToMappedPID.get(currentKey));
      }
      return null;
   }

   // Maps an alias and a factory PID to the real PID
   private String getRealPidMapping(final String alias, final String factoryPid) {
      if (null == this.keyToMappedPID) return null;
      final Iterator keysIter = this.keyToMappedPID.keySet().iterator();
      while (keysIter.hasNext()) {
         String currentKey = (String) keysIter.next();
         String currentAlias = (String) this.keyToMappedPID.get(currentKey);
         if (currentAlias.equals(alias)) {
            // build the new key
            String key = getAliasKey(alias, (String) this.keyToRealPID.get(currentKey), factoryPid);
            String realPID = (String) this.keyToRealPID.get(key);
            if (null != realPID)
               return realPID;
         }
      } 
      return null;
   }

   /**
    * The unlock in finally runs whether save succeeds or fails; save errors are only logged.
    */
   private void saveDB(final String dpName,final DB db) {
      db.lock();
      try {
         db.save();
      } catch (final Throwable ex) {
         ActivatorConfigProcessor.error(NLS.fmt("Error on saving configurations for '{0}'",dpName),ex);
         return;
      } finally {
         db.unlock();
      }
   }

   /**
    * Resolves a PID to a Configuration in two steps. A non-factory PID is first asked of
    * getConfiguration(pid); otherwise, or if that throws, all configurations are listed and the
    * first whose PID matches and whose factory PID is null or equal to the given one is returned.
    * Returns null when nothing matches or listing fails.
    */
   private Configuration getConfiguration(String pid,String factoryPid,ConfigurationAdmin configurationAdmin) {
      if (ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [getConfiguration] PID="+pid+", factoryPID="+factoryPid,null);
      Configuration config = null;
      // if the PID is not a factory PID
      if (factoryPid == null){
         try {
            config = configurationAdmin.getConfiguration(pid);
         } catch (final Throwable ex){
            ActivatorConfigProcessor.error("Exception while listing configurations!",ex);
         }
      }

      if (config == null){
         Configuration[] confs = null;
         try {
            // A null filter lists every configuration; the result can be null when there are none,
            // which is checked below.
            confs = configurationAdmin.listConfigurations(null);
         } catch (final Throwable ex){
            ActivatorConfigProcessor.error("Exception while listing configurations!",ex);
         }
         if (confs != null){
            for (int i = 0;i < confs.length;i++){
               if (confs[i].getPid().equals(pid) && (confs[i].getFactoryPid() == null || confs[i].getFactoryPid().equals(factoryPid))){
                  config = confs[i];
                  break;
               }
            }
         }
      }
      if (config != null && ActivatorConfigProcessor.DEBUG_LEVEL > 9 && ActivatorConfigProcessor.LOG_DEBUG)
         ActivatorConfigProcessor.debug("---> [getConfiguration] config="+config,null);
      return config;
   }

   /**
    * Returns null when release() has cleared the tracker or no service is currently tracked;
    * callers treat null as unavailable.
    */
   private ConfigurationAdmin getConfigAdmin() {
      if (this.confAdminTracker != null){
         return (ConfigurationAdmin) this.confAdminTracker.getService();
      }
      return null;
   }

   private DBManager getDBManager(){
      if (this.dbManagerTracker!= null){
         return (DBManager)dbManagerTracker.getService();
      }
      return null;
   }
   
   private ObjectClassCreator getObjectClassCreator(){
      if (ocCreatorTracker != null){
         return (ObjectClassCreator) ocCreatorTracker.getService();
      }
      return null;
   }

   /**
    * Always throws after logging; the cause is only logged and is not attached to the
    * ResourceProcessorException.
    */
   private void resourceError(String errMsg, Throwable t) throws ResourceProcessorException {
      ActivatorConfigProcessor.error(errMsg,t);
      throw new ResourceProcessorException(ResourceProcessorException.CODE_OTHER_ERROR, errMsg);
   }
   
   /**
    * Copies the array into a new Vector of the same size, or returns null for a null array.
    */
   private Vector toVector(Object []array){
      if( array == null )
         return null;
      Vector result = new Vector(array.length);
      for( int i = 0; i < array.length; i++ ){
         result.add(array[i]);
         if (ActivatorConfigProcessor.DEBUG_LEVEL > 9 && ActivatorConfigProcessor.LOG_DEBUG)
            ActivatorConfigProcessor.debug("---> [toVector] value[ "+i+" ] = "+array[i],null);
      }
      return result;
   }

   /**
    * Adds the default of one definition: the first default String for cardinality 0, otherwise a
    * Vector of all defaults. A null default array throws IllegalArgumentException, and an empty
    * one with cardinality 0 throws ArrayIndexOutOfBoundsException.
    */
   private void addDefaultValues(final Hashtable values,final AttributeDefinition ad) {
      final String[] defaultValue = ad.getDefaultValue(); 
      if(defaultValue == null)
         throw new IllegalArgumentException(NLS.fmt("The default attribute's value is missing! The attribute id is: {0}",ad.getID()));
      if(ad.getCardinality() == 0){
         values.put(ad.getID(),defaultValue[0]);
      } else {
         values.put(ad.getID(),toVector(defaultValue));
      }
   }

   private String getTargetDpName() {
      // The target name is preferred; during an install it is empty, so the source name is used
      // instead.
      String dpName = this.dpSession.getTargetDeploymentPackage().getName();
      if (dpName == null || dpName.length() == 0)
         dpName = this.dpSession.getSourceDeploymentPackage().getName();
      return dpName;
   }

   private String getSourceDpName() {
      // The source name is preferred; during an uninstall it is empty, so the target name is used
      // instead.
      String dpName = this.dpSession.getSourceDeploymentPackage().getName(); 
      if (dpName == null || dpName.length() == 0)
         dpName = this.dpSession.getTargetDeploymentPackage().getName();

      return dpName;
   }

   /**
    * Returns null, after logging, when no DBManager is tracked; every caller checks for null and
    * skips its DB work.
    */
   private DB getDB() throws IOException{
      final DBManager dbMan = getDBManager();
      if (dbMan == null){
         ActivatorConfigProcessor.error("DBManager service is not available!",null);
         return null;
      }
      return dbMan.getCustomDB(DB_NAME);
   }

   /**
    * Used to build a String key for the DB from an alias,
    * a real PID and a factory PID.
    */
   private static String getAliasKey(String alias, String pid, String factoryPid) {
      // The capacity is exact: the three lengths plus two '=' separators. Alias p1, PID fac-1 and
      // factory PID fac give "p1=fac-1=fac" (12 characters); a null part throws
      // NullPointerException.
      final StringBuffer result =  new StringBuffer(alias.length() + pid.length() + factoryPid.length() + 2);
      result.append(alias).append('=').append(pid).append('=').append(factoryPid);
      return result.toString();
   }

   /**
    * Used to split a combined key from DB into its parts.
    * @param dbKey the combined key
    * @return the alias, the real PID and the factory PID, or null if the key is malformed
    */
   private static String[] splitAliasKey(String dbKey){
      // Using the first and last '=' lets the middle part, the real PID, contain '=' itself, while
      // the alias and factory PID cannot.
      final int firstEqual = dbKey.indexOf('=');
      final int lastEqual = dbKey.lastIndexOf('=');
      if (-1 == firstEqual || -1 == lastEqual || firstEqual == lastEqual)
         return null;
      return new String[] {dbKey.substring(0, firstEqual),dbKey.substring(firstEqual + 1, lastEqual),dbKey.substring(lastEqual + 1)};
   }
   
   // *************
   // things for doPrivileged()
   private boolean locked = false;

   /**
    * Counts threads blocked in lock(), so unlock() only calls notifyAll when someone is waiting.
    */
   private int waiting = 0;

   /**
    * Command chosen by the last lock() call and read once by run().
    */
   private int type;

   private static final int CMD_LOAD_CONFIGURATION = 1;

   private static final int CMD_SAVE_CONFIGURATION = 2;

   private static final int CMD_DELETE_CONFIGURATION = 3;

   private static final int CMD_PROCESS_META_DATA = 4;

   /**
    * dpName, resId and stream are parameters for run(); they are only valid between lock() and the
    * copy at the start of run().
    */
   private String dpName;

   private String resId;

   private InputStream stream;

   /**
    * Blocks until no other caller holds the hand-off, then claims it and records the command.
    * Interrupts are swallowed and the loop simply waits again.
    */
   private synchronized void lock(int type) {
      while (locked){
         waiting++;
         try {
            wait();
         } catch (InterruptedException ie) {
         }
         waiting--;
      }
      locked = true;
      this.type = type;
   }

   /**
    * Frees the hand-off so the next lock() can overwrite the shared fields.
    */
   private synchronized void unlock() {
      locked = false;
      if (waiting > 0)
         notifyAll();
   }

   /**
    * Entry point for doPrivileged. It copies the command and arguments into locals and unlocks
    * before doing the work, so another thread may set up its own command while this one is still
    * running. A type outside the four commands does nothing, and the result is always null.
    */
   public Object run() throws Exception { // all methods call from here should be static
                                          // or first call unlock() and then
                                          // DO the actual work
      int type = this.type;
      String dpName = this.dpName;
      String resId = this.resId;
      InputStream stream = this.stream;
      // Unlocking before the dispatch matters because the worker methods are synchronized and may
      // run for a long time, while the lock only has to cover the hand-off of arguments.
      unlock();
      switch (type){
      case CMD_LOAD_CONFIGURATION:
         loadConfiguration0(dpName);
         break;
      case CMD_SAVE_CONFIGURATION:
         saveConfiguration0(dpName);
         break;
      case CMD_DELETE_CONFIGURATION:
         deleteConfiguration0(dpName);
         break;
      case CMD_PROCESS_META_DATA:
         processMetaData(resId,stream);
         break;
      }
      return null;
   }
}
