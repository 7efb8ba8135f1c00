package ch.jaldania.client.controllers;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rate-limits login attempts per account name.
 * After {@value MAX_ATTEMPTS} failed attempts within {@value WINDOW_MS} ms,
 * further attempts are delayed with exponential backoff up to 32 seconds.
 * The failed-attempt counter resets on a successful login.
 */
@ApplicationScoped
public class LoginRateLimiter {

    private static final int MAX_ATTEMPTS = 5;
    private static final long WINDOW_MS = 60_000L;
    private static final long BASE_DELAY_MS = 1_000L;

    private final ConcurrentHashMap<String, AccountRateState> states = new ConcurrentHashMap<>();

    /**
     * Checks rate limit before attempting login. Blocks (up to 32 s) when too many attempts were made.
     *
     * @param account the email / account name being used for login
     */
    public void checkRateLimit(String account) {
        // The state is created on the first check, so the window starts at that check, not at the
        // first failure. An entry stays in the map until recordSuccess removes it or a check finds
        // its window passed.
        states.values().removeIf(s -> System.currentTimeMillis() - s.windowStart.get() > WINDOW_MS);
        AccountRateState state = states.computeIfAbsent(account, s -> new AccountRateState());
        long now = System.currentTimeMillis();

        // Reset window if time has passed
        if (now - state.windowStart.get() > WINDOW_MS) {
            state.failedAttempts.set(0);
            state.windowStart.set(now);
        }

        int attempts = state.failedAttempts.get();
        if (attempts >= MAX_ATTEMPTS) {
            // Exponential backoff: 1 s, 2 s, 4 s, 8 s, 16 s, 32 s
            long delayMs = BASE_DELAY_MS * (long) Math.pow(2, Math.min(attempts - MAX_ATTEMPTS, 5));
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. The flag is restored so the caller can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Records a failed login attempt for the given account. */
    public void recordFailure(String account) {
        // The window is not checked here, so failures keep adding up until the next checkRateLimit
        // resets them.
        AccountRateState state = states.computeIfAbsent(account, s -> new AccountRateState());
        state.failedAttempts.incrementAndGet();
    }

    /** Resets the failure counter after a successful login. */
    public void recordSuccess(String account) {
        // Removing the entry also drops its window start. The next check starts a fresh window.
        states.remove(account);
    }

    @Override
    public String toString() {
        return "LoginRateLimiter{" +
                "states=" + states +
                '}';
    }

    private record AccountRateState(AtomicInteger failedAttempts, AtomicLong windowStart) {
        AccountRateState() {
            this(new AtomicInteger(0), new AtomicLong(System.currentTimeMillis()));
        }
    }
}
