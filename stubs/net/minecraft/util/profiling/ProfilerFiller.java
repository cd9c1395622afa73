// Stands in for the game: the profiler a reload reports to; the stand-in profiles nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
