package a.b.d.o1;

/**
 * Stand-in for the ad SDK's error: a code and a message.
 */
public class c {

    private final int code;
    private final String message;

    public c(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
