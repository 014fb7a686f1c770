/*
 * Plays the emulated game through key presses sent by Game, then checks the results in
 * GameScreen's statics, the profile and the record store. The tests run in name order against one
 * shared game, so each relies on the screen, level, hero position and profile left by the one
 * before. Run alone or reordered, they fail. Hero positions are map pixels, and a tile's centre is
 * its column or row times 16, plus 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, played in one run of the game as a player would: start, options, a profile,
 * the first level and its rules, the finish flow, exits and the pause menu. Each step starts where
 * the one before ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    private static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
        game = GameScreen.instance;
    }

    /**
     * Opens the record store only for this read and closes it in finally, even when the read
     * throws.
     */
    private static byte[] record(int id) throws Exception {
        GameBase.openStore();
        try {
            return GameBase.readBytes(id);
        } finally {
            GameBase.closeStore();
        }
    }

    private static int optionsRow() {
        // Finds where entry 2 sits in the menu actually shown, which differs when linkUrl is set.
        // This lets the DOWN and UP presses in t02 and t03 reach it in either layout.
        int[] rows = game.linkUrl != null ? GameData.mainMenuWithLink : GameData.mainMenu;
        int row = 0;
        while (rows[row] != 2)
            row++;
        return row;
    }

    private static void playing() throws Exception {
        Game.waitFor(() -> GameScreen.currentScreen == 130 && GameScreen.subState == 21);
        Thread.sleep(200);
    }

    private static Sprite firstOfKind(int kind) {
        for (int i = 0; i < GameScreen.sprites.size(); i++)
            if (((Sprite) GameScreen.sprites.elementAt(i)).kind == kind)
                return (Sprite) GameScreen.sprites.elementAt(i);
        return null;
    }

    private static void moveHero(int x, int y) throws Exception {
        // Places the hero directly, at height 0. The pause gives the game loop time to react to
        // whatever the hero now touches.
        GameScreen.hero.setPosition(x, y, 0);
        Thread.sleep(150);
    }

    @Test
    public void t01_firstRunShowsLanguagesThenSoundPromptThenMainMenu() throws Exception {
        Game.onScreen(1);
        assertEquals("English", game.languageNames[0]);
        Game.press(Game.FIRE);
        Game.onScreen(3);
        Game.press(Game.RIGHT_SOFT);
        Game.onScreen(2);
        // RIGHT_SOFT on screen 3 keeps sound mode 0, and byte 3 of record 2 is saved as 0.
        assertEquals(0, game.soundMode);
        assertEquals(0, record(2)[3]);
    }

    @Test
    public void t02_optionsToggleAndSwitchLanguageAndAreSavedOnBack() throws Exception {
        for (int i = 0; i < optionsRow(); i++)
            Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.onScreen(4);
        // These presses switch sound mode to 1, turn vibration off and change the language, as the
        // assertions that follow expect.
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.RIGHT);
        assertEquals(1, game.soundMode);
        assertFalse(game.vibrationOn);
        assertEquals("Optionen", game.texts[2]);
        Game.press(Game.RIGHT_SOFT);
        Game.onScreen(2);
        // Leaving options saves sound mode 1 in byte 3 of record 2, and the first byte of record 1
        // becomes 1 after the language change.
        assertEquals(1, record(2)[3]);
        assertEquals(1, record(1)[0]);
        assertEquals(0, record(3)[0]);
    }

    @Test
    public void t03_playWithoutProfileCreatesOneWithNameIconAndSetting() throws Exception {
        // The same number of UP presses goes back to row 0, which starts play and, with no profile
        // yet, leads to screen 107.
        for (int i = 0; i < optionsRow(); i++)
            Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.onScreen(107);
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE, Game.LEFT_SOFT);
        Game.onScreen(108);
        Game.press(Game.RIGHT, Game.FIRE);
        Game.onScreen(110);
        Game.press(Game.FIRE);
        Game.onScreen(100);
        PlayerData player = game.getPlayer();
        assertEquals("AB", player.name);
        assertEquals(1, player.icon);
        assertTrue(player.isSettingOn());
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(4)));
        assertEquals(0, saved.readByte());
        assertEquals(1, saved.readByte());
        assertEquals("AB", saved.readUTF());
    }

    @Test
    public void t04_firstLevelStartsWithItsIntroAndTheRewardOfNewPowers() throws Exception {
        Game.press(Game.FIRE);
        Game.onScreen(101);
        Game.press(Game.FIRE);
        Game.onScreen(116);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameScreen.currentScreen == 130 && GameScreen.subState == 24);
        assertEquals(0, GameScreen.currentLevel);
        // The reward of the first level raises maxPower from its default of 2 to 3.
        assertEquals(3, game.getPlayer().maxPower);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        playing();
        // The hero starts at the centre of column 1, row 2: 1 * 16 + 8 = 24 and 2 * 16 + 8 = 40.
        assertEquals(24, GameScreen.hero.posX);
        assertEquals(40, GameScreen.hero.posY);
    }

    @Test
    public void t05_wallsAndHigherGroundStopTheHero() throws Exception {
        Game.hold(Game.LEFT, 600);
        // Walking left from x 24 stops inside column 1, so column 0 blocks; facing 2 is left.
        assertTrue(GameScreen.hero.posX >= 16 && GameScreen.hero.posX < 24);
        assertTrue(GameScreen.hero.isFacing(2));
        moveHero(136, 56);
        Game.hold(Game.RIGHT, 600);
        // Column 9 starts at x 144. Walking right from 136, the hero stops before it and stays at
        // height 0.
        assertTrue(GameScreen.hero.posX > 136 && GameScreen.hero.posX < 144);
        assertEquals(0, GameScreen.hero.posZ);
    }

    @Test
    public void t06_touchingACoinOrTheKeyPicksItUp() throws Exception {
        int coins = game.getPlayer().coins;
        moveHero(136, 152);
        Game.waitFor(() -> game.getPlayer().coins == coins + 1);
        assertFalse(GameScreen.hero.hasKey);
        moveHero(72, 136);
        Game.waitFor(() -> GameScreen.hero.hasKey);
        assertEquals(1, game.getPlayer().keysFound[0]);
        // The key is recorded in keysFound[0] for level 0, and no sprite of kind 15 remains.
        assertEquals(null, firstOfKind(15));
    }

    @Test
    public void t07_aHazardCostsHealthThenALife() throws Exception {
        Sprite hazard = firstOfKind(3);
        moveHero(hazard.posX, hazard.posY);
        Game.waitFor(() -> GameScreen.hero.health == 4);
        // The first touch costs one of the 5 health points and pushes the hero at least 10 px away
        // from the hazard.
        assertTrue(Math.abs(GameScreen.hero.posX - hazard.posX) >= 10);
        GameScreen.hero.health = 1;
        Thread.sleep(1500);
        moveHero(hazard.posX, hazard.posY);
        // With health at 1, the next touch costs a life: lives go from 3 to 2, health refills to
        // 5, and the hero returns to the start.
        Game.waitFor(() -> game.getPlayer().lives == 2);
        assertEquals(5, GameScreen.hero.health);
        assertEquals(24, GameScreen.hero.posX);
        assertEquals(40, GameScreen.hero.posY);
        assertEquals(1, game.getPlayer().deaths);
    }

    @Test
    public void t08_keysOneAndThreeCycleThePowersThatTheRewardGave() throws Exception {
        // With maxPower at 3, the keys cycle between buttons 2 and 3 only. '3' steps up and wraps
        // to 2, and '1' steps down and wraps to 3.
        assertEquals(2, game.selectedButton);
        Game.press('3');
        assertEquals(3, game.selectedButton);
        Game.press('3');
        assertEquals(2, game.selectedButton);
        Game.press('1');
        assertEquals(3, game.selectedButton);
    }

    @Test
    public void t09_sniffTurnsTheHeroToTheNearestItem() throws Exception {
        moveHero(24, 40);
        game.selectedButton = 3;
        Game.press('5');
        assertTrue(GameScreen.hero.isFacing(3));
    }

    @Test
    public void t10_aThrownStoneRemovesTheHazardItMeets() throws Exception {
        Sprite hazard = firstOfKind(3);
        // A hazard past x 100 is approached from 40 px to its left, and any other from 40 px to
        // its right. The arrow press turns the hero toward it before button 4 throws.
        boolean fromLeft = hazard.posX > 100;
        moveHero(hazard.posX + (fromLeft ? -40 : 40), hazard.posY);
        Game.press(fromLeft ? Game.RIGHT : Game.LEFT);
        game.selectedButton = 4;
        Game.press('5');
        Game.waitFor(() -> firstOfKind(3) == null);
        Game.waitFor(() -> GameScreen.getSpriteCount(Sprite.TYPE_STONE) == 0);
    }

    @Test
    public void t11_jumpReachesGroundOneLevelHigher() throws Exception {
        // From x 137, facing right, button 5 carries the hero into column 9, at x 144 or more,
        // where the ground is one level higher.
        moveHero(137, 56);
        Game.press(Game.RIGHT);
        game.selectedButton = 5;
        Game.press('5');
        Game.waitFor(() -> GameScreen.hero.posZ == 1);
        assertTrue(GameScreen.hero.posX >= 144);
    }

    @Test
    public void t12_hashTransformsOnceThePowerIsLearned() throws Exception {
        Game.press('#');
        assertFalse(GameScreen.hero.isTransformed());
        // Transforming needs maxWorld above 0. The test sets it only for this check and then
        // restores 0, so that t13 can see finishing the level raise it to 1.
        game.getPlayer().maxWorld = 1;
        Game.press('#');
        assertTrue(GameScreen.hero.isTransformed());
        Game.press('#');
        assertFalse(GameScreen.hero.isTransformed());
        game.getPlayer().maxWorld = 0;
    }

    @Test
    public void t13_searchFindsTheHiddenItemWhichFinishesTheLevel() throws Exception {
        // The point x 168, y 120 is the centre of column 10, row 7, where item 1 is hidden; button
        // 2 is the search.
        moveHero(168, 120);
        Thread.sleep(300);
        assertEquals(0, game.getPlayer().itemsCollected[1]);
        game.selectedButton = 2;
        Game.press('5');
        // Finding the item leads through subState 24 and then 25 to screen 101, with world and
        // maxWorld now 1.
        Game.waitFor(() -> GameScreen.subState == 24);
        assertEquals(1, game.getPlayer().itemsCollected[1]);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameScreen.subState == 25);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        Game.onScreen(101);
        assertEquals(1, game.getPlayer().maxWorld);
        assertEquals(1, game.getPlayer().world);
    }

    @Test
    public void t14_anExitLeadsToTheOtherLevelBesideItsExit() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameScreen.currentScreen == 130 && GameScreen.subState == 24);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(5, game.getPlayer().maxPower);
        Thread.sleep(300);
        Game.press(Game.FIRE);
        playing();
        moveHero(72, 24);
        Game.waitFor(() -> GameScreen.currentScreen == 130 && GameScreen.currentLevel == 0);
        playing();
        // The exit at x 72, y 24 leads back to level 0. There the hero appears at 116, 47, and
        // levelFlags[1] is set.
        assertEquals(104 + 12, GameScreen.hero.posX);
        assertEquals(24 + 23, GameScreen.hero.posY);
        assertEquals(1, game.getPlayer().levelFlags[1]);
    }

    @Test
    public void t14b_aRewardRowOfMinusOneUnlocksTheLockedWorldWithItsMessage() throws Exception {
        int[] row = GameData.rewardTriggers[0];
        // World 5, level 1 is global level 22, so entering level 22 fires this row. Its reward of
        // -1 sets flag 8, which unlocks world 5 in PlayerData. The finally block restores the row
        // for the later tests.
        GameData.rewardTriggers[0] = new int[] { 5, 1, 0, -1 };
        try {
            assertFalse(game.getPlayer().hasFlag((byte) 8));
            game.enterLevel(22);
            Game.waitFor(() -> GameScreen.currentLevel == 22 && GameScreen.subState == 24);
            assertTrue(game.getPlayer().hasFlag((byte) 8));
        } finally {
            GameData.rewardTriggers[0] = row;
        }
        Thread.sleep(300);
        Game.press(Game.FIRE);
        playing();
    }

    @Test
    public void t15_hidingThePlayOpensThePauseMenuWhoseQuitGoesToLevelSelect() throws Exception {
        // Hiding the canvas pauses play into subState 22. UP and then FIRE pick the entry that
        // leads to subState 26, where LEFT_SOFT returns to screen 101.
        game.hideNotify();
        Game.waitFor(() -> GameScreen.subState == 22);
        Thread.sleep(300);
        Game.press(Game.UP, Game.FIRE);
        Game.waitFor(() -> GameScreen.subState == 26);
        Thread.sleep(300);
        Game.press(Game.LEFT_SOFT);
        Game.onScreen(101);
        // t16 expects to start from the main menu.
        Game.mainMenu();
    }

    @Test
    public void t16_exitWithYesEndsTheGame() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.onScreen(98);
        Game.press(Game.LEFT_SOFT);
        // exitRequested is the same flag that GameMidlet.destroyApp sets.
        Game.waitFor(() -> GameScreen.exitRequested == 1);
    }
}
