/*
 * Bundles everything read for one coupler: its TxhCoupler header, three translation arrays of
 * different kinds and a single TxhTranslationFilter. The header and filter are kept as the given
 * objects, while each array setter stores a new array holding the same element objects, so
 * replacing an entry in the caller's array has no effect here but changing an element does.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

import java.util.Arrays;

/**
 * All the information for a coupler (header + translation table v4 +
 * translation tables)
 */
public class TxhCouplerInfo implements TxhEntity {

    // coupler header
    private TxhCoupler coupler;
    // translation table v4
    private TxhTranslationV4[] translationTableV4;
    // translation handling
    private TxhTranslationHandling[] translationHandlings;
    // translation tables
    private TxhTranslation[] translations;
    // filter
    private TxhTranslationFilter translationFilters;

    public TxhCoupler getCoupler() {
        return coupler;
    }

    public void setCoupler(TxhCoupler coupler) {
        this.coupler = coupler;
    }

    public TxhTranslationV4[] getTranslationTableV4() {
        return translationTableV4;
    }

    public void setTranslationTableV4(TxhTranslationV4[] translationTableV4) {
        this.translationTableV4 = Arrays.copyOf(translationTableV4, translationTableV4.length);
    }

    public TxhTranslationHandling[] getTranslationHandlings() {
        return translationHandlings;
    }

    public void setTranslationHandlings(TxhTranslationHandling[] translationHandlings) {
        this.translationHandlings = Arrays.copyOf(translationHandlings, translationHandlings.length);
    }

    public TxhTranslation[] getTranslations() {
        return translations;
    }

    public void setTranslations(TxhTranslation[] translations) {
        this.translations = Arrays.copyOf(translations, translations.length);
    }

    public TxhTranslationFilter getTranslationFilters() {
        return translationFilters;
    }

    /**
     * A single filter object, not an array, despite the plural field name; null is accepted and
     * stored.
     */
    public void setTranslationFilters(TxhTranslationFilter translationFilters) {
        this.translationFilters = translationFilters;
    }
}
