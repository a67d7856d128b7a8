package com.welvera.knxng.mapping.hagerfunction.entities;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.welvera.knxng.mapping.hagerfunction.entities package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must match the namespace in the package annotation and in createMapping, or the root element
     * will not bind.
     */
    private final static QName _Mapping_QNAME = new QName("http://www.vendor.example/knxng/mapping", "mapping");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.welvera.knxng.mapping.hagerfunction.entities
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FunctionMapping }
     * 
     */
    public FunctionMapping createFunctionMapping() {
        return new FunctionMapping();
    }

    /**
     * Create an instance of {@link Parameters }
     * 
     */
    public Parameters createParameters() {
        return new Parameters();
    }

    /**
     * Create an instance of {@link WelveraFunction }
     * 
     */
    public WelveraFunction createWelveraFunction() {
        return new WelveraFunction();
    }

    /**
     * Create an instance of {@link UserFunction }
     * 
     */
    public UserFunction createUserFunction() {
        return new UserFunction();
    }

    /**
     * Create an instance of {@link Parameter }
     * 
     */
    public Parameter createParameter() {
        return new Parameter();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FunctionMapping }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.vendor.example/knxng/mapping", name = "mapping")
    public JAXBElement<FunctionMapping> createMapping(FunctionMapping value) {
        // The null scope makes this a global element declaration rather than one local to some
        // type.
        return new JAXBElement<FunctionMapping>(_Mapping_QNAME, FunctionMapping.class, null, value);
    }

}
