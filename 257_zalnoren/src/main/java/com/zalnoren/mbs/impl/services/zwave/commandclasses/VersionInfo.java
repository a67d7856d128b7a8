/*
 * Implements the Version command class (0x86, decimal 134) for one device instance, caching the
 * firmware report and a version number for each command class the device lists. The versions array
 * is kept index-parallel with the class array from getClasses. That array is the secure list only
 * when communication is secure and special is false. fillCache queries the device for missing
 * entries, getCachedClassVersion looks them up by binary search, and store and restore persist the
 * report and versions in a versioned stream. Device queries run through a failure counter kept per
 * operation key.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.PartialResponseIOException;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCVersion;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@CommandClass(0x86)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Version")
@PlaceHolder(false)
@LogSource
public class VersionInfo extends TZWaveCommandClass implements ClassInfoProvider,CCVersion {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(VersionInfo.class);
  
  /**
   * Keys under which the inherited fail counter tracks each kind of query.
   */
  private static final String CCVERSION_GET_CLASS_VERSION = "CCVersion::getClassVersion";
  private static final String CCVERSION_GET_FIRMWARE_VERSIONS = "CCVersion::getFirmwareVersions";
  /**
   * Set only by restore from a version 3 stream, where it holds the special flag as it was stored.
   */
  private boolean wasSpecial = false;

