package app.core.res;

// A colour swap: each colour of `from` becomes the colour at the same place in `to`
public final class Palette {
    private int[] from;
    private int[] to;

    public Palette(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public int swap(int color) {
        for (int i = 0; i < this.from.length && i < this.to.length; i++) {
            if (this.from[i] == color) {
                return this.to[i];
            }
        }
        return color;
    }
}
