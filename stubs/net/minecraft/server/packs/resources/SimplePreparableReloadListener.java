// Stands in for the game: a reload listener that prepares on the background executor and applies
// the result on the game executor.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {

    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    @Override
    public final CompletableFuture<Void> reload(ResourceManager resourceManager, Executor backgroundExecutor,
                                                Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(resourceManager, PROFILER), backgroundExecutor)
                .thenAcceptAsync(prepared -> apply(prepared, resourceManager, PROFILER), gameExecutor);
    }

    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);
}
