/*
 * Turns a JSON map key string into a PropertiesFileInfo whose path is parsed from that key.
 */
package com.ge.predixmachine.fcs.commons.config;

import java.io.IOException;
import java.nio.file.Paths;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.KeyDeserializer;

class MapKeyDeserializer extends KeyDeserializer
{
  @Override
  public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException, JsonProcessingException
  {
    // The second argument is always false here, since the key text holds only the path.
    return new PropertiesFileInfo(Paths.get(key), false);
  }
}
