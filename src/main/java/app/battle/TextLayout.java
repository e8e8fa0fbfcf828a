package app.battle;

// Lines a help page shows at once
public final class TextLayout {
    public static int visibleLines = 7;
}
