package unnamed;

/**
 * Receiver of the queue's commands: CommandQueue implements it to take commands from any thread,
 * and calls it on its sinks (error handler, target, display, display extension, key handler and
 * module sink) from the queue thread.
 */
public interface CommandSink {
    void sendInit();

    void sendPause();

    void sendResume();

    void sendVisible();

    void sendRepaint();

    void sendFlags(boolean flag, boolean flag1);

    void sendSubscribe(int i, CommandSink commandsink);

    void requestRefresh();

    void hideNotify();

    void onQueueResumed();

    void sendFrameEvent(long l, int i, byte byte0);

    void sendTimedEvent(long l, int i, byte byte0);

    void sendStatusEvent(long l, int i, byte byte0);

    void sendData(long l, byte abyte0[], int i, byte byte0);

    void sendStart();

    void sendStop();

    void sendChannelByte(int i, byte byte0);

    void sendVolume(int i);

    void sendPacket(int i, int j, int k, short word1, short word2, int i1);

    void sendLabel(int j, int k, String message);

    void sendNamedValue(String message, long l);

    void sendMessage(String s);

    void handleTick(int i);

    void logError(short word0, String message, Throwable t);

    void logCode(short word0, short word1);

    void logCodeText(short word0, short word1, String message);

    void logCodeTextValue(short word0, short word1, String message, long l);

    int getLogLevel();

    int getWarnLevel();
}
