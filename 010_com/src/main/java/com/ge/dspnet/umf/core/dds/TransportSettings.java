package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.shared.UmfcoreUtil;

import java.util.HashMap;

/**
 * This class contains the default transport settings of DDS protocols.
 *
 */
public class TransportSettings {
    /**
     * The initial prefix for defining a TCP setting.
     */
    public static final String TCP_PREFIX = "dds.transport.TCPv4.tcp";
    /**
     * The initial prefix for defining a TLS setting.
     */
    public static final String TLS_PREFIX = "dds.transport.TLSv4.tls";
    /**
     * The intial prefix for defining a DTLS setting.
     */
    public static final String DTLS_PREFIX = "dds.transport.dtls";
    /**
     * The alias for UDPv4 as defined in NDDS.
     */
    public static final String UDPV4_ALIAS = "builtin.udpv4";
    /**
     * Property key to set the protocol plugins to be loaded.
     */
    public static final String LOAD_PLUGINS_KEY = "dds.transport.load_plugins";

    /**
     * This enum contains all the TCP settings (keys and values) used in the underlying library.
     * The keys and values themselves shouldn't be touched.
     *
     */
    public enum TcpSettings {
        /**
         * The property name, or key, associated with the TCP alias setting.
         */
        ALIASES(TCP_PREFIX + ".aliases", "tcp"),
        /**
         * The property name, or key, associated with the TCP create function setting.
         */
        CREATE_FUNCTION(TCP_PREFIX + ".create_function", "NDDS_Transport_TCPv4_create"),
        /**
         * The property name, or key, associated with the TCP library setting.
         */
        LIBRARY(TCP_PREFIX + ".library", "nddstransporttcp"),
        /**
         * The property name, or key, associated with the TCP max packet size setting.
         */
        MAX_PACKET_SIZE(TCP_PREFIX + ".max_packet_size", "63020"),
        /**
         * The property name, or key, associated with the TCP parent classId setting.
         */
        PARENT_CLASSID(TCP_PREFIX + ".parent.classid", "NDDS_TRANSPORT_CLASSID_TCPV4_LAN"),
        /**
         * The property name, or key, associated with the TCP parent max message setting.
         */
        PARENT_MAX_MESSAGE_SIZE(TCP_PREFIX + ".parent.message_size_max", "63020"),
        /**
         * The property name, or key, associated with the TCP recieve socket buffer size setting.
         */
        RECEIVE_SOCKET_BUFFER_SIZE(TCP_PREFIX + ".recv_socket_buffer_size", "8388608"),
        /**
         * The property name, or key, associated with the TCP send socket buffer size setting.
         */
        SEND_SOCKET_BUFFER_SIZE(TCP_PREFIX + ".send_socket_buffer_size", "8388608"),
        /**
         * The property name, or key, associated with the TCP server bind port setting.
         */
        SERVER_BIND_PORT(TCP_PREFIX + ".server_bind_port", ""),
        /**
         * The property name, or key, associated with the TCP force asynchronous send setting.
         */
        FORCE_ASYNCHRONOUS_SEND(TCP_PREFIX + ".force_asynchronous_send", "1");

        /**
         * This map is filled once when the enum class loads and is never changed afterwards, so
         * callers only ever receive copies of it.
         */
        private static HashMap<String, String> defaultSettings;
        private String propertyName;

        static {
            // The keys are the full property names, for example
            // "dds.transport.TCPv4.tcp.max_packet_size" mapped to "63020".
            defaultSettings = new HashMap<String, String>();

            // values() runs after all constants exist, so every setting's key and default are
            // present in the map.
            TcpSettings[] settings = TcpSettings.values();
            for (TcpSettings setting : settings) {
                defaultSettings.put(setting.getPropertyName(), setting.getDefaultValue());
            }
        }

        private String defaultValue;

        private TcpSettings(String name, String defaultValue) {
            propertyName = name;
            this.defaultValue = defaultValue;
        }

        /**
         * Gets the property name.
         * @return Property name.
         */
        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Gets the default value of the setting.
         * @return The default value.
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Gets the default TCP settings.
         * @return The default TCP settings.
         */
        public static HashMap<String, String> getDefaultSettings() {
            // A clone is returned so callers can edit their copy without changing the shared
            // defaults.
            return (HashMap<String, String>) defaultSettings.clone();
        }

    }

    /**
     * This enum contains all the TLS settings (keys and values) used in the underlying library.
     * The keys and values themselves shouldn't be touched.
     *
     */
    public enum TlsSettings {
        /**
         * The property name, or key, associated with the TLS alias setting.
         */
        ALIASES(TLS_PREFIX + ".aliases", "tls"),
        /**
         * The property name, or key, associated with the TLS create function setting.
         */
        CREATE_FUNCTION(TLS_PREFIX + ".create_function", "NDDS_Transport_TCPv4_create"),
        /**
         * The property name, or key, associated with the TLS library setting.
         */
        LIBRARY(TLS_PREFIX + ".library", "nddstransporttcp"),
        /**
         * The property name, or key, associated with the TLS max packet size setting.
         */
        MAX_PACKET_SIZE(TLS_PREFIX + ".max_packet_size", "63020"),
        /**
         * The property name, or key, associated with the TLS parent classId setting.
         */
        PARENT_CLASSID(TLS_PREFIX + ".parent.classid", "NDDS_TRANSPORT_CLASSID_TLSV4_LAN"),
        /**
         * The property name, or key, associated with the TLS parent max message setting.
         */
        PARENT_MAX_MESSAGE_SIZE(TLS_PREFIX + ".parent.message_size_max", "63020"),
        /**
         * The property name, or key, associated with the TLS recieve socket buffer size setting.
         */
        RECEIVE_SOCKET_BUFFER_SIZE(TLS_PREFIX + ".recv_socket_buffer_size", "8388608"),
        /**
         * The property name, or key, associated with the TLS send socket buffer size setting.
         */
        SEND_SOCKET_BUFFER_SIZE(TLS_PREFIX + ".send_socket_buffer_size", "8388608"),
        /**
         * The property name, or key, associated with the TLS server bind port setting.
         */
        SERVER_BIND_PORT(TLS_PREFIX + ".server_bind_port", ""),
        /**
         * The property name, or key, associated with the TLS force asynchronous send setting.
         */
        FORCE_ASYNCHRONOUS_SEND(TLS_PREFIX + ".force_asynchronous_send", "1");

