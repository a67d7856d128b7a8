// Stand-in for the DDS middleware API, not served: a reader status.
package com.lornevex.dds.subscription;

/** A status of a reader. */
public class LivelinessChangedStatus {
}
