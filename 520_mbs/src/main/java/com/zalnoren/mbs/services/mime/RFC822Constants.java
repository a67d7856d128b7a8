package com.zalnoren.mbs.services.mime;

/**
 * Constants of the RFC 822 message format shared by the mail storage.
 */
public interface RFC822Constants {
}
