package app.battle;

// Height of the dialogue panel at the bottom of the screen: two lines of text and its frame
public final class DialogPanel {
    public static int height = 56;
}
