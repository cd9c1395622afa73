// Stands in for the game: the buffer type payload codecs write to; the stand-in network passes
// payloads as objects, so nothing is written to it.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
