package com.zalnoren.syncml.common;

/**
 * Used to describe SyncML protocol usage constants and string values.
 */
public final class Constants {

  /** The MIME type for encoding SyncML messages in XML format. */
  public static final String MIMETYPE_SYNCMLDS_XML = "application/vnd.syncml+xml";
  
  /** The MIME type for encoding SyncML messages in WBXML format. */
  public static final String MIMETYPE_SYNCMLDS_WBXML = "application/vnd.syncml+wbxml";
  
  /** The MIME type for encoding SyncML device information messages in XML format. */
  public static final String MIMETYPE_SYNCML_DEVICEINFO_XML = "application/vnd.syncml-devinf+xml";
  
  /** The MIME type for encoding SyncML device information messages in WBXML format. */
  public static final String MIMETYPE_SYNCML_DEVICEINFO_WBXML = "application/vnd.syncml-devinf+wbxml";

  //OMA DM Constants
  
  /** The MIME type for encoding OMA DM messages in XML format. */
  public static final String DM_XML_MIME = "application/vnd.syncml.dm+xml";
  
  /** The MIME type for encoding OMA DM messages in WBXML format. */
  public static final String DM_WBXML_MIME = "application/vnd.syncml.dm+wbxml";
 
  //Namespace Constants
  
  /** The SyncML Meta Information namespace. */
  public static final String NAMESPACE_METINF = "syncml:metinf";
  
  /** The SyncML Device Information namespace. */
  public static final String NAMESPACE_DEVINF = "syncml:devinf";
  
  //Supported DTD versions 
  
  /** The string "1.0". */
  public static final String DTD_1_0 = "1.0";
  
  /** The string "1.1". */
  public static final String DTD_1_1 = "1.1";
  
  /** The string "1.2". */
  public static final String DTD_1_2 = "1.2";
  
  //Supported protocol versions
  
  /** The string "SyncML/1.0". */
  public static final String PROT_1_0 = "SyncML/1.0";
  
  /** The string "SyncML/1.1". */
  public static final String PROT_1_1 = "SyncML/1.1";
  
  /** The string "SyncML/1.1.1". */
  public static final String PROT_1_1_1 = "SyncML/1.1.1";
  
  //Supported OMA DM protocol versions
  
  /** The string "DM/1.1". */
  public static final String DM_1_1 = "DM/1.1";
  
  /** The string "DM/1.2". */
  public static final String DM_1_2 = "DM/1.2";
  
  //Other Constants
  
  /** The b64 SyncML format string. */
  public static final String FORMAT_B64 = "b64";
  
  //The target source filter properties
    
  /** The TargetURI property. */
  public static final String TARGET_URI = "TargetURI";
  
  /** The ClientURI property. */
  public static final String CLIENT_URI = "ClientURI";
  
  /** The ClientCredentials property. */
  public static final String CLIENT_CREDENTIALS = "ClientCredentials";
  
  /** The ServerCredentials property. */
  public static final String SERVER_CREDENTIALS = "ServerCredentials";
  
  /** The CompressContent property. Notifies if the content must be compressed. */
  public static final String COMPRESS_CONTENT = "CompressContent";

  /** System property for enabling all debug codes. true (or yes) - enables debug codes.
   *  <p>
   *  <code>{@value #ENABLE_SYNCML_DEBUG_PROP} = true</code>
   *</p>
   *<p>
   *  <code>{@value #ENABLE_SYNCML_DEBUG_PROP} = yes</code>
   *</p>
   *  */
  public static final String ENABLE_SYNCML_DEBUG_PROP = "mbs.syncml.all.debug";
  
  /** System property for enabling all debug codes. true (or yes) - enables debug codes.
   *  <p>
   *  <code>{@value #ENABLE_SYNCML_CONSOLE_DEBUG_PROP} = true</code>
   *  </p>
   */
  public static final String ENABLE_SYNCML_CONSOLE_DEBUG_PROP = "mbs.syncml.all.console";

  /**
   * Private constructor to prevent instantiating the class. 
   */
  private Constants() {
  }
}
