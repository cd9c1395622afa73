package pribevo.ots.core.block;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import pribevo.ots.core.common.ColorLinear;

/**
 * The blocks that may be placed; a block's id is its index in the list it was built from.
 */
public final class BlockAtlas {

    /**
     * One placeable block: its name (minecraft:stone), the mean colour of its texture as packed
     * sRGB, and its noise, the mean distance of its texels from that mean in linear light (see
     * colourDistance), so that noise and colour distance can be weighed against each other.
     */
    public record Entry(String name, int colour, float noise) {
    }

    private final List<Entry> entries;
    private final Object2IntOpenHashMap<String> idsByName = new Object2IntOpenHashMap<>();

    public BlockAtlas(List<Entry> entries) {
        this.entries = List.copyOf(entries);
        idsByName.defaultReturnValue(-1);
        for (var id = 0; id < this.entries.size(); id++) idsByName.put(this.entries.get(id).name(), id);
    }

    public List<Integer> ids() {
        return IntStream.range(0, entries.size()).boxed().toList();
    }

    public Optional<String> getBlockName(int id) {
        return id >= 0 && id < entries.size() ? Optional.of(entries.get(id).name()) : Optional.empty();
    }

    public OptionalInt getBlockId(String name) {
        var id = idsByName.getInt(name);
        return id < 0 ? OptionalInt.empty() : OptionalInt.of(id);
    }

    public int getColour(int id) {
        return entries.get(id).colour();
    }

    public float getNoise(int id) {
        return entries.get(id).noise();
    }

    /**
     * Euclidean distance of two packed sRGB colours in linear light, channels 0..1.
     */
    public static float colourDistance(int a, int b) {
        var dr = channel(a, 16) - channel(b, 16);
        var dg = channel(a, 8) - channel(b, 8);
        var db = channel(a, 0) - channel(b, 0);
        return (float) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static float channel(int colour, int shift) {
        return ColorLinear.decodeByte((byte) (colour >> shift));
    }

}
