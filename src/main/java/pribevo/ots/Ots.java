package pribevo.ots;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pribevo.ots.platform.Platform;

/** Shared entry point and the mod's logger. */
public final class Ots {

    public static final Logger LOGGER = LoggerFactory.getLogger("ots");

    private Ots() {
    }

    /**
     * The code holds no common or server part to start yet; logging the version tells which build
     * a log came from.
     */
    public static void initCommon() {
        LOGGER.info("OTS {} loading", Platform.get().modVersion());
    }
}
