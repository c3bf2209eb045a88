package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * The library's example, doing the host's part: decodes a JPEG row by row, shows its luma plane in
 * a view of a canvas that a command queue drives, feeds the queue input as the phone would and
 * writes the canvas's screen to a PNG.
 */
public final class Example {
    // Decodes a baseline JPEG into its component planes, each cropped to the component's size.
    static byte[][][] decode(byte[] jpeg) {
        DecodeContext context = new DecodeContext(jpeg);
        LayerState[] layers = context.components;
        int hMax = 1;
        int vMax = 1;
        for (int i = 0; i < layers.length; i++) {
            // For the scan's layers blocksAcross and blocksDown are the sampling factors, so these
            // are hMax and vMax; with one component both stay 1.
            hMax = Math.max(hMax, layers[i].blocksAcross);
            vMax = Math.max(vMax, layers[i].blocksDown);
        }
        byte[][][] band = new byte[layers.length][][];
        byte[][][] planes = new byte[layers.length][][];
        for (int i = 0; i < layers.length; i++) {
            LayerState layer = layers[i];
            // One MCU row of each plane, v block rows deep, padded past the image's right edge to
            // whole MCUs.
            band[layer.plane] = new byte[layer.fullRowCount * 8][context.mcuColumns * layer.mcuWidth];
            // Component size rounded up: height 75, v 1 and vMax 2 give 38 rows.
            planes[layer.plane] = new byte[(context.height * layer.blocksDown + vMax - 1) / vMax][(context.width * layer.blocksAcross + hMax - 1) / hMax];
        }
        ImageDecoder decoder = new ImageDecoder();
        decoder.updateStep(context);
        int status;
        do {
            status = decoder.decodeBlocks(context, band);
            for (int p = 0; p < planes.length; p++) {
                // The copy expects each call to leave the next band in band and decodedRows
                // counting bands so far: with 16-row bands, the third goes to rows 32 to 47.
                int first = (context.decodedRows - 1) * band[p].length;
                // Rows and samples past the plane's size are padding of the last MCUs and are
                // dropped.
                for (int r = 0; r < band[p].length && first + r < planes[p].length; r++) {
                    System.arraycopy(band[p][r], 0, planes[p][first + r], 0, planes[p][first + r].length);
                }
            }
        } while (status != 4);
        return planes;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("usage: Example in.jpg out.png");
            System.exit(2);
        }
        byte[][][] planes = null;
        try {
            planes = decode(Files.readAllBytes(Paths.get(args[0])));
        } catch (Exception e) {
            System.out.println("cannot read " + args[0] + ": " + e);
            System.exit(1);
        }
        // one sink serves the queue's six: it prints each call, and its log and warn levels are 1
        CommandSink printer = (CommandSink) Proxy.newProxyInstance(CommandSink.class.getClassLoader(), new Class[] {CommandSink.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] arguments) {
                if (method.getReturnType() == int.class) {
                    return Integer.valueOf(1);
                }
                System.out.println(method.getName() + (arguments == null ? "[]" : Arrays.deepToString(arguments)));
                return null;
            }
        });
        GameCanvas canvas = new GameCanvas(240, 320, printer);
        IntHashtable keyCounts = new IntHashtable();
        // The only view, full height, so it is the current view and lies under every pointer
        // position.
        canvas.idleItems.add(new PlaneView(canvas, planes[0], keyCounts));
        final CommandQueue queue = new CommandQueue(printer, printer, printer, printer, printer);
        queue.modCommandSink = printer;
        queue.setCanvas(canvas);
        Thread thread = new Thread(queue);
        thread.start();

        queue.showNotify();
        // Each key is cleared before the next, so that no hold of it goes on scrolling beside the
        // later keys.
        queue.keyPressed(PlaneView.DOWN);
        queue.clearHeldKey();
        queue.keyPressed(PlaneView.DOWN);
        queue.clearHeldKey();
        queue.keyPressed(PlaneView.UP);
        queue.clearHeldKey();
        queue.pointerPressed(120, 200);
        // Moves of 20 and then 30 rows up, well past the drag threshold.
        queue.pointerDragged(120, 180);
        queue.pointerDragged(120, 150);
        queue.pointerReleased(120, 150);
        queue.scheduleAfter(printer, 100L);
        queue.logCodeText((short) 1, (short) 7, "example");
        // the tick is due after 100 ms; then the queue stops after the commands before it
        Thread.sleep(300L);
        queue.sendRunnable(new Runnable() {
            public void run() {
                // Set on the queue thread once the earlier commands are done; the loop then ends
                // and join returns.
                queue.running = false;
            }
        });
        thread.join();

        // Read after join, so the queue thread no longer draws on it.
        ImageIO.write(canvas.screen, "png", new File(args[1]));
        int[] keys = keyCounts.keys();
        for (int i = 0; i < keys.length; i++) {
            System.out.println("key " + keys[i] + " pressed " + keyCounts.get(keys[i]) + " time(s)");
        }
    }

    /**
     * Shows a plane of samples across the whole screen, scrolled by drags, flicks and the up and
     * down keys, and counts key presses per key code.
     */
    static final class PlaneView extends View {
        static final int UP = -1;
        static final int DOWN = -2;

        PlaneView(GameCanvas canvas, byte[][] plane, IntHashtable keyCounts) {
            super(0, canvas.screen.getHeight());
            this.canvas = canvas;
            this.keyCounts = keyCounts;
            // A gray byte raster takes one byte per sample, so the plane's rows go in unchanged;
            // every row has the length of row 0.
            image = new BufferedImage(plane[0].length, plane.length, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < plane.length; y++) {
                image.getRaster().setDataElements(0, y, plane[y].length, 1, plane[y]);
            }
        }

        public boolean acceptsRepeat(int keyCode) {
            return keyCode == UP || keyCode == DOWN;
        }

        /**
         * Every key is counted; only UP and DOWN also scroll.
         */
        public void onKeyPress(int keyCode) {
            Integer count = (Integer) keyCounts.get(keyCode);
            keyCounts.put(keyCode, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            onKeyRepeat(keyCode);
        }

        public void onKeyRepeat(int keyCode) {
            if (acceptsRepeat(keyCode)) {
                // 16 rows a step; UP moves toward the top of the plane.
                scroll(keyCode == UP ? -16 : 16, 1);
            }
        }

        public void onKeyHold(int keyCode) {
            onKeyRepeat(keyCode);
        }

        public void onPointerPressed(int x, int y) {
        }

        public void onPointerDragged(int dy, int dx, int totalDy, int steps) {
            scroll(dy, steps);
        }

        public void onPointerReleased(int x, int y, boolean dragged) {
        }

        // Moves the plane up by dy rows, steps times, within its height.
        public void scroll(int dy, int steps) {
            // Kept within 0 and image height less view height: a 480-row plane in a 320-row view
            // scrolls 0 to 160; a shorter plane stays at 0.
            offset = Math.max(0, Math.min(offset + dy * steps, image.getHeight() - height));
            // Redraws from the bottom view up on the next frame.
            canvas.refresh(0);
        }

        public void update(Graphics g) {
            g.setColor(Color.BLACK);
            // Cleared first, since the plane may be narrower or shorter than the screen.
            g.fillRect(0, top, canvas.screen.getWidth(), height);
            g.drawImage(image, 0, top - offset, null);
        }

        private final GameCanvas canvas;
        private final IntHashtable keyCounts;
        private final BufferedImage image;
        private int offset;
    }
}
