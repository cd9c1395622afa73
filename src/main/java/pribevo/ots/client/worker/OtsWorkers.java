package pribevo.ots.client.worker;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import pribevo.ots.Ots;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.scene.ActiveJob;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.ProgressTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Runs heavy work off the client thread and hands each result back on the client thread at the end
 * of a client tick, where scene objects may be touched.
 */
public final class OtsWorkers {

    private static final int WORKER_COUNT = 2;

    private static final ExecutorService POOL = Executors.newFixedThreadPool(WORKER_COUNT, work -> {
        // Daemon threads, so an unfinished job never keeps the game from exiting.
        var thread = new Thread(work, "OtsWorker");
        thread.setDaemon(true);
        return thread;
    });
    private static final Queue<Runnable> FINISHED = new ConcurrentLinkedQueue<>();

    private OtsWorkers() {
    }

    public static void init() {
        ClientPlatform.get().onClientTickEnd(OtsWorkers::deliver);
    }

    /**
     * The object shows the job while it runs; the job is cleared before onDone sees the result.
     */
    public static <R> void submit(SceneObject object, String verb, int steps, Function<ProgressTracker, R> work,
            BiConsumer<SceneObject, R> onDone) {
        var tracker = new ProgressTracker(steps);
        object.setActiveJob(new ActiveJob(verb, tracker));
        run(verb + " '" + object.name() + "'", () -> {
            var result = work.apply(tracker);
            tracker.advance();
            return result;
        }, result -> {
            object.setActiveJob(null);
            onDone.accept(object, result);
        }, () -> object.setActiveJob(null));
    }

    public static <R> void submitStandalone(String description, Callable<R> work, Consumer<R> onDone) {
        run(description, work, onDone, () -> {
        });
    }

    private static <R> void run(String description, Callable<R> work, Consumer<R> onDone, Runnable onFailure) {
        POOL.execute(() -> {
            try {
                var result = work.call();
                FINISHED.add(() -> onDone.accept(result));
            } catch (Throwable e) {
                Ots.LOGGER.error("{} failed", description, e);
                FINISHED.add(() -> {
                    onFailure.run();
                    tell(description + " failed: " + e.getMessage());
                });
            }
        });
    }

    private static void deliver(Minecraft client) {
        for (Runnable finished; (finished = FINISHED.poll()) != null; ) {
            finished.run();
        }
    }

    private static void tell(String message) {
        var player = Minecraft.getInstance().player;
        // The § codes colour the message red, then reset formatting.
        if (player != null) player.sendSystemMessage(Component.literal("\u00a7c" + message + "\u00a7r"));
    }
}
