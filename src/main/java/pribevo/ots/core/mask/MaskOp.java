package pribevo.ots.core.mask;

/**
 * The first enabled mask's op also sets the starting state; see SourceMasks.
 */
public enum MaskOp
{
    /** Keep geometry inside this mask. A union of Add masks is kept. */
    ADD,

    /** Carve geometry inside this mask out of the result. */
    SUBTRACT
}
