import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under GameScreen: frame and keys, the record store and settings, sound, images and
 * packs, fonts, text layout and the language files.
 */
public abstract class GameBase extends Canvas {
    /** Set by GameMidlet before the screen is made: links, quit, properties and vibration. */
    static MIDlet midlet;
    /**
     * The same name is checked by isFirstRun, so renaming it makes every install look new.
     */
    private static final String STORE_NAME = "game";
    private static RecordStore store;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int HIGHLIGHT_COLOR = 0xFFD040;
    private static final int SOFTKEY_BAR_COLOR = 0x1E3246;
    /** Text width of book, trophy and secret entries, beside their 30 px icon. */
    private static final int ENTRY_WIDTH = 70;

    protected static int screenWidth;
    protected static int screenHeight;
    protected int contentHeight;
    protected boolean smallScreen;
    protected int frameCount;
    protected int backgroundColor = 0xFFFFFF;
    protected Graphics bufferGraphics;
    protected Image splashLogo;
    /**
     * Off-screen frame. paint shows it whole, so a frame never appears half drawn.
     */
    private Image buffer;
    private boolean gameLayout;
    private boolean visible;

    protected boolean firstRun;
    protected int languageCount;
    protected int languageIndex;
    protected int soundMode = 1;
    protected boolean vibrationOn = true;
    protected MusicPlayer soundPlayer;
    protected int currentTrack = GameScreen.TRACK_TITLE;
    protected String linkUrl;
    protected String demoUrl;
    /** This build is the trial; nothing turns it off. */
    protected boolean trialMode = true;
    protected boolean unlockAll = false;
    protected boolean[] debugKeys = new boolean[8];

    protected TextFont[] fonts;
    protected int fontIndex;
    private boolean highlight;
    private String leftSoftkey;
    private String rightSoftkey;
    private Vector clips = new Vector();

    protected String[] texts;
    protected String[] labels;
    protected String[] storyTexts;
    protected String[] tipTexts;
    protected String[] rewardTexts;
    protected String[] itemTexts;
    protected String[] helpText;
    protected String[] helpTopics;
    protected String[] helpSection;
    protected String[] creditsText;
    protected String[] displayedText;
    protected String infoText;
    protected String demoText;
    protected String[] languageNames;
    private String[] languageCodes;
    protected String[] powerNames;
    protected String[][] bookTitles;
    protected String[][] bookDescriptions;
    protected String[][] trophyTitles;
    protected String[][] trophyDescriptions;
    protected String[][] secretTitles;
    protected String[][] secretDescriptions;
    protected int textRow;

    /**
     * The menu and cutscene images are static, so they outlive any one screen instance.
     */
    protected static Image[] menuImages = new Image[40];
    protected Image[] gameImages = new Image[14];
    protected static Image[] cutsceneImages = new Image[20];
    protected Image[] iconImages = new Image[13];
    protected Image[] bookImages = new Image[5];

    /** Game key numbers: 0-9 digits, 10 '*', 11 '#', 12-15 up, down, left, right, 16 fire, 17/18 soft keys. */
    private boolean[] keyPending = new boolean[19];
    /**
     * Presses latched for the current frame only; pollInput refills them.
     */
    private boolean[] keyHits = new boolean[19];
    /**
     * Set from the frame of a press until the key is released.
     */
    private boolean[] keyDowns = new boolean[19];
    /**
     * The physical key state, written by the key event callbacks.
     */
    private boolean[] keyHelds = new boolean[19];

    /**
     * midlet must be set before construction, or both URLs stay null.
     */
    protected GameBase() {
        if (midlet != null) {
            linkUrl = midlet.getAppProperty("Link-URL");
            demoUrl = midlet.getAppProperty("Demo-URL");
        }
    }

    /** Draws one frame of the current screen; GameScreen implements it. */
    public abstract void render(Graphics g);

    // ---------------------------------------------------------------- frame

