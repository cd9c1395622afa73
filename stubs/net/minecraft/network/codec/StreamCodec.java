// Stands in for the game: a payload's codec. The stand-in network hands payloads over as objects,
// so no codec member is called.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}
