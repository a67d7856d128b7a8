/*
 * Serializes OSGi metatype definitions to XML in one of two layouts, fixed per shared instance:
 * the OSGi layout with OCD, Icon, AD and Option elements that carry their data in attributes, or a
 * proprietary layout with objectclass and attribute elements that carry it in child elements. Each
 * public serialize call obtains an XMLAppender, opens the document, writes definitions through
 * appendOCD and returns the finished MetaDataXMLResource. The appender field is shared by all
 * private helpers during one call, which is why both entry points are synchronized.
 */
package com.zalnoren.mbs.services.metatype;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class MetaDataXMLGenerator {
	
	/**
	 * Set anew at the start of each serialize call and used by every helper until finish.
	 */
	private XMLAppender appender;
	private boolean isOsgi;
	
	/**
	 * One lazily created instance per layout, returned again on later calls.
	 */
	private static MetaDataXMLGenerator osgi;
	private static MetaDataXMLGenerator bosch;

	public static MetaDataXMLGenerator getInstanceInOSGiFormat() {
		if (osgi == null) osgi = new MetaDataXMLGenerator(true);
		return osgi;
	}
	
	public static MetaDataXMLGenerator getInstanceInProprietaryFormat() {
		if (bosch == null) bosch = new MetaDataXMLGenerator(false);
		return bosch;
	}
	
	private MetaDataXMLGenerator(boolean osgi) {
		isOsgi = osgi;
	}
	
	/**
	 * Writes the definition for each pid in the given locale and silently skips pids the provider
	 * does not know; a null or empty pid list yields a document with no definitions. No icons are
	 * written on this path.
	 */
	public synchronized MetaDataXMLResource serializeMetatypeProvider(MetaTypeProvider provider, String locale, String ... pids) 
			throws IOException {
		if (provider == null) 
			throw new IllegalArgumentException("Provider is null");
		
		appender = XMLAppender.getInstance();
		appender.begin(isOsgi);
		if (pids != null) {			
			for (String pid : pids) {
				ObjectClassDefinition ocd = provider.getObjectClassDefinition(pid, locale);
				if (ocd != null) appendOCD(ocd, null);
			}
		}
		return appender.finish();
	}
		
	/**
	 * Writes exactly one definition; the icons map is keyed by size, and null writes no icons.
	 */
	public synchronized MetaDataXMLResource serializeObjectClassDefinition(ObjectClassDefinition ocd, Map<Integer, String> icons) 
			throws IOException {
		if (ocd == null) 
			throw new IllegalArgumentException("Object class definition is null");
		
		appender = XMLAppender.getInstance();
		appender.begin(isOsgi);
		appendOCD(ocd, icons);
		return appender.finish();
	}	
	
	
	private void appendOCD(ObjectClassDefinition ocd, Map<Integer, String> icons) throws IOException {
		if (isOsgi) appendOSGiOCD(ocd, icons);
		else appendBoschOCD(ocd, icons);
	}
	
	/**
	 * A null value writes nothing, not even an empty element, so absent fields drop out of the
	 * proprietary output.
	 */
	private void appendBoschElement(String key, String value, int indent) throws IOException {
		if (value != null) {
			appender.indent(indent);
			appender.writeStartElement(key);
			appender.text(value);
			appender.writeEndElement();
			appender.nl();
		}	
	}	
	
		private void appendBoschOCD(ObjectClassDefinition ocd, Map<Integer, String> icons) throws IOException {
			appender.nl();
			appender.indent(1);
			appender.writeStartElement("objectclass");
			
			// Extra modifiers from ObjectClassDefinitionEx become attributes of the objectclass
			// element; a null key array or a null value is skipped.
			if (ocd instanceof ObjectClassDefinitionEx) {
				String[] modifiers = ((ObjectClassDefinitionEx) ocd).getModifierKeys();
				if (modifiers != null) {
					for (String mod : modifiers) {
						String value = ((ObjectClassDefinitionEx) ocd).getModifier(mod);
						if (value != null) appender.attribute(mod, value);
					}
				}
			}

			appender.nl();

			appendBoschElement("id", ocd.getID(), 2);
			appendBoschElement("name", ocd.getName(), 2);
			appendBoschElement("description", ocd.getDescription(), 2);

			// Groups are written in the fixed order required, optional, in, out, and each
			// attribute element is tagged with its group through the modifier attribute.
			appendBoschADs(ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), "req");
			appendBoschADs(ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL), "opt");
			// filters 3 and 4 select the input and output attributes
			appendBoschADs(ocd.getAttributeDefinitions(3), "in");
			appendBoschADs(ocd.getAttributeDefinitions(4), "out");
			
			// Here the icon path is element text and the size an attribute, whereas the OSGi
			// layout puts both in attributes.
			if (icons != null) {
				for (Map.Entry<Integer, String> entry : icons.entrySet()) {
					appender.indent(2);
					appender.writeStartElement("icon");
					appender.attribute("size", entry.getKey().toString());
					appender.text(entry.getValue());
					appender.writeEndElement();
					appender.nl();
				}	
			}

			appender.indent(1);
			appender.writeEndElement();
			appender.nl();
		}

		private void appendOSGiOCD(ObjectClassDefinition ocd, Map<Integer, String> icons) throws IOException {
			appender.nl();
			appender.indent(1);
			appender.writeStartElement("OCD");

			appender.attribute("id", ocd.getID());
			appender.attribute("name", ocd.getName());
			String description = ocd.getDescription(); 
			if (description != null) appender.attribute("description", description);
			
			appender.nl();

			if (icons != null) {
				for (Map.Entry<Integer, String> entry : icons.entrySet()) {
					appender.indent(2);
					appender.writeStartElement("Icon");
					appender.attribute("resource", entry.getValue());
					appender.attribute("size", entry.getKey().toString());
					appender.writeEndElement();
					appender.nl();
				}	
			}

			// Required definitions come before optional ones, and the flag passed on decides
			// whether required="false" is written.
			AttributeDefinition[] req = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
			AttributeDefinition[] opt = ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);

			if (req != null) {
				for (AttributeDefinition ad : req) {
					appendOSGiAD(ad, true);
					appender.nl();
				}	
			}

			if (opt != null) {
				for (AttributeDefinition ad : opt) {
					appendOSGiAD(ad, false);
					appender.nl();
				}	
			}

			appender.indent(1);
			appender.writeEndElement();
			appender.nl();
			appender.nl();
		}
	
	
	/**
	 * Each attribute element ends without a newline, so it is added here after every one.
	 */
	private void appendBoschADs(AttributeDefinition[] ads, String modifier) throws IOException {
		if (ads != null) {			
			for (AttributeDefinition ad : ads) {
				appendBoschAD(ad, modifier);
				appender.nl();
			}
		}
	}
	
		private void appendBoschAD(AttributeDefinition ad, String modifier) throws IOException {
			appender.indent(2);
			appender.writeStartElement("attribute");
			
			appender.attribute("modifier", modifier);

			appender.nl();

			appendBoschElement("id", ad.getID(), 3);
			appendBoschElement("name", ad.getName(), 3);
			appendBoschElement("description", ad.getDescription(), 3);	
			// The type becomes an entity reference built from the lowercase name, e.g. an INTEGER
			// definition gives "&int;".
			appendBoschElement("type", '&' + getAttributeType(ad.getType()) + ';', 3);	
			appendBoschElement("cardinality", String.valueOf(ad.getCardinality()), 3);
			
			String[] defVal = ad.getDefaultValue();
			if (defVal != null) {
				appender.indent(3);
				appender.writeStartElement("value");
				// Cardinality above 1 or below -1 writes an array with one scalar per default
				// value; -1, 0 or 1 writes a single scalar from the first value, or an empty
				// scalar when the array is empty.
				if (Math.abs(ad.getCardinality()) > 1) {
					appender.nl();
					appender.indent(4);
					appender.writeStartElement("array");
					appender.nl();
					for (String val : defVal) {
						appendBoschElement("scalar", val, 5);
					}
					appender.indent(4);
					appender.writeEndElement();
					appender.nl();
				} else {
					appender.nl();
					appendBoschElement("scalar", defVal.length > 0 ? defVal[0] : "", 4);
				}
				appender.indent(3);
				appender.writeEndElement();
				appender.nl();
			}
			
			// Extra properties of AttributeDefinitionEx become key elements with name and value
			// attributes, in the dictionary's enumeration order, skipping null values.
			Dictionary<String, ?> properties = ad instanceof AttributeDefinitionEx ? 
					((AttributeDefinitionEx)ad).getProperties() : null;
			if (properties != null) {
				Enumeration<String> keys = properties.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					Object value = properties.get(key);
					if (value != null) {
						appender.indent(3);
						appender.writeStartElement("key");
						appender.attribute("name", key);
						appender.attribute("value", value.toString());
						appender.writeEndElement();
						appender.nl();
					}
				}
			}
			
			appender.indent(2);
			appender.writeEndElement();
		}

		/**
		 * Writes one AD element with its data in attributes; Option children, if any, follow on
		 * their own lines, and the caller adds the newline after the closing tag.
		 */
		private void appendOSGiAD(AttributeDefinition ad, boolean required) throws IOException {
			appender.indent(2);
			appender.writeStartElement("AD");
			
			appender.attribute("id", ad.getID());
			appender.attribute("type", getAttributeType(ad.getType()));
			String name = ad.getName();
			if (name != null) appender.attribute("name", name);
			String description = ad.getDescription();
			if (description != null) appender.attribute("description", description);
			appender.attribute("cardinality", String.valueOf(ad.getCardinality()));
			// Only the false case is written, so a required definition carries no required
			// attribute.
			if (!required) appender.attribute("required", Boolean.FALSE.toString());
			
			String[] defs = ad.getDefaultValue();
			if (defs != null) {
				StringBuilder sb = new StringBuilder();
				for (String entry : defs) {
					// Each default is escaped before joining: commas become "\," and one leading
					// or trailing space becomes "\ ". For example {"a,b", " c"} gives
					// default="a\,b,\ c", and an empty array gives default="".
					entry = entry.replaceAll(",", "\\\\,").replaceAll("^ ", "\\\\ ").replaceAll(" $", "\\\\ ");
					sb.append(entry).append(',');
				}
				if (sb.length() > 0) sb.setLength(sb.length() - 1);
				appender.attribute("default", sb.toString());
			}
			
			Dictionary<String, ?> props = ad instanceof AttributeDefinitionEx ? 
					((AttributeDefinitionEx)ad).getProperties() : null;
			if (props != null) {
				Object mininum = props.get("minValue");
				if (mininum != null) appender.attribute("min", mininum.toString());
				
				Object maximum = props.get("maxValue");
				if (maximum != null) appender.attribute("max", maximum.toString());
			}
			
			String[] optionValues = ad.getOptionValues();
			String[] optionLabels = ad.getOptionLabels();
			// Labels and values are paired by index, so the values array must be at least as long
			// as the labels; options are written only when labels exist.
			if (optionLabels != null) {
				for (int i = 0; i < optionLabels.length; i++) {
					appender.nl();
					appender.indent(3);
					appender.writeStartElement("Option");
					appender.attribute("label", optionLabels[i]);
					appender.attribute("value", optionValues[i]);
					appender.writeEndElement();
				}
				appender.nl();
			}	
			
			appender.writeEndElement();
		}

	/**
	 * Capitalized names in the OSGi layout, lowercase primitive names in the proprietary one, e.g.
	 * INTEGER gives "Integer" or "int"; unknown codes fall back to the string type.
	 */
	private String getAttributeType(int type) {
		switch (type) {
		case AttributeDefinition.STRING : return isOsgi ? "String" : "string";
		case AttributeDefinition.LONG : return isOsgi ? "Long" : "long";
		case AttributeDefinition.INTEGER : return isOsgi ? "Integer" : "int";
		case AttributeDefinition.SHORT : return isOsgi ? "Short" : "short";
		case AttributeDefinition.CHARACTER : return isOsgi ? "Character" : "char";
		case AttributeDefinition.BYTE : return isOsgi ? "Byte" : "byte";
		case AttributeDefinition.DOUBLE : return isOsgi ? "Double" : "double";
		case AttributeDefinition.FLOAT : return isOsgi ? "Float" : "float";
		case AttributeDefinition.BOOLEAN : return isOsgi ? "Boolean" : "boolean";
		// PASSWORD has no name of its own in the proprietary layout and shares "dictionary" with
		// type 100.
		case AttributeDefinition.PASSWORD : return isOsgi ? "Password" : "dictionary";
		// multi-entry attribute type
		case 100 : return "dictionary";
		default: return isOsgi ? "String" : "string";
		}
	}
}
