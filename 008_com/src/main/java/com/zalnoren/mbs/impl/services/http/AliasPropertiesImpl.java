/*
 * Holds the fixed details of a registered alias: the alias string, the resource path, the HTTP
 * context and the owning bundle id. It exposes them through final getters and leaves cloning to
 * subclasses.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.util.io.Externalizable;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.service.http.HttpContext;

abstract class AliasPropertiesImpl implements AliasProperties, Externalizable {
  protected String alias;
  protected final String resourcePath;
  protected final HttpContext httpCtx;
  protected final long bId;

  public AliasPropertiesImpl(String alias, String resourcePath, HttpContext httpCtx, long bId) {
    this.alias = alias;
    this.resourcePath = resourcePath;
    this.httpCtx = httpCtx;
    this.bId = bId;
  }

  public abstract Object clone();

  public final HttpContext getHttpContext() {
    return httpCtx;
  }

  public final long getBundleId() {
    return bId;
  }

  public final String getAlias() {
    return alias;
  }

  public final String getResourcePath() {
    return resourcePath;
  }

  /**
   * Writes the alias with an int length prefix, then the resource path the same way or -1 when it
   * is null, then the bundle id as a long. The HTTP context is not written. writeBytes keeps only
   * the low byte of each char, so each prefix counts chars.
   */
  public void writeObject(OutputStream oStream) throws Exception {
    DataOutputStream dos = new DataOutputStream(oStream);
    dos.writeInt(alias.length());
    dos.writeBytes(alias);

    if (resourcePath != null) {
      dos.writeInt(resourcePath.length());
      dos.writeBytes(resourcePath);
    } else {
     dos.writeInt(-1);
    }

    dos.writeLong(bId);
  }

  public void readObject(InputStream is) throws Exception {}
}
