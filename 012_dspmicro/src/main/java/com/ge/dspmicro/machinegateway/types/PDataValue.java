package com.ge.dspmicro.machinegateway.types;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.type.TypeReference;

// This annotation will call the custom deserializer when creating PDataValues from a JSON string
@JsonDeserialize(using = PDataValue.PDataValueDeserializer.class)
public class PDataValue implements ITransferable
{
    /**
     * These keys are shared by toString and PDataValueDeserializer. Renaming one breaks reading
     * back JSON written by toString.
     */
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_DATATYPE = "datatype";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NAME = "name";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_CATEGORY = "category";

    /** The node name. This is the name of the associated node (PDataNode). */
    private String nodeName;

    /** The node id. This is an id to the associated node (PDataNode). */
    private UUID nodeId;

    /** The value. This is the envelope which actually holds the value being transported. */
    private PEnvelope value;

    /** The timestamp. When was this data collected? */
    private PTimestamp timestamp;

    /** The quality. Determine the quality of the data. */
    private PQuality quality;

    /** The address. The address holds the actual address of the node in the machine. */
    private URI address;

    /** The Category. PDataCategory specifies the type of data being collected */
    private PDataCategory category = PDataCategory.REAL;

    /**
     * Instantiates a new PData value.
     */
    public PDataValue() {
        // Every constructor stamps the creation time and defaults quality to GOOD unless a quality
        // is given. Here nodeId and value stay null.
        this.timestamp = new PTimestamp();
        this.quality = new PQuality(PQuality.QualityEnum.GOOD);
    }

    /**
     * Instantiates a new PData value associated with the passed node id.
     *
     * @param nodeId
     *            the node id
     */
    public PDataValue(UUID nodeId) {
        this.nodeId = nodeId;
        this.timestamp = new PTimestamp();
        this.quality = new PQuality(PQuality.QualityEnum.GOOD);
    }

    /**
     * Instantiates a new PData value associated with the passed node id and
     * giving it a passed value.
     *
     * @param nodeId
     *            the node id
     * @param value
     *            the value
     */
    public PDataValue(UUID nodeId, PEnvelope value) {
        this.nodeId = nodeId;
        this.value = value;
        this.timestamp = new PTimestamp();
        this.quality = new PQuality(PQuality.QualityEnum.GOOD);
    }

    /**
     * Instantiates a new PData value associated with the passed node id and
     * giving it a passed value and a given quality.
     *
     * @param nodeId
     *            the node id
     * @param value
     *            the value
     * @param qualityStatus
     *            the quality
     */
    public PDataValue(UUID nodeId, PEnvelope value, PQuality.QualityEnum qualityStatus) {
        this.nodeId = nodeId;
        this.value = value;
        this.timestamp = new PTimestamp();
        this.quality = new PQuality(qualityStatus);
    }

    /**
     * Instantiates a new PData value associated with the passed node name.
     *
     * @param nodeName
     *            the node name
     * @param nodeId
     *            the node id
     * @param value
     *            the value
     * @param qualityStatus
     *            the quality
     */
    public PDataValue(String nodeName, UUID nodeId, PEnvelope value, PQuality.QualityEnum qualityStatus) {
        this.nodeName = nodeName;
        this.nodeId = nodeId;
        this.value = value;
        this.timestamp = new PTimestamp();
        this.quality = new PQuality(qualityStatus);
    }

    /**
     * Gets the envelope.
     *
     * @return the envelope
     */
    public PEnvelope getEnvelope() {
        return value;
    }

    /**
     * Gets the node name.
     *
     * @return the node name
     */
    public String getNodeName() {
        return nodeName;
    }

