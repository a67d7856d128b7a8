package com.ge.dspmicro.machinegateway.types;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads data values back from the JSON the machine gateway exports: an array of the objects
 * PDataValue.toString writes.
 */
public final class PDataUtil {

    private PDataUtil() {
    }

    /**
     * Reads a JSON array of data values.
     *
     * @param data the JSON text; left open, so a caller can reset it and read it another way
     * @return the data values, in the order given
     * @throws IOException if the text is no JSON array of data values
     */
    public static List<PDataValue> deserializeDataValue(InputStream data) throws IOException {
        return new ObjectMapper().configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false).readValue(data,
                new TypeReference<List<PDataValue>>() {
        });
    }
}
