/*
 * Pairs a download URL with a second URL named md5url, both stored as given;
 * SoftwareArtifactAction keys these pairs by string in its download map.
 */
package com.zalnoren.mbs.services.things.agent.items.su.entities;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("2.0.0")
public class Links {

    private final String url;

    private final String md5url;

    @Constructor({"url", "md5url"})
    public Links (String url, String md5url) {
        this.url = url;
        this.md5url = md5url;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5url() {
        return md5url;
    }
}
