/*
 * Wraps a list of type mirrors and treats the last entry as the element type; FieldContainer calls
 * isVoid to decide whether a getter or setter type should replace it. Equality compares the lists
 * position by position through the type utilities.
 */
package com.zalnoren.mbs.services.fim.validator;

import java.util.List;

import javax.lang.model.type.TypeMirror;

/**
 * TypeArray.
 * 
 */
final class TypeArray {

    private final GenericTypeUtil tUtils;
    private final List<? extends TypeMirror> typeArray;

    /**
     * @param tUtils
     *            the type utilities
     * @param typeArray
     *            the types
     */
    public TypeArray(final GenericTypeUtil tUtils,
            final List<? extends TypeMirror> typeArray) {
        this.tUtils = tUtils;
        this.typeArray = typeArray;
    }

    /**
     * @return the typeArray
     */
    public List<? extends TypeMirror> getTypeArray() {
        return this.typeArray;
    }

    /**
     * @return last element
     */
    public TypeMirror getElementType() {
        // The list must be non-empty; an empty list gives index -1 here and List.get throws.
        return this.typeArray.get(this.typeArray.size() - 1);
    }

    public boolean isVoid() {
        return GenericTypeUtil.isVoid(getElementType());
    }

    @Override
    public int hashCode() {
        // The hash uses only the list size, since equals compares the types through tUtils.isSame.
        return this.typeArray.size();
    }

    @Override
    public String toString() {
        return this.typeArray.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // This test also rejects null, so equals(null) returns false.
        if (!(obj instanceof TypeArray)) {
            return false;
        }

        final List<? extends TypeMirror> a = this.typeArray;
        final List<? extends TypeMirror> b = ((TypeArray) obj).typeArray;

        if (a.size() != b.size()) {
            return false;
        }

        for (int i = 0; i < a.size(); i++) {
            // Both entries are compared through this side's tUtils, not the other object's.
            if (!this.tUtils.isSame(a.get(i), b.get(i))) {
                return false;
            }
        }

        return true;
    }
}
