package com.zalnoren.mbs.impl.services.remote.rphandler;

import com.zalnoren.mbs.impl.services.remote.rphandler.structures.Locale;
import com.zalnoren.util.resprovider.ResourceProvider;

/**
 * Resource provided RPC handler
 */
public class ResourceProviderRPCHandler {

    /**
     * ResourceProvider, which will handle remote calls
     */
    private final ResourceProvider resourceProvider;

    /**
     * 
     * @param provider
     * ResourceProvider
     */
    ResourceProviderRPCHandler(ResourceProvider provider) {
        resourceProvider = provider;
    }

    /**
     * 
     * @return resource type sorted by priority list
     */
    public String[] getTypes() {
        // The array is passed on exactly as the provider returns it, ordered by priority.
        return resourceProvider.getTypes();
    }


    /**
     * @param rpLocale
     *      locale.
     */
    public void setLocale(Locale rpLocale) {
        // The locale is converted on every call, so the remote Locale structure never reaches the
        // provider.
        resourceProvider.setLocale(convertLocale(rpLocale));
    }
    

    /**
     * @param id
     *            The id needed to get resource
     * @param type
     *            The type of needed resource
     * @param locale
     *            Resource locale
     * @param params
     *            resource params
     * @return resource
     */
    public String getString(String[] type, String id, Locale locale, String[] params) {
      // String ids and int ids are separate overloads so each one maps to the matching provider
      // method; the locale is converted the same way in both.
      return resourceProvider.getString(type, id, convertLocale(locale), params);
    }
    
    
    /**
     * @param id
     *            The id needed to get resource
     * @param type
     *            The type of needed resource
     * @param locale
     *            Resource locale
     * @param params
     *            resource params
     * @return resource
     */
    public String getString(String[] type, int id, Locale locale, String[] params) {
      return resourceProvider.getString(type, id, convertLocale(locale), params);
    }
    
    /**
     * Gets resourceProvider locale from RP rp locale representation.
     * 
     * @param rpLocale resourceProvider locale for RP RPC
     * @return ResourceProvider locale
     */
    private java.util.Locale convertLocale(Locale rpLocale) {
      // A null rpLocale throws NullPointerException here, so remote callers must always send a
      // locale.
      java.util.Locale locale = new java.util.Locale(
              rpLocale.getLanguage(), rpLocale.getCountry(), rpLocale.getVariant());     
      return locale;
  }

}
