package pribevo.ots.client.scene;

/**
 * Per-object slice-preview settings: the slice mode and the selected layer.
 */
public record SliceSettings(SliceMode mode, int layer) {

	/**
	 * Records are immutable, so each with* method returns a new settings object with one field
	 * changed.
	 */
	public SliceSettings withMode(SliceMode newMode) {
		return new SliceSettings(newMode, layer);
	}

	public SliceSettings withLayer(int newLayer) {
		return new SliceSettings(mode, newLayer);
	}
}
