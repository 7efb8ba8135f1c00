/*
 * Checks that LoginRateLimiter drops a name's state once that name's window has passed. Instead of
 * waiting a minute, the test moves the private windowStart back by reflection and watches the name
 * disappear from toString.
 */
package ch.jaldania.client.controllers;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginRateLimiterTest {

    @Test
    void namesWhoseWindowPassedAreDropped() throws Exception {
        LoginRateLimiter limiter = new LoginRateLimiter();
        limiter.checkRateLimit("typo@example.test");
        limiter.recordFailure("typo@example.test");
        // A recorded failure leaves state for the name, and toString shows it.
        assertTrue(limiter.toString().contains("typo@example.test"));

        // the window began more than a minute ago
        Field states = LoginRateLimiter.class.getDeclaredField("states");
        states.setAccessible(true);
        Object state = ((Map<?, ?>) states.get(limiter)).get("typo@example.test");
        Field windowStart = state.getClass().getDeclaredField("windowStart");
        windowStart.setAccessible(true);
        ((AtomicLong) windowStart.get(state)).addAndGet(-61_000L);

        // A check for a different name is what the test expects to trigger removal of the stale
        // entry.
        limiter.checkRateLimit("other@example.test");
        assertFalse(limiter.toString().contains("typo@example.test"));
    }
}
