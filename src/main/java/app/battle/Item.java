package app.battle;

import javax.microedition.lcdui.Graphics;

// An inventory or shop item. Ids: 0..3 and 12..15 shop goods, 4/5 wheat/bean seed, 6/7 ripe wheat/bean,
// 8..11 the cook's dishes. Out of battle a usable item (type 0) restores HP/SP; in battle it gives its buff.
public final class Item {
    // item ids of the general shop (battle command) and of the special shop (shop keeper, actor type 7)
    public static int[] generalStock = {0, 1, 2, 3, 12, 13, 14, 15, 4, 5, 8, 9};
    public static int[] specialStock = {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13};

    private static final String[] NAMES = {
        "铜锣烧", "牛奶", "饭团", "果汁", "小麦种子", "红豆种子", "成熟小麦", "成熟红豆",
        "红豆面包", "红豆饼", "红豆馒头", "豪华便当", "急救药", "能量饮料", "力量糖", "替身娃娃"};
    private static final String[] DESCRIPTIONS = {
        "恢复60点HP。战斗中使攻击力提升。", "恢复20点SP。战斗中使受到的伤害减半。",
        "恢复150点HP。战斗中使受到的伤害减半。", "恢复50点SP。战斗中使攻击力提升。",
        "种在农场的田里，会长出小麦。", "种在农场的田里，会长出红豆。",
        "可以请厨师做成料理。", "可以请厨师做成料理。",
        "恢复100点HP、20点SP。战斗中使攻击力提升。", "恢复180点HP、40点SP。战斗中使受到的伤害减半。",
        "恢复260点HP、60点SP。战斗中让敌人打到自己。", "恢复400点HP、100点SP。战斗中使攻击力提升。",
        "恢复250点HP。战斗中使受到的伤害减半。", "恢复80点SP。战斗中使攻击力提升。",
        "恢复30点HP。战斗中使攻击力长时间提升。", "战斗中让敌人的攻击打到它自己。"};
    // 0 usable restorer, 1 material (not usable), 2 shown without a count
    private static final int[] TYPES = {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] PRICES = {20, 20, 50, 50, 10, 10, 0, 0, 40, 80, 120, 200, 80, 80, 60, 100};
    private static final int[] HP = {60, 0, 150, 0, 0, 0, 0, 0, 100, 180, 260, 400, 250, 0, 30, 0};
    private static final int[] SP = {0, 20, 0, 50, 0, 0, 0, 0, 20, 40, 60, 100, 0, 80, 0, 0};
    // battle buff: 0 attack x1.5, 3 half damage taken, 4 the enemy's attack hits the enemy; -1 none
    private static final int[] EFFECTS = {0, 3, 3, 0, -1, -1, -1, -1, 0, 3, 4, 0, 3, 0, 0, 4};
    private static final int[] DURATIONS = {2, 2, 2, 2, 0, 0, 0, 0, 3, 3, 2, 4, 2, 2, 4, 2};
    private static final int[] COLORS = {
        0xC8823C, 0xF0F0F0, 0xF0F0DC, 0xF0A028, 0xDCC878, 0xB4503C, 0xF0D250, 0xA03228,
        0xD2A064, 0x8C4628, 0xE6DCC8, 0xDC5050, 0x50C850, 0x3C8CF0, 0xF078B4, 0xA078DC};

    public int id;
    public int type;
    public int count;
    public String name;
    public String description;
    public int price;
    public int hpRestore;
    public int spRestore;
    public int effect;
    public int duration;

    public Item(int id) {
        this(id, 1);
    }

    public Item(int id, int count) {
        this.id = id;
        this.count = count;
        this.type = TYPES[id];
        this.name = NAMES[id];
        this.description = DESCRIPTIONS[id];
        this.price = PRICES[id];
        this.hpRestore = HP[id];
        this.spRestore = SP[id];
        this.effect = EFFECTS[id];
        this.duration = DURATIONS[id];
    }

    // The 16 x 16 icon, placed at (x, y) by a Graphics anchor
    public final void draw(Graphics g, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= 8;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= 16;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= 8;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 16;
        }
        g.setColor(COLORS[this.id]);
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(0x503C28);
        g.drawRect(x + 1, y + 1, 13, 13);
    }
}
