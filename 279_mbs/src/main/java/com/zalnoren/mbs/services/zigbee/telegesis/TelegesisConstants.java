/*
 * Gathers the fixed values shared by the Telegesis gateway code: control characters and hex digit
 * bounds for parsing replies, byte prefixes of indications and AT commands, S-register numbers
 * with default values and bit masks, configuration property names, bootloader and XMODEM bytes,
 * and a table from numeric error codes to text. All members are static and the class cannot be
 * instantiated. Most AT prefixes end in ':' or carry no terminator, so callers append the
 * arguments, while AT_BLOAD, ESCAN and AT_EN are complete commands ending in CR LF.
 * S_REGISTER_PRIVATE_SET gathers 17 of the register numbers.
 */
package com.zalnoren.mbs.services.zigbee.telegesis;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * This class contains constants
 * used during the communication with the
 * gateway. Some of them are taken from
 * gateway specification.
 *
 */
public final class TelegesisConstants
{
  /**
   * CR and LF (0x0d, 0x0a) are the terminator bytes placed at the end of the complete commands
   * AT_BLOAD, ESCAN and AT_EN below.
   */
  public static final char CR = 0x0d; // carriage return
  public static final char BACKSPACE = 0x08;
  public static final char LF = 0x0a; // line feed
  public static final char SPACE = 0x20;
  public static final char TAB = 0x09;
  public static final char COMMA = ',';
  public static final char EQ = '=';
  public static final char COLON = ':';
  /**
   * ZERO to NINE and A to F bound the decimal digits and upper-case hex letters; with DIGIT_DIFF
   * and LETTER_DIFF below, '7' (0x37) minus 0x30 gives 7 and 'C' (0x43) minus 0x37 gives 12.
   */
  public static final char ZERO = '0';
  public static final char NINE = '9';
  public static final char A = 'A';
  public static final char F = 'F';
  public static final char C = 'C';
  public static final char QM = '?';

  /**
   * Single ASCII ACK (0x06) and NAK (0x15) control bytes, which are distinct from the text
   * prefixes ACK and NACK further down.
   */
  public static final byte ACK_BYTE = 0x06;
  public static final byte NACK_BYTE = 0x15;

  // the difference between the ASCII code of '0' and the number represented by the ASCII defining it
  public static final byte DIGIT_DIFF = 0x30;
  // the difference between the ASCII code of 'A' and 10 + the number represented by the ASCII defining the letter
  public static final byte LETTER_DIFF = 0x37;

  /**
   * Printable text for the CR and LF control characters, which do not show up as readable
   * characters on their own.
   */
  public static final String DEBUG_CR = "<CR>";
  public static final String DEBUG_LF = "<LF>";

  // known indications 
  public static final byte[] BCAST = "BC".getBytes();
  /**
   * Two-letter prefixes for the multicast and unicast indications; the broadcast prefix just above
   * follows the same pattern. getBytes() uses the platform default charset, which gives the plain
   * ASCII codes for these letters on any ASCII-compatible charset.
   */
  public static final byte[] MCAST = "MC".getBytes();
  public static final byte[] UCAST = "UC".getBytes();
  
  public static final byte[] RX = "RX".getBytes();

  public static final byte[] NODELEFT = "NODELEFT".getBytes();

  /**
   * Text forms of ACK and NACK, matched as byte sequences, unlike the single control bytes
   * ACK_BYTE and NACK_BYTE.
   */
  public static final byte[] ACK = "ACK".getBytes();
  public static final byte[] NACK = "NACK".getBytes();

  /**
   * The prefix includes the colon, so it matches only "ERROR:" and not other text that merely
   * starts with "ERROR".
   */
  public static final byte[] ERROR = "ERROR:".getBytes();

  public static final byte[] INTERPAN = "INTERPAN".getBytes();

  public static final byte[] NEWNODE = "NEWNODE".getBytes();

  // AT commands

  // data mode AT commands
  // these are used for sending data in the transparent format
  public static final byte[] AT_UCASTB = "AT+UCASTB:".getBytes();
  /**
   * Each data mode prefix ends with ':' and has no terminator, so whatever follows the colon,
   * including any line ending, must be appended by the caller.
   */
  public static final byte[] AT_BCASTB = "AT+BCASTB:".getBytes();
  public static final byte[] AT_MCASTB = "AT+MCASTB:".getBytes();
  public static final byte[] AT_SENDUCASTB = "AT+SENDUCASTB:".getBytes();
  public static final byte[] AT_SENDMCASTB = "AT+SENDMCASTB:".getBytes();

