/*
 * Empty package-private interface; it declares no constants or methods.
 */
package com.zalnoren.mbs.impl.services.sonos;

interface SonosConstants {
}
