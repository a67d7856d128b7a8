/*
 * Keeps a fixed registry of KNX manufacturers that maps each numeric ID to one shared instance
 * holding that ID and a display name. Each public constant below either calls a private
 * constructor, which rejects an ID already present and then adds the new instance to a static
 * insertion-ordered map, or simply names an earlier constant and so becomes a second name for the
 * same instance. The map is therefore filled in source order while the class is initialized, and
 * nothing writes to it afterwards. Lookups go through that map, either by int or by a string ID
 * that parseManufacturerId first turns into the int, and getManufacturers hands out a copy of it.
 */
package com.zalnoren.mbs.services.knx;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Instances exist only as the constants declared in this class, because both constructors are
 * private and the class is final, so the set of manufacturers is settled when class initialization
 * ends. There is one instance per ID and equals is not overridden, so two references compare equal
 * exactly when they are the same instance, and an alias constant is == to the constant it names.
 */
public final class KnxManufacturer {
    /**
     * Written only by the constructor, with one put per new instance, and keyed by the boxed ID.
     * This declaration must stay above every constant, because static initializers run in source
     * order: a constant placed above it would run its constructor while this field is still null,
     * throw NullPointerException and abort class initialization. The LinkedHashMap keeps
     * declaration order, but callers of getManufacturers receive a HashMap copy, so that order
     * does not reach them.
     */
    private static final Map<Integer, KnxManufacturer> MANUFACTURERS = new LinkedHashMap<Integer, KnxManufacturer>();
    
    /**
     * Numeric manufacturer ID and the map key for this instance; it is assigned once in the
     * constructor, and no method changes it later.
     */
    private int id;
    /**
     * Display name exactly as passed to the constructor. It is never checked for uniqueness, so
     * two entries further down carry the same text under different IDs, and only the ID identifies
     * an entry.
     */
    private String name;

    /**
     * Accepts the string form, for example "M-00A5", and converts it with parseManufacturerId
     * before delegating. A malformed string therefore throws IllegalArgumentException before
     * anything is registered, and a well-formed one goes through the same duplicate check and
     * registration as the int constructor. Calling parseManufacturerId inside the this(...)
     * argument is legal because the method is static and needs no instance.
     */
    private KnxManufacturer(String id, String name) {
        this(parseManufacturerId(id), name);
    }
    
    /**
     * Registers the new instance under its ID. The duplicate check runs before any field is set or
     * any entry is stored, so a rejected ID leaves the map unchanged. Constructors run here only
     * from static field initializers, so a throw fails class initialization as a whole. The error
     * surfaces as ExceptionInInitializerError, and every later use of the class then fails with
     * NoClassDefFoundError.
     */
    private KnxManufacturer(int id, String name) {
        // Boxed once and reused for both the lookup and the put, so the key that is checked and
        // the key that is stored are the same value.
        Integer iID = new Integer(id);
        // A null result means the ID is still free. Stored values are never null, because the only
        // put is the one below and it always stores this, so null here cannot stand for an ID that
        // is present.
        if (MANUFACTURERS.get(iID) != null) {
            // The message carries both the ID and the name that were passed in, which points to
            // the offending declaration among the constants. Because this runs during class
            // initialization, the caller that first touches the class sees it wrapped in
            // ExceptionInInitializerError rather than directly.
            throw new IllegalArgumentException("Duplicate Manufacturer Id: " + id + ", " + name);
        }
        
        this.id = id;
        this.name = name;
        // Runs after both fields are assigned, so the instance placed in the shared map is already
        // complete when the next constructor's lookup can see it. This put is the only way an
        // instance enters the registry, and the alias constants below never reach it.
        MANUFACTURERS.put(iID, this);
    }

    /**
     * Returns the ID of the Manufacturer
     * 
     * @return the ID of the Manufacturer
     */
    public int getId() {
        // For an alias constant this returns the ID of the instance it refers to, because an alias
        // carries no ID of its own.
        return id;
    }

    /**
     * Returns the name of the Manufacturer
     * 
     * @return the name of the Manufacturer
     */
    public String getName() {
        // Returns the literal given at construction. For aliases this is the text of the shared
        // instance and can differ from the constant's identifier, and some names repeat across
        // IDs, so getId is the value that tells entries apart.
        return name;
    }
    
    /**
     * Returns a String that identifies this object
     * 
     * @return a String that identifies this object
     */
    @Override
    public String toString() {
        // Combines the display name with the decimal ID, not the "M-" hexadecimal string form; for
        // example the entry created with ID 314 and name "Not Assigned" prints as "Not
        // Assigned(314)". The char literals join as text because the left operand is already a
        // String, so each + here is string concatenation, not char arithmetic.
        return name + '(' + id + ')';
    }

    /**
     * Returns the KnxManufacturer with the specified ID
     * 
     * @param id the ID of the KnxManufacturer
     * @return the KnxManufacturer with the specified ID or null, if such KnxManufacturer 
     *         is not defined
     */
    public static KnxManufacturer getManufacturer(int id) {
        // Boxes the int so that the map's equals-based lookup finds the key no matter which
        // Integer object was stored. IDs that have no constant, such as 3, 13 or 450, return null,
        // as does any negative value, because the constants only register positive IDs.
        Integer iID = new Integer(id);
        return MANUFACTURERS.get(iID);
    }
    
    /**
     * Returns the KnxManufacturer with the specified string ID
     * 
     * @param id the string ID of the KnxManufacturer
     * @return the KnxManufacturer with the specified string ID or null, if such 
     *         KnxManufacturer is not defined
     */
    public static KnxManufacturer getManufacturer(String id) {
        // Unlike the int overload, this one can throw. A malformed string raises
        // IllegalArgumentException from parseManufacturerId and null raises NullPointerException
        // there. Null is returned only for a well-formed ID that has no entry: "M-0003" parses to
        // 3, which matches no constant.
        Integer iID = new Integer(parseManufacturerId(id));
        // The parsed value is boxed the same way as in the int overload, so
        // getManufacturer("M-0002") and getManufacturer(2) return the very same instance.
        return MANUFACTURERS.get(iID);
    }
    
    /**
     * Converts a Manufacturer ID string like "M-0001" into the numeric Manufacturer ID.
     * 
     * @param id the string that identifies the manufacurer
     * @return the numeric manufacturer id
     */
    public static int parseManufacturerId(String id) {
        // Requires a two-character prefix, upper or lower case, and exactly six characters in
        // total, which leaves four for the number. Either condition failing rejects the input, so
        // "M-1" fails on length and "X-0001" fails on prefix. A null id throws
        // NullPointerException from startsWith before any message is built.
        if ((!id.startsWith("M-") && !id.startsWith("m-")) || (id.length() != 6)) {
            // Thrown for a wrong prefix or a wrong length alike, and the message echoes the whole
            // input so the caller can see which string was rejected.
            throw new IllegalArgumentException("Invalid Manufacturer String ID: " + id);
        }
        // Parses the four characters after the prefix as hexadecimal in either case: "M-00A5"
        // gives 0x00A5 = 165, and "m-01fc" gives 0x01FC = 508. Characters that are not hex digits
        // make Integer.parseInt throw NumberFormatException, which is a subclass of
        // IllegalArgumentException, so a caller catching IllegalArgumentException covers both
        // kinds of failure.
        return Integer.parseInt(id.substring(2), 16);
    }
    
    /**
     * Returns a Map of all available KNX Manufacturers, keyed by their numeric ID
     * 
     * @return a Map of all available KNX Manufacturers
     */
    public static Map<Integer, KnxManufacturer> getManufacturers() {
        // Builds a new HashMap from the registry, so callers can add or remove entries in it
        // without affecting later lookups, while the values are the same shared instances. The
        // copy holds one entry per ID, so aliases do not appear separately, and it iterates in
        // HashMap order rather than the declaration order the registry keeps.
        return new HashMap<Integer, KnxManufacturer>(MANUFACTURERS);
    }
    
