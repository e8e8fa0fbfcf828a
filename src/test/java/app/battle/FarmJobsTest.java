/*
 * Drives the farm field, the cook, the shop and the in-game menu through keys on a new game at
 * mission 50, and also calls the item list and crop growth directly. go() moves the party as a map
 * change does and waits until play settles, answer() gives a dialog six frames on each side of a
 * key, and text() joins a ScrollText's lines. The assertions read item counts, money, crop stage
 * and kind, and actor stats from the shared FarmScene.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.script.Interpreter;
import app.text.Dialog;
import app.text.Phone;
import app.text.ScrollText;

public class FarmJobsTest {
    private GameScreen game;
    private FarmScene world;

    @Before
    public void start() throws Exception {
        this.game = newGame();
        this.world = this.game.world;
    }

    // A new game played through its opening talk and the arrow-key guide, then at mission 50
    static GameScreen newGame() throws Exception {
        GameScreen game = Phone.newGame();
        Phone.settle(game);
        // Variable 7 holds the mission; below 50 the crops stop growing, as the test at mission 49
        // shows.
        Interpreter.vars[7] = 50;
        return game;
    }

    private int state() throws Exception {
        return Phone.state(this.game);
    }

    // Moves the party as the game does and plays until the map is loaded and no script or dialog runs
    static void go(GameScreen game, int map, int x, int y, int dir) throws Exception {
        game.changeMap(map, x, y, (byte) dir);
        Phone.frame();
        Phone.settle(game);
    }

    private void go(int map, int x, int y, int dir) throws Exception {
        go(this.game, map, x, y, dir);
    }

    // Lets a dialog open, presses a key in it and lets it close
    static void answer(int key) {
        Phone.frames(6);
        Phone.press(key);
        Phone.frames(6);
    }

    static String text(Object owner, String field) throws Exception {
        ScrollText text = (ScrollText) Phone.get(owner, field);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < text.lineCount; i++) {
            all.append(text.getLine(i));
        }
        return all.toString();
    }

    // The field cell at column 0, row 1 (crop 6); the leader swaps to the farming member there
    private Crop enterField() throws Exception {
        go(17, 348, 324, 3);
        assertEquals(1, this.world.leader());
        return this.world.crops[6];
    }

    @Test
    public void farmHarvestsTillsPlantsAndGrowsACrop() throws Exception {
        Crop crop = enterField();
        this.world.addItem(4, 1);
        // The first -5 harvests the standing crop (stage 0, one item 6 or 7 by its kind), the next
        // tills to stage 1, and the third, once answered, plants the seed: stage 2, kind 4, seed
        // used.
        Phone.press(-5);
        assertEquals(0, crop.stage);
        assertEquals(1, this.world.getItemCount(crop.kind == 4 ? 6 : 7));
        answer(-5);
        Phone.press(-5);
        Phone.frames(12);
        assertEquals(1, crop.stage);
        Phone.press(-5);
        answer(-5);
        assertEquals(2, crop.stage);
        assertEquals(4, crop.kind);
        assertEquals(0, this.world.getItemCount(4));
        // Two stages of 858 updates each take the crop from 2 to 4, and harvesting it adds a
        // second item 6.
        Phone.frames(2 * 858);
        assertEquals(4, crop.stage);
        Phone.press(-5);
        assertEquals(0, crop.stage);
        assertEquals(2, this.world.getItemCount(6));
    }

    @Test
    public void cookTurnsPairsOfCropsIntoTheDishTheRunningTotalEarns() throws Exception {
        this.world.addItem(6, 3);
        this.world.addItem(7, 2);
        // Each dish uses one item 6 and one item 7, so two are made and one item 6 is left; at a
        // total of 20 the dish is item 9, and the total rises by 2.
        this.world.dishesCooked = 20;
        go(15, 156, 112, 0);
        // Holding -1 for five frames walks up into the cook.
        Phone.hold(-1, 5);
        assertTrue(Dialog.isActive());
        answer(-6);
        assertEquals(1, this.world.getItemCount(6));
        assertEquals(0, this.world.getItemCount(7));
        assertEquals(2, this.world.getItemCount(9));
        assertEquals(22, this.world.dishesCooked);
    }

    // Town map 4: walks up into the shop keeper
    private void openShop() throws Exception {
        go(4, 324, 304, 0);
        Phone.hold(-1, 5);
        Phone.frames(8);
        assertEquals(10, state());
    }

    @Test
    public void shopSellsTheCountedItemsForTheirPrice() throws Exception {
        openShop();
        // Four -4 presses move the list to wheat seeds at 10 gold.
        for (int i = 0; i < 4; i++) {
            Phone.press(-4);
        }
        Phone.frame();
        String info = text(this.game, "infoText");
        assertTrue(info.startsWith("小麦种子：种在农场的田里") && info.endsWith("价格：10金币。"));
        Phone.press(-5);
        Phone.frames(6);
        // The count starts at 1, so two -4 presses make 3; buying spends 30 and leaves 70, and -7
        // returns to the map.
        Phone.press(-4);
        Phone.press(-4);
        answer(-5);
        assertEquals(70, this.world.money);
        assertEquals(3, this.world.getItemCount(4));
        answer(-5);
        Phone.press(-7);
        Phone.frames(8);
        assertEquals(2, state());
    }

    // The in-game menu, opened with the left soft key while exploring
    private void openMenu() throws Exception {
        go(3, 60, 140, 3);
        Phone.press(-6);
        Phone.frames(8);
        assertEquals(7, state());
    }

    @Test
    public void statusTabAllocatesCouragePointsAfterConfirming() throws Exception {
        Actor nobita = this.world.actors[0];
        nobita.statPoints = 3;
        int strength = nobita.strength;
        openMenu();
        // -5 opens the status tab, each -4 puts a point into strength, and -6 confirms: strength
        // rises by 2 and the points go from 3 to 1.
        Phone.press(-5);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-5);
        answer(-6);
        assertEquals(strength + 2, nobita.strength);
        assertEquals(1, nobita.statPoints);
    }

    @Test
    public void itemsTabRestoresTheChosenMembersHp() throws Exception {
        Actor nobita = this.world.actors[0];
        nobita.hp = 3;
        openMenu();
        // This key path uses item 8 on the hero: hp rises by 100, from 3 to 103, and the count
        // falls to 9.
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-5);
        answer(-5);
        assertEquals(103, nobita.hp);
        assertEquals(9, this.world.getItemCount(8));
    }

    @Test
    public void itemsStackUpToNinetyNineAndGoAtZero() {
        // Counts cap at 99 whatever is added, and removing all 99 drops item 8's entry, leaving
        // one entry in the list.
        this.world.addItem(8, 95);
        this.world.addItem(5, 150);
        assertEquals(99, this.world.getItemCount(8));
        assertEquals(99, this.world.getItemCount(5));
        this.world.removeItem(8, 99);
        assertEquals(0, this.world.getItemCount(8));
        assertEquals(1, this.world.items.size());
    }

    @Test
    public void cropsRipenInTwoStagesOfGrowthOnlyOnceTheFarmIsOpen() {
        Crop crop = this.world.crops[0];
        crop.setStage(2);
        // 857 updates leave stage 2 and the 858th moves it to 3; at mission 49, neither the stage
        // nor the growth counter moves.
        for (int i = 0; i < 857; i++) {
            this.world.updateCrops();
        }
        assertEquals(2, crop.stage);
        this.world.updateCrops();
        assertEquals(3, crop.stage);
        Interpreter.vars[7] = 49;
        for (int i = 0; i < 900; i++) {
            this.world.updateCrops();
        }
        assertEquals(3, crop.stage);
        assertEquals(0, crop.growth);
    }

    @Test
    public void theCooksDishDependsOnTheRunningTotal() {
        // The dish steps up at totals 20, 40 and 60, giving ids 8, 9, 10 and 11.
        int[] totals = {19, 20, 39, 40, 59, 60};
        int[] dishes = {8, 9, 9, 10, 10, 11};
        for (int i = 0; i < totals.length; i++) {
            this.world.dishesCooked = totals[i];
            assertEquals(dishes[i], this.world.cookedDish().id);
        }
    }

    @Test
    public void missingSeedsOrMaterialsAreReportedAndNothingChanges() throws Exception {
        Crop crop = enterField();
        // A tilled cell (stage 1) with no seed is refused and stays tilled; the cook with no crops
        // reports missing materials.
        crop.stage = 1;
        Phone.press(-5);
        answer(-5);
        assertEquals("种子不足！", text(Dialog.class, "textView"));
        assertEquals(1, crop.stage);
        go(15, 156, 112, 0);
        Phone.hold(-1, 5);
        assertEquals("材料不足。", text(Dialog.class, "textView"));
    }

    @Test
    public void shopRefusesWhatTheMoneyCannotBuyAndCapsTheCount() throws Exception {
        openShop();
        // Nine -4 presses reach an item the money cannot buy, which is refused; three more reach
        // item 0, where eight count presses stop at 5, the most the money buys, and the purse ends
        // empty.
        for (int i = 0; i < 9; i++) {
            Phone.press(-4);
        }
        Phone.press(-5);
        Phone.frames(6);
        assertEquals("金币不足。", text(Dialog.class, "textView"));
        answer(-5);
        for (int i = 0; i < 3; i++) {
            Phone.press(-4);
        }
        Phone.press(-5);
        Phone.frames(6);
        for (int i = 0; i < 8; i++) {
            Phone.press(-4);
        }
        answer(-5);
        assertEquals(0, this.world.money);
        assertEquals(5, this.world.getItemCount(0));
    }

    @Test
    public void walkingToTheFieldsLowerEdgeLeavesTheField() throws Exception {
        // Holding -2 walks down to y 432 and off the field, so the leader is member 0 again and -5
        // no longer opens a field dialog.
        go(17, 348, 404, 3);
        Phone.hold(-2, 12);
        assertEquals(432, this.world.actors[this.world.leader()].y);
        assertEquals(0, this.world.leader());
        Phone.press(-5);
        Phone.frames(3);
        assertFalse(Dialog.isActive());
    }
}
