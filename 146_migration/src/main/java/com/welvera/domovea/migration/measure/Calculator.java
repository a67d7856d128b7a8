/*
 * Marker interface bounding the type parameter of AbstractMeasureCalculator; it declares no
 * methods.
 */
package com.welvera.domovea.migration.measure;

public interface Calculator {

}
