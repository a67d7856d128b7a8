// Stand-in for the DDS middleware API, not served: a writer status.
package com.lornevex.dds.publication;

/** A status (or event) of a writer. */
public class LivelinessLostStatus {
}
