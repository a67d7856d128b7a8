/*
 * Holds product counts and the product array for an installation. The counts are stored separately
 * from the array, so nothing keeps nbProductRf plus nbProductTp equal to products.length.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

public class TxhProductInfo implements TxhEntity {

    private short nbProductRf;
    private short nbProductTp;

    private short nbDefaultRfProdRelearn;
    private short nbDefaultTpProdRelearn;

    private TxhProduct[] products;

    /**
     * Widens the stored short to int and keeps its sign, so a stored -1 returns -1, and 40000 cast
     * to short arrives as -25536 and is returned as -25536.
     */
    public int getNbProductRf() {
        return nbProductRf;
    }

    public void setNbProductRf(short nbProductRf) {
        this.nbProductRf = nbProductRf;
    }

    public int getNbProductTp() {
        return nbProductTp;
    }

    public void setNbProductTp(short nbProductTp) {
        this.nbProductTp = nbProductTp;
    }

    public int getNbDefaultRfProdRelearn() {
        return nbDefaultRfProdRelearn;
    }

    public void setNbDefaultRfProdRelearn(short nbDefaultRfProdRelearn) {
        this.nbDefaultRfProdRelearn = nbDefaultRfProdRelearn;
    }

    public int getNbDefaultTpProdRelearn() {
        return nbDefaultTpProdRelearn;
    }

    public void setNbDefaultTpProdRelearn(short nbDefaultTpProdRelearn) {
        this.nbDefaultTpProdRelearn = nbDefaultTpProdRelearn;
    }

    public TxhProduct[] getProducts() {
        return products;
    }

    public void setProducts(TxhProduct[] product) {
        // Shallow copy: the array is new, but the TxhProduct objects inside it are shared with the
        // caller.
        this.products = Arrays.copyOf(product, product.length);
    }

}