    /**
     * Brings the frame to the display: paint draws it into the buffer and shows the buffer. The
     * buffer follows the canvas size.
     */
    protected void refresh() {
        // When the canvas size changes, for example on a switch to full screen, the buffer and its
        // Graphics are replaced together.
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();
        }
        repaint();
        // This blocks until paint has run, so the frame is on screen before the loop continues.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        // Before the first refresh there is no buffer and nothing is drawn.
        if (buffer == null)
            return;
        try {
            // An exception while drawing is dropped, and whatever already reached the buffer is
            // still shown.
            render(bufferGraphics);
            if (GameScreen.isInMenuState())
                drawSoftkeys(bufferGraphics);
        } catch (Exception e) {
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Small screens: play uses the whole screen, no softkey labels. */
    protected void setGameLayout() {
        gameLayout = true;
    }

    /** Small screens: menus draw their softkey labels without the bar. */
    protected void setMenuLayout() {
        gameLayout = false;
    }

    protected void showNotify() {
        visible = true;
    }

    /** Called by GameScreen.hideNotify: the music stops and held keys are dropped. */
    protected void onHide() {
        visible = false;
        stopSound();
        // This is locked against keyPressed so that a press arriving now cannot leave a key marked
        // held.
        synchronized (this) {
            for (int i = 0; i < keyHelds.length; i++)
                keyHelds[i] = false;
        }
        // Pending presses are dropped too, so nothing pressed before the hide fires after it.
        clearKeys();
    }

    protected int currentVisibility() {
        return visible ? 1 : 0;
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key < 0)
            return;
        synchronized (this) {
            keyPending[key] = true;
            keyHelds[key] = true;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0)
            keyHelds[key] = false;
    }