  // direct command AT commands
  public static final byte[] AT_UCAST = "AT+UCAST:".getBytes();
  /**
   * Direct command counterparts of the B-suffixed prefixes above; arguments are likewise appended
   * after the colon.
   */
  public static final byte[] AT_BCAST = "AT+BCAST:".getBytes();
  public static final byte[] AT_MCAST = "AT+MCAST:".getBytes();
  // reading and writing of directly addressable registers
  public static final byte[] AT_SETDSLK = "AT+SETDSLK:".getBytes();
  /**
   * ATS has no separator, so the register number follows directly after the three letters.
   */
  public static final byte[] ATS = "ATS".getBytes();
  // interpan messages
  public static final byte[] AT_INTERPAN = "AT+INTERPAN".getBytes();

  /**
   * Built byte by byte so that the array ends in CR LF; at 10 bytes it is a whole command that can
   * be written as is.
   */
  public static final byte[] AT_BLOAD = {(byte) 'A', (byte) 'T', (byte) '+', (byte) 'B', (byte) 'L', (byte) 'O', (byte) 'A', (byte) 'D', CR, LF};

  /**
   * ESCAN is a complete command ending in CR LF, while CCHANGE ends with ':' and needs its
   * argument appended before it can be sent.
   */
  public static final byte[] ESCAN = {(byte) 'A', (byte) 'T', (byte) '+', (byte) 'E', (byte) 'S', (byte) 'C', (byte) 'A', (byte) 'N', CR, LF};
  public static final byte[] CCHANGE = {(byte) 'A', (byte) 'T', (byte) '+', (byte) 'C', (byte) 'C', (byte) 'H', (byte) 'A', (byte) 'N', (byte) 'G', (byte) 'E', (byte) ':'};

  // used to allow normal communication setting the different manufacturer specific parameters to the module
  public static final byte[] PASSWORD = "password".getBytes();
  
  // product ID of the secured module
  public static final int PRODUCT_ID_SECURED = 0x89FB;
  // the same as previous, but as property name
  public static final String PRODUCT_ID = "productId";
  
  // application profile - home automation = 0x0104
  public static final String HA_PROFILE = "0104";
  // application device ID = Configuration tool
  public static final String CONFIGURATION_TOOL = "0005";
  // arbitrary value required for device version
  public static final String DEVICE_VERSION = "0000";
  // values of the application cluster lists
  public static final String INPUT_CLUSTER_LIST = "0000,0003";
  /**
   * Comma-separated four-digit hex cluster IDs; the output list repeats the input list 0000,0003
   * and adds 0004 and 0005.
   */
  public static final String OUTPUT_CLUSTER_LIST = "0000,0003,0004,0005";
    
  /**
   * Two alternative defaults for the prompt enable 1 register, one for the acknowledged case and
   * one for the unacknowledged case, kept as four-digit hex strings, while the prompt enable 2
   * default is an int.
   */
  public static final String DEFAULT_PROMPT_ENABLE_1_ACK = "FE16";
  public static final String DEFAULT_PROMPT_ENABLE_1_NO_ACK = "FED6";
  /**
   * 0x6501 has bit 0x0800 clear, so OR-ing in S_REGISTER_PROMPT_ENABLE_2_NODE_LEFT_MASK gives
   * 0x6D01.
   */
  public static final int DEFAULT_PROMPT_ENABLE_2 = 0x6501;
  public static final String DEFAULT_UART_SETUP = "0510";
  /**
   * 0x087D already has the open (0x0001), secure rejoin (0x0008) and TC forbid join (0x0020) bits
   * set; clearing the last one, 0x087D & ~0x0020, gives 0x085D.
   */
  public static final int DEFAULT_MAIN_FUNCTION = 0x087D;
  public static final String DEFAULT_END_DEVICE_POLL_TIMEOUT = "0605";
  public static final String DEFAULT_MAC_TIMEOUT = "2710";

  // S-Registers used in the handler - private constants
  public static final int S_REGISTER_CHANNEL_MASK = 0x0000;

  public static final int S_REGISTER_LINK_KEY = 0x0009;
  public static final int S_REGISTER_NETWORK_KEY = 0x0008;

