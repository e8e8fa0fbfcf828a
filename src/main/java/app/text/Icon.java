package app.text;

// An icon drawn beside a text; the game passes none
public final class Icon {
}
