/*
 * Unpacks a raw Kotlin Result value, exposing either its success value or its failure exception,
 * chosen by checking for Result.Failure.
 */
package unnamed;

import kotlin.Result;

public final class ResultBox {
    public ResultBox(Object result) {
        this.failed = result instanceof Result.Failure;
        this.value = result;
        // A successful null result leaves both successValue and exception null.
        this.successValue = failed ? null : result;
        this.exception = failed ? ((Result.Failure) result).exception : null;
    }

    public final Object value;
    public final Object successValue;
    public final Throwable exception;
    public final boolean failed;
}