  public static final int S_REGISTER_MAIN_FUNCTION = 0x000A;
  public static final int S_REGISTER_PROMPT_ENABLE_1 = 0x000E;
  public static final int S_REGISTER_PROMPT_ENABLE_2 = 0x000F;
  // 	allow sending of node left broadcast
  public static final int S_REGISTER_PROMPT_ENABLE_2_NODE_LEFT_MASK = 0x0800;
  public static final int S_REGISTER_EXTENDED_FUNCTION = 0x0010;
  public static final int S_REGISTER_UART_SETUP = 0x0012;
  // endpoint registers
  public static final int S_REGISTER_ENDPOINT_2_PROFILE_ID = 0x0048;
  /**
   * Endpoint-2 registers run consecutively from 0x0048 to 0x004C in the order profile, device ID,
   * device version, input clusters and output clusters.
   */
  public static final int S_REGISTER_ENDPOINT_2_DEVICE_ID = 0x0049;
  public static final int S_REGISTER_ENDPOINT_2_DEVICE_VERSION = 0x004A;
  public static final int S_REGISTER_ENDPOINT_2_INPUT_CLUSTER_LIST = 0x004B;
  public static final int S_REGISTER_ENDPOINT_2_OUTPUT_CLUSTER_LIST = 0x004C;
  public static final int S_REGISTER_ENDPOINT_3_INPUT_CLUSTER_LIST = 0x003B;
  public static final int S_REGISTER_ENDPOINT_3_OUTPUT_CLUSTER_LIST = 0x003C;
  public static final int S_REGISTER_ENDPOINTS = 0x0040;
  public static final int S_REGISTER_CLUSTER_ID = 0x0042;
  public static final int S_REGISTER_PROFILE_ID = 0x0044;
  public static final int S_REGISTER_END_DEVICE_POLL_TIMEOUT = 0x004E;
  public static final int S_REGISTER_MAC_TIMEOUT = 0x004F;

  // main function register masks
  public static final int S_REGISTER_MAIN_FUNCTION_OPEN_MASK = 0x0001;
  /**
   * Single-bit masks over the main function register value; a bit is set when (value & mask) != 0.
   */
  public static final int S_REGISTER_MAIN_FUNCTION_SECURE_REJOIN_MASK = 0x0008;
  public static final int S_REGISTER_MAIN_FUNCTION_TC_FORBID_JOIN_MASK = 0x0020;

  // extended endpoint registers
  public static final int S_REGISTER_ENDPOINT_EX_ENABLE_MASK = 0x0070;
  /**
   * Extended endpoint registers 0x0071 to 0x0075 follow the same field order as the endpoint-2
   * registers 0x0048 to 0x004C.
   */
  public static final int S_REGISTER_ENDPOINT_EX_PROFILE_ID = 0x0071;
  public static final int S_REGISTER_ENDPOINT_EX_DEVICE_ID = 0x0072;
  public static final int S_REGISTER_ENDPOINT_EX_DEVICE_VERSION = 0x0073;
  public static final int S_REGISTER_ENDPOINT_EX_INPUT_CLUSTER_LIST = 0x0074;
  public static final int S_REGISTER_ENDPOINT_EX_OUTPUT_CLUSTER_LIST = 0x0075;

  // Define an array with the private S-registers
  public static final int[] S_REGISTER_PRIVATE_SET =
    {
      S_REGISTER_CHANNEL_MASK,
      S_REGISTER_LINK_KEY,
      S_REGISTER_NETWORK_KEY,
      S_REGISTER_MAIN_FUNCTION,
      S_REGISTER_PROMPT_ENABLE_1,
      S_REGISTER_PROMPT_ENABLE_2,
      S_REGISTER_UART_SETUP,
      S_REGISTER_ENDPOINT_2_PROFILE_ID,
      S_REGISTER_ENDPOINT_2_DEVICE_ID,
      S_REGISTER_ENDPOINT_2_DEVICE_VERSION,
      S_REGISTER_ENDPOINT_2_INPUT_CLUSTER_LIST,
      S_REGISTER_ENDPOINT_2_OUTPUT_CLUSTER_LIST,
      S_REGISTER_ENDPOINTS,
      S_REGISTER_CLUSTER_ID,
      S_REGISTER_PROFILE_ID,
      S_REGISTER_END_DEVICE_POLL_TIMEOUT,
      S_REGISTER_MAC_TIMEOUT
    };

