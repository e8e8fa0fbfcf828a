package app.battle;

import app.gfx.Effects;

// Screen transition: after a screen change the new screen fades in from black
public final class ScreenEffect {
    private int alpha;

    public ScreenEffect(GameCanvas owner) {
    }

    public void reset() {
        this.alpha = 0;
    }

    public void start() {
        this.alpha = 100;
    }

    public void paint() {
        if (this.alpha > 0) {
            Effects.fillAlphaRect(0, 0, 176, 220, 0, this.alpha);
            this.alpha -= 25;
        }
    }
}
