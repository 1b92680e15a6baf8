package unnamed;

import kotlin.Result;

public final class ResultBox {
    public ResultBox(Object result) {
        this.failed = Result.isFailure_impl(result);
        this.value = result;
        // Exactly one of successValue and exception is non-null; value keeps the raw result.
        this.successValue = failed ? null : result;
        this.exception = Result.exceptionOrNull_impl(result);
        Result.isSuccess_impl(result);
    }

    public final Object value;
    public final Object successValue;
    public final Throwable exception;
    public final boolean failed;
}
