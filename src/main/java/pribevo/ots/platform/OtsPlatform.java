/*
 * Declares what the shared code asks of the mod loader: the game and config directories, a
 * development flag, the mod's version, listeners for the end of a server tick and for a player
 * leaving, and registration and sending of custom packets. Platform.get() returns the one
 * implementation that ServiceLoader finds.
 */
package pribevo.ots.platform;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** What the shared code needs from the mod loader, whichever loader that is. */
public interface OtsPlatform {

    Path gameDir();

    Path configDir();

    boolean isDevelopmentEnvironment();

    String modVersion();

    /**
     * The listener is handed the running server each time the loader signals a tick end.
     */
    void onServerTickEnd(Consumer<MinecraftServer> listener);

    void onServerPlayerDisconnect(Consumer<ServerPlayer> listener);

    <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             BiConsumer<T, ServerPlayer> handler);

    <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec);

    /**
     * The payload's type would be one given to registerClientbound, whose codec writes it.
     */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
}
