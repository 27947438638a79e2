package unnamed;

/** A backend reply with status 400 or above: the status code and the body's error and message. */
public class ApiException extends Exception {
    public final int code;
    public final String error;

    public ApiException(int code, String error, String message) {
        super(message);
        this.code = code;
        this.error = error;
    }
}
