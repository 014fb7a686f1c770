/*
 * Loads fonts and language tables once for the class, then checks text layout and language
 * content. wrapText splits at spaces and at '|' within a pixel width, clipText shortens a too long
 * title with "..", and StringFormatter.replace substitutes every occurrence. For each of the two
 * languages, every text index that the screens and the GameData tables use must be present and
 * non-empty. The last tests check the item and book texts of open levels, and that the English and
 * German files hold the same tables with the same sizes and gaps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    /** The texts indexes that GameScreen names itself. */
    private static final int[] SCREEN_TEXTS = { 0, 1, 2, 3, 4, 8, 12, 13, 15, 16, 17, 18, 21, 25, 26, 27, 29, 30, 31, 32, 33, 34, 35,
            40, 41, 42, 44, 82, 83, 84, 86, 87, 89, 90, 91, 92, 93, 94, 95, 97, 98, 99, 100, 101, 102, 103, 104 };
    /**
     * Indexes into text.labels, checked the same way in every language.
     */
    private static final int[] SCREEN_LABELS = { 0, 1, 2, 5, 6, 9, 10, 11, 13, 15, 16 };
    private static TestCanvas text;

    @BeforeClass
    public static void setUp() throws Exception {
        Game.start();
        text = new TestCanvas();
        text.loadFonts();
        text.loadLanguages();
    }

    @Test
    public void wrapKeepsLinesInsideTheWidthAndBreaksAtBars() {
        String words = "the monkey walks along the beach and finds a golden banana";
        // Every line must fit in 60 pixels, and joining the lines with single spaces must give
        // back the sentence, so wrapping drops only the spaces it breaks at.
        String[] lines = text.wrapText(60, words);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(text.stringWidth(lines[i]) <= 60);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(words, joined.toString());
        // '|' forces a break, two bars give an empty line between, and a word wider than the width
        // stays whole on one line.
        assertArrayEquals(new String[] { "a", "b" }, text.wrapText(100, "a|b"));
        assertArrayEquals(new String[] { "a", "", "b" }, text.wrapText(100, "a||b"));
        assertArrayEquals(new String[] { "crocodiles" }, text.wrapText(5, "crocodiles"));
    }

    @Test
    public void titlesAreClippedToTheirWidth() {
        TextFont font = text.fonts[1];
        // The clipped title must end in ".." and fit 60 pixels measured with the font's own font,
        // while "Book" fits and comes back unchanged.
        String clipped = font.clipText("A title far too long for the bar", 60);
        assertTrue(clipped.endsWith("..") && font.font.stringWidth(clipped) <= 60);
        assertEquals("Book", font.clipText("Book", 60));
    }

    @Test
    public void replaceChangesEveryOccurrence() {
        assertEquals("Beach and Beach!", StringFormatter.replace("$W", "Beach", "$W and $W!"));
    }

    private static void assertFilled(String[] table, int index) {
        // The index in each message names the failing entry.
        assertNotNull("entry " + index, table[index]);
        assertTrue("entry " + index, table[index].length() > 0);
    }

    @Test
    public void everyLanguageFillsEveryEntryTheScreensShow() {
        // Exactly two languages are expected, and each is switched to in turn before its tables
        // are checked.
        assertEquals(2, text.languageCount);
        for (int language = 0; language < text.languageCount; language++) {
            text.setLanguage(language);
            int[][] keys = { SCREEN_TEXTS, GameData.mainMenuWithLink, GameData.optionsMenu, GameData.gameMenu, GameData.pauseMenu,
                    GameData.powerMenu, GameData.trophyMenu, GameData.profileMenu, GameData.levelNameKeys, GameData.worldNameKeys,
                    GameData.powerDescriptionKeys };
            for (int i = 0; i < keys.length; i++)
                for (int j = 0; j < keys[i].length; j++)
                    assertFilled(text.texts, keys[i][j]);
            for (int i = 0; i < SCREEN_LABELS.length; i++)
                assertFilled(text.labels, SCREEN_LABELS[i]);
            for (int i = 0; i < GameData.messages.length; i++)
                assertFilled(GameData.messages[i][1] == 0 ? text.storyTexts : text.tipTexts, GameData.messages[i][2]);
            assertFilled(text.storyTexts, 11);
            assertFilled(text.storyTexts, 12);
            // Column 2 of each reward trigger indexes rewardTexts.
            for (int i = 0; i < GameData.rewardTriggers.length; i++)
                assertFilled(text.rewardTexts, GameData.rewardTriggers[i][2]);
            // At least four help entries are expected, matched one to one by helpTopics.
            assertTrue(text.helpText.length >= 4);
            assertEquals(text.helpText.length, text.helpTopics.length);
            for (int i = 0; i < text.creditsText.length; i++)
                assertFilled(text.creditsText, i);
            assertNotNull(text.infoText);
            assertNotNull(text.demoText);
            // There are six power names, one trophy title per PlayerData.trophyIds entry and one
            // secret description per secretIds entry.
            assertEquals(6, text.powerNames.length);
            assertEquals(PlayerData.trophyIds.length, text.trophyTitles.length);
            assertEquals(PlayerData.secretIds.length, text.secretDescriptions.length);
            assertTrue(text.secretDescriptions[4].length > 0);
        }
    }

    /** Items of the playable levels each have a title and a body, which the book shows wrapped. */
    @Test
    public void everyCollectableItemHasItsTextAndBookEntry() throws Exception {
        // Only language 0 is checked here.
        text.setLanguage(0);
        BinaryMapData data = new BinaryMapData("/mb.bin");
        for (int level = 0; level < GameData.levelNameKeys.length; level++) {
            // Levels that DataTest.isClosed reports are skipped.
            if (DataTest.isClosed(level))
                continue;
            byte[] items = data.levelItems(level, null);
            for (int i = 0; i < items.length; i++) {
                // itemTexts holds two entries per item, and entry 2 * id + 1 is checked, so item 5
                // needs entry 11.
                assertFilled(text.itemTexts, 2 * items[i] + 1);
                assertTrue(text.bookTitles[items[i]].length > 0 && text.bookDescriptions[items[i]].length > 0);
            }
        }
    }

    @Test
    public void bothLanguageFilesHoldTheSameEntries() {
        // readTables maps each table name to a Vector of entries. Both files must name the same
        // tables.
        Hashtable english = GameBase.readTables("/lang/en.txt");
        Hashtable german = GameBase.readTables("/lang/de.txt");
        assertEquals(english.keySet(), german.keySet());
        for (Enumeration e = english.keys(); e.hasMoreElements();) {
            Object table = e.nextElement();
            Vector a = (Vector) english.get(table);
            Vector b = (Vector) german.get(table);
            // Sizes must match, and an entry null in one language must be null at the same index
            // in the other.
            assertEquals(table.toString(), a.size(), b.size());
            for (int i = 0; i < a.size(); i++)
                assertEquals(table + " " + i, a.elementAt(i) == null, b.elementAt(i) == null);
        }
    }
}
