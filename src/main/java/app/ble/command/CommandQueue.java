package app.ble.command;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs queued commands one at a time, in the order they were queued. A Command stays current
 * until completeCurrent is called, when the operation it started ends; any other CommandCallback
 * is done as soon as its execute returns. Each callback hears QUEUE_ACCEPTED (or QUEUE_REJECTED
 * when it is already queued) from enqueue, then SUCCEEDED or FAILED from the result of execute.
 */
public abstract class CommandQueue {

    public interface CommandCallback {
        /**
         * Returns false when the work could not be started.
         */
        boolean execute();

        void onResult(CommandStatus status);
    }

    /**
     * A command that starts an operation whose end is reported later through completeCurrent.
     */
    public abstract static class Command implements CommandCallback {
    }

    public enum CommandStatus {
        SUCCEEDED,
        FAILED,
        QUEUE_ACCEPTED,
        QUEUE_REJECTED
    }

    private final Queue<CommandCallback> pending = new ArrayDeque<>();
    private CommandCallback current;
    private boolean running = false;

    public synchronized void enqueue(CommandCallback callback) {
        if (callback == this.current || this.pending.contains(callback)) {
            callback.onResult(CommandStatus.QUEUE_REJECTED);
            return;
        }
        this.pending.add(callback);
        callback.onResult(CommandStatus.QUEUE_ACCEPTED);
        runNext();
    }

    public synchronized void completeCurrent() {
        this.current = null;
        runNext();
    }

    public synchronized void clear() {
        this.pending.clear();
        this.current = null;
    }

    private void runNext() {
        // A completeCurrent or enqueue made from inside execute leaves the loop below to go on.
        if (this.running) {
            return;
        }
        this.running = true;
        try {
            while (this.current == null && !this.pending.isEmpty()) {
                CommandCallback command = this.pending.poll();
                this.current = command;
                boolean started = command.execute();
                command.onResult(started ? CommandStatus.SUCCEEDED : CommandStatus.FAILED);
                if (this.current == command && (!started || !(command instanceof Command))) {
                    this.current = null;
                }
            }
        } finally {
            this.running = false;
        }
    }
}
