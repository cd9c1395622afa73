package pribevo.ots.platform;

import java.util.ServiceLoader;

/** The loader's {@link OtsPlatform}, found once through its service entry. */
public final class Platform {

    // Class initialisation runs on the first get(), so the lookup happens once and lazily.
    private static final OtsPlatform INSTANCE = ServiceLoader.load(OtsPlatform.class)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No OtsPlatform service on the class path"));

    private Platform() {
    }

    public static OtsPlatform get() {
        return INSTANCE;
    }
}
