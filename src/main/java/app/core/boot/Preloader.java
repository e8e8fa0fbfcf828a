package app.core.boot;

import java.io.IOException;

import app.battle.Strings;
import app.core.res.ResourceSource;

// First loading stage: opens the main UI image pack that every screen draws from
public final class Preloader {
    public static void load() throws IOException {
        Strings.images = new ResourceSource("ui", 99, 99);
        Strings.images.open();
    }
}
