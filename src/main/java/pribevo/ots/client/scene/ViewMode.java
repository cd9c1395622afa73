package pribevo.ots.client.scene;

/**
 * What an object is currently showing.
 */
public enum ViewMode {
	/**
	 * Declared in pipeline order: source mesh, then voxels, then blocks.
	 */
	MESH, VOXELS, BLOCKS
}