  // properties used to set the configuration of the registers
  public static final String PROPERTY_USE_CONFIRMATIONS = "useConfirmations";
  /**
   * Keys of the configuration properties that drive the register settings; each key is a fixed
   * string and must be matched exactly.
   */
  public static final String PROPERTY_UNSECURED_REJOIN = "unsecuredRejoin";
  public static final String PROPERTY_TC_FORBID_JOIN = "tcForbidJoin";
  public static final String PROPERTY_ATTACH_EUI64 = "attachEUI64";
  public static final String PROPERTY_NODE_LEFT = "nodeLeft";

  // standard endpoint registers
  public static final String PROPERTY_APPLICATION_PROFILE_ID = "applicationProfileId";
  /**
   * Keys in the same field order as the endpoint-2 registers, plus the two endpoint-3 cluster list
   * keys matching registers 0x003B and 0x003C.
   */
  public static final String PROPERTY_APPLICATION_DEVICE_ID = "applicationDeviceId";
  public static final String PROPERTY_APPLICATION_DEVICE_VERSION = "applicationDeviceVersion";
  public static final String PROPERTY_INPUT_CLUSTERS_LIST = "inputClustersList";
  public static final String PROPERTY_OUTPUT_CLUSTERS_LIST = "outputClustersList";
  public static final String PROPERTY_INPUT_CLUSTERS_LIST_ENDPOINT3 = "inputClustersListEndpoint3";
  public static final String PROPERTY_OUTPUT_CLUSTERS_LIST_ENDPOINT3 = "outputClustersListEndpoint3";
  //extended endpoint registers

  public static final String PROPERTY_EX_APPLICATION_PROFILE_ID = "extendedApplicationProfileId";
  /**
   * Extended counterparts, paired in order with the extended endpoint registers 0x0071 to 0x0075.
   */
  public static final String PROPERTY_EX_APPLICATION_DEVICE_ID = "extendedApplicationDeviceId";
  public static final String PROPERTY_EX_APPLICATION_DEVICE_VERSION = "extendedApplicationDeviceVersion";
  public static final String PROPERTY_EX_INPUT_CLUSTERS_LIST = "extendedInputClustersList";
  public static final String PROPERTY_EX_OUTPUT_CLUSTERS_LIST = "extendedOutputClustersList";

  public static final String PROPERTY_SET_REGISTERS = "setRegisters";

  // used to enter the state where the JAR firmware can be updated
  public static final byte[] AT_EN = {(byte) 'A', (byte) 'T', (byte) '+', (byte) 'E', (byte) 'N', CR, LF};

  /**
   * Five bytes, 'B', 'L', a space, '>' and a space, so a full match needs both spaces.
   */
  public static final byte[] BL_PROMPT = {(byte) 'B', (byte) 'L', SPACE, (byte) '>', SPACE};

  public static final String BL_NO_APP = "** no app **";

  // xmodem START OF HEADER and END OF TRANSMISSION character
  public static final byte SOH = 0x01;
  /**
   * SOH, EOT and SUB are the ASCII control codes 0x01, 0x04 and 0x1A; in XMODEM, SUB is the byte
   * used to pad a short final block.
   */
  public static final byte EOT = 0x04;
  public static final byte SUB = 0x1A;
  public static final byte QUOTE = '\"';
  public static final byte ASTERIX = '*';



  /**
   * Different error codes
   * when sending commands
   * to the gateway.
   */
  static public final HashIntObjNS ERROR_CODE_LIST = new HashIntObjNS();


