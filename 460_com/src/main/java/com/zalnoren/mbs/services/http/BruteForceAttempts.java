/*
 * Counts failed attempts per user key and turns them into a growing wait. The first NO_DELAY - 1
 * failures cost nothing. After that, each failure restarts a wait that begins at INIT_DELAY
 * seconds and is multiplied by DELAY_FACTOR each time. create registers an instance, get finds it,
 * and remove drops it. fail and shouldBlock update and read each instance's own fields without
 * locking.
 */
package com.zalnoren.mbs.services.http;

import com.zalnoren.util.time.Time;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks failed attempts per user in a static synchronized map that is shared by all instances.
 * Constructing an instance replaces any earlier entry for the same user.
 */
public class BruteForceAttempts {
    private static final Map<String, BruteForceAttempts> ATTEMPTS = Collections.synchronizedMap(new HashMap<String, BruteForceAttempts>());
    private static final int NO_DELAY = Integer.getInteger("mbs.http.bruteforce.no_of_attempts_wo_delay", 3);
    private static final int DELAY_FACTOR = Integer.getInteger("mbs.http.bruteforce.invalid_attempt_delay_factor", 2);
    private static final int INIT_DELAY = Integer.getInteger("mbs.http.bruteforce.invalid_attempt_delay_time", 1);

    private long time;
    private long toWait = 0;
    int toWaitSecs = 0;
    private int count;

    public static BruteForceAttempts get(String user) {
        return null == user ? null : ATTEMPTS.get(user);
    }

    public static boolean remove(String user) {
        return null == user ? false : ATTEMPTS.remove(user) != null;
    }

    public static BruteForceAttempts create(String user) {
        return new BruteForceAttempts(user);
    }

    BruteForceAttempts(String user) {
        ATTEMPTS.put(user, this);
    }

    public int shouldBlock() {
        if (count < NO_DELAY) {
            return 0;
        }
        // Milliseconds left of the wait that began at the last counted failure; zero or less means
        // the wait has passed.
        long remaining = time + toWait - Time.getTick();
        if (remaining <= 0) {
            return 0;
        }
        int rSecs = (int) (remaining / 1000); // less than a second left still reports one second
        return rSecs > 0 ? rSecs : 1;
    }

    public int fail() {
        ++count;
        if (count < NO_DELAY) {
            return 0;
        }
        time = Time.getTick();
        // With the defaults 3, 2 and 1, the third failure waits 1 s, the fourth 2 s and the fifth
        // 4 s, because toWaitSecs doubles from its last value.
        toWait = (toWaitSecs = count == NO_DELAY ? INIT_DELAY : toWaitSecs * DELAY_FACTOR) * 1000L;
        return toWaitSecs;
    }
}
