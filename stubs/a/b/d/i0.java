package a.b.d;

/**
 * Stand-in for the ad SDK's integration agent: validation does nothing.
 */
public class i0 {

    private static final i0 INSTANCE = new i0();

    public static i0 p() {
        return INSTANCE;
    }

    /** Validates the integration. */
    public void Q() {
    }
}
