/*
 * Holds one editable scene object: its source (a mesh or a splat cloud, never both), its
 * placement, and the voxel and block results built from it. Results are tracked by revision
 * numbers that cascade mesh → voxels → blocks, so a result counts as valid only while the revision
 * it was built for is still current. Position and origin edits shift the base positions recorded
 * at build time, so built results render at an offset instead of being rebuilt. Settings, masks,
 * slice, paste and apply state live alongside for the pipeline and UI to read.
 */
package pribevo.ots.client.scene;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.List;
import java.util.Random;

import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.block.BlockifySettings;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.mask.MaskedSource;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.MeshBounds;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatBounds;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.VoxeliseSettings;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.interior.VoxelInteriorReport;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.net.PasteMode;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Mutable and unsynchronised apart from the volatile job and apply fields. Getters hand out the
 * live position, origin, rotation and scale vectors, so callers edit them in place.
 */
public final class SceneObject {
    private final int id;
    private String name;
    private OtsMesh mesh;
    private SplatCloud splats;
    private MeshBounds splatBounds;
    /**
     * NaN marks the trim the cached splat bounds were computed with as unset. NaN compares unequal
     * to every float, so the first trimmed-bounds call always computes.
     */
    private float splatBoundsTrim = Float.NaN;
    private VoxelMesh voxels;
    private BlockMesh blocks;
    private String sourcePath;
    private boolean sourceMissing;
    private String loadedFromVersion;

    private final Vector3d position = new Vector3d();

    private final Vector3d initialPosition = new Vector3d();
    private final Vector3f origin = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f scale = new Vector3f(1, 1, 1);

    private boolean scaleLinked = true;
    /**
     * Positions recorded when voxels and blocks were last stored. Subtracting them from the
     * current position gives how far a built result must be drawn from where it was made.
     */
    private final Vector3d voxelBasePosition = new Vector3d();
    private final Vector3d blockBasePosition = new Vector3d();
    private int meshRevision;
    private int voxelRevision;
    private int blockRevision;
    /**
     * -1 can never equal a revision counter, which starts at 0 and only increments, so a new
     * object reports no valid voxels, attempt or blocks.
     */
    private int voxelsBuiltForRevision = -1;
    private int voxeliseAttemptedForRevision = -1;
    private int blocksBuiltForRevision = -1;
    private VoxeliseSettings voxeliseSettings = VoxeliseSettings.defaults();
    private SplatVoxeliseSettings splatVoxeliseSettings = SplatVoxeliseSettings.defaults();
    private InteriorSettings interiorSettings = InteriorSettings.defaults();
    private VoxelInteriorReport interiorReport = VoxelInteriorReport.notAnalysed();
    /**
     * Each object gets its own random seed unless one is set later.
     */
    private int seed = new Random().nextInt();
    private List<SourceMask> masks = List.of();
    private List<SourceMask> bakedMasks = List.of();
    private int maskRevision;
    private List<VoxelModifierInstance> voxelModifiers = List.of();
    private boolean voxelAddModifierMenuOpen;
    private BlockifySettings blockifySettings = BlockifySettings.defaults();
    private PalettePreset palettePreset = PalettePreset.ALL;
    private String blockifyError;
    private int blockifyErrorReportedForRevision = -1;
    private boolean minBlockCountEnabled;
    private int minBlockCountValue = 64;
    private boolean maxUniqueBlocksEnabled;
    private int maxUniqueBlocksValue = 50;
    private List<BlockModifierInstance> blockModifiers = List.of();

    private ViewMode viewMode = ViewMode.MESH;

    private SliceSettings sliceSettings;

    private Long2LongOpenHashMap sliceLayerBoundsSource;
    private SliceLayerBounds sliceLayerBounds;
    private PasteMode pasteMode = PasteMode.REPLACE_ALL;
    private boolean translucentBlocks;
    private long lastEditMillis;
    /**
     * Volatile so that a write to the job or apply state made on one thread is visible to reads on
     * another.
     */
    private volatile ActiveJob activeJob;
    private volatile boolean applied;
    private volatile long appliedSessionId = -1L;
    private volatile int appliedBlockCount;
    private boolean visible = true;

