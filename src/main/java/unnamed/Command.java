package unnamed;

/**
 * One queued job of CommandQueue: the type code that handleCommand dispatches on, and the values
 * that the job carries to its sink.
 */
public final class Command {
    /**
     * Handles a type 62 command's code.
     */
    public interface Handler {
        void handle(short code);
    }

    /**
     * Places a type 66 command's data and gives the surface it is put on.
     */
    public interface Renderer {
        int[] position(byte[] data);

        Surface surface();
    }

    /**
     * Takes data at a position.
     */
    public interface Surface {
        void put(int i, byte[] data, int x, int y);
    }

    /**
     * Only the type is set; the caller fills what the type needs, such as handler and code for
     * type 62, or renderer, data and linked for type 66.
     */
    public Command(int type) {
        this.type = type;
    }

    // types 52, 53 and 57: module events
    Command(int type, long l, int i, byte byte0) {
        this.type = type;
        longValue = l;
        intValue = i;
        byteValue = byte0;
    }

    // type 51: module data
    Command(long l, byte[] data, int i, byte byte0) {
        type = 51;
        longValue = l;
        this.data = data;
        intValue = i;
        byteValue = byte0;
    }

    // type 58: channel byte
    Command(int type, int i, byte byte0) {
        this.type = type;
        intValue = i;
        byteValue = byte0;
    }

    // types 9, 10, 11 and 59: a key code or a volume
    Command(int type, int i) {
        this.type = type;
        intValue = i;
    }

    // types 12, 13 and 14: pointer events
    Command(int type, int x, int y) {
        this.type = type;
        intValue = x;
        intValue2 = y;
    }

    // type 8: flags
    Command(boolean flag, boolean flag1) {
        type = 8;
        this.flag = flag;
        flag2 = flag1;
    }

    // type 60: switches frame drawing on or off
    Command(boolean active) {
        type = 60;
        flag = active;
    }

    // type 40: runs the runnable
    Command(Runnable runnable) {
        type = 40;
        this.runnable = runnable;
    }

    // type 63: a message
    Command(String message) {
        type = 63;
        text = message;
    }

    // type 20: an error entry
    Command(short code, String message, Throwable t) {
        type = 20;
        this.code = code;
        text = message;
        error = t;
    }

    // types 21, 22 and 23: log entries
    Command(int type, short level, short code, String message, long value) {
        this.type = type;
        this.level = level;
        this.code = code;
        text = message;
        longValue = value;
    }

    // type 4: subscribes a sink
    Command(int i, CommandSink commandsink) {
        type = 4;
        // The subscriber's number goes in intValue2, not intValue.
        intValue2 = i;
        sink = commandsink;
    }

    // type 31: a tick for the callback once dueTime has come
    Command(CommandSink callback, long dueTime, int id) {
        type = 31;
        this.callback = callback;
        // An absolute time in milliseconds of System.currentTimeMillis, not a delay.
        this.dueTime = dueTime;
        this.id = id;
    }

    // type 55: a module packet
    Command(int i, int j, int k, short code, short level, int i1) {
        type = 55;
        intValue = i;
        intValue2 = j;
        intValue3 = k;
        this.code = code;
        this.level = level;
        intValue4 = i1;
    }

    /**
     * Compares with the wall clock, so a change of the system time moves when a tick is due.
     */
    final boolean isDue() {
        return System.currentTimeMillis() >= dueTime;
    }

    /**
     * Each constructor fills only the fields of its type; the rest keep 0, false or null, so a
     * handler must read only the fields its type sets.
     */
    public int type;
    public int intValue;
    public int intValue2;
    public int intValue3;
    public int intValue4;
    public long longValue;
    public byte byteValue;
    public byte[] data;
    public boolean flag;
    public boolean flag2;
    public String text;
    public short code;
    public short level;
    public Throwable error;
    public Runnable runnable;
    public CommandSink sink;
    public CommandSink callback;
    public long dueTime;
    public int id;
    public Handler handler;
    public Renderer renderer;
    /**
     * For type 66, as the tests use it, linked.intValue is the index given to Surface.put and
     * linked.linked is the command queued after the data is put.
     */
    public Command linked;
}
