/**
 * The game's static tables: menus, worlds and levels, messages, rewards, powers and animation ids.
 * Menu entries are keys into GameBase.texts and also the action ids the menus switch on.
 */
public class GameData {
    /** Play, options, help, credits. */
    public static final int[] mainMenu = { 0, 2, 3, 4 };
    /** Play, info (with its link), options, help, credits. */
    public static final int[] mainMenuWithLink = { 0, 1, 2, 3, 4 };
    /** Sound, vibration, language. */
    public static final int[] optionsMenu = { 12, 13, 15 };
    /** Play, powers, book, trophies, profiles. */
    public static final int[] gameMenu = { 28, 29, 30, 31, 98 };
    /** Resume, sound, vibration, power info, quit level. */
    public static final int[] pauseMenu = { 26, 12, 13, 95, 27 };
    /** Names of powers 0 to 5. */
    public static final int[] powerMenu = { 76, 77, 78, 79, 80, 81 };
    /** Trophies, secrets. */
    public static final int[] trophyMenu = { 5, 6 };
    /** Play as, the setting, delete. */
    public static final int[] profileMenu = { 82, 40, 34 };

    /** World 0 is the first level's lesson; worlds 2 to 4 are closed in this build. */
    public static final int[] levelsPerWorld = { 1, 6, 5, 5, 5, 3 };
    /**
     * Indexed by world, like levelsPerWorld and worldMapNames. The six worlds hold 1+6+5+5+5+3 =
     * 25 levels, one per entry of levelNameKeys, so world 2's first level is absolute level 7.
     */
    public static final int[] worldNameKeys = { 70, 71, 72, 73, 74, 75 };
    /** Tileset "/" + name + ".png" of each world. */
    public static final String[] worldMapNames = { "beach", "jungle", "river", "cave", "temple", "volcano" };
    /** Per absolute level. */
    public static final int[] levelNameKeys = { 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67,
            68, 69 };
    /** Items placed in each level, as /mb.bin lists them. */
    public static final int[] levelItemCounts = { 2, 3, 2, 3, 2, 3, 2, 5, 5, 5, 4, 4, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 3, 2, 3 };
    /** Items to collect before a level can be finished: all but one. */
    public static final int[] levelRequiredItems = { 1, 2, 1, 2, 1, 2, 1, 4, 4, 4, 3, 3, 4, 4, 4, 4, 3, 4, 4, 4, 4, 3, 2, 1, 2 };

    /**
     * Message rows {style, table, index}: style 0 <PRO>, 1 <NAT>, 2 <SPE>; table 0 story texts, 1
     * tips. Rows 0-10 are the story points, rows 11-13 the hints.
     */
    public static final int[][] messages = { { 0, 0, 0 }, { 0, 0, 1 }, { 1, 0, 2 }, { 2, 0, 3 }, { 2, 0, 4 }, { 2, 0, 5 }, { 2, 0, 6 },
            { 2, 0, 7 }, { 1, 0, 8 }, { 1, 0, 9 }, { 0, 0, 10 }, { 1, 1, 0 }, { 1, 1, 1 }, { 1, 1, 2 } };
    /**
     * These are row numbers in messages. Rows 11 to 13 are tips 0 to 2.
     */
    public static final int[] hintMessages = { 11, 12, 13 };

    /**
     * Rows {world, level + 1, reward text, power}: entering the level raises the highest button to
     * power; buttons 2 and 3 come with the first level, 4 and 5 with the jungle.
     */
    public static final int[][] rewardTriggers = { { 0, 1, 0, 3 }, { 1, 1, 1, 5 } };
    /** {world, level} from which each power counts as learned. */
    public static final int[][] powerUnlockLevels = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 } };
    /**
     * One entry per power, in the same order as powerMenu.
     */
    public static final int[] powerDescriptionKeys = { 105, 106, 107, 108, 109, 110 };

    /** Animation ids: the sheet "/anim/" + id + ".png". */
    public static final int menuCharacterAnimId = 8;
    /**
     * Sheet /anim/9.png.
     */
    public static final int trophyAnimId = 9;
    /**
     * Sheet /anim/19.png.
     */
    public static final int toggleAnimId = 19;
    /** Each trophy picture inside its 26 px frame. */
    public static final int[][] trophyAnimOffsets = { { 5, 5 }, { 5, 5 }, { 5, 5 }, { 5, 5 }, { 5, 5 }, { 5, 5 }, { 5, 5 }, { 5, 5 },
            { 5, 5 }, { 5, 5 } };
}