    public SceneObject(int id, String name, OtsMesh mesh, Vector3d initialPosition) {
        this.id = id;
        this.name = name;
        this.mesh = mesh;
        this.initialPosition.set(initialPosition);
        this.position.set(initialPosition);
        // The slice layer starts at the floor of the start height, e.g. y 64.7 gives layer 64 and
        // y -0.5 gives layer -1.
        this.sliceSettings = new SliceSettings(SliceMode.OFF, (int) Math.floor(initialPosition.y));
    }

    public int id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OtsMesh mesh() {
        return this.mesh;
    }

    public SplatCloud splats() {
        return this.splats;
    }

    /**
     * True if either source is present. attachMesh and attachSplats each clear the other kind, so
     * at most one is set through them.
     */
    public boolean hasSource() {
        return this.mesh != null || this.splats != null;
    }

    public String sourcePath() {
        return this.sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public boolean isSourceMissing() {
        return this.sourceMissing;
    }

    public void setSourceMissing(boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    public String loadedFromVersion() {
        return this.loadedFromVersion;
    }

    public void setLoadedFromVersion(String loadedFromVersion) {
        this.loadedFromVersion = loadedFromVersion;
    }

    public void attachMesh(OtsMesh mesh, String sourcePath) {
        // The incoming mesh is baked against the masks already recorded as baked. Any splats and
        // their cached bounds are dropped, and every revision is bumped so all built results
        // become stale.
        this.mesh = MaskedSource.bake(mesh, this.bakedMasks);
        this.splats = null;
        this.splatBounds = null;
        this.sourcePath = sourcePath;
        this.sourceMissing = false;
        this.invalidateMesh();
        this.markEdited();
    }

    public void attachSplats(SplatCloud splats, String sourcePath) {
        // Same flow as attachMesh, with the roles swapped: the splats are baked and kept, the mesh
        // is cleared.
        this.splats = MaskedSource.bake(splats, this.bakedMasks);
        this.mesh = null;
        this.splatBounds = null;
        this.sourcePath = sourcePath;
        this.sourceMissing = false;
        this.invalidateMesh();
        this.markEdited();
    }

    public VoxelMesh voxels() {
        return this.voxels;
    }

    public BlockMesh blocks() {
        return this.blocks;
    }

    /**
     * Records the revision the voxels were computed for and the position they were computed at.
     * voxelRenderOffset depends on that position.
     */
    public void setVoxels(VoxelMesh voxels, int builtForRevision) {
        this.voxels = voxels;
        this.voxelsBuiltForRevision = builtForRevision;
        this.voxelBasePosition.set(this.position);
    }

    public void setBlocks(BlockMesh blocks, int builtForRevision) {
        this.blocks = blocks;
        this.blocksBuiltForRevision = builtForRevision;
        this.blockBasePosition.set(this.position);
    }

    /**
     * Stale if any invalidate call ran after the build. For example, voxels stored for revision 3
     * stop counting as valid once invalidateVoxels moves the counter to 4.
     */
    public boolean hasValidVoxels() {
        return this.voxels != null && this.voxelsBuiltForRevision == this.voxelRevision;
    }

    /**
     * Lets a failed or empty voxelise run be told apart from one not yet tried at the current
     * revision.
     */
    public boolean hasAttemptedVoxelise() {
        return this.voxeliseAttemptedForRevision == this.voxelRevision;
    }

    public void markVoxeliseAttempted() {
        this.voxeliseAttemptedForRevision = this.voxelRevision;
    }

    public boolean hasValidBlocks() {
        return this.blocks != null && this.blocksBuiltForRevision == this.blockRevision;
    }

    /**
     * Falls back stage by stage to the nearest valid result. With BLOCKS chosen, stale blocks and
     * valid voxels give VOXELS. With no source, the floor becomes VOXELS even when no voxels
     * exist.
     */
    public ViewMode effectiveViewMode() {
        var floor = this.supportsSourceStage() ? ViewMode.MESH : ViewMode.VOXELS;
        return switch (this.viewMode) {
            case MESH -> floor;
            case VOXELS -> this.hasValidVoxels() ? ViewMode.VOXELS : floor;
            case BLOCKS -> this.hasValidBlocks() ? ViewMode.BLOCKS : this.hasValidVoxels() ? ViewMode.VOXELS : floor;
        };
    }

    public boolean supportsSourceStage() {
        return this.hasSource();
    }

    /**
     * Splats take precedence over the mesh. Either one being empty gives null rather than
     * degenerate bounds. Mesh bounds are recomputed on every call; splat bounds are cached.
     */
    public MeshBounds sourceBounds() {
        if (this.splats != null) {
            return this.splats.isEmpty() ? null : this.trimmedSplatBounds();
        }
        return this.mesh == null || this.mesh.isEmpty() ? null : MeshBounds.compute(this.mesh);
    }

    private MeshBounds trimmedSplatBounds() {
        var trim = this.splatVoxeliseSettings.outlierTrim();

        // The cache is rebuilt when the splats change, because attach clears it, or when the
        // outlier trim setting differs from the trim it was computed with.
        if (this.splatBounds == null || this.splatBoundsTrim != trim) {
            var bounds = SplatBounds.compute(this.splats, trim);
            this.splatBounds = new MeshBounds(
                    new Vector3f(bounds.min()[0], bounds.min()[1], bounds.min()[2]),
                    new Vector3f(bounds.max()[0], bounds.max()[1], bounds.max()[2])
            );
            this.splatBoundsTrim = trim;
        }

        return this.splatBounds;
    }

    public ViewMode viewMode() {
        return this.viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public SliceSettings sliceSettings() {
        return this.sliceSettings;
    }

    /**
     * Clamps the requested layer into the occupied Y range of the grid currently displayed. With
     * nothing displayed, or in MESH view, the request is stored unchanged.
     */
    public void setSliceSettings(SliceSettings sliceSettings) {
        var bounds = this.sliceLayerBounds();
        this.sliceSettings = bounds == null ? sliceSettings : sliceSettings.withLayer(bounds.clamp(sliceSettings.layer()));
    }

    private SliceLayerBounds sliceLayerBounds() {
        // BLOCKS can dereference blocks directly, because effectiveViewMode returns BLOCKS only
        // when hasValidBlocks has confirmed blocks is non-null.
        Long2LongOpenHashMap grid = switch (this.effectiveViewMode()) {
            case VOXELS -> this.voxels == null ? null : this.voxels.voxels();
            case BLOCKS -> this.blocks.blocks();
            case MESH -> null;
        };

        if (grid == null) {
            return null;
        }

        // Cached by reference identity of the grid map. A newly stored voxel or block mesh yields
        // a different map, which triggers recomputation.
        if (grid != this.sliceLayerBoundsSource) {
            this.sliceLayerBoundsSource = grid;
            this.sliceLayerBounds = SliceLayerBounds.compute(grid);
        }

        return this.sliceLayerBounds;
    }

    public PasteMode pasteMode() {
        return this.pasteMode;
    }

    public void setPasteMode(PasteMode pasteMode) {
        this.pasteMode = pasteMode;
    }

    public boolean translucentBlocks() {
        return this.translucentBlocks;
    }

    public void setTranslucentBlocks(boolean translucentBlocks) {
        this.translucentBlocks = translucentBlocks;
    }

    public Vector3d position() {
        return this.position;
    }

    public Vector3d initialPosition() {
        return this.initialPosition;
    }

    public Vector3f origin() {
        return this.origin;
    }

    /**
     * Moves the pivot to a world point while the source stays put on screen. The world delta is
     * rotated back into local space and divided by scale before being added to origin. For
     * example, with no rotation, scale 2 and delta (4,0,0), origin grows by (2,0,0), and
     * sourceRenderMatrix gives the same result as before.
     */
    public void moveOriginTo(Vector3d worldPoint) {
        var delta = new Vector3d(worldPoint).sub(this.position);
        var localDelta = new Vector3f((float) delta.x, (float) delta.y, (float) delta.z);
        new Quaternionf(this.rotation).conjugate().transform(localDelta).div(this.scale);
        this.origin.add(localDelta);

        this.position.set(worldPoint);
        // Shifting the initial and base positions by the same delta keeps both render offsets
        // unchanged, so built voxels and blocks stay where they were drawn.
        this.initialPosition.add(delta);
        this.voxelBasePosition.add(delta);
        this.blockBasePosition.add(delta);
    }

    public Quaternionf rotation() {
        return this.rotation;
    }

    public Vector3f scale() {
        return this.scale;
    }

    public void setScale(Vector3f scale) {
        this.scale.set(scale);
    }

    public void setUniformScale(float value) {
        this.scale.set(value, value, value);
    }

    public boolean scaleLinked() {
        return this.scaleLinked;
    }

    public void setScaleLinked(boolean scaleLinked) {
        this.scaleLinked = scaleLinked;
    }

    public int meshRevision() {
        return this.meshRevision;
    }

    public int voxelRevision() {
        return this.voxelRevision;
    }

    public int blockRevision() {
        return this.blockRevision;
    }

    /**
     * Each stage invalidates everything after it: a mesh change bumps all three revisions, while
     * invalidateBlocks touches only blocks.
     */
    public void invalidateMesh() {
        this.meshRevision++;
        this.invalidateVoxels();
    }

    public void invalidateVoxels() {
        this.voxelRevision++;
        this.invalidateBlocks();
    }

    public void invalidateBlocks() {
        this.blockRevision++;
    }

    public void markEdited() {
        this.lastEditMillis = System.currentTimeMillis();
    }

    public long lastEditMillis() {
        return this.lastEditMillis;
    }

    /**
     * Mirrors sourceRenderMatrix but shifted by -0.5 on each axis. For example, position
     * (10,64,10), origin (1,0,0), scale 2 and no rotation give pivot (2,0,0) and translation
     * (7.5,63.5,9.5). mul writes into a new vector, so origin itself is left unchanged.
     */
    public OtsTransform voxeliseTransform() {
        var pivot = this.rotation.transform(this.origin.mul(this.scale, new Vector3f()));
        var translation = new Vector3f(
                (float) this.position.x - 0.5f - pivot.x,
                (float) this.position.y - 0.5f - pivot.y,
                (float) this.position.z - 0.5f - pivot.z
        );

        // Rotation and scale are copied, so later edits to this object do not change a transform
        // already handed out.
        return new OtsTransform(translation, new Quaternionf(this.rotation), new Vector3f(this.scale));
    }

    /**
     * Applied to a source point, this subtracts origin, then scales, rotates and translates to
     * position, so the origin point lands exactly on position.
     */
    public Matrix4f sourceRenderMatrix() {
        return new Matrix4f()
                .translate((float) this.position.x, (float) this.position.y, (float) this.position.z)
                .rotate(this.rotation)
                .scale(this.scale)
                .translate(-this.origin.x, -this.origin.y, -this.origin.z);
    }

    /**
     * Zero right after setVoxels. It grows as the object is moved without rebuilding.
     */
    public Vector3d voxelRenderOffset() {
        return new Vector3d(this.position).sub(this.voxelBasePosition);
    }

    public Vector3d blockRenderOffset() {
        return new Vector3d(this.position).sub(this.blockBasePosition);
    }

    public VoxeliseSettings voxeliseSettings() {
        return this.voxeliseSettings;
    }

    public void setVoxeliseSettings(VoxeliseSettings voxeliseSettings) {
        this.voxeliseSettings = voxeliseSettings;
    }

    public SplatVoxeliseSettings splatVoxeliseSettings() {
        return this.splatVoxeliseSettings;
    }

    public void setSplatVoxeliseSettings(SplatVoxeliseSettings splatVoxeliseSettings) {
        this.splatVoxeliseSettings = splatVoxeliseSettings;
    }

    public InteriorSettings interiorSettings() {
        return this.interiorSettings;
    }

    public void setInteriorSettings(InteriorSettings interiorSettings) {
        this.interiorSettings = interiorSettings;
    }

    public VoxelInteriorReport interiorReport() {
        return this.interiorReport;
    }

    public void setInteriorReport(VoxelInteriorReport interiorReport) {
        this.interiorReport = interiorReport;
    }

    public int seed() {
        return this.seed;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public List<SourceMask> masks() {
        return this.masks;
    }

    public void setMasks(List<SourceMask> masks) {
        // Stores an immutable copy and bumps maskRevision, so readers can detect that the active
        // mask list changed.
        this.masks = List.copyOf(masks);
        this.maskRevision++;
    }

    public List<SourceMask> bakedMasks() {
        return this.bakedMasks;
    }

    /**
     * Copied like masks, but no revision is bumped. Baked masks are only read when a source is
     * next attached.
     */
    public void setBakedMasks(List<SourceMask> bakedMasks) {
        this.bakedMasks = List.copyOf(bakedMasks);
    }

    public int maskRevision() {
        return this.maskRevision;
    }

    public List<VoxelModifierInstance> voxelModifiers() {
        return this.voxelModifiers;
    }

    public void setVoxelModifiers(List<VoxelModifierInstance> voxelModifiers) {
        this.voxelModifiers = voxelModifiers;
    }

    public boolean voxelAddModifierMenuOpen() {
        return this.voxelAddModifierMenuOpen;
    }

    public void setVoxelAddModifierMenuOpen(boolean voxelAddModifierMenuOpen) {
        this.voxelAddModifierMenuOpen = voxelAddModifierMenuOpen;
    }

    public BlockifySettings blockifySettings() {
        return this.blockifySettings;
    }

    public void setBlockifySettings(BlockifySettings blockifySettings) {
        this.blockifySettings = blockifySettings;
    }

    public PalettePreset palettePreset() {
        return this.palettePreset;
    }

    public void setPalettePreset(PalettePreset palettePreset) {
        this.palettePreset = palettePreset;
    }

    public String blockifyError() {
        return this.blockifyError;
    }

    public void setBlockifyError(String blockifyError) {
        this.blockifyError = blockifyError;
    }

    public int blockifyErrorReportedForRevision() {
        return this.blockifyErrorReportedForRevision;
    }

    public void setBlockifyErrorReportedForRevision(int revision) {
        this.blockifyErrorReportedForRevision = revision;
    }

    public boolean minBlockCountEnabled() {
        return this.minBlockCountEnabled;
    }

    public void setMinBlockCountEnabled(boolean minBlockCountEnabled) {
        this.minBlockCountEnabled = minBlockCountEnabled;
    }

    public int minBlockCountValue() {
        return this.minBlockCountValue;
    }

    public void setMinBlockCountValue(int minBlockCountValue) {
        this.minBlockCountValue = minBlockCountValue;
    }

    public boolean maxUniqueBlocksEnabled() {
        return this.maxUniqueBlocksEnabled;
    }

    public void setMaxUniqueBlocksEnabled(boolean maxUniqueBlocksEnabled) {
        this.maxUniqueBlocksEnabled = maxUniqueBlocksEnabled;
    }

    public int maxUniqueBlocksValue() {
        return this.maxUniqueBlocksValue;
    }

    public void setMaxUniqueBlocksValue(int maxUniqueBlocksValue) {
        this.maxUniqueBlocksValue = maxUniqueBlocksValue;
    }

    public List<BlockModifierInstance> blockModifiers() {
        return this.blockModifiers;
    }

    public void setBlockModifiers(List<BlockModifierInstance> blockModifiers) {
        this.blockModifiers = blockModifiers;
    }

    public ActiveJob activeJob() {
        return this.activeJob;
    }

    public void setActiveJob(ActiveJob activeJob) {
        this.activeJob = activeJob;
    }

    public boolean isBusy() {
        return this.activeJob != null;
    }

    public boolean isApplied() {
        return this.applied;
    }

    /**
     * Clearing the flag also resets the session id to -1 and the count to 0, so stale session data
     * is never reported alongside applied false.
     */
    public void setApplied(boolean applied) {
        this.applied = applied;
        if (!applied) {
            this.appliedSessionId = -1L;
            this.appliedBlockCount = 0;
        }
    }

    /**
     * Sets all three apply fields together. Each is volatile on its own, so a reader on another
     * thread may see a mix of old and new values.
     */
    public void setAppliedSession(long sessionId, int blockCount) {
        this.applied = true;
        this.appliedSessionId = sessionId;
        this.appliedBlockCount = blockCount;
    }

    public long appliedSessionId() {
        return this.appliedSessionId;
    }

    public int appliedBlockCount() {
        return this.appliedBlockCount;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
