/*
 * Checks Example.decode against the JDK's own JPEG reader, using one grayscale and one colour
 * image rendered in memory, plus input that is not a JPEG. jpeg paints and encodes a test picture,
 * reference reads back its raw band 0, and assertPlaneMatches compares that band sample by sample
 * with the first decoded plane.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.junit.Test;

public class ImageDecoderTest {
    /**
     * Paints twelve overlapping ovals in shifting colours and a line of text, so the compressed
     * image has edges and gradients rather than a flat fill; for i = 11 the colour is (220, 24,
     * 43), and every component stays within 0..255.
     */
    private static byte[] jpeg(int type, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, type);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(i * 20, 255 - i * 21, (i * 97) % 256));
            g.fillOval(i * width / 14, (i * 37) % height, width / 3, height / 4);
        }
        g.drawString("row by row", 5, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    // The JDK's own samples of band 0 of the JPEG, before any colour conversion.
    private static Raster reference(byte[] jpeg) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg)));
        return reader.readRaster(0, null);
    }

    private static void assertPlaneMatches(Raster expected, byte[][] plane) {
        assertEquals(expected.getHeight(), plane.length);
        // Reading plane[0] here assumes the plane has at least one row.
        assertEquals(expected.getWidth(), plane[0].length);
        for (int y = 0; y < plane.length; y++) {
            for (int x = 0; x < plane[0].length; x++) {
                // Masking with 0xFF reads the signed Java byte as an unsigned sample in 0..255
                // before subtracting.
                int difference = Math.abs(expected.getSample(x, y, 0) - (plane[y][x] & 0xFF));
                assertTrue("sample " + x + "," + y + " off by " + difference, difference <= 2);
            }
        }
    }

    @Test
    public void decodesGrayscaleAndColourJpegsRowByRow() throws Exception {
        byte[] gray = jpeg(BufferedImage.TYPE_BYTE_GRAY, 61, 43);
        byte[][][] planes = Example.decode(gray);
        assertEquals(1, planes.length);
        assertPlaneMatches(reference(gray), planes[0]);

        byte[] colour = jpeg(BufferedImage.TYPE_INT_RGB, 75, 37);
        planes = Example.decode(colour);
        assertEquals(3, planes.length);
        assertPlaneMatches(reference(colour), planes[0]);
        // Only the first plane is compared with the reference; the other two are expected at half
        // size rounded up, so 37 rows give 19 and 75 columns give 38.
        for (int p = 1; p < 3; p++) {
            assertEquals(19, planes[p].length);
            assertEquals(38, planes[p][0].length);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesDataThatIsNotAJpeg() {
        Example.decode("GIF89a, not a JPEG".getBytes());
    }
}
