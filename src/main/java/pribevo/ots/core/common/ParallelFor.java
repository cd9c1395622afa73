package pribevo.ots.core.common;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

/**
 * Runs a loop body over an index range in chunks on the common pool.
 */
public final class ParallelFor {

    private ParallelFor() {
    }

    /**
     * Calls body(i) for every i in [0, count) and returns once all calls are done.
     */
    public static void range(int count, int perWorker, IntConsumer body) {
        var chunk = Math.max(1, perWorker);
        var tasks = new ArrayList<CompletableFuture<Void>>();
        for (var from = 0; from < count; from += chunk) {
            var start = from;
            var end = Math.min(count, from + chunk);
            tasks.add(CompletableFuture.runAsync(() -> {
                for (var i = start; i < end; i++) body.accept(i);
            }));
        }
        CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).join();
    }

}