  /**
   * Runs once when the class is initialized, so the table is filled before any code can read
   * ERROR_CODE_LIST.
   */
  static
  {
	// Keys are numeric codes and values their text; the codes are not contiguous, so 0x03 and
	// 0x0D, for example, have no entry.
	ERROR_CODE_LIST.put(0x00, "Everything OK - Success");
	ERROR_CODE_LIST.put(0x01, "Couldn\u2019t poll Parent because of Timeout");
	ERROR_CODE_LIST.put(0x02, "Unknown command");
	ERROR_CODE_LIST.put(0x04, "Invalid S-Register");
	ERROR_CODE_LIST.put(0x05, "Invalid parameter");
	ERROR_CODE_LIST.put(0x06, "Recipient could not be reached");
	ERROR_CODE_LIST.put(0x07, "Message was not acknowledged");
	ERROR_CODE_LIST.put(0x08, "No sink known");
	ERROR_CODE_LIST.put(0x09, "Address Table entry is in use and cannot be modified");
	ERROR_CODE_LIST.put(0x0A, "Message could not be sent");
	ERROR_CODE_LIST.put(0x0B, "Local node is not sink");
	ERROR_CODE_LIST.put(0x0C, "Too many characters");
	ERROR_CODE_LIST.put(0x0E, "Background Scan in Progress (Please wait and try again)");
	ERROR_CODE_LIST.put(0x0F, "Fatal error initialising the network");
	ERROR_CODE_LIST.put(0x10, "Error bootloading");
	ERROR_CODE_LIST.put(0x12, "Fatal error initialising the stack");
	ERROR_CODE_LIST.put(0x18, "Node has run out of Buffers");
	ERROR_CODE_LIST.put(0x19, "Trying to write read-only register");
	ERROR_CODE_LIST.put(0x1A, "Data Mode Refused by Remote Node");
	ERROR_CODE_LIST.put(0x1B, "Connection Lost in Data Mode");
	ERROR_CODE_LIST.put(0x1C, "Remote node is already in Data Mode");
	ERROR_CODE_LIST.put(0x20, "Invalid password");
	ERROR_CODE_LIST.put(0x25, "Cannot form network");
	ERROR_CODE_LIST.put(0x27, "No network found");
	ERROR_CODE_LIST.put(0x28, "Operation cannot be completed if node is part of a PAN");
	ERROR_CODE_LIST.put(0x2C, "Error leaving the PAN");
	ERROR_CODE_LIST.put(0x2D, "Error scanning for PANs");
	ERROR_CODE_LIST.put(0x33, "No response from the remote bootloader");
	ERROR_CODE_LIST.put(0x34, "Target did not respond during cloning");
	ERROR_CODE_LIST.put(0x35, "Timeout occurred during xCASTB");
	ERROR_CODE_LIST.put(0x39, "MAC Transmit Queue is Full");
	ERROR_CODE_LIST.put(0x6C, "Invalid Binding Index");
	ERROR_CODE_LIST.put(0x70, "Invalid Operation");
	ERROR_CODE_LIST.put(0x72, "More than 10 unicast messages were in flight at the same time");
	ERROR_CODE_LIST.put(0x74, "Message too long");
	ERROR_CODE_LIST.put(0x80, "ZDP Invalid Request Type");
	ERROR_CODE_LIST.put(0x81, "ZDP Device not Found");
	ERROR_CODE_LIST.put(0x82, "ZDP Invalid Endpoint");
	ERROR_CODE_LIST.put(0x83, "ZDP Not Active");
	ERROR_CODE_LIST.put(0x84, "ZDP Not Supported");
	ERROR_CODE_LIST.put(0x85, "ZDP Timeout");
	ERROR_CODE_LIST.put(0x86, "ZDP No Match");
	ERROR_CODE_LIST.put(0x87, "ZDP Table Full");
	ERROR_CODE_LIST.put(0x88, "ZDP No Entry");
	ERROR_CODE_LIST.put(0x89, "ZDP No Descriptor");
	ERROR_CODE_LIST.put(0x91, "Operation only possible if connected to a PAN");
	ERROR_CODE_LIST.put(0x93, "Node is not part of a Network");
	ERROR_CODE_LIST.put(0x94, "Cannot join network");
	ERROR_CODE_LIST.put(0x96, "Mobile End Device Move to new Parent Failed");
	ERROR_CODE_LIST.put(0x98, "Cannot join ZigBee 2006 Network as Router");
	ERROR_CODE_LIST.put(0xA1, "More than 8 broadcasts were sent within 8 seconds");
	ERROR_CODE_LIST.put(0xAB, "Trying to join, but no beacons could be heard");
	ERROR_CODE_LIST.put(0xAC, "Network key was sent in the clear when trying to join secured");
	ERROR_CODE_LIST.put(0xAD, "Did not receive Network Key");
	ERROR_CODE_LIST.put(0xAE, "No Link Key received");
	ERROR_CODE_LIST.put(0xAF, "Preconfigured Key Required");
	ERROR_CODE_LIST.put(0xC5, "NWK Already Present");
	ERROR_CODE_LIST.put(0xC7, "NWK Table Full");
	ERROR_CODE_LIST.put(0xC8, "NWK Unknown Device");
  }

  /**
   * The private constructor, together with the final class, keeps the class from being
   * instantiated or subclassed.
   */
  private TelegesisConstants()
  {
  }
}
