/*
 * Tests ResourceSource packs: an image is fetched once and kept as the last one fetched until
 * release, missing packs or entries raise IOException, and tints recolour a copy of the image.
 */
package app.core.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.text.Phone;

public class ResourceSourceTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    private static int pixel(Image image) {
        int[] rgb = new int[1];
        // Samples the pixel at x 12 on the middle row and drops alpha.
        image.getRGB(rgb, 0, 1, 12, image.getHeight() / 2, 1, 1);
        return rgb[0] & 16777215;
    }

    @Test
    public void imagesLoadOnceAndStayAsTheLastFetched() throws Exception {
        ResourceSource pack = new ResourceSource("ui", 99, 99);
        pack.open();
        Image first = pack.getImage(37);
        // The fetched image is kept in the image field, and a repeat fetch of 37 returns that same
        // object.
        assertSame(first, pack.image);
        assertSame(first, pack.getImage(37));
        pack.release();
        // release drops the kept image, so the next fetch builds a new one.
        assertNotSame(first, pack.getImage(37));
    }

    @Test
    public void aMissingPackOrEntryIsAnError() throws Exception {
        try {
            new ResourceSource("nothing", 1, 1).open();
            fail();
        } catch (IOException e) {
        }
        try {
            new ResourceSource("text", 64, 64).openStream(63);
            fail();
        } catch (IOException e) {
        }
        // Entry 5 exists in the text pack and begins with the short 11.
        assertEquals(11, new ResourceSource("text", 64, 64).openStream(5).readUnsignedShort());
    }

    @Test
    public void tintsSwapThePaletteColoursOrGreyOut() {
        ResourceSource pack = new ResourceSource("ui", 99, 99);
        assertEquals(2204388, pixel(pack.getImage(37)));
        assertEquals(15939859, pixel(pack.getTinted(37, (byte) 4)));
        int grey = pixel(pack.getTinted(37, (byte) 100));
        // A grey pixel has equal red and blue.
        assertEquals(grey & 255, (grey >> 16) & 255);
        // Tint -1 returns the untinted image itself rather than a copy.
        assertSame(pack.getImage(37), pack.getTinted(37, (byte) -1));
    }
}
