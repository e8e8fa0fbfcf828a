package app.battle;

// One entry of the skill table FarmScene.plots: the 4D-pocket gadgets, 7 for member 0 (index 0..6) and
// 7 for member 1 (index 7..13). The skill id is the index; BattleManager gives some ids their own handling:
// 3, 4, 10 and 11 heal a party member (10 the user), 6 hits one enemy and stops it for a few turns.
public final class Plot {
    private static final String[] NAMES = {
        "空气炮", "冲击手枪", "弹弓连射", "急救贴", "复原光线", "落穴机", "石化光线",
        "缩小灯", "地震机", "大力手套", "铜锣烧能量", "医疗箱", "时光包袱皮", "空气炮MAX"};
    private static final String[] DESCRIPTIONS = {
        "发射空气弹，攻击一个敌人。", "威力强大的射击，攻击一个敌人。", "连续射击，攻击全体敌人。",
        "恢复一名同伴60点HP。", "恢复一名同伴160点HP。", "在敌人脚下挖出陷阱，攻击一个敌人。",
        "攻击一个敌人，并使它两回合不能行动。",
        "把敌人变小再攻击，攻击一个敌人。", "让地面震动，攻击全体敌人。", "用怪力攻击一个敌人。",
        "恢复自己80点HP。", "恢复一名同伴120点HP。", "让时间倒流，攻击全体敌人。", "全力发射空气炮，攻击一个敌人。"};
    // 0 a party member, 1 one enemy, 2 all enemies
    private static final int[] TARGETS = {1, 1, 2, 0, 0, 1, 0, 1, 2, 1, 0, 0, 2, 1};
    // HP that a party-member skill restores
    private static final int[] HEALS = {0, 0, 0, 60, 160, 0, 0, 0, 0, 0, 80, 120, 0, 0};
    // turns the enemy hit by skill 6 cannot act
    private static final int[] STOPS = {0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] COSTS = {4, 8, 12, 6, 14, 10, 16, 5, 14, 9, 6, 10, 20, 16};
    /**
     * Healing skills have power 0; their effect comes from HEALS.
     */
    private static final int[] POWERS = {90, 130, 80, 0, 0, 150, 60, 100, 90, 140, 0, 0, 130, 200};
    /**
     * Member 0 gets skills 0..6 at levels 1, 3, 9, 1, 12, 6, 15. Member 1 gets 7..13 at 1, 6, 3,
     * 1, 9, 15, 12.
     */
    private static final int[] LEVELS = {1, 3, 9, 1, 12, 6, 15, 1, 6, 3, 1, 9, 15, 12};

    public int skillId;
    public int targetType;
    // party-member skills: HP restored (Actor.applySkill)
    public int heal;
    // skill 6: turns the enemy is stopped (Actor.applySkill)
    public int stopTurns;
    public int spCost;
    // enemy skills: damage = caster's intellect * power / 15 + random
    public int power;
    public String name;
    public String description;
    // image Strings.images 69 + icon
    public int icon;
    public int requiredLevel;
    // a strong gadget, refused against the weak monsters 18..20
    public boolean strong;

    /**
     * index must be 0..13; any other index runs past the tables.
     */
    public Plot(int index) {
        this.skillId = index;
        this.targetType = TARGETS[index];
        this.heal = HEALS[index];
        this.stopTurns = STOPS[index];
        this.spCost = COSTS[index];
        this.power = POWERS[index];
        this.name = NAMES[index];
        this.description = DESCRIPTIONS[index];
        // Icons follow the skill order.
        this.icon = index;
        this.requiredLevel = LEVELS[index];
        // Only skills 6 and 12 count as strong.
        this.strong = index == 6 || index == 12;
    }
}
