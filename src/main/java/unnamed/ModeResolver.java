package unnamed;

/** Picks the tunnel mode from the backend's mode, the user's override and the backend's force flags. */
public final class ModeResolver {
    private ModeResolver() {
    }

    /** May return "auto", in which case probing decides. */
    public static String resolve(String backendMode, String override, boolean forceBackend,
                                 boolean freeForce) {
        if (freeForce) return "free";
        if (forceBackend) return backendMode;
        if (!"auto".equals(override)) return override;
        return backendMode;
    }
}
