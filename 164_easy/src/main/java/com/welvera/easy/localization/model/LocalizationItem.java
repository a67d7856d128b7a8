/*
 * Identifies one item under localization by its id and its type. The effect is the only field that
 * can change after construction.
 */
package com.welvera.easy.localization.model;

import java.util.Objects;

public class LocalizationItem {

    private Long itemId;
    private LocalizationItemTypesEnum itemType;
    private LocalizationEffectsEnum effect;

    public LocalizationItem(Long itemId, LocalizationItemTypesEnum itemType, LocalizationEffectsEnum effect) {
        super();
        this.itemId = itemId;
        this.itemType = itemType;
        this.effect = effect;
    }

    /**
     * @return the itemId
     */
    public Long getItemId() {
        return itemId;
    }

    /**
     * @return the itemType
     */
    public LocalizationItemTypesEnum getItemType() {
        return itemType;
    }

    /**
     * @return the effect
     */
    public LocalizationEffectsEnum getEffect() {
        return effect;
    }

    /**
     * @param effect
     *            the effect to set
     */
    public void setEffect(LocalizationEffectsEnum effect) {
        this.effect = effect;
    }

    /**
     * Equality looks only at itemId, so two items with the same id but a different type or effect
     * are equal. Hash sets and map keys therefore hold one entry per id, and two null ids count as
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalizationItem)) {
            return false;
        }
        LocalizationItem other = (LocalizationItem) obj;
        return Objects.equals(itemId, other.itemId);
    }

    /**
     * Hashes itemId alone to stay consistent with equals; a null id hashes to a fixed value.
     */
    @Override
    public int hashCode() {
        return Objects.hash(itemId);
    }

}
