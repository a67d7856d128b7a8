/*
 * AbstractIf condition with no extra fields, bound as the When element.
 */
package com.welvera.domovea.mapping.ets;

public class When extends AbstractIf {

}
