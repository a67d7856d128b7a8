package com.welvera.knxng.domovea.mapping.catalog;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.welvera.knxng.domovea.mapping.catalog package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.welvera.knxng.domovea.mapping.catalog
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DomoveaCatalog }
     * 
     */
    public DomoveaCatalog createDomoveaCatalog() {
        // Each call returns a new, empty instance, so list fields start as null until their
        // getters run.
        return new DomoveaCatalog();
    }

    /**
     * Create an instance of {@link DomoveaMapping }
     * 
     */
    public DomoveaMapping createDomoveaMapping() {
        // Required fields such as manufacturer start as null and must be set before marshalling to
        // produce output that matches the schema.
        return new DomoveaMapping();
    }

    /**
     * Create an instance of {@link Functions }
     * 
     */
    public Functions createFunctions() {
        return new Functions();
    }

    /**
     * Create an instance of {@link Function }
     * 
     */
    public Function createFunction() {
        return new Function();
    }

    /**
     * Create an instance of {@link DomoveaDevices }
     * 
     */
    public DomoveaDevices createDomoveaDevices() {
        return new DomoveaDevices();
    }

    /**
     * Create an instance of {@link DomoveaDevice }
     * 
     */
    public DomoveaDevice createDomoveaDevice() {
        return new DomoveaDevice();
    }

    /**
     * Create an instance of {@link Mappings }
     * 
     */
    public Mappings createMappings() {
        return new Mappings();
    }

    /**
     * Create an instance of {@link Mapping }
     * 
     */
    public Mapping createMapping() {
        // Required attributes output and outputKey start as null.
        return new Mapping();
    }

    /**
     * Create an instance of {@link InputValue }
     * 
     */
    public InputValue createInputValue() {
        // JAXB uses this registry to find the bound classes when it builds a context from this
        // package.
        return new InputValue();
    }

}
