package ir.selnora.selnora.core.model;

/**
 * Error body of a 400 answer, read through Cache.retrofit's converter. The name clashes with
 * java.lang.Error, so callers write it fully qualified.
 */
public class Error {
    private String message;

    public String getMessage() {
        return message;
    }
}