//******************************Version Information Data****************************
  private boolean allAllClassVersionsAvailable = false;
  /**
   * Compares and orders by class number only, so two entries for the same class with different
   * versions count as equal.
   */
  public class ClassVersionInfo implements Comparable {
    public int cl;
    /**
     * -1 means the version is not yet known.
     */
    public int ver = -1;
    public ClassVersionInfo(int c,int v) {
      cl=c; ver=v;
    }
    public int compareTo(Object cmp) {
      ClassVersionInfo o = (ClassVersionInfo)cmp;
      return cl - o.cl;
    }
    public boolean equals(Object cmp) {
      if (this==cmp) return true;
      if (cmp==null || getClass()!=cmp.getClass()) return false;
      ClassVersionInfo that = (ClassVersionInfo) cmp;
      return cl==that.cl;
    }
  }
  /**
   * Entry i belongs to class getClasses()[i]. Entries may be null until a method creates them
   * lazily with version -1.
   */
  private ClassVersionInfo versions[];

  // ----------------- Communication with the storage level - start --------

  private static final int DATA_VERSION_1=1;
  private static final int DATA_VERSION_2=2;
  private static final int DATA_VERSION_3=3;
  /**
   * True when the latest fillCache had at least one failed class query.
   */
  private boolean fillCacheExc = false;
  /**
   * Cached firmware report, which stays null until it is fetched or restored.
   */
  private VersionReport report = null;
  private final ZWaveDev devimpl;
  /**
   * When set, the non-secure class list is used even though the communication is secure.
   */  
  private final boolean special;
  
  // ----------------- Communication with the storage level - end --------

  public VersionInfo(ZWaveCtrl controller, ZWaveDev devimpl, int instance, boolean secure) {
    // Communication is forced secure when the device reports class 134 as secure-supported and
    // class 134 is absent from the plain class list. If the caller asked for non-secure in that
    // case, special becomes true, so getClasses still uses the plain list.
    super(controller,devimpl.zwdev,instance,secure || (devimpl.zwdev.supportsSecureCommandClass(134) && !ZWaveDev.hasClass(134,devimpl.classes)));
    special = !secure && devimpl.zwdev.supportsSecureCommandClass(134) && !ZWaveDev.hasClass(134,devimpl.classes);
    this.devimpl = devimpl;
  }

  public VersionInfo(ZWaveCtrl controller, ZWaveDev devimpl, int instance) {
	    // Always secure and always special, so the plain class list is used.
	    super(controller,devimpl.zwdev,instance,true);
	    special = true;
	    this.devimpl = devimpl;
	}

  public int getCachedClassVersion(int cl) {
  	int result = -1;
  	int cx[] = getClasses();
    if (versions!=null) {
    	// Arrays.binarySearch needs the class array sorted ascending. A class that is not found
    	// gives a negative index, and the result stays -1.
    	int idx = Arrays.binarySearch(cx,cl);
    	if (idx>-1 && idx<cx.length) {
    		if (versions[idx]==null) versions[idx]=new ClassVersionInfo(cx[idx],-1);
    		result = versions[idx].ver;
    	}
    }
    return result;
  }
  
  private int[] getClasses() {
  	// The secure list is used only when isSecure is true and special is false; every other case
  	// uses the plain list. A special instance, for example, talks securely but lists plain
  	// classes.
  	return isSecure && !special ? devimpl.secureClasses : devimpl.classes;
  }
  
  private int getClassesLength() {
  	return isSecure && !special ? devimpl.secureClasses.length : devimpl.classes.length;
  }

  public int getClassVersion(int cl) throws IOException {
    // Throws early when the fail counter for this key says to stop. Only partial-response and
    // no-ACK failures raise the count; other IOExceptions pass through uncounted.
    fic.checkFailedCount( CCVERSION_GET_CLASS_VERSION );
    try {
      return doGetClassVersion(cl);
    } catch(PartialResponseIOException prioe){
      fic.addFailedCount(CCVERSION_GET_CLASS_VERSION);
      throw prioe;
    } catch(NoACKIOException naioe){
      fic.addFailedCount(CCVERSION_GET_CLASS_VERSION);
      throw naioe;
    }
  }

  public VersionReport getFirmwareVersions() throws IOException {
    // Same failure counting as getClassVersion, under its own key.
    fic.checkFailedCount( CCVERSION_GET_FIRMWARE_VERSIONS );
    try {
      return doGetFirmwareVersions();
    } catch(PartialResponseIOException prioe){
      fic.addFailedCount(CCVERSION_GET_FIRMWARE_VERSIONS);
      throw prioe;
    } catch(NoACKIOException naioe){
      fic.addFailedCount(CCVERSION_GET_FIRMWARE_VERSIONS);
      throw naioe;
    }
  }

  public boolean fillCache() {
    if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 233, 5, new Exception(), "Invoked here", new Object[0]);
    if (report==null) {
      // A failed firmware query is ignored here and tried again on the next call, because report
      // stays null.
      try {
        report = getFirmwareVersions();
      } catch (IOException ioe) {}
    }
    boolean result = false;
    fillCacheExc = false;
    int failedCount = 0;
    int[] cx = getClasses();

    if (cx!=null) {
      if (versions==null) {
        // On the first fill every slot starts null, and the query loop below creates the entries.
        versions = new ClassVersionInfo[cx.length];
      } else {
        // Rebuilds the array for the current class list by walking the old and new lists in step,
        // assuming both are sorted by class number. Matching classes keep their entries, and other
        // slots get version -1. j moves past an old entry only on a match or when the new class is
        // larger. Example: old [32,38] and new [32,37,38] give kept 32, new 37 at -1, and kept 38.
        ClassVersionInfo nv[] = new ClassVersionInfo[cx.length];
        for (int i=0,j=0; i<cx.length; i++){
          ClassVersionInfo cv = null;
          if (j<versions.length) {
            cv = versions[j];
          }
          if(cv==null){
            nv[i] = new ClassVersionInfo(cx[i],-1);
          }else if(cv.cl != cx[i]){
            nv[i] = new ClassVersionInfo(cx[i],-1);
            if(cx[i]>cv.cl){
              j++;
            }
          }else{//equal
            nv[i] = cv;
            j++;//both same - get next
          }
        }
        versions = nv;
      }

      // Only unknown entries are queried. A success resets failedCount to 0, so the loop stops
      // after three failures in a row. result is true if any query succeeded.
      for (int i=0; i<cx.length && failedCount<=2; i++) {
        if (versions[i]==null) versions[i]=new ClassVersionInfo(cx[i],-1);
        if (versions[i].ver==-1) {
          try {
            versions[i].ver=getClassVersion(cx[i]);
            // A reported version of 0 is stored as 1.
            if (versions[i].ver==0) {
              if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 288, 5, "The device returned 0 as version of %s class %d assuming version 1!",new Object[]{isSecure? "secure" : "",Integer.valueOf(cx[i])});
              versions[i].ver = 1;
            }
            failedCount = 0;
            result = true;
          } catch (IOException ioe) {
            if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 294, 5, ioe, "problem with %s class: %d",new Object[]{isSecure ? "secure" : "",Integer.valueOf(cx[i])});
            failedCount++;
            fillCacheExc = true;
          }
          // Waits 1 ms between queries, and an interruption is ignored.
          try { Thread.sleep(1); } catch (Exception ex) { }
        }
      }
    }
    return result;
  }

  public boolean isFillCacheExc() {
    return fillCacheExc;
  }

  public void restore(InputStream is) throws IOException {
    if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 321, 16, "restoring info", new Object[0]);
    // The array is sized from the current class list, not from the stream.
    if (versions==null) versions = new ClassVersionInfo[getClassesLength()];
    int dataVer = PDataStream.readInt(is);

    // Version 1 holds only the versions, version 2 puts the firmware report first, and version 3
    // also appends the special flag, which is read into wasSpecial.
    if (dataVer==DATA_VERSION_1) {
      restoreVersionsArray(is);
    }else if(dataVer==DATA_VERSION_2){
      restoreReport(is);
      restoreVersionsArray(is);
    }else if(dataVer==DATA_VERSION_3){
      restoreReport(is);
      restoreVersionsArray(is);
      wasSpecial = PDataStream.readBoolean(is);
    }else {
      throw new IOException("Unsupported data version.");
    }
  }
  private void restoreReport(InputStream is)throws IOException {
    boolean hasReport = PDataStream.readBoolean(is);
    if(hasReport){
      // Reads the five ints in the order store writes them: library type, protocol version,
      // protocol sub-version, application version, application sub-version.
      report = new VersionReport(PDataStream.readInt(is),
                                                 PDataStream.readInt(is),
                                                 PDataStream.readInt(is),
                                                 PDataStream.readInt(is),
                                                 PDataStream.readInt(is));
    }
  }
  private void restoreVersionsArray(InputStream is) throws IOException{
    int cl[] = getClasses();
    boolean hasArray = PDataStream.readBoolean(is);

    if(hasArray){
      // One int is read per class in the current list, so the stream must have been stored with a
      // class list of the same length.
      for (int i=0; i<cl.length; i++) {
        if (versions[i]==null) versions[i]=new ClassVersionInfo(cl[i],-1);
        versions[i].ver = PDataStream.readInt(is);
        if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 367, 18, "class %d is ver: %d", new Object[]{Integer.valueOf(versions[i].cl),Integer.valueOf(versions[i].ver)});
      }
    }else{
      // When no versions were stored, every slot still gets an unknown entry, so later lookups
      // meet no null.
      for (int i=0; i<cl.length; i++) {
        if (versions[i]==null) versions[i]=new ClassVersionInfo(cl[i],-1);
      }
    }
  }

  public void store(OutputStream os) throws IOException {
    if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 382, 19, "storing info", new Object[0]);
    // Always writes the newest layout: the report flag and fields, then the class flag with one
    // version per class, then special.
    PDataStream.writeInt(VersionInfo.DATA_VERSION_3, os);

    boolean hasReport = report!=null;
    PDataStream.writeBoolean(hasReport, os);
    if(hasReport){
      PDataStream.writeInt(report.zwaveLibraryType, os);
      PDataStream.writeInt(report.zwaveProtocolVersion, os);
      PDataStream.writeInt(report.zwaveProtocolSubVersion, os);
      PDataStream.writeInt(report.applicationVersion, os);
      PDataStream.writeInt(report.applicationSubVersion, os);
    }

    int cl[] = getClasses();
    if (cl!=null) {
      PDataStream.writeBoolean(true, os);
      // Entries missing at store time are written as -1.
      if (versions==null) versions = new ClassVersionInfo[cl.length];
      for (int i=0; i<cl.length; i++) {
        if (versions[i]==null) versions[i]=new ClassVersionInfo(cl[i],-1);
        PDataStream.writeInt(versions[i].ver, os);
      }
    }else{
      PDataStream.writeBoolean(false, os);
    }

    PDataStream.writeBoolean(special, os);
  }

  public StringBuffer toString(StringBuffer sb) {
    if (versions!=null) {
      sb.append("\tVersions:\t    ");
      for (int i=0; i<versions.length; i++) {
        // Null slots print as -1.
        if (versions[i]!=null) sb.append("    ").append(versions[i].ver);
        else sb.append("   ").append("-1");
      }
      sb.append("\r\n");
    }
    return sb;
  }

  public String toString(){
  	StringBuffer sb = new StringBuffer();
  	if (versions!=null) {
  		for (int i=0; i<versions.length; i++) {
  			if (versions[i]!=null) sb.append(' ').append(versions[i].ver);
  			else sb.append(" -1");
  		}
  	}
  	return sb.toString();
  }
  
  public String firmwareVersionsToString(){
    // Returns an empty string while no firmware report is cached. Versions print as major.minor.
    String result = "";
    if(report!=null){
      StringBuffer sb = new StringBuffer();
      sb.append("\tFirmware Versions:\r\n")
        .append("\t\tZWave Library Type:\t")
        .append(report.zwaveLibraryType)
        .append("\r\n\t\tZWave Protocol Version:\t")
        .append(report.zwaveProtocolVersion)
        .append(".")
        .append(report.zwaveProtocolSubVersion)
        .append("\r\n\t\tApplication Version:\t")
        .append(report.applicationVersion)
        .append(".")
        .append(report.applicationSubVersion)
        ;
      result = sb.toString();
    }
    return result;
  }
  
  public void assumeAllClassessAreVersion1() {
  	int cl[] = getClasses();
    if (versions==null) {
    	versions = new ClassVersionInfo[cl.length];
    }
    for (int i=0; i<cl.length; i++) {
    	// Only empty slots get version 1. Entries already present keep their value, including
    	// unknown -1 ones.
    	if (versions[i]==null) versions[i]=new ClassVersionInfo(cl[i],1);
    }
    if (report==null) {
	    try {
	      report = getFirmwareVersions();
	    } catch (IOException ioe) {}
  	}
  }
  
  private VersionReport doGetFirmwareVersions() throws IOException {
    if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 518, 4, "", new Object[0]);

    ZWaveMessage m[] = new ZWaveMessage[1];
    // Command 0x11 carries no parameters. Only a 0x12 report is parsed into a VersionReport, and
    // anything else becomes a thrown exception.
    sendMayBeMultiChannel(0x86,0x11,null,m);
    if (checkExpectedReport(0x86,0x12,m[0])) {
      byte[] params = m[0].getParameters();
      VersionReport rep = new VersionReport(params);
      if (logger.enabled) logger.trace_debug_new("VersionInfo.java", 530, 4, "VersionReport: %s", new Object[]{rep.toString()});
      return rep;
    }    else {
      throw handleUnexpectedMessageAndException(m[0]);
    }
  }
  private int doGetClassVersion(int cl) throws IOException {
    ZWaveMessage m[] = new ZWaveMessage[1];

    // Command 0x13 carries the class as one byte. The second parameter byte of the reply holds the
    // version, which is read unsigned.
    sendMayBeMultiChannel(0x86,0x13, new byte[]{(byte)cl},m);

    if (checkExpectedReport(0x86,0x14,m[0])) {
      byte[] params = m[0].getParameters();
      if (params!=null) {
        return 0xFF&params[1];
      }
    }
    // An unexpected reply, or a report without parameters, goes to handleUnexpectedMessage and -1
    // is returned. The entry therefore stays unknown for a later fill.
    handleUnexpectedMessage(m[0]);
    return -1;
  }

  public boolean areAllClassesVersionsAvailable() {
  	// Recomputed only until it first becomes true. The loop ends false at the first -1 entry, and
  	// an empty array leaves it false.
  	if (!allAllClassVersionsAvailable) {
		  for (ClassVersionInfo v : versions) {
		    if (v.ver==-1) {
		      allAllClassVersionsAvailable = false;
		      break;
		    } else {
		    	allAllClassVersionsAvailable = true;
		    }
		  }
		}
	  return allAllClassVersionsAvailable;
  }
  
  public VersionReport getCachedFirmwareVersions() {
    return report;
  }

@Override
public int getCommandClass() {
	// Matches the 0x86 in the CommandClass annotation.
	return 134;
}

@Override
public void resetFailCounter() {
	fic.resetCounters();
}

}
