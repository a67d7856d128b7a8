/**
 * Declares version 1.0.0 for the updatemanager package through bnd's annotation.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fumo.updatemanager;

import aQute.bnd.annotation.Version;
