package app.battle;

// One of the 36 farm cells of map 17 (24 x 24 px each, top left at x, y)
public final class Crop {
    public int x;
    public int y;
    // seed item id: 4 wheat, 5 bean
    public int kind;
    // 0 untilled, 1 tilled, 2 seeded, 3 sprouted, 4 ripe
    public int stage;
    // ticks spent in the current stage
    public int growth;

    public final void setStage(int stage) {
        this.stage = stage;
        this.growth = 0;
    }
}
