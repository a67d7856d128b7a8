/*
 * Holds one track's queue index, duration, position, uri, id, metadata and raw metadata string.
 * The two constructors differ: the int one reformats a position given as plain seconds into
 * h:mm:ss, while the Number one stores the position untouched.
 */
package com.zalnoren.mbs.services.sonos.modulus;

/**
 * Information about a track
 */
public class TrackInfo {
    private final int queueIndex;
    private final String duration;
    private final String position;
    private final String uri;
    private final String id;
    private final TrackMetadata metadata;
    private final String metadataDLL;

    public TrackInfo(String metadataDLL, String id, int queueIndex, String duration,  String position, String uri, TrackMetadata metadata) {
        this.queueIndex = queueIndex;
        this.duration = duration;
        this.position = convartPosition(position);
        this.uri = uri;
        this.metadata = metadata;
        this.id = id;
        this.metadataDLL = metadataDLL;
    }

    /**
     * queueIndex is unboxed here, so a null Number throws NullPointerException. A position such as
     * "125" stays "125" here, where the int constructor would turn it into "0:02:05".
     */
    public TrackInfo(String metadataDLL, String id, Number queueIndex, String duration, String position, String uri, TrackMetadata metadata) {
        this.queueIndex = queueIndex.intValue();
        this.duration = duration;
        this.id = id;
        this.metadataDLL = metadataDLL;
        this.position = position;
        this.uri = uri;
        this.metadata = metadata;
    }

    // Converts a position in seconds to h:mm:ss; other values are kept as they are
    private String convartPosition(String position){
        try {

            // Example: "3725" gives secs 5, then 62 minutes gives mins 2 and hours 1, producing
            // "1:02:05". Hours are not padded, so 36000 gives "10:00:00".
            int duration = Integer.parseInt(position);
            StringBuffer buff = new StringBuffer();

            int secs = duration % 60;
            duration /= 60;
            int mins = duration % 60;
            duration /= 60;
            int hours = duration;
            buff.append(hours).append(":");
            buff.append(mins < 10 ? "0" + mins : "" + mins).append(":");
            buff.append(secs < 10 ? "0" + secs : "" + secs);
            return buff.toString();
        } catch (NumberFormatException nfe) {
            // Already formatted text such as "0:03:10" comes back unchanged, and so does null,
            // because parseInt reports null as a NumberFormatException.
            return position;
        }
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public String getDuration() {
        return duration;
    }

    public String getPosition() {
        return position;
    }

    public String getUri() {
        return uri;
    }

    public String getId() {
        return id;
    }

    public String getMetadataDLL() {
        return metadataDLL;
    }

    public TrackMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "TrackInfo{" +
                "queueIndex=" + queueIndex +
                ", duration='" + duration + '\'' +
                ", position='" + position + '\'' +
                ", uri='" + uri + '\'' +
                ", metadata=" + metadata +
                ", id="
				+ id
                + '}';
    }

}
