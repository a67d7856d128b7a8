package com.zalnoren.mbs.services.kitmanager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**<p>
 * This class contains functionality for retrieving environment properties
 * which is used by the KitManager service.
 * </p>
 */

public final class EnvironmentMappings {

  //no instances of this class is allowed
  private EnvironmentMappings() {}

    /**
   * This 2D array contains mapping information between a given key for CPUs
   * which is used in deployment profile properties and the alternative
   * keys which may occur in KitList.
   */
  private static final String[][] CPU_NAMES = {
    {"68k"},
    {"arm"},
    {"arm_le", "armv4l", "armv5le"},
    {"arm_be", "armv5be"},
    {"alpha"},
    {"ia64n"},
    {"ia64w"},
    {"ignite", "psc1k"},
    {"mips"},
    {"mips_le", "mipsle"},
    {"mips_be", "mipsbe"},
    {"parisc"},
    {"powerpc", "power", "ppc"},
    {"sh4"},
    {"sparc"},
    {"s390"},
    {"s390x"},
    {"v850e"},
    {"x86", "pentium", "i386", "i486", "i586", "i686"},
    {"x86_64", "amd64", "em64t", "x86-64"}
  };

  /**
   * This contains the keys of mapping information rows.
   */
  private static final String[] CPU_MAPPINGS = {
    "_68K",
    "ARM",
    "ARM_LE",
    "ARM_BE",
    "ALPHA",
    "IA64N",
    "IA64W",
    "IGNITE",
    "MIPS",
    "MIPS_LE",
    "MIPS_BE",
    "PARISC",
    "POWERPC",
    "SH4",
    "SPARC",
    "S390",
    "S390X",
    "V850E",
    "X86",
    "X86_64"
  };


  /**
   * This 2D array contains mapping information between a given key for OSs
   * which is used in deployment profile properties and the alternative
   * keys which may occur in KitList.
   */
  private static final String[][] OS_NAMES = {
    {"AIX", "UNIX"},
    {"Android"},
    {"DigitalUnix", "UNIX"},
    {"Embos", "Embos"},
    {"Epoc32", "Symbian", "SymbianOS"},
    {"FreeBSD", "BSD"},
    {"HPUX", "UNIX", "hp-ux"},
    {"IRIX", "UNIX"},
    {"Linux"},
    {"MacOS", "Mac OS"},
    {"MacOSX", "Mac OS X", "Mac OS X"},
    {"NetBSD", "BSD"},
    {"Netware"},
    {"OpenBSD", "BSD"},
    {"OS2", "OS2", "OS/2"},
    {"QNX", "procnto"},
    {"Solaris"},
    {"SunOS"},
    {"VxWorks"},
    {"Windows95", "Windows", "Win95", "Windows 95",
     "Win32", "Windows98", "Win98", "Windows 98",
     "WindowsNT", "WinNT", "Windows NT", "Windows2000", "Win2000", "Windows 2000",
     "Windows2003", "Win2003", "Windows 2003", "Windows Server 2003",
     "WindowsXP", "WinXP", "Windows XP",
     "WindowsVista", "WinVista", "Windows Vista",
     "Windows7", "Windows 7", "Win7",
     "Windows8", "Windows 8", "Win8",
     "Windows10", "Windows 10", "Win10"
    },
    {"WindowsCE", "WindowsCE", "WinCE", "Windows CE"},
    {"Windows Mobile", "Windows Mobile"}
  };

  /**
   * This contains the keys of mapping information rows.
   */
  private static final String[] OS_MAPPINGS = {
    "AIX",
    "ANDROID",
    "DUNIX",
    "EMBOS",
    "SYMBIAN",
    "FREEBSD",
    "HPUX",
    "IRIX",
    "LINUX",
    "MACOS",
    "MACOSX",
    "NETBSD",
    "NETWARE",
    "OPENBSD",
    "OS2",
    "QNX",
    "SOLARIS",
    "SUNOS",
    "VXWORKS",
    "WIN32",
    "WINCE",
    "WINMOBILE"
  };

  /**
   * Internally used map with CPUs info.
   */
  private static Map<String, List<String>> cpuMap = new HashMap<String, List<String>>(CPU_NAMES.length);

  /**
   * Internally used map with OSs info.
   */
  private static Map<String, List<String>> osMap = new HashMap<String, List<String>>(OS_NAMES.length);

  //initialize of the static data
  static {
    // CPU_MAPPINGS[i] names row CPU_NAMES[i], so both arrays must keep the same order and length;
    // inserting a row in only one shifts every later pairing.
    for (int i = 0; i < CPU_MAPPINGS.length; i++)
      cpuMap.put(CPU_MAPPINGS[i], Arrays.asList(CPU_NAMES[i]));

    // This loop is bounded by OS_NAMES but indexes OS_MAPPINGS, so the two arrays must stay the
    // same length or class loading fails with an exception.
    for (int i = 0; i < OS_NAMES.length; i++)
      osMap.put(OS_MAPPINGS[i], Arrays.asList(OS_NAMES[i]));
  }


  /**
   * Retrieves the default key and all of it's alternative keys
   * for the given CPU name. If the given name is not a valid key
   * the method will try to match it with some of the alternative keys
   * and respectively returns a sub-list with the key and ist alternatives.
   * If there is no match, if CPUName is {@code null} the method return {@code null}.
   *
   * @param CPUName the default or one of the alternative keys for a CPU type.
   * @return a list with the default key for the given CPU and all known alternatives.
   */
  public static Object getCPUAliases(String CPUName) {
    // Null returns null rather than throwing, so callers must check the result.
    if (CPUName == null)
      return null;

    //first try to find CPUName as a key
    Object result = cpuMap.get(CPUName.toUpperCase());
    // Key lookup uppercases the input, so "x86_64" finds the key "X86_64"; the row returned does
    // not contain the key itself, only its aliases.
    if (result != null)
      return result;

    //try to find CPUName in the alternative keys and return the whole row
    for (int i = 0; i < CPU_NAMES.length; i++)
      for (int j = 0; j < CPU_NAMES[i].length; j++)
        if (CPU_NAMES[i][j].equalsIgnoreCase(CPUName))
          return Arrays.asList(CPU_NAMES[i]);

    //no CPu found
    return null;
  }

  /**
   * Retrieves the default key and all of it's alternative keys
   * for the given OS name. If the given name is not a valid key
   * the method will try to match it with some of the alternative keys
   * and respectively returns a sub-list with the key and ist alternatives.
   * If there is no match, if OSName is {@code null} the method return {@code null}.
   *
   * @param OSName the default or one of the alternative keys for a OS type.
   * @return a list with the default key for the given OS and all known alternatives.
   */
  public static Object getOSAliases(String OSName) {
    // Null input gives null, the same result as an unknown name.
    if (OSName == null)
      return null;

    //first try to find the given name as key
    Object result = osMap.get(OSName.toUpperCase());
    // A key hit wins over alias matching; "os2" uppercases to the key "OS2" before the alias scan
    // is reached.
    if (result != null)
      return result;

    //OSName is not a key. Try to find it in the alternatives
    for (int i = 0; i < OS_NAMES.length; i++)
      for (int j = 0; j < OS_NAMES[i].length; j++)
        if (OS_NAMES[i][j].equalsIgnoreCase(OSName))
          return Arrays.asList(OS_NAMES[i]);

    //no OS found
    return null;
  }
}