        /**
         * TLS keeps the same keys as TCP under its own prefix, with only the alias and parent
         * class ID changed.
         */
        private static HashMap<String, String> defaultSettings;
        private String propertyName;

        static {
            defaultSettings = new HashMap<String, String>();

            TlsSettings[] settings = TlsSettings.values();
            for (TlsSettings setting : settings) {
                defaultSettings.put(setting.getPropertyName(), setting.getDefaultValue());
            }
        }

        private String defaultValue;

        private TlsSettings(String name, String defaultValue) {
            propertyName = name;
            this.defaultValue = defaultValue;
        }

        /**
         * Gets the property name.
         * @return Property name.
         */
        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Gets the default value of the setting.
         * @return The default value.
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Gets the default TLS settings.
         * @return The default TLS settings.
         */
        public static HashMap<String, String> getDefaultSettings() {
            // Callers get a copy, so overriding one key, such as the bind port, leaves the shared
            // defaults unchanged.
            return (HashMap<String, String>) defaultSettings.clone();
        }

    }

    /**
     * This enum contains all the DTLS settings (keys and values) used in the underlying library.
     * The keys and values themselves shouldn't be touched.
     *
     */
    public enum DtlsSettings {
        /**
         * The property name, or key, associated with the DTLS alias setting.
         */
        ALIASES(DTLS_PREFIX + ".aliases", "dtls"),
        /**
         * The property name, or key, associated with the DTLS create function setting.
         */
        CREATE_FUNCTION(DTLS_PREFIX + ".create_function", "NDDS_Transport_DTLS_create"),
        /**
         * The property name, or key, associated with the DTLS library setting.
         */
        LIBRARY(DTLS_PREFIX + ".library", ""),
        /**
         * The property name, or key, associated with the DTLS parent max message setting.
         */
        PARENT_MAX_MESSAGE_SIZE(DTLS_PREFIX + ".parent.message_size_max", "65504"),
        /**
         * The property name, or key, associated with the DTLS receive decode buffer size setting.
         */
        RECEIVE_DECODE_BUFFER_SIZE(DTLS_PREFIX + ".recv_decode_buffer_size", "65536"),
        /**
         * The property name, or key, associated with the DTLS receive socket buffer size setting.
         */
        RECEIVE_SOCKET_BUFFER_SIZE(DTLS_PREFIX + ".recv_socket_buffer_size", "131076"),
        /**
         * The property name, or key, associated with the DTLS send socket buffer size setting.
         */
        SEND_SOCKET_BUFFER_SIZE(DTLS_PREFIX + ".send_socket_buffer_size", "65536");

        /**
         * The library file name depends on the OS, so it is chosen in the static block and not
         * fixed in the enum constant.
         */
        static final public String WIN_LIBRARY = "nddstransporttls.dll";
        static final public String LINUX_LIBRARY = "libnddstransporttls.so";
        static final public String MAC_LIBRARY = "libnddstransporttls.dylib";
        
        private static HashMap<String, String> defaultSettings;
        private String propertyName;
        private String defaultValue;

        static {
            defaultSettings = new HashMap<String, String>();

            DtlsSettings[] settings = DtlsSettings.values();
            for (DtlsSettings setting : settings) {
                defaultSettings.put(setting.getPropertyName(), setting.getDefaultValue());
            }
            // The empty LIBRARY default is always replaced here; any OS other than Linux or
            // Windows gets the macOS library name.
            switch (UmfcoreUtil.getOS()) {
            case LINUX:
                defaultSettings.put(LIBRARY.getPropertyName(), LINUX_LIBRARY);
                break;
            case WINDOWS:
                defaultSettings.put(LIBRARY.getPropertyName(), WIN_LIBRARY);
                break;
            default:
                // This branch also covers unknown systems, which then try to load the .dylib file.
                defaultSettings.put(LIBRARY.getPropertyName(), MAC_LIBRARY);
                break;
            }
        }

        private DtlsSettings(String propertyName, String defaultValue) {
            this.propertyName = propertyName;
            this.defaultValue = defaultValue;
        }

        /**
         * Gets the property name.
         * @return Property name.
         */
        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Gets the default value of the setting.
         * @return The default value.
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Gets the default DTLS settings.
         * @return The default DTLS settings.
         */
        public static HashMap<String, String> getDefaultSettings() {
            // The clone already carries the OS-specific library name chosen in the static block.
            return (HashMap<String, String>) defaultSettings.clone();
        }

    }

}
