package core;

import kotlin.Result;

public final class Outcome {
    private Outcome() {
    }

    /**
     * Java can't call Result.exceptionOrNull: this is the throwable of a failed result, else null.
     */
    public static Throwable exceptionOf(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
