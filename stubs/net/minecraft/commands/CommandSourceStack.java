// Stands in for the game: who runs a command, and where its answers go. The host says where
// feedback and failures are shown.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {

    private final Consumer<Component> feedback;
    private final Consumer<Component> failures;

    public CommandSourceStack(Consumer<Component> feedback, Consumer<Component> failures) {
        this.feedback = feedback;
        this.failures = failures;
    }

    /** The stand-in has no operators to tell, so the broadcast flag changes nothing. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get());
    }

    public void sendFailure(Component message) {
        failures.accept(message);
    }
}
