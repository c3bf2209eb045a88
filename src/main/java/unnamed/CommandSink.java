package unnamed;

/**
 * Receiver of the queue's commands: CommandQueue implements it to take commands from any thread,
 * and calls it on its sinks (error handler, target, display, display extension, key handler and
 * module sink) from the queue thread.
 */
public interface CommandSink {
    /**
     * CommandQueue's versions of these queue a command and return; the sinks' versions then run on
     * the queue thread, in the order sent.
     */
    void sendInit();

    void sendPause();

    void sendResume();

    void sendVisible();

    void sendRepaint();

    void sendFlags(boolean flag, boolean flag1);

    void sendSubscribe(int i, CommandSink commandsink);

    void requestRefresh();

    void hideNotify();

    /**
     * Called on the display extension when the queue leaves a suspended loop, before the next
     * command it runs.
     */
    void onQueueResumed();

    void sendFrameEvent(long l, int i, byte byte0);

    void sendTimedEvent(long l, int i, byte byte0);

    void sendStatusEvent(long l, int i, byte byte0);

    void sendData(long l, byte data[], int i, byte byte0);

    void sendStart();

    void sendStop();

    void sendChannelByte(int i, byte byte0);

    void sendVolume(int volume);

    void sendPacket(int i, int j, int k, short code, short level, int i1);

    void sendLabel(int j, int k, String message);

    void sendNamedValue(String message, long value);

    void sendMessage(String message);

    void handleTick(int id);

    void logError(short code, String message, Throwable t);

    void logCode(short level, short code);

    void logCodeText(short level, short code, String message);

    void logCodeTextValue(short level, short code, String message, long value);

    /**
     * The levels against which a log call is passed on to the error handler or dropped; the
     * example's sink answers 1 to both.
     */
    int getLogLevel();

    int getWarnLevel();
}
