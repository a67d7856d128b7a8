package com.zalnoren.mbs.services.kitmanager;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>This interface describes a Thekit KitList manager service. This Service contains methods
 * to browse the available kits available, install kits following various dependency rules,
 * uninstall kits or list the kits already installed.
 * </p>
 * <p>
 * The service uses a script format to describe the kits and required information to start and control
 * the service such as the location of the KitList.
 * </p>
 */

public interface KitManagerService {

  /**
   * Filename for the file where framework BundleID to bundle Filename will be stored
   */
  public static final String KITLIST_FILENAME = "kits.txt";

  /**
   * Contains the HTTP location from where the KitList and all needed installation scripts should be downloaded.
   */
  public static final String EXTERNAL_XML = "mbs.kitlist.url";

  /**
   * Contains the local directory from which installation scripts should be taken.
   * The value may be a single KitList file or a comma separated list of folders and files with a concrete path.
   * This option is alternative to the EXTERNAL_XML option. If both are specified then only the last one will be used.
   * If none of the above options is specified, several pre-defined folders will be checked for a script-list.
   */
  public static final String LOCAL_SCRIPT_DIRS = "mbs.kitlist.dirs";

  /**
   * Contains the properties store directory.
   */
  public static final String SCRIPT_BASE = "mbs.script.base";

  /**
    * Extension used by all script database files
    */
  public static final String SCRIPT_EXTENSION = ".txt";

  /**
   * <p>This constant is an index in the script data table that binds between a given
   * script alias and it's entry name in the script list.
   * For example for the alias {@code "platform"} this may be {@code "platform-TRUNK.zip"}.
   * See more about script data tables below the constant {@link #SCRIPT_LOC SCRIPT_LOC}.</p>
   *
   */
  public static final int SCRIPT_NAME = 0;

  /**
   * <p>This constant is an index in the script data table that binds between a given script alias
   * and it's location property. This location may be a file path or a URL.
   * For example for the alias {@code "platform"} this may be {@code "system"}.
   * Script-data tables are simple String[][] which bind s between known script alias
   * and the necessery properties. See also {@link #SCRIPT_NAME SCRIPT_NAME}</p>
   */
  public static final int SCRIPT_LOC = 1;

  /**
   * <p>
   * Returns a list of scripts, from which a deployment may be constructed.
   * The purpose of this method is to provide building blocks to be used for
   * service deployment.
   * </p>
   * @return a <code>Vector</code> containing list of 2D tables with elements:
   *         description, name and alias as fields for the
   *         respective elements of the String arrays.
   * @throws IOException
   */
  public Vector listKits()
    throws IOException;

  /**
   * <p>Installs a script into the framework. The script may create, destroy or configure
   * bundles. If the script does not require a reframework startup, then the
   * framework's runtime state is updated accordingly.
   * </p>
   *
   * @param scriptName the kitlist name of the script.
   * @param reset
   *              if {@code true} the call will assume the script
   *              must be reinstalled. The previous incarnation of the script's
   *              artifact, will be uninstalled first.
   *              If {@code false}, the KitManagerService looks
   *              for a pre-existing version of the artifact and functional
   *              tests to determine whether the script must be installed or
   *              not.
   * @throws IOException
   * @return installation status and information about the postlet
   */
  public InstallStatus installKit(String scriptName, boolean reset)
    throws IOException;


  /**
   * <p>Uninstalls a kit from the framework.
   * If the script-kit to uninstall is determined to be installed, it will be removed
   * from the list of installed bundles in the framework <it>after</it> it has been
   * uninstalled.</p>
   * @param scriptName the kitlist name of the script.
   * @param removeDependencies if {@code true}, all of the bundles, that depend on the
   *        the kit to be removed will be also stopped.
   * @throws IOException
   * @return a status description
   */
  public DependencyList uninstallKit(String scriptName, boolean removeDependencies)
    throws IOException;

  /**
   * <p>Uninstalls the bundles, that are independent of the other bundles on the device.
   * @param bids Id's of the bundles to be uninstalled
   * @throws IOException
   * @return The list of bundles that were not uninstalled.
   */
  public String uninstallList(long[] bids)
    throws IOException;



  /**
   * <p>Retrieves information about the current state of a given script.
   * @param scriptName the kitlist name of the script.
   * @throws IOException
   * @return a status description
   */
  public KitStatus analyseKit(String scriptName)
    throws IOException;
}
