package unnamed;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The screen that the queue thread drives: its views, bottom to top, drawn on an offscreen image
 * that stands in for the phone's display.
 */
public final class GameCanvas {
    public GameCanvas(int width, int height, CommandSink log) {
        screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = screen.getGraphics();
        // The width, not the height.
        screenSize = width;
        this.log = log;
    }

    public final View currentView() {
        // The last view added is the topmost.
        return idleItems.isEmpty() ? null : idleItem(idleItems.size - 1);
    }

    public final View viewAt(int y) {
        // Topmost first, so an upper view wins where views overlap; each covers top up to, not
        // including, top + height.
        for (int i = idleItems.size - 1; i >= 0; i--) {
            View view = idleItem(i);
            if (y >= view.top && y < view.top + view.height) {
                return view;
            }
        }
        return null;
    }

    final void handleKeyPress(int keyCode) {
        View view = currentView();
        if (view != null) {
            view.onKeyPress(keyCode);
        }
    }

    // The views from index from up are drawn again on the next frame.
    public final void refresh(int from) {
        // Keeps the lowest index asked for since the last frame; MAX_VALUE means nothing to draw.
        refreshFrom = Math.min(refreshFrom, from);
    }

    final void processFrame() {
        // While inactive refreshFrom is kept, so the asked-for redraw comes once active again.
        if (active) {
            for (int i = refreshFrom; i < idleItems.size; i++) {
                // Bottom up, so upper views paint over lower ones.
                idleItem(i).update(updateContext());
            }
            refreshFrom = Integer.MAX_VALUE;
        }
    }

    final void setActive(boolean flag) {
        active = flag;
    }

    // Index of the topmost view that covers the whole screen, which hides those under it; else 0.
    final int firstIdleItem() {
        // Stops above index 0, so 0 is returned whether or not that view covers the screen.
        for (int i = idleItems.size - 1; i > 0; i--) {
            View view = idleItem(i);
            if (view.top <= 0 && view.top + view.height >= screen.getHeight()) {
                return i;
            }
        }
        return 0;
    }

    final View idleItem(int i) {
        return (View) idleItems.get(i);
    }

    final Graphics updateContext() {
        return graphics;
    }

    public final BufferedImage screen;
    private final Graphics graphics;
    final int screenSize;
    public final CommandSink log;
    private boolean active = true;
    private int refreshFrom = Integer.MAX_VALUE;
    long pressTime;
    int startPointerX;
    int startPointerY;
    int lastPointerY;
    boolean dragging;
    int dragCount;
    View pointerTarget;
    public int dragThreshold;
    public boolean idleUpdating;
    public final ElementQueue idleItems = new ElementQueue();
}
