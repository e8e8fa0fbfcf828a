/*
 * Checks battle rules on a BattleManager built directly, without a running game. The private
 * computeHitDamage is called by reflection on hand-made actors, and the turn order, the target
 * cursors and a whole round are read back after setState and update calls. Slots 0 to 2 hold the
 * three members, and slots 3 to 5 hold monsters 18, 19 and 20.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import app.text.Phone;

public class BattleRulesTest {
    private BattleManager battle;
    private Actor[] units;

    // Three members against monsters 18, 19, 20 on the town map, the tutorial over
    @Before
    public void start() throws Exception {
        Phone.setUp();
        FarmScene world = new FarmScene(null);
        world.mapId = 4;
        world.actors = new Actor[34];
        for (int i = 0; i < 3; i++) {
            world.actors[i] = new Actor(world, i);
        }
        FarmScene.battleTutorial = false;
        this.battle = new BattleManager(world, 3, new int[] {18, 19, 20}, 1);
        this.units = (Actor[]) Phone.get(this.battle, "units");
    }

    private static Actor unit(int type, int strength, int vitality, int buff) {
        // Types below 3 use the member constructor and the others the monster one; strength,
        // vitality and buff are then overwritten.
        Actor a = type < 3 ? new Actor(null, type) : new Actor(null, type, 1);
        a.strength = strength;
        a.vitality = vitality;
        a.buff = buff;
        return a;
    }

    private static void assertHit(int min, int max, Actor attacker, Actor target) throws Exception {
        Method hit = BattleManager.class.getDeclaredMethod("computeHitDamage", new Class[] {Actor.class, Actor.class});
        hit.setAccessible(true);
        // Damage varies from call to call, so all fifty draws must land in the range.
        for (int i = 0; i < 50; i++) {
            int damage = ((Integer) hit.invoke(null, new Object[] {attacker, target})).intValue();
            assertTrue(damage + " not in " + min + ".." + max, damage >= min && damage <= max);
        }
    }

    private void fall(int slot) {
        this.units[slot].setState((byte) 9);
    }

    @Test
    public void hitDamageWeighsStrengthVitalityBuffsAndFloors() throws Exception {
        Actor monster = unit(18, 0, 0, -1);
        // Monster 18 with strength 40 hits member 1 for 195..205 and member 0 for half that,
        // 97..102. Member 1 with buff 0 hits a monster for 292..307, and buff 3 on the target
        // halves the hit. Weak hits on vitality 30 fall to 10..20, or to 25..55 from kind 26.
        assertHit(195, 205, unit(18, 40, 0, -1), unit(1, 0, 0, -1));
        assertHit(97, 102, unit(18, 40, 0, -1), unit(0, 0, 0, -1));
        assertHit(292, 307, unit(1, 40, 0, 0), monster);
        assertHit(97, 102, unit(18, 40, 0, -1), unit(1, 0, 0, 3));
        assertHit(10, 20, unit(1, 2, 0, -1), unit(18, 0, 30, -1));
        assertHit(25, 55, unit(26, 2, 0, -1), unit(1, 0, 30, -1));
        assertHit(195, 205, unit(26, 40, 0, -1), monster);
    }

    @Test
    public void turnsGoBySpeedWithoutTheFallen() throws Exception {
        int[] speeds = {5, 9, 7, 8, 1, 6};
        for (int i = 0; i < 6; i++) {
            this.units[i].speed = speeds[i];
        }
        this.fall(2);
        this.battle.setState(1);
        // Speeds 5, 9, 7, 8, 1, 6 with slot 2 fallen sort descending to slots 1, 3, 5, 0, 4, and
        // the unused last entry holds -1.
        assertArrayEquals(new int[] {1, 3, 5, 0, 4, -1}, (int[]) Phone.get(this.battle, "turnOrder"));
    }

    @Test
    public void targetsSkipTheFallen() throws Exception {
        this.fall(4);
        this.battle.setState(2);
        // Pairs of key and expected index: with enemy index 1 (slot 4) fallen, -2 goes to 2, wraps
        // to 0, and -1 wraps back to 2; with member 0 fallen, the member cursor skips 0 the same
        // way.
        int[] enemies = {-2, 2, -2, 0, -1, 2};
        for (int i = 0; i < enemies.length; i += 2) {
            this.battle.onKey(enemies[i]);
            assertEquals(enemies[i + 1], ((Integer) Phone.get(this.battle, "selectedEnemy")).intValue());
        }
        this.fall(0);
        this.battle.setState(3);
        int[] members = {-2, 2, -2, 1, -1, 2};
        for (int i = 0; i < members.length; i += 2) {
            this.battle.onKey(members[i]);
            assertEquals(members[i + 1], ((Integer) Phone.get(this.battle, "selectedPlayer")).intValue());
        }
    }

    @Test
    public void turnsAimAtTheLivingOnly() throws Exception {
        this.fall(0);
        this.fall(1);
        this.fall(3);
        this.units[4].hp = 500;
        this.units[5].hp = 500;
        this.battle.setState(1);
        // update runs until prevState shows the manager has left state 1, at most 200 calls.
        for (int i = 0; i < 200 && this.battle.prevState != 1; i++) {
            this.battle.update();
        }
        // Fallen members 0 and 1 keep full hp and fallen slot 3 keeps its 60, so only member 2 was
        // struck (losing at least 20), while its attacks cut into the two enemies' 1000 hp.
        assertEquals(this.units[0].maxHp() + this.units[1].maxHp(), this.units[0].hp + this.units[1].hp);
        assertTrue(this.units[2].hp <= this.units[2].maxHp() - 20);
        assertEquals(60, this.units[3].hp);
        assertTrue(this.units[4].hp + this.units[5].hp < 1000);
    }
}
