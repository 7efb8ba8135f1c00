/*
 * Holds either a result or an exception of type E; both factories reject null, so exactly one of
 * the two fields is set, and get either returns the result or throws the stored exception.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class MaybeResult<R, E extends Exception> {
    private final @Nullable R result;
    private final @Nullable E exception;

    private MaybeResult(@Nullable R result, @Nullable E exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <R, E extends Exception> MaybeResult<R, E> success(R result) {
        return new MaybeResult<>(Objects.requireNonNull(result), null);
    }

    public static <R, E extends Exception> MaybeResult<R, E> failed(E exception) {
        return new MaybeResult<>(null, Objects.requireNonNull(exception));
    }

    public R get() throws E {
        if (exception != null) {
            // Rethrows the stored instance itself, so its stack trace points at where it was
            // created, not at this call.
            throw exception;
        }
        // Cannot fail: with no exception stored, the success factory guarantees a non-null result.
        return Objects.requireNonNull(this.result);
    }

    @Override
    public String toString() {
        return "MaybeResult{" +
                (exception != null ? "exception=" + exception : "result=" + result)
                +
                '}';
    }
}
