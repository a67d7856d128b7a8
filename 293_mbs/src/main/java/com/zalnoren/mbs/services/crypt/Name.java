/*
 * Contract for a distinguished name, listed as key-value Attribute pairs or rendered as text in a
 * layout picked by one of the format constants. The string constants are attribute keys equal to
 * their own names.
 */
package com.zalnoren.mbs.services.crypt;

public interface Name {
    /**
     * Format codes for getAttributes and toString(int).
     */
    public static final int STANDARD = 0;
    public static final int RFC_2253 = 1;
    public static final int RFC_2253_EXT = 2;

    public static final String CN = "CN";
    public static final String L = "L";
    public static final String ST = "ST";
    public static final String O = "O";
    public static final String OU = "OU";
    public static final String C = "C";
    public static final String STREET = "STREET";
    public static final String DC = "DC";
    public static final String UID = "UID";
    public static final String E = "E";

    public Attribute[] getAttributes(int format) throws CryptException;

    public String toString(int format) throws CryptException;

    public String toString();

    public int hashCode();

    /**
     * Immutable key-value pair; both fields are set once in the constructor.
     */
    class Attribute{
        private String key;
        private String value;

        public Attribute(String key, String value){
            this.key = key;
            this.value = value;
        }

        public String getKey(){
            return key;
        }

        public String getValue(){
            return value;
        }
    }
}
