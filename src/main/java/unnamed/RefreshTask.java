/*
 * Queued by CommandQueue.showNotify; on the worker it refreshes the canvas with 0, and does
 * nothing while no canvas is set.
 */
package unnamed;

final class RefreshTask implements Runnable {
    RefreshTask(CommandQueue commandQueue) {
        the_commandqueue = commandQueue;
    }

    public final void run() {
        if (the_commandqueue.gameCanvas != null) {
            the_commandqueue.gameCanvas.refresh(0);
        }
    }

    private final CommandQueue the_commandqueue;
}
