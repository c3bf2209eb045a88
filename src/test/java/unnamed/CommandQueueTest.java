/*
 * Runs a CommandQueue on its own daemon thread, with proxy sinks and a recording view that append
 * every call they receive, as "name.method[arguments]", to one shared list. Each test sends
 * commands from the test thread, then calls flush, which queues a runnable and waits for it to
 * run. The assertions therefore rely on the queue handling commands in the order they were sent.
 * Results that come later on the queue thread's own timing, such as ticks, holds and idle passes,
 * are awaited by polling instead. GameConfig.values is static, so stop restores the key mode after
 * each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandQueueTest {
    // every call that a sink or view gets, as "name.method[arguments]", in the order they came
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the thread of each recorded sink call, so a test can check that every call ran on the
     * queue thread.
     */
    private final List<Thread> sinkThreads = Collections.synchronizedList(new ArrayList<>());
    /**
     * The proxies read these fields at each call rather than copying them, so a test can change
     * the levels while the queue is running.
     */
    private int logLevel = 0;
    private int warnLevel = 2;
    private CommandQueue queue;
    private GameCanvas canvas;
    private Thread thread;

    private CommandSink sink(String name) {
        // toString returns the sink's name, so a sink passed as an argument prints as that name,
        // as in "sendSubscribe[5, subscriber]". Level queries are answered from the fields and are
        // not recorded as calls.
        return (CommandSink) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommandSink.class}, (proxy, method, args) -> {
            if (method.getName().equals("toString")) {
                return name;
            }
            if (method.getName().equals("getLogLevel")) {
                return logLevel;
            }
            if (method.getName().equals("getWarnLevel")) {
                return warnLevel;
            }
            // The thread is added before the call is recorded, so when a call shows up in the
            // list, its thread is already in sinkThreads.
            sinkThreads.add(Thread.currentThread());
            calls.add(name + "." + method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
            return null;
        });
    }

    /**
     * Records each callback as "name.event arguments" and accepts repeats of every key. Setting
     * failHold makes onKeyHold throw, so a test can see how the queue handles a failing view.
     */
    private class RecordingView extends View {
        final String name;
        boolean failHold;

        RecordingView(String name, int top, int height) {
            super(top, height);
            this.name = name;
        }

        private void record(String call) {
            calls.add(name + "." + call);
        }

        public boolean acceptsRepeat(int keyCode) {
            return true;
        }

        public void onKeyPress(int keyCode) {
            record("press " + keyCode);
        }

        public void onKeyRepeat(int keyCode) {
            record("repeat " + keyCode);
        }

        public void onKeyHold(int keyCode) {
            if (failHold) {
                throw new IllegalStateException("hold failed");
            }
            record("hold " + keyCode);
        }

        public void onPointerPressed(int x, int y) {
            record("pressed " + x + "," + y);
        }

        public void onPointerDragged(int dy, int dx, int totalDy, int steps) {
            record("dragged " + dy + "," + dx + "," + totalDy + "," + steps);
        }

        public void onPointerReleased(int x, int y, boolean dragged) {
            record("released " + x + "," + y + "," + dragged);
        }

        public void scroll(int dy, int steps) {
            record("scroll " + dy + "," + steps);
        }

        public void update(Graphics g) {
            record("update");
        }
    }

    private RecordingView view;

    @Before
    public void start() {
        // The labels follow the constructor's argument order. Assertions such as "error.logCode"
        // and "displayExt.onQueueResumed" depend on that order.
        queue = new CommandQueue(sink("error"), sink("target"), sink("display"), sink("displayExt"), sink("keys"));
        queue.modCommandSink = sink("module");
        canvas = new GameCanvas(240, 320, sink("canvasLog"));
        // The view fills the whole 240 x 320 screen, so it is the current view and lies under
        // every pointer position.
        view = new RecordingView("view", 0, 320);
        canvas.idleItems.add(view);
        queue.setCanvas(canvas);
        thread = new Thread(queue);
        // As a daemon, a queue thread that fails to stop cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws Exception {
        GameConfig.values[2] = "0";
        queue.running = false;
        // One more command follows the flag change, so the loop has a command to handle after
        // running is set to false. join gives up after 2 s.
        queue.sendRunnable(() -> { });
        thread.join(2000);
    }

    // Waits until the queue has handled every command sent before this call.
    private void flush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        queue.sendRunnable(done::countDown);
        // The assertion fails if the queue has not reached the latch within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void awaitCall(String call) throws Exception {
        // Polls at most 300 times, 10 ms apart, which is about 3 s, for calls that no queued
        // command can wait for.
        for (int i = 0; i < 300 && !calls.contains(call); i++) {
            Thread.sleep(10);
        }
        assertTrue(call, calls.contains(call));
    }

    private List<String> callsOf(String name) {
        List<String> of = new ArrayList<>();
        // Iterating a synchronizedList needs its lock, because the queue thread may append at the
        // same time.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + ".")) {
                    of.add(call.substring(name.length() + 1));
                }
            }
        }
        return of;
    }

    @Test
    public void lifecycleCommandsReachTheTargetInOrderOnTheQueueThread() throws Exception {
        queue.sendInit();
        queue.sendPause();
        queue.sendResume();
        queue.sendVisible();
        queue.sendRepaint();
        queue.sendFlags(true, false);
        queue.sendSubscribe(5, sink("subscriber"));
        queue.requestRefresh();
        flush();
        assertEquals(Arrays.asList("sendInit[]", "sendPause[]", "sendResume[]", "sendVisible[]", "sendRepaint[]",
                "sendFlags[true, false]", "sendSubscribe[5, subscriber]", "requestRefresh[]"), callsOf("target"));
        // Every recorded target call, including the subscriber argument's, came from the queue
        // thread and from no other.
        assertEquals(Collections.singleton(thread), new java.util.HashSet<>(sinkThreads));
    }

    @Test
    public void showRedrawsTheViewsAfterQueuedCommandsAndHideReachesTheDisplay() throws Exception {
        long constructed = queue.getShowTime();
        // Timestamps are in milliseconds, so a 5 ms pause lets the show and hide times exceed the
        // construction time strictly.
        Thread.sleep(5);
        queue.sendInit();
        queue.showNotify();
        flush();
        assertTrue(queue.getShowTime() > constructed);
        // The redraw that showNotify starts comes after the sendInit queued before it. The single
        // view is updated once.
        assertEquals(Arrays.asList("target.sendInit[]", "view.update"), calls);

        calls.clear();
        queue.hideNotify();
        flush();
        assertTrue(queue.getHideTime() > constructed);
        assertEquals(Arrays.asList("display.hideNotify[]"), calls);
    }

    @Test
    public void keysReachTheViewOrTheKeyActionAndHeldKeysRepeatUntilCleared() throws Exception {
        GameConfig.keyAction = () -> calls.add("keyAction");
        queue.keyPressed(5);
        queue.keyRepeated(7);
        flush();
        // Per the expected list, key -10 in key mode 0 and key 51 in mode "1" both reach
        // GameConfig.keyAction, and in mode "1" the view also receives the repeat of 51.
        queue.keyRepeated(-10);
        GameConfig.values[2] = "1";
        queue.clearHeldKey();
        queue.keyRepeated(51);
        flush();
        List<String> routed = new ArrayList<>(calls);
        // Hold calls are dropped from the comparison, because how many of them arrive depends on
        // timing.
        routed.removeIf(call -> call.startsWith("view.hold"));
        assertEquals(Arrays.asList("view.press 5", "view.repeat 7", "keyAction", "keyAction", "view.repeat 51"), routed);

        // the repeat of 51 starts a hold at once, which goes on until the key is cleared
        awaitCall("view.hold 51");
        queue.clearHeldKey();
        flush();
        int holds = callsOf("view").size();
        Thread.sleep(200);
        flush();
        // After the key is cleared, the view must get no more calls over 200 ms.
        assertEquals(holds, callsOf("view").size());

        view.failHold = true;
        queue.keyRepeated(52);
        // A hold that throws is expected to be logged to the canvas's log sink as code 111 with
        // the exception's message. The key is then cleared so holding stops.
        awaitCall("canvasLog.logCodeText[1, 111, hold failed]");
        queue.clearHeldKey();
    }

    @Test
    public void pointerPressDragAndFlickReachTheViewUnderThePointer() throws Exception {
        queue.pointerPressed(10, 100);
        flush();
        // within the threshold of 240 / 60 = 4 pixels: no drag
        queue.pointerDragged(12, 103);
        flush();
        // Moving from y 100 to 70 arrives as a drag of dy = 30, with dx 0, total 30 and one step.
        // The expected list shows upward motion as positive.
        queue.pointerDragged(10, 70);
        flush();
        Thread.sleep(330);
        // The release comes 330 ms after the last drag. The expected list has three scroll calls
        // before the release callback, which reports that a drag took place.
        queue.pointerReleased(10, 60);
        flush();
        assertEquals(Arrays.asList("view.pressed 10,100", "view.dragged 30,0,30,1", "view.scroll 10,1",
                "view.scroll 20,1", "view.scroll 10,2", "view.released 10,60,true"), calls);
    }

    @Test
    public void scheduledTicksComeWhenDueInOrderUnlessRemoved() throws Exception {
        CommandSink ticks = sink("tick");
        int first = queue.scheduleAfter(ticks, 200);
        int cancelled = queue.scheduleAfter(ticks, 210);
        // Removing a tick works once. A second removal of the same id returns false, and so does
        // removing id -1, which was never scheduled.
        assertTrue(queue.removeCommandById(cancelled));
        assertFalse(queue.removeCommandById(cancelled));
        assertFalse(queue.removeCommandById(-1));
        // scheduled in a tight loop, most of these share a due time
        List<String> expected = new ArrayList<>();
        expected.add("handleTick[" + first + "]");
        // Twenty ticks are all scheduled 250 ms out. They are expected after the 200 ms tick and
        // in the order they were scheduled, even where due times are equal.
        for (int i = 0; i < 20; i++) {
            expected.add("handleTick[" + queue.scheduleAfter(ticks, 250) + "]");
        }
        flush();
        // Right after the flush, no tick is due yet, so none may have come.
        assertTrue(callsOf("tick").isEmpty());
        awaitCall("tick." + expected.get(20));
        assertEquals(expected, callsOf("tick"));
    }

    @Test
    public void logCallsReachTheErrorHandlerWhenTheLevelAllowsAndFailuresAreLogged() throws Exception {
        // The expected list leaves out logCode at level 3, which is above warnLevel 2. The unknown
        // type 99 is reported as logCodeTextValue[2, 70, null, 99], and the throwing runnable as
        // logError with codes 91 and 40. After warnLevel drops to 0, neither later call reaches
        // the error sink.
        queue.logError((short) 3, "failed", new Exception("boom"));
        queue.logCode((short) 2, (short) 5);
        queue.logCodeText((short) 1, (short) 6, "text");
        queue.logCodeTextValue((short) 2, (short) 7, "value", 8L);
        queue.logCode((short) 3, (short) 9);
        queue.sendCommand(new Command(99));
        queue.sendRunnable(() -> {
            throw new IllegalStateException("bad job");
        });
        flush();
        warnLevel = 0;
        queue.logError((short) 3, "dropped", new Exception("dropped"));
        queue.logCodeText((short) 1, (short) 10, "dropped");
        flush();
        assertEquals(Arrays.asList("logError[3, failed, java.lang.Exception: boom]", "logCode[2, 5]", "logCodeText[1, 6, text]",
                "logCodeTextValue[2, 7, value, 8]", "logCodeTextValue[2, 70, null, 99]",
                "logError[91, 40, java.lang.IllegalStateException: bad job]"), callsOf("error"));
    }

    @Test
    public void moduleCommandsReachTheModuleSinkWithTheirValues() throws Exception {
        // Each module command is expected to reach the module sink with every value unchanged, in
        // the order sent.
        queue.sendFrameEvent(1L, 2, (byte) 3);
        queue.sendTimedEvent(4L, 5, (byte) 6);
        queue.sendStatusEvent(7L, 8, (byte) 9);
        queue.sendData(10L, new byte[] {11}, 12, (byte) 13);
        queue.sendStart();
        queue.sendStop();
        queue.sendChannelByte(14, (byte) 15);
        queue.sendVolume(16);
        queue.sendPacket(17, 18, 19, (short) 20, (short) 21, 22);
        flush();
        assertEquals(Arrays.asList("sendFrameEvent[1, 2, 3]", "sendTimedEvent[4, 5, 6]", "sendStatusEvent[7, 8, 9]",
                "sendData[10, [11], 12, 13]", "sendStart[]", "sendStop[]", "sendChannelByte[14, 15]", "sendVolume[16]",
                "sendPacket[17, 18, 19, 20, 21, 22]"), callsOf("module"));
    }

    @Test
    public void labelsValuesAndMessagesReachTheKeyHandler() throws Exception {
        // Labels, named values and messages go to the fifth constructor sink, labelled "keys".
        queue.sendLabel(1, 2, "label");
        queue.sendNamedValue("name", 3L);
        queue.sendMessage("message");
        flush();
        assertEquals(Arrays.asList("sendLabel[1, 2, label]", "sendNamedValue[name, 3]", "sendMessage[message]"), callsOf("keys"));
    }

    @Test
    public void runnablesRunOnTheQueueThreadInOrder() throws Exception {
        queue.sendInit();
        // The runnable runs on the queue thread, between the commands sent before and after it.
        queue.sendRunnable(() -> calls.add("runnable on " + Thread.currentThread().getName()));
        queue.sendPause();
        flush();
        assertEquals(Arrays.asList("target.sendInit[]", "runnable on " + thread.getName(), "target.sendPause[]"), calls);
    }

    @Test
    public void switchingOffStopsFramesAndSwitchingOnDrawsAgain() throws Exception {
        // With frames switched off, showNotify draws nothing, even 200 ms later. Switching back on
        // draws the view once.
        queue.sendSwitch(false);
        queue.showNotify();
        flush();
        Thread.sleep(200);
        assertTrue(calls.isEmpty());
        queue.sendSwitch(true);
        flush();
        assertEquals(Arrays.asList("view.update"), calls);
    }

    @Test
    public void suspendedLoopReportsResumingBeforeTheNextRealCommand() throws Exception {
        // After type 61 the queue is expected to let the log call through first, record no
        // requestRefresh, and report onQueueResumed before the init command.
        queue.sendCommand(new Command(61));
        Thread.sleep(200);
        queue.requestRefresh();
        queue.logCode((short) 1, (short) 2);
        queue.sendInit();
        flush();
        assertEquals(Arrays.asList("error.logCode[1, 2]", "displayExt.onQueueResumed[]", "target.sendInit[]"), calls);
    }

    @Test
    public void handlerCommandsCallTheirHandlerOrLogThatItIsMissing() throws Exception {
        // A type 62 command with a handler passes its code to it. Without a handler, the queue is
        // expected to log code 71 with the text "N".
        Command handled = new Command(62);
        handled.code = 7;
        handled.handler = code -> calls.add("handler " + code);
        queue.sendCommand(handled);
        queue.sendCommand(new Command(62));
        flush();
        assertEquals(Arrays.asList("handler 7", "error.logCodeText[2, 71, N]"), calls);
    }

    @Test
    public void renderCommandsPutTheirDataAndRunTheCommandLinkedTwoDown() throws Exception {
        // The renderer places data {1, 2} at (3, 4), and the put takes the linked command's
        // intValue 9. The command two links down is type 1, which arrives at the target as
        // sendInit.
        Command render = new Command(66);
        render.data = new byte[] {1, 2};
        render.renderer = new Command.Renderer() {
            public int[] position(byte[] data) {
                return new int[] {data[0] + 2, data[1] + 2};
            }

            public Command.Surface surface() {
                return (i, data, x, y) -> calls.add("put " + i + " " + Arrays.toString(data) + " at " + x + "," + y);
            }
        };
        render.linked = new Command(0);
        render.linked.intValue = 9;
        render.linked.linked = new Command(1);
        queue.sendCommand(render);
        // the linked command is queued when the render command runs
        awaitCall("target.sendInit[]");
        assertEquals(Arrays.asList("put 9 [1, 2] at 3,4", "target.sendInit[]"), calls);
    }

    @Test
    public void idlePassesUpdateTheViewsFromTheTopmostFullScreenView() throws Exception {
        // "cover" fills the screen above "view", so idle passes are expected to start at cover's
        // index and never update view. "bar" covers only the top 40 rows.
        canvas.idleItems.add(new RecordingView("cover", 0, 320));
        canvas.idleItems.add(new RecordingView("bar", 0, 40));
        canvas.idleUpdating = true;
        Thread.sleep(400);
        assertTrue(callsOf("view").isEmpty());
        assertFalse(callsOf("cover").isEmpty());
        assertFalse(callsOf("bar").isEmpty());
    }
}
