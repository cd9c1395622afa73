package pribevo.ots.client.scene;

/** Which layers the slice preview keeps relative to the selected layer. */
public enum SliceMode {
	OFF, LAYER_ONLY, LAYER_AND_BELOW, LAYER_AND_ABOVE;

	/**
	 * Display text for the slice-mode selector.
	 */
	public String label() {
		return switch (this) {
			case OFF -> "Off";
			case LAYER_ONLY -> "Layer Only";
			case LAYER_AND_BELOW -> "Layer and Below";
			case LAYER_AND_ABOVE -> "Layer and Above";
		};
	}
}
