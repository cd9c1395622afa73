package pribevo.ots.client.atlas;

/**
 * Which blocks an object may be built from.
 */
public enum PalettePreset {
    ALL("All blocks"),
    CUSTOM("Custom");

    private final String label;

    PalettePreset(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
