/*
 * Checks OtsWorkers.submit. The task runs while the object holds an ActiveJob with the given verb.
 * The task's result reaches onDone only when a client tick is posted, and by then the job is
 * cleared. A task that throws is reported to the player's chat in red, onDone does not run, and
 * the job is still cleared.
 */
package pribevo.ots.client.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.scene.ActiveJob;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

class OtsWorkersTest {

    private final SceneObject object = new SceneObject(1, "Chair", null, new Vector3d());

    @BeforeAll
    static void init() {
        // Listeners stay on the static bus, so the workers are hooked once.
        OtsWorkers.init();
    }

    @Test
    void resultComesBackOnTheTickWithTheJobCleared() throws Exception {
        var running = new AtomicReference<ActiveJob>();
        var done = new AtomicReference<Object>();
        // The task records the job it sees while running, to show that submit set it before the
        // work began.
        OtsWorkers.submit(object, "Voxelising", 1, tracker -> {
            running.set(object.activeJob());
            return 42;
        }, (obj, result) -> done.set(obj.activeJob() == null ? result : "job still set"));
        Thread.sleep(100);
        // Without a tick, nothing is delivered even though the task has had 100 ms to finish.
        assertNull(done.get());
        tickUntil(() -> done.get() != null);
        assertEquals(42, done.get());
        assertEquals("Voxelising", running.get().verb());
    }

    @Test
    void failureIsToldInRedWithoutOnDone() throws Exception {
        List<String> chat = new ArrayList<>();
        // Each chat message sent to this player is collected, so the failure report can be
        // compared exactly.
        Minecraft.getInstance().player = new LocalPlayer(message -> chat.add(message.getString()), null);
        OtsWorkers.submit(object, "Voxelising", 1, tracker -> {
            throw new IllegalStateException("no triangles");
        }, (obj, result) -> fail("onDone ran"));
        tickUntil(() -> !chat.isEmpty());
        // The message starts with the red formatting code §c and ends with the reset code §r. It
        // names the verb, the object and the exception message.
        assertEquals(List.of("\u00a7cVoxelising 'Chair' failed: no triangles\u00a7r"), chat);
        assertNull(object.activeJob());
        // The player is cleared so that later tests do not send chat to this collector.
        Minecraft.getInstance().player = null;
    }

    private static void tickUntil(BooleanSupplier done) throws Exception {
        // Sleeps 20 ms before each posted tick, at most 250 times. The final assert reports a
        // timeout.
        for (var i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertTrue(done.getAsBoolean());
    }
}
