/*
 * Loads and caches the images of one pack by index, keeps tinted copies keyed by index and tint,
 * and opens data entries as streams. open only checks that entry 0 exists as a .png or a .bin.
 * getImage and getTinted both leave their result in the public image field, which Animation.draw
 * reads right after the call. release drops every cached and tinted image, so later calls load
 * them again.
 */
package app.core.res;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.battle.GameCanvas;

// A named resource pack: entry i is the resource /<name>/<i>.png (an image) or /<name>/<i>.bin (data)
public final class ResourceSource {
    // The image fetched last
    public Image image;
    private String name;
    private Image[] images;
    private Hashtable tinted = new Hashtable();

    public ResourceSource(String name, int count, int unused) {
        this.name = name;
        // The array length fixes the valid indexes at 0 to count minus 1; a larger index throws
        // ArrayIndexOutOfBoundsException in getImage.
        this.images = new Image[count];
    }

    public void open() throws IOException {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.name).append("/0.png").toString());
        if (in == null) {
            in = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.name).append("/0.bin").toString());
        }
        if (in == null) {
            throw new IOException(new StringBuffer().append("no pack ").append(this.name).toString());
        }
        in.close();
    }

    public void release() {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.tinted.clear();
        this.image = null;
    }

    public Image getImage(int index) {
        if (this.images[index] == null) {
            // If loading fails, the error is printed, the slot stays null and null is returned, so
            // the next call tries the file again.
            try {
                this.images[index] = Image.createImage(new StringBuffer().append("/").append(this.name).append("/").append(index).append(".png").toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.image = this.images[index];
        return this.image;
    }

    // tint -1 = as it is, 100 = greyed out, else the colour swap GameCanvas.paletteSets[tint]
    public Image getTinted(int index, byte tint) {
        if (tint == -1) {
            return getImage(index);
        }
        // Each index and tint pair gets its own cache entry; for example, index 3 with tint 2
        // gives the key 770.
        Integer key = new Integer(index * 256 + tint);
        Image copy = (Image) this.tinted.get(key);
        if (copy == null) {
            Image source = getImage(index);
            int[] rgb = new int[source.getWidth() * source.getHeight()];
            source.getRGB(rgb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            for (int i = 0; i < rgb.length; i++) {
                int color = rgb[i] & 16777215;
                if (tint == 100) {
                    // Weights red, green and blue at 30, 59 and 11 percent; for example, (200,
                    // 100, 50) gives 12450 / 100 = 124.
                    int grey = (((color >> 16) & 255) * 30 + ((color >> 8) & 255) * 59 + (color & 255) * 11) / 100;
                    color = (grey << 16) | (grey << 8) | grey;
                } else {
                    color = GameCanvas.paletteSets[tint].swap(color);
                }
                // Only the RGB bits are replaced, so each pixel keeps its own alpha and
                // transparent pixels stay transparent.
                rgb[i] = (rgb[i] & -16777216) | color;
            }
            copy = Image.createRGBImage(rgb, source.getWidth(), source.getHeight(), true);
            this.tinted.put(key, copy);
        }
        this.image = copy;
        return copy;
    }

    public DataInputStream openStream(int index) throws IOException {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.name).append("/").append(index).append(".bin").toString());
        // A missing entry throws an exception naming the pack and index, rather than returning
        // null.
        if (in == null) {
            throw new IOException(new StringBuffer().append("no entry ").append(this.name).append("/").append(index).toString());
        }
        return new DataInputStream(in);
    }
}
