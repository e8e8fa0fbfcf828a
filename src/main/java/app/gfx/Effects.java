package app.gfx;

import javax.microedition.lcdui.Image;

import app.text.BitOps;

// Translucent fills and transformed blits on the frame's Graphics
public final class Effects {
    private static int[] line = new int[176];
    // The translucent row drawn last and its colour
    private static Image row;
    private static int rowColor;

    // Fills a rectangle with a colour at alpha 0..100: a translucent row image drawn over each line, since
    // drawRGB may copy its pixels without blending them (MicroEmulator does)
    public static void fillAlphaRect(int x, int y, int width, int height, int color, int alpha) {
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(176, x + width);
        int y1 = Math.min(220, y + height);
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int argb = ((Math.min(alpha, 100) * 255 / 100) << 24) | (color & 16777215);
        if (row == null || rowColor != argb) {
            for (int i = 0; i < 176; i++) {
                line[i] = argb;
            }
            row = Image.createRGBImage(line, 176, 1, true);
            rowColor = argb;
        }
        for (int r = y0; r < y1; r++) {
            BitOps.drawRegion(row, x0, r, 0, 0, x1 - x0, 1);
        }
    }

    // BitOps.drawRegion with a Sprite transform
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        int w = Math.min(width, image.getWidth() - srcX);
        int h = Math.min(height, image.getHeight() - srcY);
        if (w > 0 && h > 0) {
            BitOps.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, 20);
        }
    }
}
