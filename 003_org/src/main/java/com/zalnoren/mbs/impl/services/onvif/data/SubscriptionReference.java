/*
 * Holds a subscription address with a current time and a termination time, set once by the
 * constructor, and prints all three through toString.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import java.time.LocalDateTime;

public class SubscriptionReference {

    private String subscriptionAddress;
    private LocalDateTime currentTime;
    private LocalDateTime terminationTime;

    /**
     * No argument is validated, so any of the three may be null, and toString then prints null for
     * it.
     */
    public SubscriptionReference(String subscriptionAddress, LocalDateTime currentTime,
            LocalDateTime terminationTime) {
        this.subscriptionAddress = subscriptionAddress;
        this.currentTime = currentTime;
        this.terminationTime = terminationTime;
    }

    public String getSubscriptionAddress() {
        return subscriptionAddress;
    }

    public LocalDateTime getCurrentTime() {
        return currentTime;
    }

    public LocalDateTime getTerminationTime() {
        return terminationTime;
    }

    @Override
    public String toString() {
        return "SubscriptionReference [subscriptionAddress=" + subscriptionAddress + ", currentTime="
                + currentTime + ", terminationTime=" + terminationTime + "]";
    }

}
