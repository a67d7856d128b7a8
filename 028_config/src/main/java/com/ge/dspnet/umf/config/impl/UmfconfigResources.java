/*
 * Lazily builds one shared message helper backed by the "UmfconfigResources" bundle, which
 * UmfconfigImpl uses to look up its log and error texts.
 */
package com.ge.dspnet.umf.config.impl;

import com.ge.dspnet.umf.core.shared.AbstractResourceHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UmfconfigResources
   extends AbstractResourceHelper
{

   private final static String BUNDLE = "UmfconfigResources";

   private static UmfconfigResources _resource;

   protected UmfconfigResources()
   {
      try
      {
         super.resources = ResourceBundle.getBundle(BUNDLE);
      }
      catch (MissingResourceException ee)
      {
         // a missing bundle is ignored here
      }
      // This runs even when loading the bundle failed, so setBundle gets whatever value resources
      // holds at that point.
      setBundle(super.resources, BUNDLE);
   }

   public static UmfconfigResources getInstance()
   {
      if (_resource == null)
      {
         _resource = new UmfconfigResources();
      }
      return _resource;
   }
}
