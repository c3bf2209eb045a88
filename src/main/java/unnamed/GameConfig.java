package unnamed;

/**
 * Settings of the app: slot 2 of values is the key mode, "0" by default.
 */
public final class GameConfig {
    /**
     * Performs the action of key -10 in key mode 0, or of key 51 in other modes.
     */
    public interface KeyAction {
        void perform();
    }

    /**
     * Static and writable, so shared by every queue; the tests set slot 2 and put back "0".
     */
    public static String[] values = {"", "", "0"};
    public static KeyAction keyAction;
}
