/*
 * Jackson deserializer that reads the current token's text and splits it on single spaces into a
 * list of string elements, so a space-separated value becomes a list.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CustomListDeserializer extends StdDeserializer<List<Object>> {
 
    private static final long serialVersionUID = 1L;
 
    public CustomListDeserializer() {
        // The no-argument form passes a null handled type to the Jackson base class.
        this(null);
    }
    
 
    public CustomListDeserializer(Class<?> c) {
        super(c);
    }
 
    @Override
    public List<Object> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        
        // Runs of spaces produce no empty tokens: "a  b c" yields [a, b, c], and empty or
        // all-space text yields an empty list.
        ArrayList<Object> array = new ArrayList<Object>();
        
        // get the text field value
        String listContainer = p.getText(); 
        
        // split it into tokens
        StringTokenizer tokens = new StringTokenizer(listContainer, " ");
        
        // add the tokens to the result collection
        while (tokens.hasMoreTokens()) {
        	array.add(tokens.nextToken());
        }
  
        return array;
    }
}