    /**
     * Sets the node name.
     *
     * @param name
     *            the new node name
     */
    public void setNodeName(String name) {
        this.nodeName = name;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public PTimestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp
     *            the new timestamp
     */
    public void setTimestamp(PTimestamp timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Gets the quality.
     *
     * @return the quality
     */
    public PQuality getQuality() {
        return quality;
    }

    /**
     * Sets the quality.
     *
     * @param quality
     *            the new quality
     */
    public void setQuality(PQuality quality) {
        this.quality = quality;
    }

    /**
     * Gets the node id.
     *
     * @return the node id
     */
    public UUID getNodeId() {
        return nodeId;
    }

    /**
     * Gets the address.
     *
     * @return the address
     */
    public URI getAddress() {
        return address;
    }

    /**
     * Sets the address.
     *
     * @param address
     *            the new address
     */
    public void setAddress(URI address) {
        this.address = address;
    }

    /**
     * Gets the category--the category is used to identify the value. i.e. is
     * this a real (operational) value or test data.
     *
     * @return the category
     */
    public PDataCategory getCategory() {
        return category;
    }

    /**
     * Sets the category.
     *
     * @param category
     *            the new category
     */
    public void setCategory(PDataCategory category) {
        this.category = category;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public PEnvelope getValue() {
        return value;
    }

    /**
     * Sets the value.
     *
     * @param value
     *            the new value
     */
    public void setValue(PEnvelope value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // HashMap gives no fixed key order in the JSON output, so readers must not rely on field
        // order.
        Map<String, Object> jsonMap = new HashMap<>();

        jsonMap.put(KEY_NAME, getNodeName());
        jsonMap.put(KEY_ADDRESS, getAddress());
        // With no envelope, for example after the no-argument constructor, the value is written as
        // null, of type UNKNOWN.
        Object envelopeValue = getEnvelope() != null ? getEnvelope().getValue() : null;
        jsonMap.put(KEY_DATATYPE, PDataType.typeOf(envelopeValue));
        // The timestamp is written as a long of milliseconds and read back through new
        // PTimestamp(long).
        jsonMap.put(KEY_TIMESTAMP, Long.valueOf(getTimestamp().getTimeMilliseconds()));
        jsonMap.put(KEY_VALUE, envelopeValue);
        // Written as the QualityEnum label, e.g. "GOOD (0) " with a trailing space.
        // PQuality.getPQuality trims both sides, so the label reads back.
        jsonMap.put(KEY_QUALITY, getQuality().toString());
        // Written by enum name, which PDataCategory.getDataCategory matches ignoring case.
        jsonMap.put(KEY_CATEGORY, getCategory().name());

        ObjectMapper mapper = new ObjectMapper();
        // Lets Jackson write fields of nested value objects even when they have no getters.
        mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            String jsonValue = mapper.writeValueAsString(jsonMap);
            return jsonValue != null ? jsonValue : "";
        } catch (Exception e) {
            // Checked serialization errors are rethrown unchecked because toString cannot declare
            // them.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Create a PDataValue from JSON string.
     *
     * @param jsonString
     *            the json string
     * @return the PDataValue
     * @throws JsonParseException
     *             the json parse exception
     * @throws JsonMappingException
     *             the json mapping exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static PDataValue fromJson(String jsonString) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<PDataValue> typeRef = new TypeReference<PDataValue>() {
    	};
        // Goes through PDataValueDeserializer because of the class-level annotation.
        PDataValue pDataValue = mapper.readValue(jsonString, typeRef);
        return pDataValue;
    }

    @Override
    public byte[] toBytes() {
        // Uses the platform default charset, so the receiver must decode with the same one.
        return this.toString().getBytes();
    }

    /**
     * Custom deserializer created for PDataValue object to handle its use of PEnvelope.
     */
    public static class PDataValueDeserializer extends JsonDeserializer<PDataValue> {

        /*
         * (non-Javadoc) @param jsonParser the json parser
         * 
         * @param contxt the contxt
         * 
         * @return the p data value
         * 
         * @throws IOException Signals that an I/O exception has occurred.
         * 
         * @throws JsonProcessingException the json processing exception
         * 
         * @see
         * org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus
         * .jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
         */
        @Override
        public PDataValue deserialize(JsonParser jsonParser, DeserializationContext contxt) throws IOException,
                JsonProcessingException {
            // Reads the whole object as a tree so its fields can be handled in any order. nodeId
            // is never in the JSON, so deserialized values always have a null nodeId.
            ObjectCodec oc = jsonParser.getCodec();
            JsonNode node = oc.readTree(jsonParser);

            // Create empty PDataValue to return after filling values in
            PDataValue pDataValue = new PDataValue((UUID) null);

            // Iterate over all properties in this node, pulling out each of the
            // PDataValue fields
            Iterator<String> it = node.getFieldNames();
            // Held until the loop ends because the datatype may come after the value. toString's
            // HashMap output has no set order.
            String value = null;
            String datatype = null;
            while (it.hasNext()) {
                String fieldName = it.next();
                // Every field is reduced to text here; the value's real type is rebuilt later from
                // datatype.
                String fieldValue = node.get(fieldName).asText();

                switch (fieldName) {
                case KEY_NAME:
                    pDataValue.setNodeName(node.get(fieldName).isNull() ? null : fieldValue);
                    break;
                case KEY_TIMESTAMP:
                    // A non-numeric timestamp throws NumberFormatException, which is unchecked and
                    // not wrapped as IOException.
                    pDataValue.setTimestamp(new PTimestamp(Long.valueOf(fieldValue).longValue()));
                    break;
                case KEY_DATATYPE:
                    datatype = fieldValue;
                    break;
                case KEY_ADDRESS:
                    try {
                        pDataValue.setAddress(node.get(fieldName).isNull() ? null : new URI(fieldValue));
                    } catch (URISyntaxException e) {
                        // Wrapped so the failure fits deserialize's IOException signature.
                        throw new IOException(e.getMessage(), e);
                    }
                    break;
                case KEY_VALUE:
                    value = fieldValue; // Value cannot be set until type is
                                        // known, so hold this in string
                    break;
                case KEY_QUALITY:
                    // getPQuality returns null for an unknown label, which replaces the GOOD
                    // default with null.
                    pDataValue.setQuality(PQuality.getPQuality(fieldValue));
                    break;
                case KEY_CATEGORY:
                    // An unknown category gives ALL, not the REAL field default.
                    pDataValue.setCategory(PDataCategory.getDataCategory(fieldValue));
                    break;
                // Unknown fields are ignored.
                default:
                    break;
                }
            }

            // To set the value, we use the data type to generate the real value
            // and create an a new envelope using that value.
            Object valueObj = PDataType.valueOf(value, datatype);
            // Runs after the loop so the result does not depend on whether value or datatype came
            // first.
            pDataValue.setValue(new PEnvelope(valueObj));

            return pDataValue;
        }
    }
}