    /**
     * From here on, each constant either calls the constructor, which creates and registers a new
     * instance, or names an earlier constant and reuses that instance. The entries are declared in
     * ascending ID order with gaps, but the code depends only on each ID being unique, not on the
     * order. Every ID in the list fits in the four hex digits that parseManufacturerId reads.
     */
    static final public KnxManufacturer SIEMENS                                 = new KnxManufacturer(1, "Siemens");
    static final public KnxManufacturer ABB                                     = new KnxManufacturer(2, "ABB");
    static final public KnxManufacturer ALBRECHT_JUNG                           = new KnxManufacturer(4, "Albrecht Jung");
    static final public KnxManufacturer BTICINO                                 = new KnxManufacturer(5, "Bticino");
    static final public KnxManufacturer BERKER                                  = new KnxManufacturer(6, "Berker");
    static final public KnxManufacturer BUSCH_JAEGER_ELEKTRO                    = new KnxManufacturer(7, "Busch-Jaeger Elektro");
    static final public KnxManufacturer GIRA_GIERSIEPEN                         = new KnxManufacturer(8, "GIRA Giersiepen");
    static final public KnxManufacturer WELVERA_ELECTRO                           = new KnxManufacturer(9, "Welvera Electro");
    static final public KnxManufacturer INSTA_GMBH                              = new KnxManufacturer(10, "Insta GmbH");
    /**
     * Alias: this line reads the constant above instead of calling the constructor, so it makes no
     * second map entry and never reaches the duplicate check, and getManufacturer(10) returns the
     * single instance both names share. The referenced constant must be declared earlier, because
     * reading a later static field by its simple name in an initializer is a compile-time
     * forward-reference error.
     */
    static final public KnxManufacturer INSTA_ELEKTRO                           = INSTA_GMBH;
    static final public KnxManufacturer LEGRAND_APPAREILLAGE_ELECTRIQUE         = new KnxManufacturer(11, "LEGRAND Appareillage electrique");
    static final public KnxManufacturer MERTEN                                  = new KnxManufacturer(12, "Merten");
    /**
     * IDs 3 and 13 have no constant, so getManufacturer(13) and getManufacturer("M-000D") both
     * return null rather than throwing. Only a malformed string throws; a well-formed but unknown
     * ID just finds nothing.
     */
    static final public KnxManufacturer ABB_SPA_SACE_DIVISION                   = new KnxManufacturer(14, "ABB SpA-SACE Division");
    /**
     * IDs 15 through 21 are absent, the first longer gap. The registry size is the number of
     * constructor calls, not the highest ID, and the missing values simply have no key.
     */
    static final public KnxManufacturer SIEDLE_AND_SOEHNE                       = new KnxManufacturer(22, "Siedle & Soehne");
    static final public KnxManufacturer EBERLE                                  = new KnxManufacturer(24, "Eberle");
    static final public KnxManufacturer GEWISS                                  = new KnxManufacturer(25, "GEWISS");
    static final public KnxManufacturer ALBERT_ACKERMANN                        = new KnxManufacturer(27, "Albert Ackermann");
    static final public KnxManufacturer SCHUPA_GMBH                             = new KnxManufacturer(28, "Schupa GmbH");
    static final public KnxManufacturer ABB_SCHWEIZ                             = new KnxManufacturer(29, "ABB SCHWEIZ");
    static final public KnxManufacturer FELLER                                  = new KnxManufacturer(30, "Feller");
    static final public KnxManufacturer GLAMOX_AS                               = new KnxManufacturer(31, "Glamox AS");
    static final public KnxManufacturer DEHN_AND_SOEHNE                         = new KnxManufacturer(32, "DEHN & SOEHNE");
    static final public KnxManufacturer CRABTREE                                = new KnxManufacturer(33, "CRABTREE");
    static final public KnxManufacturer PAUL_HOCHKOEPPER                        = new KnxManufacturer(36, "Paul Hochkoepper");
    static final public KnxManufacturer ALTENBURGER_ELECTRONIC                  = new KnxManufacturer(37, "Altenburger Electronic");
    static final public KnxManufacturer GRAESSLIN                               = new KnxManufacturer(41, "Graesslin");
    static final public KnxManufacturer SIMON                                   = new KnxManufacturer(42, "Simon");
    static final public KnxManufacturer VIMAR                                   = new KnxManufacturer(44, "VIMAR");
    static final public KnxManufacturer MOELLER_GEBAEUDEAUTOMATION_KG           = new KnxManufacturer(45, "Moeller Gebaeudeautomation KG");
    static final public KnxManufacturer ELTAKO                                  = new KnxManufacturer(46, "Eltako");
    static final public KnxManufacturer BOSCH_SIEMENS_HAUSHALTSGERAETE          = new KnxManufacturer(49, "Bosch-Siemens Haushaltsgeraete");
    static final public KnxManufacturer RITTO_GMBHANDCOKG                       = new KnxManufacturer(52, "RITTO GmbH&Co.KG");
    static final public KnxManufacturer POWER_CONTROLS                          = new KnxManufacturer(53, "Power Controls");
    static final public KnxManufacturer ZUMTOBEL                                = new KnxManufacturer(55, "ZUMTOBEL");
    static final public KnxManufacturer PHOENIX_CONTACT                         = new KnxManufacturer(57, "Phoenix Contact");
    static final public KnxManufacturer WAGO_KONTAKTTECHNIK                     = new KnxManufacturer(61, "WAGO Kontakttechnik");
    static final public KnxManufacturer WIELAND_ELECTRIC                        = new KnxManufacturer(66, "Wieland Electric");
    static final public KnxManufacturer HERMANN_KLEINHUIS                       = new KnxManufacturer(67, "Hermann Kleinhuis");
    static final public KnxManufacturer STIEBEL_ELTRON                          = new KnxManufacturer(69, "Stiebel Eltron");
    static final public KnxManufacturer TEHALIT                                 = new KnxManufacturer(71, "Tehalit");
    static final public KnxManufacturer THEBEN_AG                               = new KnxManufacturer(72, "Theben AG");
    static final public KnxManufacturer WILHELM_RUTENBECK                       = new KnxManufacturer(73, "Wilhelm Rutenbeck");
    static final public KnxManufacturer WINKHAUS                                = new KnxManufacturer(75, "Winkhaus");
    static final public KnxManufacturer ROBERT_BOSCH                            = new KnxManufacturer(76, "Robert Bosch");
    static final public KnxManufacturer SOMFY                                   = new KnxManufacturer(78, "Somfy");
    static final public KnxManufacturer WOERTZ                                  = new KnxManufacturer(80, "Woertz");
    static final public KnxManufacturer VIESSMANN_WERKE                         = new KnxManufacturer(81, "Viessmann Werke");
    /**
     * The display name passed here differs from this constant's identifier, and the alias on the
     * next line shares the instance. getName returns that literal, so both constants report the
     * same text and the same ID, 82.
     */
    static final public KnxManufacturer THEODOR_HEIMEIER_METALLWERK             = new KnxManufacturer(82, "IMI Hydronic Engineering");
    static final public KnxManufacturer IMI_HYDRONIC_ENGINEERING                = THEODOR_HEIMEIER_METALLWERK;
    static final public KnxManufacturer JOH_VAILLANT                            = new KnxManufacturer(83, "Joh. Vaillant");
    static final public KnxManufacturer AMP_DEUTSCHLAND                         = new KnxManufacturer(85, "AMP Deutschland");
    static final public KnxManufacturer BUDERUS_HEIZTECHNIK_GMBH                = new KnxManufacturer(89, "Bosch Thermotechnik GmbH");
    /**
     * Same alias pattern for ID 89: the string form "M-0059" (0x59 = 89) and the int 89 both find
     * the instance created on the line above, whichever of the two constants a caller uses.
     */
    static final public KnxManufacturer BOSCH_THERMOTECHNIK_GMBH                = BUDERUS_HEIZTECHNIK_GMBH;
    static final public KnxManufacturer SEF_ECOTEC                              = new KnxManufacturer(90, "SEF - ECOTEC");
    static final public KnxManufacturer DORMA_GMBH_AND_CO_KG                    = new KnxManufacturer(92, "DORMA GmbH + Co. KG");
    static final public KnxManufacturer WINDOWMASTER_A_S                        = new KnxManufacturer(93, "WindowMaster A/S");
    static final public KnxManufacturer WALTHER_WERKE                           = new KnxManufacturer(94, "Walther Werke");
    static final public KnxManufacturer ORAS                                    = new KnxManufacturer(95, "ORAS");
    static final public KnxManufacturer DAETWYLER                               = new KnxManufacturer(97, "Daetwyler");
    static final public KnxManufacturer ELECTRAK                                = new KnxManufacturer(98, "Electrak");
    static final public KnxManufacturer TECHEM                                  = new KnxManufacturer(99, "Techem");
    /**
     * First entry with a three-digit decimal ID. Its string form is "M-0064", since 0x64 = 100,
     * which shows that the string form is hexadecimal while toString prints the decimal digits.
     */
    static final public KnxManufacturer SCHNEIDER_ELECTRIC_INDUSTRIES_SAS       = new KnxManufacturer(100, "Schneider Electric Industries SAS");
    static final public KnxManufacturer WHD_WILHELM_HUBER_AND_SOEHNE            = new KnxManufacturer(101, "WHD Wilhelm Huber + Soehne");
    static final public KnxManufacturer BISCHOFF_ELEKTRONIK                     = new KnxManufacturer(102, "Bischoff Elektronik");
    static final public KnxManufacturer JEPAZ                                   = new KnxManufacturer(104, "JEPAZ");
    static final public KnxManufacturer RTS_AUTOMATION                          = new KnxManufacturer(105, "RTS Automation");
    static final public KnxManufacturer EIBMARKT_GMBH                           = new KnxManufacturer(106, "EIBMARKT GmbH");
    static final public KnxManufacturer WAREMA_ELECTRONIC_GMBH                  = new KnxManufacturer(107, "WAREMA Renkhoff SE");
    /**
     * Alias of the instance registered under ID 107, whose string form is "M-006B". Neither this
     * line nor any other alias changes what getManufacturers returns.
     */
    static final public KnxManufacturer WAREMA_RENKHOFF_SE                      = WAREMA_ELECTRONIC_GMBH;
    static final public KnxManufacturer EELECTRON                               = new KnxManufacturer(108, "Eelectron");
    static final public KnxManufacturer BELDEN_WIRE_AND_CABLE_BV                = new KnxManufacturer(109, "Belden Wire & Cable B.V.");
    static final public KnxManufacturer BECKER_ANTRIEBE_GMBH                    = new KnxManufacturer(110, "Becker-Antriebe GmbH");
    static final public KnxManufacturer JSTEHLEANDSOEHNE_GMBH                   = new KnxManufacturer(111, "J.Stehle+Soehne GmbH");
    static final public KnxManufacturer AGFEO                                   = new KnxManufacturer(112, "AGFEO");
    static final public KnxManufacturer ZENNIO                                  = new KnxManufacturer(113, "Zennio");
    static final public KnxManufacturer TAPKO_TECHNOLOGIES                      = new KnxManufacturer(114, "TAPKO Technologies");
    static final public KnxManufacturer HDL                                     = new KnxManufacturer(115, "HDL");
    static final public KnxManufacturer UPONOR                                  = new KnxManufacturer(116, "Uponor");
    static final public KnxManufacturer SE_LIGHTMANAGEMENT_AG                   = new KnxManufacturer(117, "se Lightmanagement AG");
    static final public KnxManufacturer ARCUS_EDS                               = new KnxManufacturer(118, "Arcus-eds");
    static final public KnxManufacturer INTESIS                                 = new KnxManufacturer(119, "Intesis");
    static final public KnxManufacturer HERHOLDT_CONTROLS_SRL                   = new KnxManufacturer(120, "Herholdt Controls srl");
    static final public KnxManufacturer ZUBLIN_AG                               = new KnxManufacturer(121, "Niko-Zublin");
    /**
     * Alias of the instance registered under ID 121; the display name given on the line above, not
     * this identifier, is what getName and toString report for both constants.
     */
    static final public KnxManufacturer NIKO_ZUBLIN                             = ZUBLIN_AG;
    static final public KnxManufacturer DURABLE_TECHNOLOGIES                    = new KnxManufacturer(122, "Durable Technologies");
    static final public KnxManufacturer INNOTEAM                                = new KnxManufacturer(123, "Innoteam");
    static final public KnxManufacturer ISE_GMBH                                = new KnxManufacturer(124, "ise GmbH");
    static final public KnxManufacturer TEAM_FOR_TRONICS                        = new KnxManufacturer(125, "TEAM FOR TRONICS");
    static final public KnxManufacturer CIAT                                    = new KnxManufacturer(126, "CIAT");
    static final public KnxManufacturer REMEHA_BV                               = new KnxManufacturer(127, "Remeha BV");
    /**
     * ID 128 has the string form "M-0080". IDs are held as int, so values at or above 128 need no
     * sign handling anywhere in lookup or parsing.
     */
    static final public KnxManufacturer ESYLUX                                  = new KnxManufacturer(128, "ESYLUX");
    static final public KnxManufacturer BASALTE                                 = new KnxManufacturer(129, "BASALTE");
    static final public KnxManufacturer VESTAMATIC                              = new KnxManufacturer(130, "Vestamatic");
    static final public KnxManufacturer MDT_TECHNOLOGIES                        = new KnxManufacturer(131, "MDT technologies");
    static final public KnxManufacturer WARENDORFER_KUECHEN_GMBH                = new KnxManufacturer(132, "Warendorfer Kuechen GmbH");
    static final public KnxManufacturer VIDEO_STAR                              = new KnxManufacturer(133, "Video-Star");
    static final public KnxManufacturer SITEK                                   = new KnxManufacturer(134, "Sitek");
    static final public KnxManufacturer CONTROLTRONIC                           = new KnxManufacturer(135, "CONTROLtronic");
    static final public KnxManufacturer FUNCTION_TECHNOLOGY                     = new KnxManufacturer(136, "function Technology");
    static final public KnxManufacturer AMX                                     = new KnxManufacturer(137, "AMX");
    static final public KnxManufacturer ELDAT                                   = new KnxManufacturer(138, "ELDAT");
    static final public KnxManufacturer VIKO                                    = new KnxManufacturer(139, "Panasonic"); 
    /**
     * Alias of the instance registered under ID 139, "M-008B". Whichever of the two names a caller
     * holds, it has the same identity, so comparisons with == between them are true.
     */
    static final public KnxManufacturer PANASONIC                               = VIKO; 
    static final public KnxManufacturer PULSE_TECHNOLOGIES                      = new KnxManufacturer(140, "Pulse Technologies");
    static final public KnxManufacturer CRESTRON                                = new KnxManufacturer(141, "Crestron");
    static final public KnxManufacturer STEINEL_PROFESSIONAL                    = new KnxManufacturer(142, "STEINEL professional");
    static final public KnxManufacturer BILTON_LED_LIGHTING                     = new KnxManufacturer(143, "BILTON LED Lighting");
    static final public KnxManufacturer DENRO_AG                                = new KnxManufacturer(144, "denro AG");
    static final public KnxManufacturer GEPRO                                   = new KnxManufacturer(145, "GePro");
    static final public KnxManufacturer PREUSSEN_AUTOMATION                     = new KnxManufacturer(146, "preussen automation");
    static final public KnxManufacturer ZOPPAS_INDUSTRIES                       = new KnxManufacturer(147, "Zoppas Industries");
    static final public KnxManufacturer MACTECH                                 = new KnxManufacturer(148, "MACTECH");
    static final public KnxManufacturer TECHNO_TREND                            = new KnxManufacturer(149, "TECHNO-TREND");
    static final public KnxManufacturer FS_CABLES                               = new KnxManufacturer(150, "FS Cables");
    static final public KnxManufacturer DELTA_DORE                              = new KnxManufacturer(151, "Delta Dore");
    static final public KnxManufacturer EISSOUND                                = new KnxManufacturer(152, "Eissound");
    static final public KnxManufacturer CISCO                                   = new KnxManufacturer(153, "Cisco");
    static final public KnxManufacturer DINUY                                   = new KnxManufacturer(154, "Dinuy");
    static final public KnxManufacturer IKNIX                                   = new KnxManufacturer(155, "iKNiX");
    static final public KnxManufacturer RADEMACHER_GERAETE_ELEKTRONIK_GMBH      = new KnxManufacturer(156, "Rademacher Geraete-Elektronik GmbH");
    /**
     * The declaration wraps onto the next line, and that continuation holds the initializer of
     * this same field. It is an alias of the entry at ID 156, so it adds nothing to the map.
     */
    static final public KnxManufacturer RADEMACHER_GERAETE_ELEKTRONIK_GMBH_AND_CO_KG 
                                                                                = RADEMACHER_GERAETE_ELEKTRONIK_GMBH;
    static final public KnxManufacturer EGI_ELECTROACUSTICA_GENERAL_IBERICA     = new KnxManufacturer(157, "EGi Electroacustica General Iberica");
    static final public KnxManufacturer BES_INGENIUM                            = new KnxManufacturer(158, "Bes - Ingenium");
    /**
     * Alias of the instance registered under ID 158; like every alias it only copies a reference
     * and runs no code in the constructor.
     */
    static final public KnxManufacturer INGENIUM                                = BES_INGENIUM;
    static final public KnxManufacturer ELABNET                                 = new KnxManufacturer(159, "ElabNET");
    static final public KnxManufacturer BLUCASA_SRL                             = new KnxManufacturer(160, "Blumotix");
    /**
     * Alias of the instance registered under ID 160. Its display name comes from the literal on
     * the line above and differs from the identifier there.
     */
    static final public KnxManufacturer BLUMOTIX                                = BLUCASA_SRL;
    static final public KnxManufacturer HUNTER_DOUGLAS                          = new KnxManufacturer(161, "Hunter Douglas");
    static final public KnxManufacturer APRICUM                                 = new KnxManufacturer(162, "APRICUM");
    static final public KnxManufacturer TIANSU_AUTOMATION                       = new KnxManufacturer(163, "TIANSU Automation");
    static final public KnxManufacturer BUBENDORFF                              = new KnxManufacturer(164, "Bubendorff");
    static final public KnxManufacturer MBS_GMBH                                = new KnxManufacturer(165, "MBS GmbH");
    static final public KnxManufacturer ENERTEX_BAYERN_GMBH                     = new KnxManufacturer(166, "Enertex Bayern GmbH");
    static final public KnxManufacturer BMS                                     = new KnxManufacturer(167, "BMS");
    static final public KnxManufacturer SINAPSI                                 = new KnxManufacturer(168, "Sinapsi");
    static final public KnxManufacturer EMBEDDED_SYSTEMS_SIA                    = new KnxManufacturer(169, "Embedded Systems SIA");
    static final public KnxManufacturer KNX1                                    = new KnxManufacturer(170, "KNX1");
    static final public KnxManufacturer TOKKA                                   = new KnxManufacturer(171, "Tokka");
    static final public KnxManufacturer NANOSENSE                               = new KnxManufacturer(172, "NanoSense");
    static final public KnxManufacturer PEAR_AUTOMATION_GMBH                    = new KnxManufacturer(173, "PEAR Automation GmbH");
    static final public KnxManufacturer DGA                                     = new KnxManufacturer(174, "DGA");
    static final public KnxManufacturer LUTRON                                  = new KnxManufacturer(175, "Lutron");
    static final public KnxManufacturer AIRZONE_ALTRA                           = new KnxManufacturer(176, "AIRZONE - ALTRA");
    static final public KnxManufacturer LITHOSS_DESIGN_SWITCHES                 = new KnxManufacturer(177, "Lithoss Design Switches");
    static final public KnxManufacturer THREE_ATEL                              = new KnxManufacturer(178, "3ATEL");
    static final public KnxManufacturer PHILIPS_CONTROLS                        = new KnxManufacturer(179, "Philips Controls");
    static final public KnxManufacturer VELUX_A_S                               = new KnxManufacturer(180, "VELUX A/S");
    static final public KnxManufacturer LOYTEC                                  = new KnxManufacturer(181, "LOYTEC");
    static final public KnxManufacturer SBS_SPA                                 = new KnxManufacturer(182, "SBS S.p.A.");
    static final public KnxManufacturer SIRLAN_TECHNOLOGIES                     = new KnxManufacturer(183, "SIRLAN Technologies");
    static final public KnxManufacturer PROKNX_SAS                              = new KnxManufacturer(184, "ProKNX SAS");
    /**
     * Alias of the instance registered under ID 184. The map still holds exactly one entry for
     * that ID, and it is the instance created on the line above.
     */
    static final public KnxManufacturer BLEU_COMM_AZUR                          = PROKNX_SAS;
    static final public KnxManufacturer IT_GMBH                                 = new KnxManufacturer(185, "IT GmbH");
    static final public KnxManufacturer RENSON                                  = new KnxManufacturer(186, "RENSON");
    static final public KnxManufacturer HEP_GROUP                               = new KnxManufacturer(187, "HEP Group");
    static final public KnxManufacturer BALMART                                 = new KnxManufacturer(188, "Balmart");
    static final public KnxManufacturer GFS_GMBH                                = new KnxManufacturer(189, "GFS GmbH");
    static final public KnxManufacturer SCHENKER_STOREN_AG                      = new KnxManufacturer(190, "Schenker Storen AG");
    static final public KnxManufacturer THREE_E_SRL                             = new KnxManufacturer(191, "Algodue Elettronica S.r.L.");
    /**
     * Alias of the instance registered under ID 191, whose display name differs from the
     * identifier it was created under.
     */
    static final public KnxManufacturer ALGODUE_ELETTRONICA_SRL                 = THREE_E_SRL;
    static final public KnxManufacturer ABB_FRANCE                              = new KnxManufacturer(192, "ABB France");
    /**
     * Alias of the instance registered under ID 192. Calling getManufacturer(192) returns the
     * instance both constants point to.
     */
    static final public KnxManufacturer NEWRON_SYSTEM                           = ABB_FRANCE;
    static final public KnxManufacturer MAINTRONIC                              = new KnxManufacturer(193, "maintronic");
    static final public KnxManufacturer VANTAGE                                 = new KnxManufacturer(194, "Vantage");
    static final public KnxManufacturer FORESIS                                 = new KnxManufacturer(195, "Foresis");
    static final public KnxManufacturer RESEARCH_AND_PRODUCTION_ASSOCIATION_SEM = new KnxManufacturer(196, "Research & Production Association SEM");
    static final public KnxManufacturer WEINZIERL_ENGINEERING_GMBH              = new KnxManufacturer(197, "Weinzierl Engineering GmbH");
    static final public KnxManufacturer MOEHLENHOFF_WAERMETECHNIK_GMBH          = new KnxManufacturer(198, "Moehlenhoff Waermetechnik GmbH");
    static final public KnxManufacturer PKC_GROUP_OYJ                           = new KnxManufacturer(199, "PKC-GROUP Oyj");
    static final public KnxManufacturer BEG                                     = new KnxManufacturer(200, "B.E.G.");
    static final public KnxManufacturer ELSNER_ELEKTRONIK_GMBH                  = new KnxManufacturer(201, "Elsner Elektronik GmbH");
    static final public KnxManufacturer SIEMENS_BUILDING_TECHNOLOGIES_HK_CHINA_LTD    
                                                                                = new KnxManufacturer(202, "Siemens Building Technologies (HK/China) Ltd.");
    /**
     * ID 203 is skipped between the previous entry and this one. The previous declaration spans
     * two lines, but initialization still follows each field's textual position, so its
     * registration happens before this one.
     */
    static final public KnxManufacturer EUTRAC                                  = new KnxManufacturer(204, "Eutrac");
    static final public KnxManufacturer GUSTAV_HENSEL_GMBH_AND_CO_KG            = new KnxManufacturer(205, "Gustav Hensel GmbH & Co. KG");
    static final public KnxManufacturer GARO_AB                                 = new KnxManufacturer(206, "GARO AB");
    static final public KnxManufacturer WALDMANN_LICHTTECHNIK                   = new KnxManufacturer(207, "Waldmann Lichttechnik");
    static final public KnxManufacturer SCHUECO                                 = new KnxManufacturer(208, "SCHUECO");
    static final public KnxManufacturer EMU                                     = new KnxManufacturer(209, "EMU");
    static final public KnxManufacturer JNET_SYSTEMS_AG                         = new KnxManufacturer(210, "JNet Systems AG");
    /**
     * IDs 211 to 213 have no entry; getManufacturer(212) and getManufacturer("M-00D4") return
     * null.
     */
    static final public KnxManufacturer OYL_ELECTRONICS                         = new KnxManufacturer(214, "O.Y.L. Electronics");
    static final public KnxManufacturer GALAX_SYSTEM                            = new KnxManufacturer(215, "Galax System");
    static final public KnxManufacturer DISCH                                   = new KnxManufacturer(216, "Disch");
    static final public KnxManufacturer AUCOTEAM                                = new KnxManufacturer(217, "Aucoteam");
    static final public KnxManufacturer LUXMATE_CONTROLS                        = new KnxManufacturer(218, "Luxmate Controls");
    static final public KnxManufacturer DANFOSS                                 = new KnxManufacturer(219, "Danfoss");
    static final public KnxManufacturer AST_GMBH                                = new KnxManufacturer(220, "AST GmbH");
    static final public KnxManufacturer WILA_LEUCHTEN                           = new KnxManufacturer(222, "WILA Leuchten");
    static final public KnxManufacturer BANDB_AUTOMATIONS__UND_STEUERUNGSTECHNIK   
                                                                                = new KnxManufacturer(223, "b+b Automations- und Steuerungstechnik");
    static final public KnxManufacturer LINGG_AND_JANKE                         = new KnxManufacturer(225, "Lingg & Janke");
    static final public KnxManufacturer SAUTER                                  = new KnxManufacturer(227, "Sauter");
    static final public KnxManufacturer SIMU                                    = new KnxManufacturer(228, "SIMU");
    static final public KnxManufacturer THEBEN_HTS_AG                           = new KnxManufacturer(232, "Theben HTS AG");
    static final public KnxManufacturer AMANN_GMBH                              = new KnxManufacturer(233, "Amann GmbH");
    static final public KnxManufacturer BERG_ENERGIEKONTROLLSYSTEME_GMBH   
                                                                                = new KnxManufacturer(234, "BERG Energiekontrollsysteme GmbH");
    static final public KnxManufacturer HUEPPE_FORM_SONNENSCHUTZSYSTEME_GMBH    = new KnxManufacturer(235, "Hueppe Form Sonnenschutzsysteme GmbH");
    static final public KnxManufacturer OVENTROP_KG                             = new KnxManufacturer(237, "Oventrop KG");
    static final public KnxManufacturer GRIESSER_AG                             = new KnxManufacturer(238, "Griesser AG");
    static final public KnxManufacturer IPAS_GMBH                               = new KnxManufacturer(239, "IPAS GmbH");
    static final public KnxManufacturer ELERO_GMBH                              = new KnxManufacturer(240, "elero GmbH");
    static final public KnxManufacturer ARDAN_PRODUCTION_AND_INDUSTRIAL_CONTROLS_LTD  
                                                                                = new KnxManufacturer(241, "Ardan Production and Industrial Controls Ltd.");
    static final public KnxManufacturer METEC_MESSTECHNIK_GMBH                  = new KnxManufacturer(242, "Metec Messtechnik GmbH");
    static final public KnxManufacturer ELKA_ELEKTRONIK_GMBH                    = new KnxManufacturer(244, "ELKA-Elektronik GmbH");
    static final public KnxManufacturer ELEKTROANLAGEN_D_NAGEL                  = new KnxManufacturer(245, "ELEKTROANLAGEN D. NAGEL");
    static final public KnxManufacturer TRIDONIC_BAUELEMENTE_GMBH               = new KnxManufacturer(246, "Tridonic Bauelemente GmbH");
    static final public KnxManufacturer STENGLER_GESELLSCHAFT                   = new KnxManufacturer(248, "Stengler Gesellschaft");
    static final public KnxManufacturer SCHNEIDER_ELECTRIC_MG                   = new KnxManufacturer(249, "Schneider Electric (MG)");
    /**
     * The string form of ID 250 is "M-00FA". parseManufacturerId accepts the letters in either
     * case, so "m-00fa" finds the same instance.
     */
    static final public KnxManufacturer KNX_ASSOCIATION                         = new KnxManufacturer(250, "KNX Association");
    static final public KnxManufacturer VIVO                                    = new KnxManufacturer(251, "VIVO");
    static final public KnxManufacturer HUGO_MUELLER_GMBH_AND_CO_KG             = new KnxManufacturer(252, "Hugo Mueller GmbH & Co KG");
    static final public KnxManufacturer SIEMENS_HVAC                            = new KnxManufacturer(253, "Siemens HVAC");
    static final public KnxManufacturer APT                                     = new KnxManufacturer(254, "APT");
    /**
     * ID 255 is skipped, so this entry is the first whose ID does not fit in one byte; its string
     * form is "M-0100". Both getManufacturer(255) and getManufacturer("M-00FF") return null.
     */
    static final public KnxManufacturer HIGHDOM                                 = new KnxManufacturer(256, "HighDom");
    static final public KnxManufacturer TOP_SERVICES                            = new KnxManufacturer(257, "Top Services");
    static final public KnxManufacturer AMBIHOME                                = new KnxManufacturer(258, "ambiHome");
    static final public KnxManufacturer DATEC_ELECTRONIC_AG                     = new KnxManufacturer(259, "DATEC electronic AG");
    static final public KnxManufacturer ABUS_SECURITY_CENTER                    = new KnxManufacturer(260, "ABUS Security-Center");
    static final public KnxManufacturer LITE_PUTER                              = new KnxManufacturer(261, "Lite-Puter");
    static final public KnxManufacturer TANTRON_ELECTRONIC                      = new KnxManufacturer(262, "Tantron Electronic");
    static final public KnxManufacturer INTERRA                                 = new KnxManufacturer(263, "Interra");
    /**
     * Alias of the instance registered under ID 263; it adds no entry and shares that instance's
     * name and ID.
     */
    static final public KnxManufacturer YOENNET                                 = INTERRA;
    static final public KnxManufacturer DKX_TECH                                = new KnxManufacturer(264, "DKX Tech");
    static final public KnxManufacturer VIATRON                                 = new KnxManufacturer(265, "Viatron");
    static final public KnxManufacturer NAUTIBUS                                = new KnxManufacturer(266, "Nautibus");
    static final public KnxManufacturer ON_SEMICONDUCTOR                        = new KnxManufacturer(267, "ON Semiconductor");
    static final public KnxManufacturer LONGCHUANG                              = new KnxManufacturer(268, "Longchuang");
    static final public KnxManufacturer AIR_ON_AG                               = new KnxManufacturer(269, "Air-On AG");
    static final public KnxManufacturer IB_COMPANY_GMBH                         = new KnxManufacturer(270, "ib-company GmbH");
    static final public KnxManufacturer SATION                                  = new KnxManufacturer(271, "Sation Factory");
    /**
     * Alias of the instance registered under ID 271, "M-010F". The display name passed on the line
     * above is what both constants report.
     */
    static final public KnxManufacturer SATION_FACTORY                          = SATION;
    static final public KnxManufacturer AGENTILO_GMBH                           = new KnxManufacturer(272, "Agentilo GmbH");
    static final public KnxManufacturer MAKEL_ELEKTRIK                          = new KnxManufacturer(273, "Makel Elektrik");
    static final public KnxManufacturer HELIOS_VENTILATOREN                     = new KnxManufacturer(274, "Helios Ventilatoren");
    static final public KnxManufacturer OTTO_SOLUTIONS_PTE_LTD                  = new KnxManufacturer(275, "Otto Solutions Pte Ltd");
    static final public KnxManufacturer AIRMASTER                               = new KnxManufacturer(276, "Airmaster");
    static final public KnxManufacturer VALLOX_GMBH                             = new KnxManufacturer(277, "Vallox GmbH");
    /**
     * Alias of the instance registered under ID 277. Like the other aliases, it must remain below
     * the constant it reads to compile.
     */
    static final public KnxManufacturer HEINEMANN_GMBH                          = VALLOX_GMBH;
    static final public KnxManufacturer DALITEK                                 = new KnxManufacturer(278, "Dalitek");
    /**
     * Alias of the instance registered under ID 278; getId returns 278 through either constant.
     */
    static final public KnxManufacturer LDS                                     = DALITEK;
    static final public KnxManufacturer ASIN                                    = new KnxManufacturer(279, "ASIN");
    static final public KnxManufacturer BRIDGES_INTELLIGENCE_TECHNOLOGY_INC     = new KnxManufacturer(280, "Bridges Intelligence Technology Inc.");
    /**
     * Alias of the instance created on the line above with ID 280, "M-0118".
     */
    static final public KnxManufacturer BRIDGES_ELECTRONIC_TECHNOLOGY          = BRIDGES_INTELLIGENCE_TECHNOLOGY_INC;            
    /**
     * Chained alias: the right side is itself an alias, so all three constants resolve to the
     * instance created with ID 280. The chain compiles and yields a non-null value only because
     * each link is declared above the one that reads it.
     */
    static final public KnxManufacturer BRIDGES                                 = BRIDGES_ELECTRONIC_TECHNOLOGY; 
    static final public KnxManufacturer ARBONIA                                 = new KnxManufacturer(281, "ARBONIA");
    static final public KnxManufacturer KERMI                                   = new KnxManufacturer(282, "KERMI");
    static final public KnxManufacturer PROLUX                                  = new KnxManufacturer(283, "PROLUX");
    static final public KnxManufacturer CLICHOME                                = new KnxManufacturer(284, "ClicHome");
    static final public KnxManufacturer COMMAX                                  = new KnxManufacturer(285, "COMMAX");
    static final public KnxManufacturer EAE                                     = new KnxManufacturer(286, "EAE");
    static final public KnxManufacturer TENSE_SWITCHES                          = new KnxManufacturer(287, "Tense");
    /**
     * Alias of the instance registered under ID 287, whose display name on the line above differs
     * from both identifiers.
     */
    static final public KnxManufacturer TENSE                                   = TENSE_SWITCHES;
    static final public KnxManufacturer SEYOUNG_ELECTRONICS                     = new KnxManufacturer(288, "Seyoung Electronics");
    static final public KnxManufacturer LIFEDOMUS                               = new KnxManufacturer(289, "Lifedomus");
    static final public KnxManufacturer EUROTRONIC_TECHNOLOGY_GMBH              = new KnxManufacturer(290, "EUROtronic Technology GmbH");
    static final public KnxManufacturer TCI                                     = new KnxManufacturer(291, "tci");
    static final public KnxManufacturer RISHUN_ELECTRONIC                       = new KnxManufacturer(292, "Rishun Electronic");
    static final public KnxManufacturer ZIPATO                                  = new KnxManufacturer(293, "Zipato");
    static final public KnxManufacturer CM_SECURITY_GMBH_AND_CO_KG              = new KnxManufacturer(294, "cm-security GmbH & Co KG");
    static final public KnxManufacturer QING_CABLES                             = new KnxManufacturer(295, "Qing Cables");
    static final public KnxManufacturer LABIO                                   = new KnxManufacturer(296, "LABIO");
    static final public KnxManufacturer COSTER_TECNOLOGIE_ELETTRONICHE_SPA      = new KnxManufacturer(297, "Coster Tecnologie Elettroniche S.p.A.");
    static final public KnxManufacturer EGE                                     = new KnxManufacturer(298, "E.G.E");
    static final public KnxManufacturer NETXAUTOMATION                          = new KnxManufacturer(299, "NETxAutomation");
    /**
     * ID 300 has the string form "M-012C". IDs from 256 on use a nonzero third hex digit, which
     * the length check still accepts because the format always has four digits with leading zeros.
     */
    static final public KnxManufacturer TECALOR                                 = new KnxManufacturer(300, "tecalor");
    static final public KnxManufacturer URMET_ELECTRONICS_HUIZHOU_LTD           = new KnxManufacturer(301, "Urmet Electronics (Huizhou) Ltd.");
    static final public KnxManufacturer PEIYING_BUILDING_CONTROL                = new KnxManufacturer(302, "Peiying Building Control");
    static final public KnxManufacturer BPT_SPA_A_SOCIO_UNICO                   = new KnxManufacturer(303, "BPT S.p.A. a Socio Unico");
    static final public KnxManufacturer KANONTEC_KANONBUS                       = new KnxManufacturer(304, "Kanontec - KanonBUS");
    static final public KnxManufacturer ISER_TECH                               = new KnxManufacturer(305, "ISER Tech");
    static final public KnxManufacturer FINELINE                                = new KnxManufacturer(306, "Fineline");
    static final public KnxManufacturer CP_ELECTRONICS_LTD                      = new KnxManufacturer(307, "CP Electronics Ltd");
    static final public KnxManufacturer SERVODAN_A_S                            = new KnxManufacturer(308, "Niko-Servodan A/S");
    /**
     * Alias of the instance registered under ID 308; its display name is the literal passed on the
     * line above.
     */
    static final public KnxManufacturer NIKO_SERVODAN_A_S                       = SERVODAN_A_S;
    /**
     * The display name here repeats the text of the entry at ID 42. The constructor compares only
     * IDs, so both are registered, and two different instances now return the same getName value.
     */
    static final public KnxManufacturer SIMON_                                  = new KnxManufacturer(309, "Simon");
    static final public KnxManufacturer GM_MODULAR_PVT_LTD                      = new KnxManufacturer(310, "GM modular pvt. Ltd.");
    static final public KnxManufacturer FU_CHENG_INTELLIGENCE                   = new KnxManufacturer(311, "FU CHENG Intelligence");
    static final public KnxManufacturer NEXKON                                  = new KnxManufacturer(312, "NexKon");
    static final public KnxManufacturer FEEL_SRL                                = new KnxManufacturer(313, "FEEL s.r.l");
    /**
     * This entry's name is the literal "Not Assigned", yet it is a registered instance like any
     * other, so getManufacturer(314) returns it instead of null.
     */
    static final public KnxManufacturer M_013A                                  = new KnxManufacturer(314, "Not Assigned");
    static final public KnxManufacturer SHENZHEN_FANHAI_SANJIANG_ELECTRONICS_CO_LTD 
                                                                                = new KnxManufacturer(315, "Shenzhen Fanhai Sanjiang Electronics Co., Ltd.");
    static final public KnxManufacturer JIUZHOU_GREEBLE                         = new KnxManufacturer(316, "Jiuzhou Greeble");
    static final public KnxManufacturer AUMUELLER_AUMATIC_GMBH                  = new KnxManufacturer(317, "Aumueller Aumatic GmbH");
    static final public KnxManufacturer ETMAN_ELECTRIC                          = new KnxManufacturer(318, "Etman Electric");
    static final public KnxManufacturer EMT_CONTROLS                            = new KnxManufacturer(319, "EMT Controls");
    static final public KnxManufacturer ZIDATECH_AG                             = new KnxManufacturer(320, "ZidaTech AG");
    static final public KnxManufacturer IDGS_BVBA                               = new KnxManufacturer(321, "IDGS bvba");
    static final public KnxManufacturer DAKANIMO                                = new KnxManufacturer(322, "dakanimo");
    static final public KnxManufacturer TREBOR_AUTOMATION_AB                    = new KnxManufacturer(323, "Trebor Automation AB");
    static final public KnxManufacturer SATEL_SP_Z_OO                           = new KnxManufacturer(324, "Satel sp. z o.o.");
    static final public KnxManufacturer RUSSOUND_INC                            = new KnxManufacturer(325, "Russound, Inc.");
    static final public KnxManufacturer MIDEA_HEATING_AND_VENTILATING_EQUIPMENT_CO_LTD 
                                                                                = new KnxManufacturer(326, "Midea Heating & Ventilating Equipment CO LTD");
    static final public KnxManufacturer CONSORZIO_TERRANUOVA                    = new KnxManufacturer(327, "Consorzio Terranuova");
    static final public KnxManufacturer WOLF_HEIZTECHNIK_GMBH                   = new KnxManufacturer(328, "Wolf Heiztechnik GmbH");
    static final public KnxManufacturer SONTEC                                  = new KnxManufacturer(329, "SONTEC");
    static final public KnxManufacturer BELCOM_CABLES_LTD                       = new KnxManufacturer(330, "Belcom Cables Ltd.");
    static final public KnxManufacturer GUANGZHOU_SEAWIN_ELECTRICAL_TECHNOLOGIES_CO_LTD 
                                                                                = new KnxManufacturer(331, "Guangzhou SeaWin Electrical Technologies Co., Ltd.");
    static final public KnxManufacturer ACREL                                   = new KnxManufacturer(332, "Acrel");
    static final public KnxManufacturer FRANKE_AQUAROTTER_GMBH                  = new KnxManufacturer(333, "Franke Aquarotter GmbH");
    static final public KnxManufacturer ORION_SYSTEMS                           = new KnxManufacturer(334, "Orion Systems");
    static final public KnxManufacturer SCHRACK_TECHNIK_GMBH                    = new KnxManufacturer(335, "Schrack Technik GmbH");
    static final public KnxManufacturer INSPRID                                 = new KnxManufacturer(336, "INSPRID");
    static final public KnxManufacturer SUNRICHER                               = new KnxManufacturer(337, "Sunricher");
    static final public KnxManufacturer MENRED_AUTOMATION_SYSTEMSHANGHAI_CO_LTD 
                                                                                = new KnxManufacturer(338, "Menred automation system(shanghai) Co.,Ltd.");
    static final public KnxManufacturer AUREX                                   = new KnxManufacturer(339, "Aurex");
    static final public KnxManufacturer JOSEF_BARTHELME_GMBH_AND_CO_KG          = new KnxManufacturer(340, "Josef Barthelme GmbH & Co. KG");
    static final public KnxManufacturer ARCHITECTURE_NUMERIQUE                  = new KnxManufacturer(341, "Architecture Numerique");
    static final public KnxManufacturer UP_GROUP                                = new KnxManufacturer(342, "UP GROUP");
    static final public KnxManufacturer TEKNOS_AVINNO                           = new KnxManufacturer(343, "Teknos-Avinno");
    static final public KnxManufacturer NINGBO_DOOYA_MECHANIC_AND_ELECTRONIC_TECHNOLOGY    
                                                                                = new KnxManufacturer(344, "Ningbo Dooya Mechanic & Electronic Technology");
    static final public KnxManufacturer THERMOKON_SENSORTECHNIK_GMBH            = new KnxManufacturer(345, "Thermokon Sensortechnik GmbH");
    static final public KnxManufacturer BELIMO_AUTOMATION_AG                    = new KnxManufacturer(346, "BELIMO Automation AG");
    static final public KnxManufacturer ZEHNDER_GROUP_INTERNATIONAL_AG          = new KnxManufacturer(347, "Zehnder Group International AG");
    static final public KnxManufacturer SKS_KINKEL_ELEKTRONIK                   = new KnxManufacturer(348, "sks Kinkel Elektronik");
    static final public KnxManufacturer ECE_WURMITZER_GMBH                      = new KnxManufacturer(349, "ECE Wurmitzer GmbH");
    static final public KnxManufacturer LARS                                    = new KnxManufacturer(350, "LARS");
    static final public KnxManufacturer URC                                     = new KnxManufacturer(351, "URC");
    static final public KnxManufacturer LIGHTCONTROL                            = new KnxManufacturer(352, "LightControl");
    static final public KnxManufacturer SHENZHEN_YM                             = new KnxManufacturer(353, "ShenZhen YM");
    static final public KnxManufacturer MEAN_WELL_ENTERPRISES_CO_LTD            = new KnxManufacturer(354, "MEAN WELL Enterprises Co. Ltd.");
    static final public KnxManufacturer OSIX                                    = new KnxManufacturer(355, "OSix");
    static final public KnxManufacturer AYPRO_TECHNOLOGY                        = new KnxManufacturer(356, "AYPRO Technology");
    static final public KnxManufacturer HEFEI_ECOLITE_SOFTWARE                  = new KnxManufacturer(357, "Hefei Ecolite Software");
    static final public KnxManufacturer ENNO                                    = new KnxManufacturer(358, "Enno");
    static final public KnxManufacturer OHOSURE                                 = new KnxManufacturer(359, "OHOSURE");
    static final public KnxManufacturer GAREFOWL                                = new KnxManufacturer(360, "Garefowl");
    static final public KnxManufacturer GEZE                                    = new KnxManufacturer(361, "GEZE");
    static final public KnxManufacturer LG_ELECTRONICS_INC                      = new KnxManufacturer(362, "LG Electronics Inc.");
    static final public KnxManufacturer SMC_INTERIORS                           = new KnxManufacturer(363, "SMC interiors");
    /**
     * Another "Not Assigned" entry. getManufacturer(364) returns this instance, so code that
     * treats null as unknown will see the ID as known.
     */
    static final public KnxManufacturer M_016C                                  = new KnxManufacturer(364, "Not Assigned");
    static final public KnxManufacturer SCS_CABLE                               = new KnxManufacturer(365, "SCS Cable");
    static final public KnxManufacturer HOVAL                                   = new KnxManufacturer(366, "Hoval");
    static final public KnxManufacturer CANST                                   = new KnxManufacturer(367, "CANST");
    static final public KnxManufacturer HANGZHOU_BERLIN                         = new KnxManufacturer(368, "HangZhou Berlin");
    static final public KnxManufacturer EVN_LICHTTECHNIK                        = new KnxManufacturer(369, "EVN-Lichttechnik");
    static final public KnxManufacturer RUTEC                                   = new KnxManufacturer(370, "rutec");
    static final public KnxManufacturer FINDER                                  = new KnxManufacturer(371, "Finder");
    static final public KnxManufacturer FUJITSU_GENERAL_LIMITED                 = new KnxManufacturer(372, "Fujitsu General Limited");
    static final public KnxManufacturer ZF_FRIEDRICHSHAFEN_AG                   = new KnxManufacturer(373, "ZF Friedrichshafen AG");
    static final public KnxManufacturer CREALED                                 = new KnxManufacturer(374, "Crealed");
    /**
     * ID 375 has the string form "M-0177". The name argument continues on the following line, and
     * that line is part of this single constructor call.
     */
    static final public KnxManufacturer MILES_MAGIC_AUTOMATION_PRIVATE_LIMITED  = new KnxManufacturer(375, 
                                                                                                        "Miles Magic Automation Private Limited");
    static final public KnxManufacturer EAND                                    = new KnxManufacturer(376, "E+");
    static final public KnxManufacturer ITALCOND                                = new KnxManufacturer(377, "Italcond");
    static final public KnxManufacturer SATION_                                 = new KnxManufacturer(378, "SATION");
    static final public KnxManufacturer NEWBEST                                 = new KnxManufacturer(379, "NewBest");
    static final public KnxManufacturer GDS_DIGITAL_SYSTEMS                     = new KnxManufacturer(380, "GDS DIGITAL SYSTEMS");
    static final public KnxManufacturer IDDERO                                  = new KnxManufacturer(381, "Iddero");
    static final public KnxManufacturer MBNLED                                  = new KnxManufacturer(382, "MBNLED");
    static final public KnxManufacturer VITRUM                                  = new KnxManufacturer(383, "VITRUM");
    static final public KnxManufacturer EKEY_BIOMETRIC_SYSTEMS_GMBH             = new KnxManufacturer(384, "ekey biometric systems GmbH");
    static final public KnxManufacturer AMC                                     = new KnxManufacturer(385, "AMC");
    static final public KnxManufacturer TRILUX_GMBH_AND_CO_KG                   = new KnxManufacturer(386, "TRILUX GmbH & Co. KG");
    static final public KnxManufacturer WEXCEDO                                 = new KnxManufacturer(387, "WExcedo");
    static final public KnxManufacturer VEMER_SPA                               = new KnxManufacturer(388, "VEMER SPA");
    static final public KnxManufacturer ALEXANDER_BUERKLE_GMBH_AND_CO_KG        = new KnxManufacturer(389, "Alexander Buerkle GmbH & Co KG");
    static final public KnxManufacturer SEETROLL                                = new KnxManufacturer(390, "Seetroll");
    static final public KnxManufacturer SHENZHEN_HEGUANG                        = new KnxManufacturer(391, "Shenzhen HeGuang");
    /**
     * A third "Not Assigned" entry, registered under ID 392. These entries are in
     * getManufacturers' copy like all the others.
     */
    static final public KnxManufacturer M_0188                                  = new KnxManufacturer(392, "Not Assigned");
    static final public KnxManufacturer TRANE_BVBA                              = new KnxManufacturer(393, "TRANE B.V.B.A");
    static final public KnxManufacturer CAREL                                   = new KnxManufacturer(394, "CAREL");
    static final public KnxManufacturer PROLITE_CONTROLS                        = new KnxManufacturer(395, "Prolite Controls");
    static final public KnxManufacturer BOSMER                                  = new KnxManufacturer(396, "BOSMER");
    static final public KnxManufacturer EUCHIPS                                 = new KnxManufacturer(397, "EUCHIPS");
    static final public KnxManufacturer CONNECT_THINKA_CONNECT                  = new KnxManufacturer(398, "connect (Thinka connect)");
    static final public KnxManufacturer PEAKNX_A_DOGAWIST_COMPANY               = new KnxManufacturer(399, "PEAKnx a DOGAWIST company");
    /**
     * ID 400 has the string form "M-0190"; the int 400 and that string lead to the same lookup
     * key.
     */
    static final public KnxManufacturer ACEMATIC                                = new KnxManufacturer(400, "ACEMATIC");
    static final public KnxManufacturer ELAUSYS                                 = new KnxManufacturer(401, "ELAUSYS");
    static final public KnxManufacturer ITK_ENGINEERING_AG                      = new KnxManufacturer(402, "ITK Engineering AG");
    static final public KnxManufacturer INTEGRA_METERING_AG                     = new KnxManufacturer(403, "INTEGRA METERING AG");
    /**
     * Alias of the instance registered under ID 403, whose display name on the line above matches
     * that first identifier.
     */
    static final public KnxManufacturer AQUAMETRO_AG                            = INTEGRA_METERING_AG;
    static final public KnxManufacturer FMS_HOSPITALITY_PTE_LTD                 = new KnxManufacturer(404, "FMS Hospitality Pte Ltd");
    static final public KnxManufacturer NUVO                                    = new KnxManufacturer(405, "Nuvo");
    static final public KnxManufacturer U_LUX_GMBH                              = new KnxManufacturer(406, "u::Lux GmbH");
    static final public KnxManufacturer BRUMBERG_LEUCHTEN                       = new KnxManufacturer(407, "Brumberg Leuchten");
    static final public KnxManufacturer LIME                                    = new KnxManufacturer(408, "Lime");
    static final public KnxManufacturer GREAT_EMPIRE_INTERNATIONAL_GROUP_CO_LTD = new KnxManufacturer(409, 
                                                                                                        "Great Empire International Group Co., Ltd.");
    static final public KnxManufacturer KAVOSHPISHRO_ASIA                       = new KnxManufacturer(410, "Kavoshpishro Asia");
    static final public KnxManufacturer V2_SPA                                  = new KnxManufacturer(411, "V2 SpA");
    static final public KnxManufacturer JOHNSON_CONTROLS                        = new KnxManufacturer(412, "Johnson Controls");
    static final public KnxManufacturer ARKUD                                   = new KnxManufacturer(413, "Arkud");
    static final public KnxManufacturer IRIDIUM_LTD                             = new KnxManufacturer(414, "Iridium Ltd.");
    static final public KnxManufacturer BSMART                                  = new KnxManufacturer(415, "bsmart");
    static final public KnxManufacturer BAB_TECHNOLOGIE_GMBH                    = new KnxManufacturer(416, "BAB TECHNOLOGIE GmbH");
    static final public KnxManufacturer NICE_SPA                                = new KnxManufacturer(417, "NICE Spa");
    static final public KnxManufacturer REDFISH_GROUP_PTY_LTD                   = new KnxManufacturer(418, "Redfish Group Pty Ltd");
    static final public KnxManufacturer SABIANA_SPA                             = new KnxManufacturer(419, "SABIANA spa");
    static final public KnxManufacturer UBEE_INTERACTIVE_EUROPE                 = new KnxManufacturer(420, "Ubee Interactive Europe");
    static final public KnxManufacturer REXEL                                   = new KnxManufacturer(421, "Rexel");
    static final public KnxManufacturer GES_TEKNIK_AS                           = new KnxManufacturer(422, "Ges Teknik A.S.");
    static final public KnxManufacturer AVE_SPA_                                = new KnxManufacturer(423, "Ave S.p.A. ");
    static final public KnxManufacturer ZHUHAI_LTECH_TECHNOLOGY_CO_LTD_         = new KnxManufacturer(424, "Zhuhai Ltech Technology Co., Ltd. ");
    static final public KnxManufacturer ARCOM                                   = new KnxManufacturer(425, "ARCOM");
    static final public KnxManufacturer VIA_TECHNOLOGIES_INC                    = new KnxManufacturer(426, "VIA Technologies, Inc.");
    static final public KnxManufacturer FEELSMART                               = new KnxManufacturer(427, "FEELSMART.");
    static final public KnxManufacturer SUPCON                                  = new KnxManufacturer(428, "SUPCON");
    static final public KnxManufacturer MANIC                                   = new KnxManufacturer(429, "MANIC");
    static final public KnxManufacturer TRAEUM_DEUTSCHE_ELEKTRONIK_GMBH         = new KnxManufacturer(430, "Traeum deutsche Elektronik GmbH");
    static final public KnxManufacturer NANJING_SHUFAN_INFORMATION_TECHNOLOGY_CO_LTD 
                                                                                = new KnxManufacturer(431, "Nanjing Shufan Information technology Co.,Ltd."); 
    static final public KnxManufacturer EWTECH                                  = new KnxManufacturer(432, "EWTech");
    static final public KnxManufacturer KLUGER_AUTOMATION_GMBH                  = new KnxManufacturer(433, "Kluger Automation GmbH");
    static final public KnxManufacturer JOONGANG_CONTROL                        = new KnxManufacturer(434, "JoongAng Control");
    static final public KnxManufacturer GREENCONTROLS_TECHNOLOGY_SDN_BHD        = new KnxManufacturer(435, 
                                                                                                        "GreenControls Technology Sdn. Bhd.");
    static final public KnxManufacturer IME_SPA                                 = new KnxManufacturer(436, "IME S.p.a.");
    static final public KnxManufacturer SICHUAN_HAODING                         = new KnxManufacturer(437, "SiChuan HaoDing");
    static final public KnxManufacturer MINDJAGA_LTD                            = new KnxManufacturer(438, "Mindjaga Ltd.");
    static final public KnxManufacturer RUILI_SMART_CONTROL                     = new KnxManufacturer(439, "RuiLi Smart Control");
    static final public KnxManufacturer THREE_S_SMART_SOFTWARE_SOLUTIONS_GMBH   = new KnxManufacturer(440, "3S-Smart Software Solutions GmbH");
    static final public KnxManufacturer MOORGEN_DEUTSCHLAND_GMBH                = new KnxManufacturer(441, "Moorgen Deutschland GmbH");
    static final public KnxManufacturer CULLMANN_TECH                           = new KnxManufacturer(442, "CULLMANN TECH");
    static final public KnxManufacturer MERCK_WINDOW_TECHNOLOGIES_BV_           = new KnxManufacturer(443, "Merck Window Technologies B.V. ");
    static final public KnxManufacturer ABEGO                                   = new KnxManufacturer(444, "ABEGO");
    static final public KnxManufacturer MYGEKKO                                 = new KnxManufacturer(445, "myGEKKO");
    static final public KnxManufacturer ERGO3_SARL                              = new KnxManufacturer(446, "Ergo3 Sarl");
    static final public KnxManufacturer STMICROELECTRONICS_INTERNATIONAL_NV     = new KnxManufacturer(447, "STmicroelectronics International N.V.");
    static final public KnxManufacturer CJC_SYSTEMS                             = new KnxManufacturer(448, "cjc systems");
    static final public KnxManufacturer SUDOKU                                  = new KnxManufacturer(449, "Sudoku");
    /**
     * ID 450 is skipped, so getManufacturer(450) returns null even though its neighbors 449 and
     * 451 both exist.
     */
    static final public KnxManufacturer AZ_E_LITE_PTE_LTD                       = new KnxManufacturer(451, "AZ e-lite Pte Ltd");
    static final public KnxManufacturer ARLIGHT                                 = new KnxManufacturer(452, "Arlight");
    static final public KnxManufacturer GRUENBECK_WASSERAUFBEREITUNG_GMBH       = new KnxManufacturer(453, "Gruenbeck Wasseraufbereitung GmbH");
    static final public KnxManufacturer MODULE_ELECTRONIC                       = new KnxManufacturer(454, "Module Electronic");
    static final public KnxManufacturer KOPLAT                                  = new KnxManufacturer(455, "KOPLAT");
    static final public KnxManufacturer GUANGZHOU_LETOUR_LIFE_TECHNOLOGY_CO_LTD = new KnxManufacturer(456, 
                                                                                                        "Guangzhou Letour Life Technology Co., Ltd");
    static final public KnxManufacturer ILEVIA                                  = new KnxManufacturer(457, "ILEVIA");
    static final public KnxManufacturer LN_SYSTEMTEQ                            = new KnxManufacturer(458, "LN SYSTEMTEQ");
    static final public KnxManufacturer HISENSE_SMARTHOME                       = new KnxManufacturer(459, "Hisense SmartHome");
    static final public KnxManufacturer FLINK_AUTOMATION_SYSTEM                 = new KnxManufacturer(460, "Flink Automation System");
    static final public KnxManufacturer XXTER_BV                                = new KnxManufacturer(461, "xxter bv");
    static final public KnxManufacturer LYNXUS_TECHNOLOGY                       = new KnxManufacturer(462, "lynxus technology");
    static final public KnxManufacturer ROBOT_SA                                = new KnxManufacturer(463, "ROBOT S.A.");
    static final public KnxManufacturer SHENZHEN_ATTE_SMART_LIFE_CO_LTD         = new KnxManufacturer(464, "Shenzhen Atte Smart Life Co.,Ltd.");
    static final public KnxManufacturer NOBLESSE                                = new KnxManufacturer(465, "Noblesse");
    static final public KnxManufacturer ADVANCED_DEVICES                        = new KnxManufacturer(466, "Advanced Devices");
    static final public KnxManufacturer ATRINA_BUILDING_AUTOMATION_CO_LTD       = new KnxManufacturer(467, "Atrina Building Automation Co. Ltd");
    static final public KnxManufacturer GUANGDONG_DAMING_LAFFEY_ELECTRIC_CO_LTD = new KnxManufacturer(468, 
                                                                                                        "Guangdong Daming Laffey electric Co., Ltd.");
    static final public KnxManufacturer WESTERSTRAND_URFABRIK_AB                = new KnxManufacturer(469, "Westerstrand Urfabrik AB");
    static final public KnxManufacturer CONTROL4_CORPORATE                      = new KnxManufacturer(470, "Control4 Corporate");
    static final public KnxManufacturer ONTROL                                  = new KnxManufacturer(471, "Ontrol");
    static final public KnxManufacturer STARNET                                 = new KnxManufacturer(472, "Starnet");
    static final public KnxManufacturer BETA_CAVI                               = new KnxManufacturer(473, "BETA CAVI");
    static final public KnxManufacturer EASEMORE                                = new KnxManufacturer(474, "EaseMore");
    static final public KnxManufacturer VIVALDI_SRL                             = new KnxManufacturer(475, "Vivaldi srl");
    static final public KnxManufacturer GREE_ELECTRIC_APPLIANCES_INC_OF_ZHUHAI  = new KnxManufacturer(476, 
                                                                                                        "Gree Electric Appliances,Inc. of Zhuhai");
    static final public KnxManufacturer HWISCON                                 = new KnxManufacturer(477, "HWISCON");
    static final public KnxManufacturer SHANGHAI_ELECON_INTELLIGENT_TECHNOLOGY_CO_LTD   
                                                                                = new KnxManufacturer(478, "Shanghai ELECON Intelligent Technology Co., Ltd.");
    static final public KnxManufacturer KAMPMANN                                = new KnxManufacturer(479, "Kampmann");
    static final public KnxManufacturer IMPOLUX_GMBH_LEDIMAX                    = new KnxManufacturer(480, "Impolux GmbH / LEDIMAX");
    static final public KnxManufacturer EVAUX                                   = new KnxManufacturer(481, "Evaux");
    static final public KnxManufacturer WEBRO_CABLES_AND_CONNECTORS_LIMITED     = new KnxManufacturer(482, 
                                                                                            "Webro Cables & Connectors Limited");
    static final public KnxManufacturer SHANGHAI_E_TECH_SOLUTION                = new KnxManufacturer(483, "Shanghai E-tech Solution");
    static final public KnxManufacturer GUANGZHOU_HOKO_ELECTRIC_CO_LTD          = new KnxManufacturer(484, "Guangzhou HOKO Electric Co.,Ltd.");
    static final public KnxManufacturer LAMMIN_HIGH_TECH_CO_LTD                 = new KnxManufacturer(485, "LAMMIN HIGH TECH CO.,LTD");
    static final public KnxManufacturer SHENZHEN_MERRYTEK_TECHNOLOGY_CO_LTD     = new KnxManufacturer(486, "Shenzhen Merrytek Technology Co., Ltd");
    static final public KnxManufacturer I_LUXUS                                 = new KnxManufacturer(487, "I-Luxus");
    static final public KnxManufacturer ELMOS_SEMICONDUCTOR_AG                  = new KnxManufacturer(488, "Elmos Semiconductor AG");
    static final public KnxManufacturer EMCOM_TECHNOLOGY_INC                    = new KnxManufacturer(489, "EmCom Technology Inc");
    static final public KnxManufacturer PROJECT_INNOVATIONS_GMBH                = new KnxManufacturer(490, "project innovations GmbH");
    static final public KnxManufacturer ITC                                     = new KnxManufacturer(491, "Itc");
    static final public KnxManufacturer ABB_LV_INSTALLATION_MATERIALS_COMPANY_LTD_BEIJING 
                                                                                = new KnxManufacturer(492, 
                                                                                                        "ABB LV Installation Materials Company Ltd, Beijing");
    static final public KnxManufacturer MAICO                                   = new KnxManufacturer(493, "Maico");
    static final public KnxManufacturer TOTAL_SOLUTION_GMBH                     = new KnxManufacturer(494, "Total Solution GmbH");
    static final public KnxManufacturer ELAN_SRL                                = new KnxManufacturer(495, "ELAN SRL");
    static final public KnxManufacturer MINHHA_TECHNOLOGY_CO_LTD                = new KnxManufacturer(496, "MinhHa Technology co.,Ltd");
    static final public KnxManufacturer ZHEJIANG_TIANJIE_INDUSTRIAL_CORP        = new KnxManufacturer(497, "Zhejiang Tianjie Industrial CORP.");
    static final public KnxManufacturer IAUTOMATION_PTY_LIMITED                 = new KnxManufacturer(498, "iAutomation Pty Limited");
    static final public KnxManufacturer EXTRON                                  = new KnxManufacturer(499, "Extron");
    /**
     * ID 500 has the string form "M-01F4"; the upper-case and lower-case spellings parse to the
     * same int.
     */
    static final public KnxManufacturer FREEDOMPRO                              = new KnxManufacturer(500, "Freedompro");
    static final public KnxManufacturer VOXIOR_INC                              = new KnxManufacturer(501, "Voxior Inc.");
    static final public KnxManufacturer EOS_SAUNATECHNIK_GMBH                   = new KnxManufacturer(502, "EOS Saunatechnik GmbH");
    static final public KnxManufacturer KUSATEK_GMBH                            = new KnxManufacturer(503, "KUSATEK GmbH");
    static final public KnxManufacturer EISBAER_SCADA                           = new KnxManufacturer(504, "EisBaer Scada");
    static final public KnxManufacturer AUTOMATISMI_BENINCA_SPA                 = new KnxManufacturer(505, "AUTOMATISMI BENINCA S.P.A.");
    static final public KnxManufacturer BLENDOM                                 = new KnxManufacturer(506, "Blendom");
    static final public KnxManufacturer MADEL_AIR_TECHNICAL_DIFFUSION           = new KnxManufacturer(507, "Madel Air Technical diffusion");
    /**
     * Last and highest ID, 508, with the string form "M-01FC". A new manufacturer is another
     * constructor call with an unused ID placed below the map declaration, typically appended
     * here. Reusing an ID fails class initialization, and a constant that only names an existing
     * one adds no map entry.
     */
    static final public KnxManufacturer NIKO                                    = new KnxManufacturer(508, "NIKO");
}
