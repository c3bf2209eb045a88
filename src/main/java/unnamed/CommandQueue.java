/*
 * Serializes input, lifecycle, media and logging requests from any thread onto one worker thread.
 * Each public send or event method wraps its arguments in a Command and appends it to jobQueue,
 * which wakes the worker; scheduleAfter instead inserts timed commands into pendingQueue, sorted
 * by due time. On the worker, run() waits while idle, takes a due scheduled command before the
 * oldest job, and dispatches it by type in handleCommand to one of five sinks or to the canvas. It
 * then drives a canvas frame and generates key-hold commands. The jobQueue monitor guards both
 * queues and the held-key fields, miscLock guards the show, hide and last-event times, and idLock
 * guards the id sequence; setCanvas must be called before run() starts, because the loop calls the
 * canvas on every pass.
 */
package unnamed;

/**
 * Also implements CommandSink itself, but the handleTick and onQueueResumed hooks are empty here,
 * so sinks addressed to this queue ignore those calls.
 */
public final class CommandQueue implements CommandSink, Runnable {
    /**
     * All three timestamps start at construction time, so the getters return a real time before
     * any show, hide or event. errHandler gets every logging command and answers the level
     * queries; target gets lifecycle, refresh, repaint, subscribe and flag commands; display gets
     * hide; dispExt gets the resume notice; keyHandler gets labels, named values and messages.
     */
    public CommandQueue(CommandSink errHandler, CommandSink target, CommandSink display, CommandSink dispExt, CommandSink keyHandler) {
        hideTime = lastEventTime = showTime = System.currentTimeMillis();
        the_errorhandler = errHandler;
        the_commandsink = target;
        the_displaysink = display;
        the_displaysinkext = dispExt;
        the_keyhandler = keyHandler;
    }

    /**
     * Only the time is recorded here; the refresh itself runs later on the worker as a
     * RefreshTask, after any commands already queued.
     */
    public final void showNotify() {
        long now = System.currentTimeMillis();
        synchronized (miscLock) {
            showTime = now;
        }
        sendRunnable(new RefreshTask(this));
    }

    /**
     * These wrappers only enqueue; the worker later forwards types 1, 2 and 3 to the target sink's
     * matching lifecycle method.
     */
    public final void sendInit() {
        enqueue(new Command(1));
    }

    public final void sendPause() {
        enqueue(new Command(2));
    }

    public final void sendResume() {
        enqueue(new Command(3));
    }

    /**
     * Start, stop and the frame, timed, status, data, channel and volume commands below are
     * forwarded on the worker to modCommandSink, not to the target sink.
     */
    public final void sendStart() {
        enqueue(new Command(54));
    }

    public final void sendStop() {
        enqueue(new Command(56));
    }

    public final void sendRepaint() {
        enqueue(new Command(41));
    }

    public final void sendFrameEvent(long l, int i, byte byte0) {
        enqueue(new Command(57, l, i, byte0));
    }

    public final void sendTimedEvent(long l, int i, byte byte0) {
        enqueue(new Command(53, l, i, byte0));
    }

    public final void sendStatusEvent(long l, int i, byte byte0) {
        enqueue(new Command(52, l, i, byte0));
    }

    public final void sendData(long l, byte data[], int i, byte byte0) {
        enqueue(new Command(l, data, i, byte0));
    }

    public final void sendChannelByte(int i, byte byte0) {
        enqueue(new Command(58, i, byte0));
    }

    public final void sendVolume(int volume) {
        enqueue(new Command(59, volume));
    }

    public final void sendFlags(boolean flag, boolean flag1) {
        enqueue(new Command(flag, flag1));
    }

    /**
     * The runnable is not run here; it is queued like any other command and run later by the
     * worker, where an exception it throws is logged instead of ending the loop.
     */
    public final void sendRunnable(Runnable runnable) {
        enqueue(new Command(runnable));
    }

    public final void sendMessage(String message) {
        enqueue(new Command(message));
    }

