/*
 * Loads the game's text blocks and image packs into static fields and opens or releases them
 * around screen changes. loadPart runs in stages: part 0 wraps the four help pages, part 1 reads
 * the story and mission texts unwrapped, and part 2 opens the cover pack. Each text stage opens
 * the "text" pack, reads its blocks through loadText and releases the pack again, so loadText only
 * works between openPack and closePack.
 */
package app.battle;

import java.io.IOException;

import app.core.res.ResourceSource;
import app.text.BitOps;
import app.text.ScrollText;

// The game's texts and image packs. Text blocks of the pack "text": 0..3 help pages, 4 credits,
// 5 story pages, 6 mission texts, 7 and up the script's dialogue tables.
public final class Strings {
    public static ResourceSource images;
    public static ResourceSource coverImages;
    public static ResourceSource assets;
    public static ResourceSource pack;
    public static ScrollText storyText;
    public static ScrollText controlsText;
    public static ScrollText itemsText;
    public static ScrollText aboutText;
    public static ScrollText storyPages;
    public static ScrollText missionTexts;
    public static String[] menuItems = {"开始游戏", "继续游戏", "更多游戏", "声音设置", "游戏帮助", "退出游戏"};
    public static String[] volumeLabels = {"音量：关", "音量：小", "音量：中", "音量：大"};
    public static String[] battleCommands = {"攻击", "百宝袋", "物品", "商店", "逃跑"};
    public static String[] characterNames = {"大雄", "哆啦A梦", "罗普"};
    public static String[] statHints = {"力量：提高攻击力", "智力：提高百宝袋道具的威力和SP", "体力：提高HP和防御力", "速度：更早行动"};
    public static String[] prompts = {"要睡觉休息吗？", "准备好了吗？"};
    public static String[] noticeTexts = {"获得了新的道具！", "任务更新了！", "小心！"};
    public static String[] mapNames = {"矿场入口", "矿场深处", "矿场大厅", "大雄家", "街道", "公园",
            "学校", "基地大门", "基地走廊", "荒野", "基地仓库", "基地控制室", "峡谷", "山丘", "空地",
            "罗普家", "基地顶层", "农场", "商店街", "小镇", "宇宙港", "小游戏", "星空", "基地外", "小巷", "河边"};

    public static void loadPart(int part) throws IOException {
        switch (part) {
            case 0:
                // Wrapped pages show visibleLines rows of the font; with a 16-px font that is 7 *
                // 16 = 112 px high.
                int pageHeight = TextLayout.visibleLines * BitOps.fontHeight;
                openPack();
                storyText = loadText(0, 116, pageHeight);
                controlsText = loadText(1, 116, pageHeight);
                itemsText = loadText(2, 116, pageHeight);
                aboutText = loadText(3, 116, pageHeight);
                closePack();
                return;
            case 1:
                openPack();
                storyPages = loadText(5, 0, 0);
                missionTexts = loadText(6, 0, 0);
                closePack();
                return;
            case 2:
                coverImages = new ResourceSource("cover", 1, 1);
                coverImages.open();
                return;
            default:
                return;
        }
    }

    // Block id of the text pack; wrapped to width x height when a width is given
    private static ScrollText loadText(int id, int width, int height) throws IOException {
        ScrollText text = new ScrollText();
        text.load(pack.openStream(id));
        // A width of 0 keeps the lines as stored, which part 1 uses for story and mission texts.
        if (width > 0) {
            text.wrapLines(width, height);
        }
        return text;
    }

    public static void openPack() throws IOException {
        // Each call builds a new source in pack, replacing the one from the previous stage.
        pack = new ResourceSource("text", 64, 64);
        pack.open();
    }

    public static void closePack() {
        pack.release();
    }

    // Title menu: the cover picture is shown again
    public static void prepareMenu() {
        // coverImages is set only by loadPart(2), so that stage must have run before this call.
        coverImages.getImage(0);
    }

    // Entering the game: the cover picture is no longer needed
    public static void prepareGame() {
        coverImages.release();
    }

    // Battle images
    public static void loadBattleImages() {
        try {
            // An IOException from open is printed and not rethrown, so callers go on as if the
            // battle images loaded.
            assets = new ResourceSource("battle", 38, 38);
            assets.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unloadBattleImages() {
        assets.release();
    }
}
