package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.IconProp;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

import org.osgi.service.upnp.UPnPIcon;

/**
 * Default implementation of the UPnPIcon interface.  
 */
public class Icon implements UPnPIcon{
    
    private final String mime;
    /**
     * iface and url are not final because destroy() sets them to null, which marks the icon as
     * belonging to a removed device.
     */
    private InetAddress iface = null;
    private final int w;
    private final int h;
    private final int d;
    private String url;
    private String locale;

   /**
    * Get the format of this icon as described in the UPnP Device 
    * Description.
    * @return The format, for example <i>png</i> or <i>jpeg</i>.
    */
    @Override
    public String getMimeType(){
        return mime;
    }

    /**
     * Get the width in pixels of this icon.
     * @return The width in pixels, or 0 if this information is not available
     */
    @Override
    public int getWidth(){
        return w;
    }
    
    /**
     *  Get the height in pixels of this icon.
     * @return The height in pixels, or 0 if this information is not available
     */
    @Override
    public int getHeight(){
        return h;
    }
    
    /**
     * Get the color depth in bits of this icon.
     * @return The color depth in bits, or 0 if this information is not available
     */
    @Override
    public int getDepth(){
        return d;
    }
    
    /**
     *  Get the size in bytes of this icon.
     * @return The size in bytes, or -1 if this information is not available
     */
    public int getSize(){
        
        // Only url is checked here, and it becomes null only through destroy().
        if (null == url){
            throw new IllegalStateException("The UPnP icon belongs to a removed UPnP device.");
        }
        //not supported in UPnP spec
        return -1;
    }
    
    /**
     * Open a stream to read this icon.         
     * @return stream The stream to read the icon.
     * @throws java.io.IOException
     */
    @Override
    public InputStream getInputStream() throws IOException{
      
        // Both fields are copied to locals so that a concurrent destroy() cannot null them between
        // the check and their use.
        final String urlLocal = url;
        final InetAddress ifaceLocal = iface;
        
        if (null == urlLocal || null == ifaceLocal){
            throw new IllegalStateException("The UPnP icon belongs to a removed UPnP device.");
        }
        final URL url = new URL(urlLocal);
        int port = url.getPort();
        // When the URL has no explicit port, the HTTP default port 80 is used.
        port = port == -1 ? 80 : port;
        HttpSession hr = HttpClient.httpGet(ifaceLocal, url.getHost(),
                           port, url.getFile(), locale);
        return hr.getInputStream();
    }
    
    void destroy(){
        url = null;
        iface = null;
    }
    
    void setLocale(String locale){
        this.locale = locale;
    }

    /**
     * Constructor.
     * @param iface interface to use for transmission 
     * @param ip the parsed icon description
     * @param locale locale used when retrieving the icon
     * @see IconProp
     */
    public Icon(InetAddress iface, final IconProp ip, String locale){
        this.iface = iface;
        w = ip.width;
        h = ip.height;
        d = ip.depth;
        // A missing URL becomes "", which stays non-null until destroy(); getInputStream then
        // fails with a MalformedURLException instead of IllegalStateException.
        url = null == ip.url ? "" : ip.url;
        mime = ip.type;
        this.locale = locale;
    }
}
