package com.welvera.easy.services.catalog;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.welvera.easy.services.catalog package. 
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
     * The QName of the root element; createCatalog below uses it to wrap a Catalog for
     * marshalling.
     */
    private final static QName _Catalog_QNAME = new QName("http://www.welvera.com/knxng/catalog", "catalog");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.welvera.easy.services.catalog
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ChannelOfProduct }
     * 
     */
    public ChannelOfProduct createChannelOfProduct() {
        // Each create method just returns a new empty instance; lists appear when their getters
        // are first called.
        return new ChannelOfProduct();
    }

    /**
     * Create an instance of {@link ChannelOfProduct.InitParameterFrames }
     * 
     */
    public ChannelOfProduct.InitParameterFrames createChannelOfProductInitParameterFrames() {
        // Nested types get factory methods whose names join the outer and inner class names.
        return new ChannelOfProduct.InitParameterFrames();
    }

    /**
     * Create an instance of {@link DefaultLinks }
     * 
     */
    public DefaultLinks createDefaultLinks() {
        return new DefaultLinks();
    }

    /**
     * Create an instance of {@link ParametersOfUserFunction }
     * 
     */
    public ParametersOfUserFunction createParametersOfUserFunction() {
        return new ParametersOfUserFunction();
    }

    /**
     * Create an instance of {@link FunctionOfChannel }
     * 
     */
    public FunctionOfChannel createFunctionOfChannel() {
        // A new FunctionOfChannel has all three wrappers and AJS set to null.
        return new FunctionOfChannel();
    }

    /**
     * Create an instance of {@link ProductCatalog }
     * 
     */
    public ProductCatalog createProductCatalog() {
        return new ProductCatalog();
    }

    /**
     * Create an instance of {@link FunctionObjectIndex }
     * 
     */
    public FunctionObjectIndex createFunctionObjectIndex() {
        // A new instance has no list until getObjectIndex is called.
        return new FunctionObjectIndex();
    }

    /**
     * Create an instance of {@link DeviceChannelOfProduct }
     * 
     */
    public DeviceChannelOfProduct createDeviceChannelOfProduct() {
        return new DeviceChannelOfProduct();
    }

    /**
     * Create an instance of {@link AutoLinks }
     * 
     */
    public AutoLinks createAutoLinks() {
        return new AutoLinks();
    }

    /**
     * Create an instance of {@link Addresses }
     * 
     */
    public Addresses createAddresses() {
        return new Addresses();
    }

    /**
     * Create an instance of {@link ChannelCatalog }
     * 
     */
    public ChannelCatalog createChannelCatalog() {
        return new ChannelCatalog();
    }

    /**
     * Create an instance of {@link Catalog }
     * 
     */
    public Catalog createCatalog() {
        // This only builds the bean; to marshal it as the root element, wrap it with
        // createCatalog(Catalog).
        return new Catalog();
    }

    /**
     * Create an instance of {@link ParameterOfChannel }
     * 
     */
    public ParameterOfChannel createParameterOfChannel() {
        return new ParameterOfChannel();
    }

    /**
     * Create an instance of {@link ProductsCatalog }
     * 
     */
    public ProductsCatalog createProductsCatalog() {
        return new ProductsCatalog();
    }

    /**
     * Create an instance of {@link Manufacturer }
     * 
     */
    public Manufacturer createManufacturer() {
        return new Manufacturer();
    }

    /**
     * Create an instance of {@link UserFunction }
     * 
     */
    public UserFunction createUserFunction() {
        return new UserFunction();
    }

    /**
     * Create an instance of {@link UserFunctionOfChannel }
     * 
     */
    public UserFunctionOfChannel createUserFunctionOfChannel() {
        return new UserFunctionOfChannel();
    }

    /**
     * Create an instance of {@link ParameterHexValue }
     * 
     */
    public ParameterHexValue createParameterHexValue() {
        return new ParameterHexValue();
    }

    /**
     * Create an instance of {@link UserFunctions }
     * 
     */
    public UserFunctions createUserFunctions() {
        return new UserFunctions();
    }

    /**
     * Create an instance of {@link DatapointOfChannel }
     * 
     */
    public DatapointOfChannel createDatapointOfChannel() {
        // DatapointOfChannel is shared by FunctionOfChannel.Datapoints and PrivateDatapoints.
        return new DatapointOfChannel();
    }

    /**
     * Create an instance of {@link MAMCCatalog }
     * 
     */
    public MAMCCatalog createMAMCCatalog() {
        return new MAMCCatalog();
    }

    /**
     * Create an instance of {@link Manufacturers }
     * 
     */
    public Manufacturers createManufacturers() {
        return new Manufacturers();
    }

    /**
     * Create an instance of {@link PrivateDatapoints }
     * 
     */
    public PrivateDatapoints createPrivateDatapoints() {
        return new PrivateDatapoints();
    }

    /**
     * Create an instance of {@link ChannelsCatalog }
     * 
     */
    public ChannelsCatalog createChannelsCatalog() {
        return new ChannelsCatalog();
    }

    /**
     * Create an instance of {@link ParametersCatalog }
     * 
     */
    public ParametersCatalog createParametersCatalog() {
        return new ParametersCatalog();
    }

    /**
     * Create an instance of {@link ParameterEnumValues }
     * 
     */
    public ParameterEnumValues createParameterEnumValues() {
        return new ParameterEnumValues();
    }

    /**
     * Create an instance of {@link PrivateParameters }
     * 
     */
    public PrivateParameters createPrivateParameters() {
        return new PrivateParameters();
    }

    /**
     * Create an instance of {@link ParameterCatalog }
     * 
     */
    public ParameterCatalog createParameterCatalog() {
        return new ParameterCatalog();
    }

    /**
     * Create an instance of {@link ChannelOfProduct.AvailableFunctionsIds }
     * 
     */
    public ChannelOfProduct.AvailableFunctionsIds createChannelOfProductAvailableFunctionsIds() {
        return new ChannelOfProduct.AvailableFunctionsIds();
    }

    /**
     * Create an instance of {@link ChannelOfProduct.InitParameterFrames.InitParameterFrame }
     * 
     */
    public ChannelOfProduct.InitParameterFrames.InitParameterFrame createChannelOfProductInitParameterFramesInitParameterFrame() {
        return new ChannelOfProduct.InitParameterFrames.InitParameterFrame();
    }

    /**
     * Create an instance of {@link DefaultLinks.Link }
     * 
     */
    public DefaultLinks.Link createDefaultLinksLink() {
        return new DefaultLinks.Link();
    }

    /**
     * Create an instance of {@link ParametersOfUserFunction.Parameter }
     * 
     */
    public ParametersOfUserFunction.Parameter createParametersOfUserFunctionParameter() {
        return new ParametersOfUserFunction.Parameter();
    }

    /**
     * Create an instance of {@link FunctionOfChannel.Datapoints }
     * 
     */
    public FunctionOfChannel.Datapoints createFunctionOfChannelDatapoints() {
        // The wrapper must be attached with setDatapoints before marshalling, or it is left out.
        return new FunctionOfChannel.Datapoints();
    }

    /**
     * Create an instance of {@link FunctionOfChannel.Parameters }
     * 
     */
    public FunctionOfChannel.Parameters createFunctionOfChannelParameters() {
        return new FunctionOfChannel.Parameters();
    }

    /**
     * Create an instance of {@link FunctionOfChannel.UserFunctions }
     * 
     */
    public FunctionOfChannel.UserFunctions createFunctionOfChannelUserFunctions() {
        return new FunctionOfChannel.UserFunctions();
    }

    /**
     * Create an instance of {@link ProductCatalog.Channels }
     * 
     */
    public ProductCatalog.Channels createProductCatalogChannels() {
        return new ProductCatalog.Channels();
    }

    /**
     * Create an instance of {@link ProductCatalog.DeviceChannels }
     * 
     */
    public ProductCatalog.DeviceChannels createProductCatalogDeviceChannels() {
        return new ProductCatalog.DeviceChannels();
    }

    /**
     * Create an instance of {@link FunctionObjectIndex.ObjectIndex }
     * 
     */
    public FunctionObjectIndex.ObjectIndex createFunctionObjectIndexObjectIndex() {
        // A new index has null value and ajs, so neither the text nor the attribute is written
        // until set.
        return new FunctionObjectIndex.ObjectIndex();
    }

    /**
     * Create an instance of {@link DeviceChannelOfProduct.Functions }
     * 
     */
    public DeviceChannelOfProduct.Functions createDeviceChannelOfProductFunctions() {
        return new DeviceChannelOfProduct.Functions();
    }

    /**
     * Create an instance of {@link AutoLinks.Link }
     * 
     */
    public AutoLinks.Link createAutoLinksLink() {
        return new AutoLinks.Link();
    }

    /**
     * Create an instance of {@link Addresses.Address }
     * 
     */
    public Addresses.Address createAddressesAddress() {
        return new Addresses.Address();
    }

    /**
     * Create an instance of {@link ChannelCatalog.Functions }
     * 
     */
    public ChannelCatalog.Functions createChannelCatalogFunctions() {
        return new ChannelCatalog.Functions();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Catalog }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.welvera.com/knxng/catalog", name = "catalog")
    public JAXBElement<Catalog> createCatalog(Catalog value) {
        // The null scope makes this a global element; the Catalog is wrapped as is, not copied.
        return new JAXBElement<Catalog>(_Catalog_QNAME, Catalog.class, null, value);
    }

}
