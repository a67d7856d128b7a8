/*
 * Checks whether a bundle is already in the OSGi framework, by location or by name, vendor and
 * minimum version. Installs and optionally starts bundles, recording new IDs, and uninstalls a kit
 * in reverse order. The kit is kept as a Vector: installBundle appends Long bundle IDs and writes
 * an error status into element 0, and getIDs(Vector, ...) skips that element and turns the rest
 * into a long[] of bundles that still exist. analysePackages uses that array and the
 * Import-Package and Export-Package headers to split the kit into bundles that something depends
 * on and independent ones. Every method is static and keeps no state of its own.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.kitmanager.DependencyList;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class PackagesManager {

    // Checks the restrictions regarding installation by location
    public static boolean checkByLocation(String loc, BundleContext bc, String[] newInfo) {
        Bundle[] bundlesInFramework = bc.getBundles();
        boolean found = false;
        for (int i = 0; i < bundlesInFramework.length; i++) {
            // Locations are compared ignoring case. Only the first matching bundle fills newInfo,
            // which needs room for three entries.
            if (loc.equalsIgnoreCase(bundlesInFramework[i].getLocation())) {
                found = true;
                try {
                    Dictionary decl = bundlesInFramework[i].getHeaders("");
                    newInfo[0] = (String) decl.get("Bundle-Name");
                    newInfo[1] = (String) decl.get("Bundle-Vendor");
                    newInfo[2] = (String) decl.get("Bundle-Version");
                }
                catch(Exception exc) {
                    // If the headers cannot be read, the bundle still counts as found, but its
                    // name, vendor and version are reported as null.
                    newInfo[0] = null;
                    newInfo[1] = null;
                    newInfo[2] = null;
                }
                break;
            }
        }
        return found;
    }

    // Checks the restrictions regarding installation by Name, Vendor and Version
    public static int checkByNameVendorVersion(String[] block, String loc, BundleContext bc, Vector bundles, String[] newInfo) {
        //no limitations for this restriction if all of the parameters are passed null
        if (block[0] == null && block[1] == null && block[2] == null) {
            return 0;
        }
        boolean found = false;
        Bundle[] bundlesInFramework = bc.getBundles();
        int i;
        for(i = 0; i < bundlesInFramework.length; i++) {
            Dictionary headers = bundlesInFramework[i].getHeaders("");
            // A bundle matches when its name equals block[0] and its vendor equals block[1],
            // ignoring case, and its version is at least block[2]. For example, block version 1.2
            // matches an installed 1.2.0 or 1.3, but not 1.1.5, since [1,2,0] against [1,1,5]
            // compares as 1.
            if (block[0].equalsIgnoreCase((String) headers.get("Bundle-Name"))
                    && block[1].equalsIgnoreCase((String) headers.get("Bundle-Vendor"))
                    && (compareVersions(block[2], (String)headers.get("Bundle-Version")) <= 0)) {
                found = true;
                break;
            }
        }

        // The result is 0 when nothing matched, otherwise 1 or 2 as chosen below.
        int answ = 0;
        if (found) {
            try {
                // i still indexes the matching bundle, because the loop left through break.
                newInfo[0] = bundlesInFramework[i].getHeaders("").get("Bundle-Name");
                newInfo[1] = bundlesInFramework[i].getHeaders("").get("Bundle-Vendor");
                newInfo[2] = bundlesInFramework[i].getHeaders("").get("Bundle-Version");
            }
            catch(Exception exc) {
                newInfo[0] = null;
                newInfo[1] = null;
                newInfo[2] = null;
            }
            //2 if the found bundle is one of the bundles given in the vector, 1 otherwise
            Long Id = new Long(bundlesInFramework[i].getBundleId());
            // contains compares against Long values, so the vector must hold Long IDs, as
            // installBundle adds them.
            if (bundles.contains(Id)) {
                answ = 2;
            }
            else {
                answ = 1;
            }
        }
        return answ;
    }

    /**
     * Element 0 of the vector is skipped, so the vector must hold at least that element. The
     * elements after it must be Long IDs.
     */
    public static long[] getIDs(Vector bundles, BundleContext bc) {
        long[] ids = new long[bundles.size() - 1];
        for (int j = 0; j < ids.length; j++) {
            ids[j] = ((Long) bundles.elementAt(j + 1)).longValue();
        }
        int ok = ids.length;
        try {
            for (int i = 0; i < ids.length; i++) {
                Bundle b = bc.getBundle(ids[i]);
                if (b == null) {
                    // -1 marks a bundle that is no longer installed. OSGi bundle IDs are never
                    // negative, so the marker cannot clash with a real ID.
                    ids[i] = -1;
                    ok--;
                }
            }
        }
        catch(Exception exc) {
            ManagerActivator.log.error("[Kitman] An error occurred while trying to check the Bundle IDs of the bundles in the script", exc);
            // After a failure the result is empty, and ok cannot be below zero, so the compaction
            // below does not run.
            ids = new long[0];
        }
        // Compacts out the markers. For example, the vector [status, 5, 7, 9] with bundle 7 gone
        // gives {5, -1, 9} and ok = 2, so the result is {5, 9}.
        if (ok  < ids.length) {
            long[] newids = new long[ok];
            int k = 0;
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] != -1) {
                    newids[k++] = ids[j];
                }
            }
            ids = newids;
        }
        return ids;
    }

    public static DependencyList analysePackages(long[] ids, BundleContext bc) {
        //Finds the bundles outside the kit that depend on packages exported only by bundles of the kit,
        //then repeatedly marks as depended on those kit bundles that export packages imported by
        //already depended-on bundles. The remaining kit bundles are independent.

        Vector extPackages = new Vector(); //{package name, exporter ID} pairs
        //gather all packages exported by the bundles of the archive
        for(int i = 0; i < ids.length; i++) {
            // Each entry is {package name, Long exporter ID}, so a package exported by two kit
            // bundles appears twice.
            readPackages(bc.getBundle(ids[i]), extPackages, false);
        }
        Bundle[] allBundles = bc.getBundles();

        // check if some of the packages exported by the bundles of the script are also exported by other bundles
        // - that means there will be no dependencies because of them
        for (int i = 0; i < allBundles.length; i++) {
            // A failure on one bundle is logged, and the scan goes on with the next bundle.
            try {
                if (!isOurBundle(allBundles[i].getBundleId(), ids)) {
                    String exportPackages = allBundles[i].getHeaders("").get("Export-Package");
                    for (int j = 0; j < extPackages.size(); j++) {
                        Object[] packageInfo = (Object[]) extPackages.elementAt(j);
                        if (isInThere((String)packageInfo[0], exportPackages)) {
                            // removeElementAt shifts later entries down, so j-- makes the loop
                            // look at the same index again.
                            extPackages.removeElementAt(j);
                            j--;
                        }
                    }
                }
            }
            catch(Exception exc) {
                ManagerActivator.log.error("[Kitman] An error occurred while analysing the dependencies between the bundles of the kit and other bundles in the Framework.", exc);
            }
        }


        Vector dependentBundles = new Vector();
        Hashtable dependedOn = new Hashtable(6);
        String dependenciesDescr = "";

        // find the bundles outside the kit importing the remaining packages
        for (int i = 0; i < allBundles.length; i++) {
            try {
                if (!isOurBundle(allBundles[i].getBundleId(), ids)) {
                    String importPackages = allBundles[i].getHeaders("").get("Import-Package");
                    for (int j = 0; j < extPackages.size(); j++) {
                        Object[] packageInfo = (Object[]) extPackages.elementAt(j);

                        if (isInThere((String)packageInfo[0], importPackages)) {
                            // An outside bundle is added once per matching package, so it can
                            // appear several times in dependentBundles. dependedOn keeps one entry
                            // per exporting kit bundle, keyed by Long ID.
                            dependentBundles.addElement(allBundles[i]);
                            Long idOfDependedOn = (Long) packageInfo[1];
                            if (dependedOn.get(idOfDependedOn) == null) {
                                dependedOn.put(idOfDependedOn, bc.getBundle(idOfDependedOn.longValue()));
                            }
                            dependenciesDescr += "<br>" + writeDescr(allBundles[i], bc.getBundle(((Long) packageInfo[1]).longValue()));
                        }
                    }
                }
            }
            catch(Exception exc) {
                ManagerActivator.log.error("[Kitman] An error occurred while analysing the dependencies between the bundles of the kit and other bundles in the Framework.", exc);
            }
        }

        //Independent bundles are the kit bundles nobody depends on so far.
        Hashtable independent = subtractSets(dependedOn, ids, bc);

        // Each pass first moves the bundles found in the previous pass from independent into
        // dependedOn. It then collects the still-independent kit bundles whose Export-Package
        // holds a package imported by a depended-on bundle. Every bundle found leaves independent
        // on the next pass, so independent shrinks on each pass that continues, and the loop ends
        // once a pass finds none.
        Hashtable toChange = new Hashtable(5);
        do {
            Enumeration toChangeIds=toChange.keys();
            while(toChangeIds.hasMoreElements()) {//move the bundles found in the last pass from independent to dependedOn
                Long idToChange = (Long)toChangeIds.nextElement();
                dependedOn.put(idToChange, bc.getBundle(idToChange.longValue()));
                independent.remove(idToChange);
            }
            toChange = new Hashtable(5); //here we keep only the newly found
            Enumeration keys;
            if (toChange.size() == 0) {
                keys = dependedOn.keys();
            }
            else {
                keys = toChange.keys();
            }
            while (keys.hasMoreElements()) {
                Bundle b = (Bundle)dependedOn.get(keys.nextElement());
                Vector importPackages = new Vector();
                // Only the package names imported by b are compared. Each one is matched as a
                // whole entry against the Export-Package header of each independent bundle.
                readPackages(b, importPackages, true);
                for (int i = 0; i < importPackages.size(); i++) {
                    Enumeration indKeys = independent.keys();
                    while (indKeys.hasMoreElements()) {
                        Long indID = (Long) indKeys.nextElement();
                        Bundle indBundle = (Bundle)independent.get(indID);
                        if (isInThere((String)((Object[]) importPackages.elementAt(i))[0],
                                      indBundle.getHeaders("").get("Export-Package"))) { // has to be marked as depended on now
                            if (toChange.get(indID)==null) {
                                toChange.put(indID, indBundle);
                            }
                            dependenciesDescr += "<br>" + writeDescr(b, indBundle);
                        }
                    }
                }
            }
        }while(toChange.size() > 0);
        // The independent IDs are returned in kit order, by way of getIDs(Hashtable, long[]).
        return new DependencyList(dependenciesDescr, getIDs(independent, ids), ids);
    }


    /**
     * An empty array gives false.
     */
    public static boolean isOurBundle(long id, long[] ourBundles) {
        for (int i = 0; i < ourBundles.length; i++) {
            if (id == ourBundles[i]) {
                return true;
            }
        }
        return false;
    }


    //checks whether a piece is a whole entry in a packages line of the Export-Package/Import-Package,
    //i.e. delimited by separators and not just part of a longer name
    protected static boolean isInThere(String piece, String bigString) {
        if (bigString == null || piece == null) {
            return false;
        }
        // Tries each occurrence in turn. For example, "org.osgi" in "org.osgi.framework,org.osgi"
        // fails at index 0 because '.' follows it, then succeeds at index 19, which follows a ','
        // and ends the string.
        int ind = bigString.indexOf(piece);
        while (ind != -1) {
            int endInd = ind + piece.length();
            if ((ind == 0 || isSepar(bigString.charAt(ind - 1))) && (endInd == bigString.length() || isSepar(bigString.charAt(endInd)))) {
                return true;
            }
            // An empty piece is tested only at position 0. Otherwise the search starts again one
            // character past the last hit.
            ind = piece.length() == 0 ? -1 : bigString.indexOf(piece, ind + 1);
        }
        return false;
    }

    protected static boolean isSepar(char c) {
        // Dots are not separators, so "org.a" is not found inside "org.a.b". A ';' ends a package
        // name before its attributes.
        return (c == ' ' || c == ';' || c == ','  || c == '\n');
    }

    protected static Hashtable subtractSets(Hashtable dependedOn, long[] all, BundleContext bc) {
        // Maps each kit ID that is not a key of dependedOn, as a Long, to its Bundle. The
        // dependedOn table itself is left unchanged.
        Hashtable answer = new Hashtable(dependedOn.size() + 1, 1);
        for (int i = 0; i < all.length; i++) {
            Long id = new Long(all[i]);
            if (dependedOn.get(id) == null) {
                answer.put(id, bc.getBundle(all[i]));
            }
        }
        return answer;
    }

    protected static String uninstallAllBundles(long[] all, BundleContext bc) {
        String mess = "";
        // Works from the last kit ID back to the first. An ID with no bundle is skipped without a
        // message. A failed uninstall is logged and reported in the returned text, and the
        // remaining bundles are still processed.
        for(int i = all.length - 1; i >= 0; i--) {
            try {
                Bundle b = bc.getBundle(all[i]);
                if(b != null){
                    // The file name is read before uninstall, for use in the message.
                    String loc = cleanLoc(b.getLocation());
                    b.uninstall();
                    mess += NLS.fmt("<br>Bundle {0} uninstalled.", loc);
                }
            }
            catch(Exception exc) {
                String _id = Long.toString(all[i]);
                ManagerActivator.log.error(NLS.fmt("[Kitman] An error occurred while uninstalling the bundle with ID {0}." , _id), exc);
                mess += NLS.fmt("<br>An error occurred while uninstalling the bundle with ID {0}. <br>Details: {1}", _id, exc.getMessage());
            }
        }
        return mess;

    }
    
    private static String getBundleFile(String bundleLoc) {
        // Drops one trailing slash or backslash, then takes the text after the last '/'. It looks
        // at '\\' only when there is no '/'. For example, "file:/kits/a.jar/" gives "a.jar", while
        // "a.jar" has no separator and gives null.
        if (bundleLoc.endsWith("/") || bundleLoc.endsWith("\\")) {
            bundleLoc = bundleLoc.substring(0, bundleLoc.length() - 1);
        }
        int slashPos = bundleLoc.lastIndexOf('/');
        if (slashPos < 0) {
            slashPos = bundleLoc.lastIndexOf('\\');
        } 
        return (slashPos > -1) && (slashPos < bundleLoc.length() - 1) 
               ? bundleLoc.substring(slashPos + 1)
               : null;
    }
    
    private static Bundle findExistingBundle(String bundleLoc, BundleContext bc) {
        // Matches by file name only, ignoring case and directories. For example, "lib/util"
        // becomes "util.jar" and matches an installed "file:/x/util.jar". Returns null when the
        // location has no separator.
        String bundleFile = getBundleFile(bundleLoc);
        if(bundleFile == null) {
            return null;
        }        
        if (!bundleFile.endsWith(".jar") && !bundleFile.endsWith(".jxe")) {
            bundleFile = bundleFile + ".jar";
        }
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (bundleFile.equalsIgnoreCase(getBundleFile(bundles[i].getLocation()))) {
                return bundles[i];
            }
        }
        return null;
    }
  
    public static String installBundle(String bundleLoc, String line, int option, FrameworkAccess fa, BundleContext bc, Vector bundlesArchive, String[] newInfo) {
        String mess = "";
        Bundle newB = null;
        String cleanLoc = cleanLoc(bundleLoc);
        try {
            // A bundle already present under the same file name is reused, and its ID is not
            // appended to bundlesArchive. So the kit list gains only the bundles this call
            // installed.
            newB = findExistingBundle(bundleLoc, bc);
            if (newB == null) {
                // OPT_FROM_FILE goes through FrameworkAccess only when one is given. Otherwise the
                // framework installs from the location string.
                if ((option & KitManagerServiceImpl.OPT_FROM_FILE) == KitManagerServiceImpl.OPT_FROM_FILE && fa != null) {
                    newB = fa.installBundleFromFile(bundleLoc, true);
                } else {
                    newB = bc.installBundle(bundleLoc);
                }
                bundlesArchive.addElement(new Long(newB.getBundleId()));
            } else {
                ManagerActivator.log.warning(NLS.fmt("Bundle {0} has already been {1}", newB.getSymbolicName(), "installed") , null);
            }
            if ((option & KitManagerServiceImpl.OPT_START) == KitManagerServiceImpl.OPT_START) {
                if (newB.getState() != Bundle.ACTIVE) {
                    // With OPT_LAZY the bundle starts under its declared activation policy. That
                    // can leave it in STARTING rather than ACTIVE, in which case the message below
                    // says only "installed".
                    if ((option & KitManagerServiceImpl.OPT_LAZY) == KitManagerServiceImpl.OPT_LAZY) {
                        newB.start(Bundle.START_ACTIVATION_POLICY);
                    } else {
                        newB.start();
                    }
                } else {
                     ManagerActivator.log.warning(NLS.fmt("Bundle {0} has already been {1}", newB.getSymbolicName(), "started"), null);
                }
            }
            try {
                Dictionary headers = newB.getHeaders("");
                // newInfo receives the bundle's name, vendor and version, or three nulls if the
                // headers cannot be read.
                newInfo[0] = (String) headers.get("Bundle-Name");
                newInfo[1] = (String) headers.get("Bundle-Vendor");
                newInfo[2] = (String) headers.get("Bundle-Version");
            }
            catch (Exception e) {
                newInfo[0] = null;
                newInfo[1] = null;
                newInfo[2] = null;
            }     
            mess += (newB.getState() == Bundle.ACTIVE ? NLS.fmt("<br>Bundle {0} installed and started", cleanLoc) 
                    : NLS.fmt("<br>Bundle {0} installed", cleanLoc));
        } catch (Exception exc) {
            if (bundlesArchive != null) {
                // Any failure writes INSTALLATION_WITH_ERRORS into slot 0 of the kit vector. If
                // newB is still null, the install step failed; otherwise a later step such as
                // start failed. The log entry and the message say which.
                bundlesArchive.setElementAt(KitManagerServiceImpl.INSTALLATION_WITH_ERRORS, 0);            
            }
            ManagerActivator.log.error(newB == null ? NLS.fmt("[Kitman] An error occurred while installing bundle {0}", cleanLoc) : 
                                     NLS.fmt("[Kitman] An error occurred while starting bundle {0}", cleanLoc), exc);
            if (newB != null) {
                mess += NLS.fmt("<br>Bundle {0} installed", cleanLoc);
            }
            mess += newB == null ? NLS.fmt("<br>An error occurred while installing bundle {0}. Details: {1}", cleanLoc,exc.getMessage()) :
                                   NLS.fmt("<br>An error occurred while starting bundle {0}. Details: {1}", cleanLoc,exc.getMessage());
        }
        return mess;
    }

    //reads the imported or exported packages of a bundle as {package name, bundle ID} pairs
    protected static void readPackages(Bundle b, Vector result, boolean importPackages) {
        try {
            String packages = importPackages ? b.getHeaders("").get("Import-Package") :
                              b.getHeaders("").get("Export-Package") ;
            if (packages != null) {
                // Each comma-separated clause is trimmed and cut at its first ';' to drop
                // directives and attributes. For example, "org.a;version=1.0, org.b" adds
                // {"org.a", id} and {"org.b", id}.
                StringTokenizer st = new StringTokenizer(packages, ",");
                while (st.hasMoreTokens()) {
                    String p = st.nextToken().trim();//property can be w/ spaces around it
                    int ind = p.indexOf(';');
                    if (ind != -1) {
                        p = p.substring(0, ind).trim();
                    }
                    Object[] o = {
                        p, new Long(b.getBundleId())};
                    result.addElement(o);
                }
            }
        }
        catch(Exception exc) {
            // The error is logged with the bundle's file name if it can still be read, or with an
            // empty name if not. Entries added before the failure stay in result.
            String loc = null;
            try {
                loc = cleanLoc(b.getLocation());
            }catch (Exception x) {}
            ManagerActivator.log.error(NLS.fmt("[Kitman] An error occurred while reading the import/export packages of the bundle {0}", 
                             loc != null ? loc : ""), exc);            
        }
    }

    //The writings, that appear in the description, during the dependency test
    protected static String writeDescr(Bundle depends, Bundle dependedOn) {
        String nameOfDepends = depends.getHeaders("").get("Bundle-Name");
        String nameOfDependedOn = dependedOn.getHeaders("").get("Bundle-Name");
        // A missing Bundle-Name is shown as an empty string.
        return NLS.fmt("The bundle {0}(ID{1}) depends on bundle {2}({3}).", new Object[] {
                       nameOfDepends != null ? nameOfDepends : "",
                       Long.toString(depends.getBundleId()),
                       nameOfDependedOn != null ? nameOfDependedOn : "",
                       Long.toString(dependedOn.getBundleId())});
    }

    //returns the IDs of the kit that are keys of the given table, in the order of the kit
    protected static long[] getIDs(Hashtable bundles, long[] allIDsOfKit) {
        int num = bundles.size();
        List answ = new ArrayList(num);
        Enumeration keys = bundles.keys();
        Vector selBundles = new Vector(num + 1);
        // The keys are copied into a Vector so that each kit ID can be looked up with contains.
        // For example, the kit {4, 9, 2} with keys {2, 4} gives {4, 2}. Keys that are not in the
        // kit are dropped.
        for (int i = 0; i < num; i++) {
            selBundles.addElement(keys.nextElement());
        }
        for (int i = 0; i < allIDsOfKit.length; i++) {
            Long temp = new Long(allIDsOfKit[i]);
            if (selBundles.contains(temp)) {
                answ.add(temp);
            }
        }
        long[] answer = new long[answ.size()];
        for (int i = 0; i < answ.size(); i++) {
            answer[i] = ((Long) answ.get(i)).longValue();
        }
        return answer;
    }

    //strips the directories before the file name from a bundle location
    public static String cleanLoc(String loc) {
        String answer = loc;
        if (loc != null) {
            int ind = loc.lastIndexOf('/');
            int ind2 = loc.lastIndexOf('\\');
            // Uses whichever of '/' and '\\' comes last, so "C:\\kits/x\\b.jar" gives "b.jar". A
            // null location is returned unchanged, as is one with no separator or one that ends in
            // a separator.
            ind = (ind > ind2 ? ind : ind2);
            if (ind != -1 && ind + 1 != loc.length()) {
                answer = loc.substring(ind + 1);
            }
        }
        return answer;
    }
    
    //checks whether "start" option is specified before the last blank (i.e. before the bundle location)
    public static boolean startAfterInstall(String command) {
        try {
            // " -S" is tried only when " -s" does not occur, and only the first occurrence is
            // tested.
            int startPar = command.indexOf(" -s");
            if (startPar == -1) {
                startPar = command.indexOf(" -S");
            }
            int space = command.lastIndexOf(' ');
            // The flag must come before the last space and be followed by a space or the end of
            // the string. For example, "install -s file:/b.jar" has the flag at 7 and the last
            // space at 10, so it gives true. "install file:/b.jar -s" has both at 19, so it gives
            // false.
            return (space != -1 && startPar != -1 && startPar < space 
                    && (startPar + 3 >= command.length() || command.charAt(startPar + 3) == ' '));
        }
        catch(Exception exc) {
            // A null command ends up here and gives false.
            return false;
        }
    }

