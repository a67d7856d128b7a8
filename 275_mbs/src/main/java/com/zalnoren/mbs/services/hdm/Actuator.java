/*
 * Deprecated marker interface that declares no members.
 */
package com.zalnoren.mbs.services.hdm;

@Deprecated
public interface Actuator {
}