    /**
     * The stack trace is printed at once on the calling thread when the log level is above 0.
     * Forwarding to the error handler is deferred to the worker and happens when either the log or
     * the warn level is at least 1; for example, log 0 and warn 2 forwards without printing.
     */
    public final void logError(short code, String message, Throwable t) {
        if (the_errorhandler.getLogLevel() > 0) {
            t.printStackTrace();
        }
        int loglevel = Math.max(the_errorhandler.getLogLevel(), the_errorhandler.getWarnLevel());
        if (1 <= loglevel) {
            enqueue(new Command(code, message, t));
        }
    }

    public final void sendLabel(int j, int k, String message) {
        Command command = new Command(64);
        command.intValue = j;
        command.intValue2 = k;
        command.text = message;

        enqueue(command);
    }

    public final void sendNamedValue(String message, long value) {
        Command command = new Command(65);
        command.longValue = value;
        command.text = message;
        enqueue(command);
    }

    /**
     * A message passes when its level does not exceed the higher of the two handler levels, and it
     * is dropped before any Command is built. For example, with log level 1 and warn level 3,
     * level 2 is queued and level 4 is dropped.
     */
    public final void logCode(short level, short code) {
        int loglevel = Math.max(the_errorhandler.getLogLevel(), the_errorhandler.getWarnLevel());
        if (level <= loglevel) {
            enqueue(new Command(21, level, code, null, 0L));
        }
    }

    public final void logCodeText(short level, short code, String message) {
        int loglevel = Math.max(the_errorhandler.getLogLevel(), the_errorhandler.getWarnLevel());
        if (level <= loglevel) {
            enqueue(new Command(22, level, code, message, 0L));
        }
    }

    /**
     * Uses the same level filter as logCode; the value travels in the command's long field to the
     * handler's logCodeTextValue.
     */
    public final void logCodeTextValue(short level, short code, String message, long value) {
        int loglevel = Math.max(the_errorhandler.getLogLevel(), the_errorhandler.getWarnLevel());
        if (level <= loglevel) {
            enqueue(new Command(23, level, code, message, value));
        }
    }

    /**
     * Dropped while the worker is suspended, or while it waits for its first real command after a
     * suspension, so refreshes do not build up during that time.
     */
    public final void requestRefresh() {
        if (!suspended && !resumePending) {
            enqueue(new Command(32));
        }
    }

    void onReset() {
    }

    /**
     * Unlike showNotify, the hide is forwarded as a type 33 command to the display sink's
     * hideNotify rather than as a runnable.
     */
    public final void hideNotify() {
        long now = System.currentTimeMillis();
        synchronized (miscLock) {
            hideTime = now;
        }
        enqueue(new Command(33));
    }

    public final void sendSwitch(boolean active) {
        enqueue(new Command(active));
    }

    public final void sendSubscribe(int i, CommandSink commandsink) {
        enqueue(new Command(i, commandsink));
    }

    /**
     * Cancels a command queued by scheduleAfter before it is polled. Only pendingQueue is
     * searched, so an id whose command has already run returns false, and only the first match is
     * removed. -1 never matches, because nextId hands out only values from 0 up.
     */
    public final boolean removeCommandById(int id) {
        if (id == -1) {
            return false;
        }
        synchronized (jobQueue) {
            int k = pendingQueue.size;
            for (int l = 0; l < k; l++) {
                if (((Command) pendingQueue.get(l)).id == id) {
                    pendingQueue.remove(l);
                    return true;
                }
            }

            return false;
        }
    }

    public final long getHideTime() {
        synchronized (miscLock) {
            return hideTime;
        }
    }

    public final long getShowTime() {
        synchronized (miscLock) {
            return showTime;
        }
    }

    public final long getLastEventTime() {
        synchronized (miscLock) {
            return lastEventTime;
        }
    }

    public final int getLogLevel() {
        return the_errorhandler.getLogLevel();
    }

    public final int getWarnLevel() {
        return the_errorhandler.getWarnLevel();
    }

    /**
     * Unlike plain enqueue, this also counts as activity by updating the last event time.
     */
    public final void sendCommand(Command command) {
        markEventTime(System.currentTimeMillis());
        enqueue(command);
    }

    public final void sendPacket(int i, int j, int k, short code, short level, int i1) {
        enqueue(new Command(i, j, k, code, level, i1));
    }