//compares versions of the form major.minor.micro; a missing or unparsable version counts as 0.0.0
    final static int compareVersions(String ver1, String ver2)  throws NumberFormatException {
        // Reference equality catches two nulls or the same string object. Otherwise both strings
        // are parsed and compared part by part, returning -1, 0 or 1. For example, "1.2" against
        // "1.10.0" is [1,2,0] against [1,10,0], which gives -1.
        if(ver1 == ver2) {
            return 0;
        }
	int[] arrVer1 = parseVerString(ver1);
	int[] arrVer2 = parseVerString(ver2);

	for(int i = 0; i < 3; i++) {
	    if(arrVer1[i] < arrVer2[i]) {
		return -1;
            }
	    if(arrVer1[i] > arrVer2[i]) {
		return 1;
            }
	}
	return 0;
    }

    /**
     * @param ver the version value in string format, a dot-separated number of up to three parts.
     * @return an array of three integers. The major, minor and micro version
     */
    private static int[] parseVerString(String ver)  throws NumberFormatException {
	/* split the fields of the ver string */
	int[] arrVer = {0,0,0};
	int indexVer = 0;
        int i;

        if(ver != null) {
            try {
	        while (true) {
	    	    int d = ver.indexOf('.');
                    if (d == -1) {  // no more dots; last part
                        // Java increments indexVer before parseInt runs. So when a part fails to
                        // parse, the reset loop also clears that part's slot, and "1.x" gives
                        // 0.0.0.
                        arrVer[indexVer++] = Integer.parseInt(ver);
                        break;
                    }
                    arrVer[indexVer++] = Integer.parseInt(ver.substring(0, d));
                    if (indexVer == 3 && ver.length() > d + 1) {
                        for (i = 0; i < 3; i++) {
                            arrVer[i] = 0;
                        }
                        break;
                    }
                    ver = ver.substring(d+1);
                }
            }
            catch(NumberFormatException nfe) {
                // Clears every part parsed so far, so any unparsable part, including the empty
                // string, yields 0.0.0.
                for (i = 0; i < indexVer; i++) {
                    arrVer[i] = 0;
                }
            }
        }
        return arrVer;
    }

}
