package com.zalnoren.mbs.web.common;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assists for availability multi-version resources, f.ex. debug and compressed and etc.
 */
public class ResourceProvider {

    private final Class<?> loader;

    private final String labelRes;

    private final int labelResLen;

    private boolean releaseMode = true;

    private final Map<String, URL> develCache = new HashMap<String, URL>();

    private final Map<String, URL> releaseCache = new HashMap<String, URL>();

    /**
     * Instance with specified loader and prefix label
     * 
     * @param loader class used to load the resources
     * @param label prefix label stripped from requested names, may be <code>null</code>
     */
    public ResourceProvider(final Class<?> loader, final String label) {
        this.loader = loader;

        if (null != label) {
            // For label "js": labelRes is "/js/", and labelResLen 3 keeps the leading slash, so
            // "/js/a.js" becomes "/a.js".
            this.labelRes = '/' + label + '/';
            this.labelResLen = this.labelRes.length() - 1;
        }
        else {
            this.labelRes = null;
            this.labelResLen = 0;
        }
    }

    /**
     * @return <code>true</code> if the resources provider working for release
     *         version resources
     */
    public boolean isReleaseMode() {
        return this.releaseMode;
    }

    /**
     * Sets the resources availability mode
     * 
     * @param releaseMode <code>true</code> if the resources provider working
     *            for release version resources or <code>false</code> for
     *            develop version resources
     */
    public void setReleaseMode(final boolean releaseMode) {
        this.releaseMode = releaseMode;
    }

    /**
     * Looks up the first existing candidate for the name in the current mode; results are cached.
     */
    public synchronized URL getResource(final String name) {
        if (null == name) {
            return null;
        }

        final String n = ((null != this.labelRes) && name.startsWith(this.labelRes))
                ? name.substring(this.labelResLen)
                : name;

        // Mode is read once so the cache and the candidate list agree if it changes during the
        // call.
        final boolean lReleaseMode = this.releaseMode;
        final Map<String, URL> cache = lReleaseMode ? this.releaseCache : this.develCache;
        URL ret = cache.get(n);

        // containsKey separates a cached miss (null value) from an uncached name, so misses are
        // not looked up again.
        if ((null == ret) && !cache.containsKey(n)) {
            final List<String> candidates = lReleaseMode ? getReleaseCandidates(n) : getDevelCandidates(n);

            for (int i = 0; (i < candidates.size()) && (ret == null); i++) {
                ret = this.loader.getResource(candidates.get(i));
            }

            // The caches are plain HashMaps guarded by this method's lock.
            cache.put(n, ret);
        }

        return ret;
    }

    private static List<String> getReleaseCandidates(final String name) {
        final List<String> ret = new ArrayList<String>();

        if (name.endsWith(".js")) {
            final String jsName = name.substring(0, name.length() - 3);

            // Order is the search priority: "a.js" tries "a.min.js", "a.pack.js", "a.packed.js",
            // then "a.js".
            ret.add(jsName + ".min.js");
            ret.add(jsName + ".pack.js");
            ret.add(jsName + ".packed.js");
        }
        else if (name.endsWith(".css")) {
            final String csName = name.substring(0, name.length() - 4);

            ret.add(csName + "-min.css");
            ret.add(csName + ".min.css");
        }

        // The plain name is always the final fallback in both modes.
        ret.add(name);

        return ret;
    }

    private static List<String> getDevelCandidates(final String name) {
        final List<String> ret = new ArrayList<String>();

        if (name.endsWith(".js")) {
            final String jsName = name.substring(0, name.length() - 3);

            // Debug mode: "a.js" tries "a.debug.js", "a-debug.js", then "a.js".
            ret.add(jsName + ".debug.js");
            ret.add(jsName + "-debug.js");
        }
        else if (name.endsWith(".css")) {
            final String csName = name.substring(0, name.length() - 4);

            ret.add(csName + "-debug.css");
            ret.add(csName + ".debug.css");
        }

        ret.add(name);

        return ret;
    }
}