    /**
     * Returns the id to pass to removeCommandById; the due time is absolute, the current time plus
     * delay in milliseconds.
     */
    public final int scheduleAfter(CommandSink callback, long delay) {
        Command command = new Command(callback, System.currentTimeMillis() + delay, nextId());
        synchronized (jobQueue) {
            if (pendingQueue.isEmpty()) {
                pendingQueue.add(command);
            } else {
                int k = pendingQueue.size;
                int l;
                // Stops at the first entry that is due strictly later, so ties keep their
                // scheduling order. For example, with due times 100, 200, 200 and 300, a new 200
                // gets l = 3 and lands before 300.
                for (l = 0; l < k && command.dueTime >= ((Command) pendingQueue.get(l)).dueTime; l++) ;
                // insert at position l, keeping the queue sorted by due time
                if (l < 0 || l > pendingQueue.size) {
                    throw new IndexOutOfBoundsException();
                }
                // The backing array grows before the shift, so items[size] exists when the tail
                // moves up one slot.
                if (pendingQueue.size >= pendingQueue.items.length) {
                    pendingQueue.grow();
                }
                for (int m = pendingQueue.size; m > l; m--) {
                    pendingQueue.items[m] = pendingQueue.items[m - 1];
                }
                pendingQueue.items[l] = command;
                pendingQueue.size++;
            }
            // Wakes the worker so it recomputes its wait; otherwise a sleep of up to 150 ms, or 30
            // days while suspended, could pass the new due time.
            jobQueue.notifyAll();
        }
        return command.id;
    }

    /**
     * A due scheduled command is served before any ordinary job, so a busy jobQueue does not delay
     * timers. Null means nothing is ready, and handleCommand then runs its idle pass.
     */
    private Command pollCommand() {
        synchronized (jobQueue) {
            if (!pendingQueue.isEmpty() && ((Command) pendingQueue.get(0)).isDue()) {
                return (Command) pendingQueue.remove(0);
            }
            if (!jobQueue.isEmpty()) {
                return (Command) jobQueue.remove(0);
            }
        }
        return null;
    }

    public final void handleTick(int id) {
    }

    public final void onQueueResumed() {
    }

    /**
     * All producers end here; notifyAll wakes the worker from its timed wait in run().
     */
    public final void enqueue(Command job) {
        synchronized (jobQueue) {
            jobQueue.add(job);
            jobQueue.notifyAll();
        }
    }

    private void markEventTime(long timestamp) {
        synchronized (miscLock) {
            lastEventTime = timestamp;
        }
    }

    /**
     * Ids start at 1. Once the sequence passes Integer.MAX_VALUE, the overflowed negative value is
     * replaced by 0, so ids are never negative.
     */
    private int nextId() {
        synchronized (idLock) {
            sequence++;
            if (sequence < 0) {
                sequence = 0;
            }
            return sequence;
        }
    }

    /**
     * Setting both press times to now starts the hold timing: the worker begins queuing type 11
     * hold commands once more than 500 ms pass with the key still held. The nested enqueue takes
     * the same monitor again, which Java allows because monitors are reentrant.
     */
    public final void keyPressed(int keyCode) {
        long timestamp = System.currentTimeMillis();
        markEventTime(timestamp);
        synchronized (jobQueue) {
            heldKey = keyCode;
            pressTime = timestamp;
            lastPressTime = pressTime;
            enqueue(new Command(10, keyCode));
        }
    }

