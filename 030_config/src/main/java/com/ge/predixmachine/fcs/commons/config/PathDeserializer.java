/*
 * Converts a JSON string value into a java.nio.file.Path.
 */
package com.ge.predixmachine.fcs.commons.config;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class PathDeserializer extends JsonDeserializer<Path>
{
  @Override
  public Path deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
  {
    // Reads the current value as a tree and takes its text, so "conf/app.properties" becomes the
    // relative Path conf/app.properties.
    return Paths.get(jp.getCodec().readTree(jp).getTextValue());
  }
}
