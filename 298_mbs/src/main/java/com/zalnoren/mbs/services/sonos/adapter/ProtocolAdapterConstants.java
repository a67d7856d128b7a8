/*
 * Holds the Sonos protocol name and two enums of attribute keys and attribute values. Each enum
 * constant carries the string that getName returns, such as "group.uid" for GROUP_UID.
 */
package com.zalnoren.mbs.services.sonos.adapter;

public interface ProtocolAdapterConstants {
    final static String PROTOCOL_NAME = "Sonos";

    static enum AttributeKey {

        ADDRESS("address"), GROUP_UID("group.uid");

        private final String name;

        private AttributeKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    static enum AttributeValue {

        EQUIPMENT("music"),
        OPERATES_MUSIC_SINGLE("music.single"),
        OPERATES_MUSIC_GROUP("music.group");

        private final String name;

        private AttributeValue(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