    /**
     * Stops the worker's hold commands for the current key.
     */
    public final void clearHeldKey() {
        synchronized (jobQueue) {
            heldKey = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
        // GameConfig.values[2] must hold an integer string; otherwise parseInt throws before any
        // hold state changes.
        int keyMode = Integer.parseInt(GameConfig.values[2]);
        // In a nonzero mode, key 51 runs the configured action and still sends a hold. In mode 0,
        // key -10 runs the action instead of sending one.
        if (keyMode != 0) {
            if (keyCode == 51) {
                GameConfig.keyAction.perform();
            }
            sendKeyHold(keyCode);
        } else {
            if (keyCode != -10) {
                sendKeyHold(keyCode);
            } else {
                GameConfig.keyAction.perform();
            }
        }
        synchronized (jobQueue) {
            if (heldKey == 0) {
                heldKey = keyCode;
                lastPressTime = System.currentTimeMillis();
                // Backdating by 501 ms makes the worker's elapsed > 500 test pass at once, so hold
                // commands start on its next pass without the usual delay.
                pressTime = lastPressTime - 500L - 1L;
            } else if (keyCode == heldKey) {
                // A repeat of the held key only refreshes lastPressTime, which keeps the 1500 ms
                // timeout in run() from clearing it.
                lastPressTime = System.currentTimeMillis();
            } else {
                // A repeat of a different key cancels the hold entirely.
                heldKey = 0;
            }
        }
    }

    /**
     * Queued as type 9, which the worker passes to the current view's onKeyRepeat.
     */
    public final void sendKeyHold(int keyCode) {
        markEventTime(System.currentTimeMillis());
        enqueue(new Command(9, keyCode));
    }

    public final void pointerDragged(int x, int y) {
        Command event = new Command(14, x, y);
        // Only the head of jobQueue is checked, so a drag behind other jobs is not replaced.
        // Because the handler measures from lastPointerY, a dropped drag only makes the next step
        // larger. Drags do not update the last event time.
        synchronized (jobQueue) {
            // a pending drag is replaced by the newer one
            if (!jobQueue.isEmpty() && ((Command) jobQueue.get(0)).type == event.type) {
                jobQueue.remove(0);
            }
            jobQueue.add(event);
            jobQueue.notifyAll();
        }
    }

    public final void pointerPressed(int x, int y) {
        markEventTime(System.currentTimeMillis());
        enqueue(new Command(12, x, y));
    }

    /**
     * Unlike a press, a release does not update the last event time.
     */
    public final void pointerReleased(int x, int y) {
        enqueue(new Command(13, x, y));
    }

    public final void sendVisible() {
        enqueue(new Command(7));
    }

    public final void setCanvas(GameCanvas canvas) {
        gameCanvas = canvas;
    }

    // Wait time for an empty job queue: until the next scheduled command is due, at most 150 ms (30 days while suspended).
    private long computeMinWaitTime(boolean wasSuspended) {
        long maxWait = wasSuspended ? 2592000000L : 150L;
        if (pendingQueue.isEmpty()) {
            return maxWait;
        }
        Command next = (Command) pendingQueue.get(0);
        if (!next.isDue()) {
            long now = System.currentTimeMillis();
            // Remaining time until the head is due, capped. For example, due in 40 ms gives a wait
            // of 40; due in 400 ms gives 150 when not suspended.
            return Math.min(next.dueTime - now, maxWait);
        }
        // Returns 0 when the head is already due, so run() skips the wait and polls it at once.
        return 0L;
    }

    /**
     * Must run on its own thread. It returns only after running is cleared from outside, and each
     * pass handles at most one command.
     */
    public final void run() {
        running = true;
        suspended = false;
        resumePending = false;
        for (; running; ) {
            try {
                synchronized (jobQueue) {
                    boolean wasSuspended = suspended;

                    // The worker waits only when jobQueue is empty. With jobs present the limit is
                    // 0, and suspended stays set until the queue drains.
                    final long limit = jobQueue.isEmpty() ? computeMinWaitTime(wasSuspended) : 0L;
                    if (limit > 0L) {
                        // Going idle while suspended turns the suspension into resumePending
                        // before the wait, so the next real command can signal the resume.
                        if (suspended) {
                            resumePending = true;
                            suspended = false;
                        }
                        // The wait ends early on notifyAll from enqueue or scheduleAfter. A wake
                        // with nothing ready still falls through to pollCommand, which returns
                        // null.
                        jobQueue.wait(limit);
                    }
                }
                Command command = pollCommand();
                // Idle passes and logging types 20 to 23 do not end a resume. Only the first other
                // command clears resumePending and calls onQueueResumed on the extension display
                // sink, once.
                if (resumePending) {
                    boolean countsAsActivity;
                    if (command == null) {
                        countsAsActivity = false;
                    } else {
                        switch (command.type) {
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                countsAsActivity = false;
                                break;
                            default:
                                countsAsActivity = true;
                                break;
                        }
                    }
                    if (countsAsActivity) {
                        resumePending = false;
                        the_displaysinkext.onQueueResumed();
                    }
                }
                handleCommand(command);
                // One canvas frame is driven on every pass, including idle passes.
                gameCanvas.processFrame();
                synchronized (jobQueue) {
                    // While a key is held and the current view accepts repeats for it, a type 11
                    // command is queued on every pass once more than 500 ms have passed since
                    // pressTime. The hold is dropped if the view refuses it or if no press or
                    // repeat came within 1500 ms. For example, after a press at 0: a pass at 300
                    // queues nothing, passes from 600 queue holds, and without keyRepeated the
                    // hold is cleared after 1500.
                    if (heldKey != 0) {
                        long timestamp = System.currentTimeMillis();
                        boolean valid = false;
                        View view = gameCanvas.currentView();
                        if (view != null && view.acceptsRepeat(heldKey)) {
                            valid = true;
                        }
                        if (!valid || timestamp - lastPressTime > 1500L) {
                            heldKey = 0;
                        } else {
                            long elapsed = timestamp - pressTime;
                            if (elapsed > 500L) {
                                enqueue(new Command(11, heldKey));
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Any throwable from a pass is logged with code 71 and the loop continues; a
                // failure inside that logging is swallowed as well, so the worker thread keeps
                // running.
                try {
                    the_errorhandler.logError((short) 71, throwable.toString(), throwable);
                } catch (Throwable throwable1) {

                }
            }
        }
    }

    /**
     * Runs only on the worker. Any Exception from a handler is caught below and logged with code
     * 91, with the type as text, so one bad command does not stop the queue; the null-command idle
     * pass is outside that try.
     */
    private void handleCommand(Command command) {
        if (command != null) {
            try {
                switch (command.type) {
                    case 1:
                        the_commandsink.sendInit();
                        break;
                    case 2:
                        the_commandsink.sendPause();
                        break;
                    case 3:
                        the_commandsink.sendResume();
                        break;
                    case 7:
                        the_commandsink.sendVisible();
                        break;
                    // A press records the start point, resets the drag state and picks the target
                    // view under y. Later drags and the release reach it only while the view under
                    // the pointer is still this target.
                    case 12:
                        if (gameCanvas != null) {
                            GameCanvas canvas = gameCanvas;
                            int x = command.intValue;
                            int y = command.intValue2;
                            canvas.pressTime = System.currentTimeMillis();
                            canvas.lastPointerY = y;
                            canvas.startPointerY = y;
                            canvas.startPointerX = x;
                            canvas.dragging = false;
                            canvas.dragCount = 0;
                            canvas.pointerTarget = canvas.viewAt(y);
                            if (canvas.pointerTarget != null) {
                                canvas.pointerTarget.onPointerPressed(x, y);
                            }
                        }
                        break;
                    case 13:
                        if (gameCanvas != null) {
                            GameCanvas canvas = gameCanvas;
                            int x = command.intValue;
                            int y = command.intValue2;
                            if (canvas.pointerTarget != null && canvas.pointerTarget == canvas.viewAt(y)) {
                                boolean wasDragging = canvas.dragging;
                                // A final scroll by the distance left since the last drag happens
                                // only when the gesture lasted at least 300 ms from the press.
                                if (canvas.dragging && System.currentTimeMillis() - canvas.pressTime >= 300L) {
                                    canvas.pointerTarget.scroll(canvas.lastPointerY - y, 1);
                                    if (System.currentTimeMillis() - canvas.pressTime < 500L) {
                                        // quick flick: scroll on by the average step
                                        canvas.dragCount++;
                                        // dragCount is reset to 0 on press and only grows, so it
                                        // is at least 1 after the increment. For example, a start
                                        // at y 400 and a release at 100 with 5 drags counted give
                                        // dragCount 6 and step 300 / 6 = 50, then scroll(50, 3)
                                        // and scroll(25, 6).
                                        int step = (canvas.startPointerY - y) / canvas.dragCount;
                                        canvas.pointerTarget.scroll(step, canvas.dragCount >> 1);
                                        canvas.pointerTarget.scroll(step >> 1, canvas.dragCount);
                                    }
                                    canvas.lastPointerY = y;
                                }
                                // The target hears the release whenever it is still under the
                                // pointer, and is told whether a drag took place.
                                canvas.pointerTarget.onPointerReleased(x, y, wasDragging);
                            }
                            // Drag state is cleared even when the release lands on another view.
                            canvas.dragging = false;
                            canvas.pointerTarget = null;
                        }
                        break;
                    case 14:
                        if (gameCanvas != null) {
                            GameCanvas canvas = gameCanvas;
                            int x = command.intValue;
                            int y = command.intValue2;
                            boolean moved;
                            if (canvas.dragging) {
                                moved = true;
                            } else {
                                // For example, screenSize 480 with no explicit dragThreshold gives
                                // a threshold of 8, so a 9-pixel move on either axis starts a
                                // drag. Once dragging, every later drag event counts as movement.
                                int threshold = canvas.dragThreshold > 0 ? canvas.dragThreshold : canvas.screenSize / 60;
                                canvas.dragging = Math.abs(y - canvas.startPointerY) > threshold || Math.abs(x - canvas.startPointerX) > threshold;
                                moved = canvas.dragging;
                            }
                            if (moved && canvas.pointerTarget != null && canvas.pointerTarget == canvas.viewAt(y)) {
                                // Passes the step since the last event and the total x and y
                                // offsets from the press point.
                                canvas.pointerTarget.onPointerDragged(canvas.lastPointerY - y, canvas.startPointerX - x, canvas.startPointerY - y, 1);
                                canvas.lastPointerY = y;
                                canvas.dragCount++;
                            }
                        }
                        break;
                    case 10:
                        if (gameCanvas != null) {
                            gameCanvas.handleKeyPress(command.intValue);
                        }
                        break;
                    case 11:
                        if (gameCanvas != null) {
                            View view = gameCanvas.currentView();
                            if (view != null) {
                                // Hold exceptions are caught here and logged at level 1 with code
                                // 111, so they do not reach the outer catch and its code 91.
                                try {
                                    view.onKeyHold(command.intValue);
                                } catch (Exception e) {
                                    gameCanvas.log.logCodeText((short) 1, (short) 111, e.getMessage());
                                }
                            }
                        }
                        break;
                    case 9:
                        if (gameCanvas != null) {
                            View view = gameCanvas.currentView();
                            if (view != null) {
                                view.onKeyRepeat(command.intValue);
                            }
                        }
                        break;
                    case 41:
                        the_commandsink.sendRepaint();
                        break;
                    case 4:
                        the_commandsink.sendSubscribe(command.intValue2, command.sink);
                        break;
                    case 57:
                        // modCommandSink is null until assigned from outside; these media cases
                        // then throw, and the outer catch logs the failure.
                        modCommandSink.sendFrameEvent(command.longValue, command.intValue, command.byteValue);
                        break;
                    case 53:
                        modCommandSink.sendTimedEvent(command.longValue, command.intValue, command.byteValue);
                        break;
                    case 52:
                        modCommandSink.sendStatusEvent(command.longValue, command.intValue, command.byteValue);
                        break;
                    case 51:
                        modCommandSink.sendData(command.longValue, command.data, command.intValue, command.byteValue);
                        break;
                    case 56:
                        modCommandSink.sendStop();
                        break;
                    case 54:
                        modCommandSink.sendStart();
                        break;
                    case 58:
                        modCommandSink.sendChannelByte(command.intValue, command.byteValue);
                        break;
                    case 59:
                        modCommandSink.sendVolume(command.intValue);
                        break;
                    case 32:
                        the_commandsink.requestRefresh();
                        break;
                    case 33:
                        the_displaysink.hideNotify();
                        break;
                    case 40:
                        command.runnable.run();
                        break;
                    case 61:
                        // After this, the worker waits up to 30 days when idle, and requestRefresh
                        // drops requests until a real command ends the resume.
                        suspended = true;
                        break;
                    case 62:
                        if (command.handler != null) {
                            command.handler.handle(command.code);
                        } else {
                            // A command without a handler is logged at level 2 with code 71
                            // instead of being run.
                            the_errorhandler.logCodeText((short) 2, (short) 71, "N");
                        }
                        break;
                    case 66:
                        // Puts the data at the position the renderer computes, then queues the
                        // command two links further on, so the chain continues on a later pass.
                        final int[] px = command.renderer.position(command.data);
                        command.renderer.surface().put(command.linked.intValue, command.data, px[0], px[1]);
                        enqueue(command.linked.linked);
                        break;
                    case 20:
                        the_errorhandler.logError(command.code, command.text, command.error);
                        break;
                    case 21:
                        the_errorhandler.logCode(command.level, command.code);
                        break;
                    case 22:
                        the_errorhandler.logCodeText(command.level, command.code, command.text);
                        break;
                    case 23:
                        the_errorhandler.logCodeTextValue(command.level, command.code, command.text, command.longValue);
                        break;
                    case 64:
                        the_keyhandler.sendLabel(command.intValue, command.intValue2, command.text);
                        break;
                    case 65:
                        the_keyhandler.sendNamedValue(command.text, command.longValue);
                        break;
                    case 31:
                        // Passes the command's own id, so a callback can match it against an id
                        // that scheduleAfter returned.
                        command.callback.handleTick(command.id);
                        break;
                    case 55:
                        modCommandSink.sendPacket(command.intValue, command.intValue2, command.intValue3, command.code, command.level, command.intValue4);
                        break;
                    case 63:
                        the_keyhandler.sendMessage(command.text);
                        break;
                    case 60:
                        if (gameCanvas != null) {
                            gameCanvas.setActive(command.flag);
                        }
                        break;
                    case 8:
                        the_commandsink.sendFlags(command.flag, command.flag2);
                        break;
                    default:
                        // Unknown types are logged at level 2 with code 70 and the type as the
                        // value.
                        the_errorhandler.logCodeTextValue((short) 2, (short) 70, null, command.type);
                        break;
                }
            } catch (Exception exception) {
                the_errorhandler.logError((short) 91, Integer.toString(command.type), exception);
            }
        } else {
            // idle pass: update the canvas's idle items
            GameCanvas canvas = gameCanvas;
            // Runs only when pollCommand returned null. Items before firstIdleItem() are skipped,
            // and idleItems.size is read again on every iteration.
            if (canvas.idleUpdating && !canvas.idleItems.isEmpty()) {
                for (int i = canvas.firstIdleItem(); i < canvas.idleItems.size; i++) {
                    canvas.idleItem(i).update(canvas.updateContext());
                }
            }
        }
    }

    /**
     * 0 means no key is held. Key methods on caller threads write it and the worker reads it, all
     * under the jobQueue monitor.
     */
    private int heldKey;//锁定按键
    /**
     * Base for the 500 ms hold delay; keyRepeated backdates it so holds start at once.
     */
    private long pressTime;//存放上一次按下时间
    /**
     * Time of the latest press or repeat of the held key; the worker drops the hold once this is
     * more than 1500 ms old.
     */
    private long lastPressTime;//存放上一键刚按下的时间
    /**
     * Clearing it from outside stops run() after its current pass.
     */
    public boolean running = false;
    /**
     * FIFO of ready commands. Its monitor also guards pendingQueue and the key-hold fields, and
     * the worker waits on it.
     */
    private final ElementQueue jobQueue = new ElementQueue();
    /**
     * Scheduled commands sorted ascending by dueTime, so only the head needs checking.
     */
    private final ElementQueue pendingQueue = new ElementQueue();
    private final Object miscLock = new Object();
    private final Object idLock = new Object();
    /**
     * Last id handed out by nextId.
     */
    private int sequence;
    private long hideTime;
    private long lastEventTime;
    private long showTime;
    /**
     * Receives the start, stop, event, data, channel, volume and packet commands; null until
     * assigned.
     */
    public CommandSink modCommandSink = null;
    /**
     * Set by a type 61 command; while set, the idle wait uses the 30-day limit.
     */
    private boolean suspended;
    /**
     * Set when a suspended worker goes idle; cleared by the first command that counts as activity.
     */
    private boolean resumePending;
    private final CommandSink the_errorhandler;
    private final CommandSink the_commandsink;
    private final CommandSink the_displaysink;
    private final CommandSink the_displaysinkext;
    private final CommandSink the_keyhandler;
    public GameCanvas gameCanvas;
}
