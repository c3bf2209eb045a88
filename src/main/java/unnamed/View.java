package unnamed;

import java.awt.Graphics;

/**
 * A screen area of the canvas: rows top to top + height, which take the input that falls on them
 * and draw themselves.
 */
public abstract class View {
    /**
     * In screen rows: the view covers top up to, not including, top + height.
     */
    protected View(int top, int height) {
        this.top = top;
        this.height = height;
    }

    public abstract boolean acceptsRepeat(int keyCode);

    public abstract void onKeyPress(int keyCode);

    public abstract void onKeyRepeat(int keyCode);

    public abstract void onKeyHold(int keyCode);

    public abstract void onPointerPressed(int x, int y);

    /**
     * dy comes before dx; in the tests a pointer moving up 30 rows arrives as dy 30.
     */
    public abstract void onPointerDragged(int dy, int dx, int totalDy, int steps);

    public abstract void onPointerReleased(int x, int y, boolean dragged);

    public abstract void scroll(int dy, int steps);

    public abstract void update(Graphics g);

    public int top;
    public int height;
}
