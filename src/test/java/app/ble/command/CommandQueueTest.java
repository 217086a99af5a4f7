/*
 * Drives CommandQueue with commands that log each step, showing its contract. Only one command
 * runs at a time, in enqueue order. Each command reports QUEUE_ACCEPTED or QUEUE_REJECTED when
 * enqueued, and SUCCEEDED or FAILED once execute returns. A command whose execute returned true
 * holds the queue until completeCurrent. The log is taken and emptied between assertions, so each
 * list holds only the events since the previous one.
 */
package app.ble.command;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CommandQueueTest {

    private final List<String> log = new ArrayList<>();
    /**
     * An anonymous subclass with no overrides, so only CommandQueue's own behaviour is exercised.
     */
    private final CommandQueue queue = new CommandQueue() {
    };

    /** A GATT-like command: it starts an operation (or fails to) and waits for completeCurrent. */
    private CommandQueue.Command command(String name, boolean starts) {
        // Returning true is reported as SUCCEEDED and holds the queue until completeCurrent;
        // returning false is reported as FAILED and the next command starts at once.
        return new CommandQueue.Command() {
            @Override
            public boolean execute() {
                log.add("run " + name);
                return starts;
            }

            @Override
            public void onResult(CommandQueue.CommandStatus status) {
                log.add(name + " " + status);
            }
        };
    }

    /**
     * Returns a copy of the log so far and empties the log.
     */
    private List<String> taken() {
        List<String> taken = new ArrayList<>(log);
        log.clear();
        return taken;
    }

    @Test
    public void commandsRunOneAtATimeInQueueOrder() {
        CommandQueue.Command read = command("read", true);
        queue.enqueue(read);
        queue.enqueue(command("write", true));
        // The same instance, still the current command, is rejected rather than queued twice.
        queue.enqueue(read);
        queue.enqueue(new CommandQueue.CommandCallback() {
            @Override
            public boolean execute() {
                log.add("run ready");
                return true;
            }

            @Override
            public void onResult(CommandQueue.CommandStatus status) {
                log.add("ready " + status);
            }
        });
        assertEquals(Arrays.asList("read QUEUE_ACCEPTED", "run read", "read SUCCEEDED",
                "write QUEUE_ACCEPTED", "read QUEUE_REJECTED", "ready QUEUE_ACCEPTED"), taken());

        // Ends read, which lets the queued write start.
        queue.completeCurrent();
        assertEquals(Arrays.asList("run write", "write SUCCEEDED"), taken());
        // A plain callback is done when execute returns, so a later command runs at once.
        queue.completeCurrent();
        queue.enqueue(command("next", true));
        assertEquals(Arrays.asList("run ready", "ready SUCCEEDED", "next QUEUE_ACCEPTED", "run next", "next SUCCEEDED"), taken());
    }

    @Test
    public void failedStartMovesOnAndClearDropsTheRest() {
        queue.enqueue(command("refused", false));
        queue.enqueue(command("read", true));
        queue.enqueue(command("dropped", true));
        // clear drops the queued "dropped" command without calling its onResult, and also frees
        // the slot read was holding, so "after" runs as soon as it is enqueued.
        queue.clear();
        queue.enqueue(command("after", true));
        assertEquals(Arrays.asList("refused QUEUE_ACCEPTED", "run refused", "refused FAILED",
                "read QUEUE_ACCEPTED", "run read", "read SUCCEEDED", "dropped QUEUE_ACCEPTED",
                "after QUEUE_ACCEPTED", "run after", "after SUCCEEDED"), taken());
    }
}
