package pribevo.ots.client.platform;

import java.util.ServiceLoader;

/** The loader's {@link OtsClientPlatform}, found once through its service entry. */
public final class ClientPlatform {

    // Class initialisation runs on the first get(), so the lookup happens once and lazily.
    private static final OtsClientPlatform INSTANCE = ServiceLoader.load(OtsClientPlatform.class)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No OtsClientPlatform service on the class path"));

    private ClientPlatform() {
    }

    public static OtsClientPlatform get() {
        return INSTANCE;
    }
}
