package pribevo.ots.client.platform;

import net.minecraft.network.chat.Component;

/** Where a client command's answers go, whatever the loader's command source is. */
public interface OtsCommandSource {

    void sendFeedback(Component message);

    void sendError(Component message);
}
