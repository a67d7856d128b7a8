/*
 * Builds a metatype provider from one bean's metadata, or one bean's creation metadata. Each field
 * becomes an attribute definition through the shared factory, which may register nested metatypes.
 * A hidden ".metaInfo" attribute follows the fields, carrying the metadata version, any factory
 * UID and the fim.bean flag. The provider version is the base version followed by the metadata
 * version in brackets.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welnetra.services.metatype.AttributeDefinitionEx;

/**
 * Creates metatype provider for metadata under given metadata ID
 */
public class BeanMetatypeProvider extends MetatypeProviderBase {

  private static final String PROPERTY_FIM_BEAN = "fim.bean";

  private static final String PROPERTY_INVISIBLE = "invisible";

  private static final String BASE_VERSION = "1.0.11";

  public BeanMetatypeProvider(AttributeDefinitionsFactory adFactory, String name, BeanMetadata beanMeta, String pid, Set<String> currentlyProcessedPIDs) {
    super(constructOCD(adFactory, pid, name, beanMeta, currentlyProcessedPIDs),
          BASE_VERSION + "[" + getMetaDataVersion(beanMeta) + "]",
          adFactory
    );
  }

  private static ObjectClassDefinitionImpl constructOCD(AttributeDefinitionsFactory adFactory, String pid, String name, BeanMetadata beanMeta, Set<String> currentlyProcessedPIDs) {
    // Passes the bean's PID as the container ID, so nested metatypes used by its fields are
    // reference-counted under this bean.
    List<AttributeDefinitionEx> definitions = getAttributeDefinitions(adFactory, pid, beanMeta.getFields(), currentlyProcessedPIDs);
    // The meta-info attribute is appended after all field definitions.
    definitions.add(getMetaInfo(beanMeta));
    ObjectClassDefinitionImpl ocd = new ObjectClassDefinitionImpl(pid, name, "Represents " + name + " bean class",
                                             definitions.toArray(new AttributeDefinitionEx[definitions.size()]), null);
    return ocd;
  }

  private static List<AttributeDefinitionEx> getAttributeDefinitions(AttributeDefinitionsFactory adFactory,
                                             String metatypeID,
                                             Map<String, FieldMetadata> metadata,
                                             Set<String> currentlyProcessedPIDs) {
    List<AttributeDefinitionEx> definitions = new ArrayList<AttributeDefinitionEx>();
    // A bean with null or empty field metadata is described by a single attribute "value" of type
    // 1.
    if (metadata == null || metadata.size() == 0) {
      AttributeDefinitionImpl valueDefinition = new AttributeDefinitionImpl("value", "value", 1);
      valueDefinition.setProperty("mprm.osgi.fi.mtp.name", "value");
      definitions.add(valueDefinition);

      return definitions;
    }

    // One definition is built per field, with the field's map key used as both name and ID.
    for (String property : metadata.keySet()) {
      FieldMetadata field = metadata.get(property);
      AttributeDefinitionImpl definition = adFactory.getAttributeDefinition(metatypeID, field, property, currentlyProcessedPIDs);
      ObjectClassMTPProvider.addMetaData(definition, field);

      definitions.add(definition);
    }

    return definitions;
  }

  private static AttributeDefinitionEx getMetaInfo(BeanMetadata beanMeta) {
    AttributeDefinitionImpl def = new AttributeDefinitionImpl(".metaInfo", ".metaInfo", 1);
    def.setProperty(PROPERTY_INVISIBLE, Boolean.TRUE.toString());
    def.setProperty("version", beanMeta.getVersion());
    // Only creation metadata can carry a factory UID; plain bean metadata never adds that
    // property.
    String factoryUID = beanMeta instanceof CreationMetadata ? ((CreationMetadata) beanMeta).getFactoryUID() : null;
    if (factoryUID != null) {
      def.setProperty("factoryUID", factoryUID);
    }
    def.setProperty(PROPERTY_FIM_BEAN, Boolean.TRUE.toString());
    return def;
  }

  private static String getMetaDataVersion(BeanMetadata metaData) {
    String factoryUID = metaData instanceof CreationMetadata ? ((CreationMetadata) metaData).getFactoryUID() : null;
    // Example: creation metadata with version "3" and a non-null factory UID gives "f3", so the
    // provider version becomes "1.0.11[f3]"; without a UID it is "1.0.11[3]".
    return factoryUID != null ? "f" + metaData.getVersion() : metaData.getVersion();
  }

}