    /**
     * Device key code to game key number, or -1. Digits, '*' and '#' come first, so a keypad digit
     * never reads as a direction.
     */
    protected int gameKey(int keyCode) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM7 maps to 7.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR)
            return 10;
        if (keyCode == KEY_POUND)
            return 11;
        // Codes -6 and -7 are read as the left and right soft keys, before game actions are tried.
        if (keyCode == -6)
            return 17;
        if (keyCode == -7)
            return 18;
        int action = 0;
        // For a code with no game action this call may throw. action then stays 0, which matches
        // no case, so the key maps to -1.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP:
            return 12;
        case DOWN:
            return 13;
        case LEFT:
            return 14;
        case RIGHT:
            return 15;
        case FIRE:
            return 16;
        default:
            return -1;
        }
    }

    /**
     * Latches the presses received since the last frame. A press released before this frame still
     * counts once; keyDown stays set while the key is held.
     */
    protected synchronized void pollInput() {
        for (int i = 0; i < keyHits.length; i++) {
            keyHits[i] = keyPending[i];
            keyPending[i] = false;
            // A key pressed and released between two frames gives one frame with hit and down set.
            // On the next frame down becomes false || (true && false) = false. A held key keeps
            // down set.
            keyDowns[i] = keyHits[i] || keyDowns[i] && keyHelds[i];
        }
    }

    /**
     * keyHelds is left alone, so a key still held reports held after a clear.
     */
    protected synchronized void clearKeys() {
        for (int i = 0; i < keyHits.length; i++) {
            keyPending[i] = false;
            keyHits[i] = false;
            keyDowns[i] = false;
        }
    }

    protected boolean keyHit(int key) {
        return keyHits[key];
    }

    protected boolean keyDown(int key) {
        return keyDowns[key];
    }

    protected boolean keyHeld(int key) {
        return keyHelds[key];
    }

    protected boolean isUpPressed() {
        // Keypad 2, 8, 4, 6 and 5 act as up, down, left, right and fire.
        return keyHits[12] || keyHits[2];
    }

    protected boolean isDownPressed() {
        return keyHits[13] || keyHits[8];
    }

    protected boolean isLeftPressed() {
        return keyHits[14] || keyHits[4];
    }

    protected boolean isRightPressed() {
        return keyHits[15] || keyHits[6];
    }

    protected boolean isFirePressed() {
        return keyHits[16] || keyHits[5];
    }

    protected boolean isLeftSoftPressed() {
        return keyHits[17];
    }

    protected boolean isRightSoftPressed() {
        return keyHits[18];
    }

    protected boolean isUpHeld() {
        return keyHelds[12] || keyHelds[2];
    }

    protected boolean isDownHeld() {
        return keyHelds[13] || keyHelds[8];
    }

    protected boolean isLeftHeld() {
        return keyHelds[14] || keyHelds[4];
    }

    protected boolean isRightHeld() {
        return keyHelds[15] || keyHelds[6];
    }

    // ---------------------------------------------------------------- softkeys

    protected void setSoftkeys(String left, String right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    /** The labels in a 16 px bar at the bottom; small screens get no bar. */
    protected void drawSoftkeys(Graphics g) {
        if (smallScreen && gameLayout)
            return;
        // The clip is reset to the full screen so that a clip left over from render cannot cut off
        // the labels.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!smallScreen) {
            g.setColor(SOFTKEY_BAR_COLOR);
            g.fillRect(0, screenHeight - 16, screenWidth, 16);
        }
        setFont(0);
        setHighlight(0);
        // With BOTTOM, drawStringAt lifts the text by the font height, so its bottom lands on the
        // last pixel row.
        drawStringAt(g, leftSoftkey, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawStringAt(g, rightSoftkey, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // ---------------------------------------------------------------- record store

    /** True when the game's record store does not exist yet. */
    protected boolean isFirstRun() {
        // This may return null when no stores exist.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (STORE_NAME.equals(names[i]))
                return false;
        return true;
    }

    protected static void openStore() throws Exception {
        // The store opens once; later calls reuse the open store until closeStore.
        if (store == null)
            store = RecordStore.openRecordStore(STORE_NAME, true);
    }

    /** Closes the store if it is open; never throws. */
    protected static void closeStore() {
        if (store == null)
            return;
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    /** Makes records 1 to count, each four zero bytes, so every read by record id finds data. */
    protected void initRecords(int count) throws Exception {
        // The store must be open. In a new store ids start at 1, so count additions give ids 1 to
        // count.
        for (int i = 0; i < count; i++)
            store.addRecord(new byte[4], 0, 4);
    }

    protected static int readInt(int record) throws Exception {
        // The record must hold at least four bytes, most significant first, as writeInt stores
        // them.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(record))).readInt();
    }

    protected boolean readBoolean(int record) throws Exception {
        // Only the first byte is read, so any nonzero byte reads as true.
        return store.getRecord(record)[0] != 0;
    }

    protected byte readByte(int record) throws Exception {
        return store.getRecord(record)[0];
    }

    protected static byte[] readBytes(int record) throws Exception {
        return store.getRecord(record);
    }

    /** Writes an int; when the store is closed it is opened for this write and closed again. */
    protected static void writeInt(int record, int value) throws Exception {
        // The call remembers whether the store was closed, so that it closes only a store it
        // opened itself.
        boolean opened = store == null;
        openStore();
        try {
            // The bytes are stored most significant first, the order DataInputStream.readInt
            // expects. For example, 258 becomes 0, 0, 1, 2.
            writeBytes(record, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
        } finally {
            if (opened)
                closeStore();
        }
    }

    protected void writeBoolean(int record, boolean value) throws Exception {
        writeBytes(record, new byte[] { (byte) (value ? 1 : 0) });
    }

    protected static void writeBytes(int record, byte[] data) throws Exception {
        // The store must be open and the record must already exist. setRecord does not create
        // records.
        store.setRecord(record, data, 0, data.length);
    }

    /** Records 1 (language), 2 (sound) and 3 (vibration). */
    protected void saveSettings() {
        try {
            openStore();
            // The language index is kept as one byte and read back with readByte.
            writeBytes(1, new byte[] { (byte) languageIndex });
            // Because the store is already open, writeInt leaves it open.
            writeInt(2, soundMode);
            writeBoolean(3, vibrationOn);
        } catch (Exception e) {
        }
        // The store is closed even when a write failed.
        closeStore();
    }

    // ---------------------------------------------------------------- sound, vibration, app

    /** From the options menu the menu music follows the setting; from the pause menu it does not. */
    protected void toggleSound(boolean fromMenu) {
        // Any value other than 0 becomes 0, so soundMode only ever flips between 0 and 1.
        soundMode = soundMode == 0 ? 1 : 0;
        if (!fromMenu)
            return;
        if (soundMode == 0)
            stopSound();
        else
            soundPlayer.play(currentTrack);
    }

    protected void toggleVibration(boolean fromMenu) {
        vibrationOn = !vibrationOn;
        // The device vibrates only when vibration is switched on.
        if (vibrationOn && midlet != null)
            Display.getDisplay(midlet).vibrate(200);
    }

    protected void stopSound() {
        if (soundPlayer != null)
            soundPlayer.stop();
    }

    protected void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /** Ends the game loop and the MIDlet. */
    protected void quitApp() {
        stopSound();
        // The flag is set before notifyDestroyed so that the game loop ends.
        GameScreen.exitRequested = 1;
        if (midlet != null)
            midlet.notifyDestroyed();
    }

    /** -1 shows the demo screen, 0 goes on to the main menu. */
    protected int checkDemoStatus() {
        return trialMode ? -1 : 0;
    }

    // ---------------------------------------------------------------- images

    protected Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A pack is a plain sequence of images, each an int length and that many PNG bytes. Slots that
     * already hold an image are skipped unless reload is set.
     */
    protected void loadImages(Image[] images, String pack, boolean reload) {
        DataInputStream in = null;
        try {
            in = openStream(pack);
            for (int i = 0; i < images.length; i++) {
                // A skipped image still has its length read, which keeps the stream on the next
                // image. A failure part way leaves the remaining slots as they were.
                if (reload || images[i] == null)
                    images[i] = readImage(in);
                else
                    in.skipBytes(in.readInt());
            }
        } catch (Exception e) {
        }
        closeStream(in);
    }

    /** Loads image index of the pack when its slot is empty. */
    protected void ensureImage(Image[] images, int index, String pack) {
        if (images[index] != null)
            return;
        DataInputStream in = null;
        try {
            in = openStream(pack);
            // Reaching image index means reading every earlier length, so the cost grows with
            // index.
            for (int i = 0; i < index; i++)
                in.skipBytes(in.readInt());
            images[index] = readImage(in);
        } catch (Exception e) {
        }
        closeStream(in);
    }

    protected void releaseImage(Image[] images, int index) {
        images[index] = null;
    }

    protected void releaseImages(Image[] images) {
        for (int i = 0; i < images.length; i++)
            images[i] = null;
    }

    protected DataInputStream openStream(String path) throws IOException {
        InputStream in = GameBase.class.getResourceAsStream(path);
        // A missing resource becomes an IOException, which callers already catch.
        if (in == null)
            throw new IOException(path);
        return new DataInputStream(in);
    }

    protected Image readImage(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    protected void closeStream(DataInputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
    }

    protected void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    protected void pushClip(Graphics g) {
        // Every pushClip needs a matching popClip, which restores the clip in reverse order. A pop
        // on an empty stack throws.
        clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    }

    protected void popClip(Graphics g) {
        int[] clip = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    protected void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    // ---------------------------------------------------------------- fonts and text

    protected void setFont(int index) {
        fontIndex = index;
    }

    protected void setHighlight(int on) {
        highlight = on != 0;
    }

    protected int stringWidth(String s) {
        return fonts[fontIndex].font.stringWidth(s);
    }

    protected int lineHeight() {
        // One pixel of spacing between lines.
        return fonts[fontIndex].font.getHeight() + 1;
    }

    protected int fontHeight() {
        return fonts[fontIndex].font.getHeight();
    }

    /**
     * Word wrap in the current font. '|' breaks a line, so "||" leaves an empty one. A word wider
     * than width keeps a line of its own.
     */
    protected String[] wrapText(int width, String text) {
        Vector lines = new Vector();
        // Empty text gives one empty line, and "a||b" gives "a", "", "b".
        int start = 0;
        while (true) {
            int end = text.indexOf('|', start);
            String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
            String line = "";
            int i = 0;
            while (i < paragraph.length()) {
                int space = paragraph.indexOf(' ', i);
                if (space < 0)
                    space = paragraph.length();
                String word = paragraph.substring(i, space);
                String longer = line.length() == 0 ? word : line + " " + word;
                // An empty line always takes the word, however wide, so the loop always moves
                // forward.
                if (line.length() > 0 && stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else
                    line = longer;
                // The separating space is skipped. At the end of a paragraph, i goes past its
                // length and the loop ends.
                i = space + 1;
            }
            lines.addElement(line);
            if (end < 0)
                break;
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws with the current font and highlight. LEFT wins over HCENTER, and VCENTER is allowed,
     * which Graphics.drawString refuses.
     */
    protected void drawStringAt(Graphics g, String s, int x, int y, int anchor) {
        if (s == null)
            return;
        Font font = fonts[fontIndex].font;
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.RIGHT) != 0)
                x -= font.stringWidth(s);
            else if ((anchor & Graphics.HCENTER) != 0)
                x -= font.stringWidth(s) / 2;
        }
        // BOTTOM wins over VCENTER. Any other vertical anchor, BASELINE included, is drawn as TOP.
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= font.getHeight();
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= font.getHeight() / 2;
        g.setFont(font);
        g.setColor(highlight ? HIGHLIGHT_COLOR : TEXT_COLOR);
        // The position is already converted above, so drawString always gets TOP | LEFT.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void drawText(Graphics g, String s, int x, int y) {
        drawStringAt(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** What does not change with the language: the body font (0) and the title font (1). */
    protected void loadFonts() {
        fonts = new TextFont[] { new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
                new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)) };
    }

    /** Reads /lang/languages.txt: one line per language, its file code, '=' and its own name. */
    protected void loadLanguages() {
        String[] lines = readLines("/lang/languages.txt");
        languageCount = lines.length;
        languageCodes = new String[languageCount];
        languageNames = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            int split = lines[i].indexOf('=');
            // Every line needs an '=', otherwise substring(0, -1) throws.
            languageCodes[i] = lines[i].substring(0, split);
            languageNames[i] = lines[i].substring(split + 1);
        }
    }

    /**
     * Fills every text table from the language's file, wraps the book, trophy and secret entries,
     * drops the cached help layout and stores the choice.
     */
    protected void setLanguage(int index) {
        Hashtable tables = readTables("/lang/" + languageCodes[index] + ".txt");
        texts = table(tables, "texts");
        labels = table(tables, "labels");
        storyTexts = table(tables, "story");
        tipTexts = table(tables, "tips");
        rewardTexts = table(tables, "rewards");
        itemTexts = table(tables, "items");
        helpText = table(tables, "help");
        helpTopics = table(tables, "topics");
        creditsText = table(tables, "credits");
        // The info and demo sections must exist, because [0] of an empty table throws.
        infoText = table(tables, "info")[0];
        demoText = table(tables, "demo")[0];
        // This relies on texts being filled just above.
        powerNames = new String[GameData.powerMenu.length];
        for (int i = 0; i < powerNames.length; i++)
            powerNames[i] = texts[GameData.powerMenu[i]];
        // wrapText measures in the current font, so the body font is chosen before any entry is
        // wrapped.
        setFont(0);
        // A book entry is the item's pickup text: its title and its body.
        bookTitles = new String[BinaryMapData.itemCount()][];
        bookDescriptions = new String[bookTitles.length][];
        for (int i = 0; i < bookTitles.length; i++) {
            // Item i uses entries 2i and 2i + 1, so item 3 uses 6 and 7. Items beyond the table
            // get no lines.
            boolean known = 2 * i + 1 < itemTexts.length;
            bookTitles[i] = known ? wrapText(ENTRY_WIDTH, itemTexts[2 * i]) : new String[0];
            bookDescriptions[i] = known ? wrapText(ENTRY_WIDTH, itemTexts[2 * i + 1]) : new String[0];
        }
        String[] trophies = table(tables, "trophies");
        trophyTitles = wrapEntries(trophies, PlayerData.trophyIds, 0);
        trophyDescriptions = wrapEntries(trophies, PlayerData.trophyIds, 1);
        secretTitles = wrapEntries(trophies, PlayerData.secretIds, 0);
        secretDescriptions = wrapEntries(trophies, PlayerData.secretIds, 1);
        // Clearing this makes the help topics wrap again in the new language.
        GameScreen.helpTopicLines = null;
        languageIndex = index;
        saveSettings();
    }

    /** The trophy section holds a title and a description per trophy id. */
    private String[][] wrapEntries(String[] pairs, int[] ids, int part) {
        String[][] entries = new String[ids.length][];
        for (int i = 0; i < ids.length; i++)
            entries[i] = wrapText(ENTRY_WIDTH, pairs[2 * ids[i] + part]);
        return entries;
    }

    private static String[] table(Hashtable tables, String name) {
        Vector rows = (Vector) tables.get(name);
        // A section missing from the file gives an empty table, not null.
        String[] table = new String[rows == null ? 0 : rows.size()];
        if (rows != null)
            rows.copyInto(table);
        return table;
    }

    /**
     * A language file: "[name]" starts a table, "N=text" sets entry N of it. Entries not given
     * stay null.
     */
    static Hashtable readTables(String path) {
        String[] lines = readLines(path);
        Hashtable tables = new Hashtable();
        Vector rows = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("[")) {
                rows = new Vector();
                // The name is what lies between '[' and ']'; a header without ']' throws.
                tables.put(line.substring(1, line.indexOf(']')), rows);
                continue;
            }
            int split = line.indexOf('=');
            // An entry line before any "[name]" header finds rows null and throws.
            int row = Integer.parseInt(line.substring(0, split));
            // setSize pads with nulls, so entries may come in any order and with gaps.
            if (rows.size() <= row)
                rows.setSize(row + 1);
            rows.setElementAt(line.substring(split + 1), row);
        }
        return tables;
    }

    /** The whole numbers in a line, whatever separates them. */
    static int[] readNumbers(String line) {
        Vector numbers = new Vector();
        int start = -1;
        // i also visits length, so a number at the very end is closed. "3, 12x7" gives 3, 12, 7,
        // and "-5" gives 5.
        for (int i = 0; i <= line.length(); i++) {
            boolean digit = i < line.length() && Character.isDigit(line.charAt(i));
            if (digit && start < 0)
                start = i;
            if (!digit && start >= 0) {
                numbers.addElement(line.substring(start, i));
                start = -1;
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Integer.parseInt((String) numbers.elementAt(i));
        return result;
    }

    /** The lines of a UTF-8 text resource, without empty lines and "# " comments. */
    static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = GameBase.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read returns -1 at end of stream, which stops this loop.
            for (int n; (n = in.read(chunk)) > 0;)
                bytes.write(chunk, 0, n);
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                // trim also removes the '\r' of CRLF line ends.
                String line = text.substring(start, end).trim();
                // Only "# " with a space marks a comment; "#x" is kept as a line.
                if (line.length() > 0 && !line.startsWith("# "))
                    lines.addElement(line);
                start = end + 1;
            }
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
