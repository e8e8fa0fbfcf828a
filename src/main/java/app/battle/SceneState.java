package app.battle;

// Set when the map's events restart on the next map entry (leaving a mini-game)
public final class SceneState {
    public static boolean reloadEvents;
}
