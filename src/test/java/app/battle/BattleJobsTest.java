/*
 * Plays whole battles through the phone's keys and frames, starting from a new game settled on the
 * map with the tutorial flag cleared. meet() or startBattle() starts a fight, open() waits for it
 * and caches the manager's units, and keys() feeds menu input eight frames apart. round() runs the
 * turns while adding up the damage shown per slot, and text() and message() read and dismiss the
 * result boxes. The tests then check hp, sp, buffs, levels, and the battle and scene states.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.text.Dialog;
import app.text.Phone;
import app.text.ScrollText;

public class BattleJobsTest {
    private GameScreen scene;
    private BattleManager battle;
    private Actor[] units;

    static int field(Object o, String name) throws Exception {
        return ((Integer) Phone.get(o, name)).intValue();
    }

    /**
     * state is read both on the scene (5 in battle, 2 on the map) and on the battle manager (0
     * choosing commands, 1 playing turns, 2 choosing a target, 7 escaping, 9 defeated).
     */
    static int state(Object o) throws Exception {
        return field(o, "state");
    }

    // A new game played to the map: block 52's lines and its arrow-key lesson
    @Before
    public void start() throws Exception {
        this.scene = Phone.newGame();
        Phone.settle(this.scene);
        FarmScene.battleTutorial = false;
    }

    // A roaming monster 18 spawned on the leader as block 31 does (opcodes 59, 57): they meet, a battle starts.
    // A script's battle (opcode 61) opens the same way.
    private void meet() throws Exception {
        this.scene.canvas.setExtraSlots(1);
        this.scene.canvas.spawnTargetActor(18, this.scene.world.actors[0].x, this.scene.world.actors[0].y, (byte) 3, 18, 1, 0);
        this.open();
    }

    private void open() throws Exception {
        // Waits up to 150 frames for scene state 5 with a battle object other than the cached one,
        // so a second call after the final boss waits for the follow-up fight instead of returning
        // the finished one.
        for (int i = 0; i < 150 && (state(this.scene) != 5 || this.scene.battle == this.battle); i++) {
            Phone.frame();
        }
        this.battle = this.scene.battle;
        // The tests treat slots 0 to 2 as the party and slot 4 as the enemy they strike.
        this.units = (Actor[]) Phone.get(this.battle, "units");
        Phone.frames(2);
    }

    private void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Phone.frames(8);
            Phone.press(keys[i]);
        }
    }

    // The turns of one round; the damage numbers shown over each unit, added up
    private int[] round() throws Exception {
        int[] shown = new int[6];
        // Runs frames only while the battle is in state 1, at most 600, so a round that never ends
        // fails on its asserts instead of hanging.
        for (int i = 0; i < 600 && state(this.battle) == 1; i++) {
            Phone.frame();
            boolean[] flags = (boolean[]) Phone.get(this.battle, "hitFlags");
            for (int k = 0; k < 6; k++) {
                // A slot's shown damage is added on a frame where its hit flag is set and its hit
                // timer reads zero; the total is later compared with the hp the unit lost.
                if (flags[k] && ((int[]) Phone.get(this.battle, "hitTimers"))[k] == 0) {
                    shown[k] += ((int[]) Phone.get(this.battle, "damageShown"))[k];
                }
            }
        }
        return shown;
    }

    // The text of the next message box; message() then closes it with a key
    static String text() throws Exception {
        for (int i = 0; i < 100 && !Dialog.isActive(); i++) {
            Phone.frame();
        }
        ScrollText text = (ScrollText) Phone.get(Dialog.class, "textView");
        StringBuffer s = new StringBuffer();
        // The lines are joined with no separator, so a wrapped message compares as one string.
        for (int i = 0; i < text.lineCount; i++) {
            s.append(text.getLine(i));
        }
        return s.toString();
    }

    static String message() throws Exception {
        String s = text();
        // The key is pressed only once the dialog reports itself opened; -5 then closes it, and
        // the next loop waits up to 30 frames for it to go.
        for (int i = 0; i < 30 && !((Boolean) Phone.get(Dialog.class, "opened")).booleanValue(); i++) {
            Phone.frame();
        }
        Phone.press(-5);
        for (int i = 0; i < 30 && Dialog.isActive(); i++) {
            Phone.frame();
        }
        return s;
    }

    @Test
    public void firstBattlePlaysTheTutorialAndTakesNoKeysTillItEnds() throws Exception {
        // While the tutorial flag is set, the cursor stays at -1 and -2 is ignored; up to ten -5
        // presses step through it, after which the cursor starts at 0 and -2 moves it to 1.
        FarmScene.battleTutorial = true;
        this.meet();
        assertEquals(-1, this.battle.cursor);
        Phone.press(-2);
        assertEquals(-1, this.battle.cursor);
        for (int i = 0; i < 10 && FarmScene.battleTutorial; i++) {
            Phone.press(-5);
        }
        assertFalse(FarmScene.battleTutorial);
        assertEquals(0, this.battle.cursor);
        Phone.press(-2);
        assertEquals(1, this.battle.cursor);
    }

    @Test
    public void commandMenuHidesEscapeInScriptsAndSkillForTheThirdMember() throws Exception {
        // In this script battle, -1 from entry 0 wraps to 3 and -2 wraps back to 0. Each member
        // takes two -5 presses (command, then target), so after four presses the third member is
        // active, and its -2 goes from 0 straight to 2.
        this.scene.canvas.startBattle(3, 1);
        this.open();
        Phone.press(-1);
        assertEquals(3, this.battle.cursor);
        Phone.press(-2);
        assertEquals(0, this.battle.cursor);
        this.keys(new int[] {-5});
        assertEquals(2, state(this.battle));
        this.keys(new int[] {-5, -5, -5});
        assertEquals(2, field(this.battle, "activeIndex"));
        Phone.press(-2);
        assertEquals(2, this.battle.cursor);
    }

    @Test
    public void attacksShowTheirDamageAndTheEnemyHitsOneMember() throws Exception {
        this.meet();
        // With 500 hp the enemy outlives the round, so every hit on it is shown and the battle
        // returns to state 0.
        this.units[4].hp = 500;
        this.keys(new int[] {-5, -5, -5, -5});
        int[] shown = this.round();
        assertEquals(500 - shown[4], this.units[4].hp);
        // Exactly one of members 0 and 1 was hit, and their combined hp equals their max less what
        // was shown.
        assertEquals(1, (shown[0] > 0 ? 1 : 0) + (shown[1] > 0 ? 1 : 0));
        assertEquals(this.units[0].maxHp() + this.units[1].maxHp() - shown[0] - shown[1], this.units[0].hp + this.units[1].hp);
        assertEquals(0, state(this.battle));
    }

    @Test
    public void kind24HitsTheWholeParty() throws Exception {
        this.scene.canvas.startBattle(2, 1);
        this.open();
        this.units[4].hp = 500;
        this.keys(new int[] {-5, -5, -5, -5});
        int[] shown = this.round();
        assertTrue(shown[0] > 0 && shown[1] > 0);
        assertEquals(this.units[1].maxHp() - shown[1], this.units[1].hp);
    }

    @Test
    public void anItemGivesItsBuffForItsTurnsAndTheLastOneChosenTwiceFallsBackToAttacking() throws Exception {
        this.meet();
        this.units[4].hp = 500;
        this.scene.world.items.removeAllElements();
        this.scene.world.items.addElement(new Item(0, 1));
        // member 0: items, the one 铜锣烧, on member 1; member 1: the same item on itself (it acts first)
        this.keys(new int[] {-2, -2, -5, -5, -2, -5, -2, -2, -5, -5, -2, -5});
        int[] shown = this.round();
        // Member 1 acts first and uses the only item, leaving buff 0 with one turn to go. Member
        // 0's pick of the same item then falls back to an attack, which is why slot 4 shows
        // damage. A second round uses up the turn, and the buff is back to -1.
        assertEquals(0, this.units[1].buff);
        assertEquals(1, this.units[1].buffTime);
        assertTrue(this.scene.world.items.isEmpty());
        assertEquals(500 - shown[4], this.units[4].hp);
        assertTrue(shown[4] > 0);
        this.keys(new int[] {-5, -5, -5, -5});
        this.round();
        assertEquals(-1, this.units[1].buff);
    }

    @Test
    public void skillsAreRefusedWhenLockedShortOfSpOrTooStrongElseSpendSpAndHit() throws Exception {
        this.meet();
        Actor hero = this.units[0];
        // Member 1 is felled (hp 0, state 9), so only the hero's menu is driven.
        this.units[1].hp = 0;
        this.units[1].setState((byte) 9);
        this.units[4].hp = 500;
        // the gadgets: 冲击手枪 (level 3), 空气炮 (4 SP), 石化光线 (against monster 18), 空气炮 at the enemy
        this.keys(new int[] {-2, -5, -4, -5});
        assertEquals("尚未解锁。", message());
        // With sp at 0 the SP check refuses; at level 15 with 50 sp, the third gadget is refused
        // against monster 18.
        hero.sp = 0;
        this.keys(new int[] {-3, -5});
        assertEquals("SP不足。", message());
        hero.level = 15;
        hero.sp = 50;
        this.keys(new int[] {-3, -5});
        assertEquals("不能使用那么强大的道具哦！", message());
        hero.intellect = 30;
        // With intellect 30, the air cannon hits slot 4 for 175 to 200, and sp drops from 50 to
        // 46, a cost of 4.
        this.keys(new int[] {-4, -5, -5});
        int[] shown = this.round();
        assertEquals(46, hero.sp);
        assertTrue(shown[4] >= 175 && shown[4] <= 200);
        assertEquals(500 - shown[4], this.units[4].hp);
    }

    @Test
    public void escapeFollowsItsRoll() throws Exception {
        this.meet();
        this.units[4].hp = 500;
        // In a random encounter, -1 from entry 0 wraps to the last entry, escape; a roll of 50 or
        // less fails and anything above succeeds.
        Phone.press(-1);
        Phone.press(-5);
        int roll = field(this.battle, "escapeRoll");
        assertEquals(roll <= 50 ? "逃跑失败！" : "逃跑成功！", text());
        // Forcing 30 during state 7 keeps the escape failed; the party makes no attack, so slot 4
        // stays at 500 and the battle returns to state 0.
        Phone.set(this.battle, "escapeRoll", new Integer(30));
        for (int i = 0; i < 60 && state(this.battle) == 7; i++) {
            Phone.frame();
        }
        this.round();
        assertEquals(500, this.units[4].hp);
        assertEquals(0, state(this.battle));
        Phone.press(-1);
        Phone.press(-5);
        // Overwriting the roll with 80 right after the key makes the second escape succeed, and
        // within 40 frames the scene is back on the map.
        Phone.set(this.battle, "escapeRoll", new Integer(80));
        Phone.frames(40);
        assertEquals(2, state(this.scene));
    }

    @Test
    public void victorySharesExperienceAndMoneyLevelsUpAndReturnsToTheMap() throws Exception {
        this.meet();
        this.units[4].hp = 1;
        int exp = field(this.battle, "expGain");
        int money = this.scene.world.money + field(this.battle, "moneyGain");
        // The hero's exp is set to the level-3 threshold less half the battle's exp; each member
        // gets exp/2, so the share lands exactly on level 3.
        this.units[0].expValue = Actor.expForLevel(3) - exp / 2;
        this.keys(new int[] {-5, -5, -5, -5});
        this.round();
        assertTrue(message().startsWith("获得经验" + exp));
        assertTrue(message().endsWith("升级了，获得了3点勇气点，请到游戏菜单下的人物状态界面分配勇气点。"));
        assertEquals("百宝袋中有新的道具解锁了。", message());
        assertEquals(3, this.units[0].level);
        assertEquals(6, this.units[0].statPoints);
        assertEquals(exp / 2, this.units[1].expValue);
        assertEquals(money, this.scene.world.money);
        Phone.frames(30);
        assertEquals(2, state(this.scene));
    }

    @Test
    public void theFinalBossWonLeadsToTheSecondBattle() throws Exception {
        this.scene.canvas.startBattle(4, 3);
        this.open();
        assertEquals(26, this.units[4].kind);
        this.units[4].hp = 1;
        // Three members with two presses each; winning shows the challenge line, and open() then
        // waits for the second battle, kind 24, in special mode 2.
        this.keys(new int[] {-5, -5, -5, -5, -5, -5});
        this.round();
        assertEquals("大雄，决战了！拔枪！！", message());
        this.open();
        assertEquals(2, this.scene.specialMode);
        assertEquals(24, this.units[4].kind);
    }

    @Test
    public void defeatShowsThePictureAndTheRightSoftKeyOpensTheTitleMenu() throws Exception {
        this.meet();
        this.units[1].hp = 0;
        this.units[1].setState((byte) 9);
        // With member 1 felled and the hero at 1 hp, the enemy's turn ends in state 9; the defeat
        // picture fades to 100 within 25 frames, and -7 opens screen 2.
        this.units[0].hp = 1;
        this.units[4].hp = 500;
        this.keys(new int[] {-5, -5});
        this.round();
        assertEquals(9, state(this.battle));
        Phone.frames(25);
        assertEquals(100, field(this.battle, "defeatFade"));
        Phone.press(-7);
        Phone.frame();
        assertEquals(2, GameCanvas.currentScreen);
    }
}
