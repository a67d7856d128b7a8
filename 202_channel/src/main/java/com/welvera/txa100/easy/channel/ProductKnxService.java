package com.welvera.txa100.easy.channel;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.RestartType;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Service to read and write product data (labels, serial numbers, addresses, versions, DD2,
 * restart) through knx communication. Checked exceptions follow the kind of operation: address
 * writes throw AddressingException, bus scans by address or for products in addressing mode throw
 * RequestResponseException, DD2 reads throw DDReaderException, and other product reads and writes
 * throw ProductException. readLabel, updateProductLabelOnBus and updateProductRepeaterOnBus
 * declare no checked exception, so callers get no checked failure from them. restartProduct exists
 * in a channel form throwing ChannelException and a product form throwing ProductException, and
 * writeAddress in a single-product and a list form, so callers must catch the exception of the
 * overload they pick.
 */
public interface ProductKnxService {

    /**
     * Read the label for a given product and a key
     * 
     * @param product The product to treat
     * @param labelKey Key label to treat
     * @param offset How many byte to offset
     * @return The label read
     */
    String readLabel(Product product, String labelKey, int offset);

    /**
     * Read the serial number.
     * 
     * @param product The product read from
     * @return The serial number
     * @throws ProductException 
     */
    SerialNumber readSerialNumber(Product product) throws ProductException;

    /**
     * Set the repeater status on the bus.
     * 
     * @param product The product to treat
     * @param value The repeater value
     */
    void updateProductRepeaterOnBus(Product product, boolean value);

    /**
     * Write label of a product on the bus
     * 
     * @param product The product to write on the bus
     * @param labelKey The label id to update
     * @param value The value to write
     * @param offset How many byte to offset
     */
    void updateProductLabelOnBus(Product product, String labelKey, String value, int offset);

    /**
     * Write the individual address set in the product on the bus at the memory location
     * 
     * @param product The product to treat
     * @throws AddressingException AddressingEx
     */
    void writeAddress(Product product) throws AddressingException;

    /**
     * Returns all the individual address of the product that's in addressing mode
     * 
     * @return A set of individual address found.
     * @throws RequestResponseException ReqRespoEx
     */
    Set<IndividualAddress> readIndividualAddressesOfProductsInAddressingMode() throws RequestResponseException;

    /**
     * Returns all the product (with physical address and serial number) from a physical address.
     * 
     * @param individualAddress The physical address to read from
     * @return The serial numbers found
     * @throws RequestResponseException 
     */
    Collection<? extends SerialNumber> readSerialNumbersByAddress(IndividualAddress individualAddress) throws RequestResponseException;

    /**
     * Write the secondary product group address to the product.
     * @param product The secondary product to treat
     * @throws ProductException
     */
    void writeLocalizationGroupAddresses(SecProduct product) throws ProductException;

    /**
     * Update the TP address on the bus of a product
     * 
     * @param product The product to treat
     * @param newIndividualAddress To the new individual address to set
     * @param isReadAddress Indicates if the product needs to be in address or programming mode
     * @throws AddressingException 
     */
    void writeTpAddress(Product product, IndividualAddress newIndividualAddress, boolean isReadAddress) throws AddressingException;

    /**
     * Read the DD2 from a product
     * 
     * @param product The product to read from
     * @return The DD2 read
     * @throws DDReaderException 
     */
    DD2 readDD2(Product product) throws DDReaderException;

    /**
     * Read the firmware and addressing version of a product
     * 
     * @param product The product to treat
     * @throws ProductException 
     */
    void readVersion(Product product) throws ProductException;

    /**
     * Read the firmware and addressing version of a product
     * 
     * @param product The product to treat
     * @param isAddressing Specify if it's in addressing mode or not
     * @throws ProductException 
     */
    void readVersion(Product product, boolean isAddressing) throws ProductException;

    /**
     * Restart the product giving a channel
     * 
     * @param channel The channel of the product
     * @param restartType The restart type
     * @throws ChannelException 
     */
    void restartProduct(Channel channel, RestartType restartType) throws ChannelException;

    /**
     * Restart the product
     * 
     * @param product The product to restart
     * @param restartType The restart type
     * @throws ProductException 
     */
    void restartProduct(Product product, RestartType restartType) throws ProductException;

    /**
     * Write the address on a list of product.
     * @param products The products to treat.
     * @throws AddressingException 
     */
    void writeAddress(List<Product> products) throws AddressingException;

}
