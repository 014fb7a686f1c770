/*
 * Runs the whole game on one thread as a screen state machine. run first shows the splash logos
 * while assets and saved records load, then loops: poll keys, apply a pending screen change,
 * update the current screen, and pace the frame to about 60 ms. A change is requested by writing
 * nextScreen. processNextScreen queues that screen's menu and makes it current, and
 * updateScreenState reads keys for the current screen and, on screen 130, for the gameplay
 * subState. Menus wait in pending fields until drawMenuAnim installs them, and input is blocked
 * meanwhile. Levels load stepwise on screen 120 and unload on screen 160 before pendingScreen
 * takes over.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores the single instance in instance, so static code such as useLife can reach
 * instance methods through getInstance.
 */
public final class GameScreen extends GameBase implements Runnable {
    /**
     * Set by hideNotify only while a level is being played (screen 130, subState 21). The next
     * gameplay update then opens the pause menu as if the back key had been hit. It is cleared
     * when the pause menu is left by the right softkey or by a fire action.
     */
    public static boolean wasHidden = false;
    /**
     * run returns and the game loop ends once this equals 1. The loop checks it right after the
     * update, before the frame wait.
     */
    public static int exitRequested = 0;
    /**
     * Screen ids used in this class: 0 splash, 1 language list, 2 main menu, 3 sound prompt, 4
     * options, 7 help, 8 credits, 9 help topics, 95 info, 96 demo, 98 quit prompt, 100 game menu,
     * 101 level select, 103 powers, 104 book, 105 trophies, 106 to 113 profile screens, 114
     * closing before a load, 115 and 116 pre-level messages, 117 power details, 120 level loader,
     * 130 play, 160 unloader.
     */
    public static int currentScreen = 0;
    /**
     * The screen to switch to, or -1 when no change is pending. processNextScreen consumes it at
     * the start of the next frame. Several handlers may write it in one update, and the last write
     * wins.
     */
    public static int nextScreen = 0;
    /**
     * State inside screen 130: 20 starting, 21 playing, 22 pause menu, 19 power details opened
     * from pause, 26 quit prompt, 28 quitting, 23 message, 24 reward or bonus message, 25
     * level-finished message, 27 closing a message, 29 out of lives, 35 two-choice prompt after a
     * level, 36 acting on that choice, 37 ending.
     */
    public static int subState;
    public static Random random = new Random();
    /**
     * Row bound for menu type 2 (options). loadGameData lowers it by one when only one language
     * exists, which removes the language row that drawMenu draws third.
     */
    public static int optionsRowCount = GameData.optionsMenu.length;
    /**
     * Shared cursor for whichever list is current: options, level select, trophies, pause menu and
     * message scroll. Each caller resets it before opening its menu.
     */
    public static int selectedIndex;
    public static int mainMenuRow;
    public static int gameMenuRow;
    /**
     * Created on load step 2 and released on unload step 0, so it is null outside a level.
     */
    public static MapView mapView;
    /**
     * Absolute level index across all worlds, as produced by getCurrentLevelIndex. It indexes
     * levelFlags, keysFound and levelRequiredItems.
     */
    public static int currentLevel;
    public static int worldIndex;
    public static int totalItems;
    /**
     * Loaded from GameData.levelRequiredItems on load step 7. finishLevel ends the level early
     * when the collected count, totalItems - itemsOnMap, equals this value. Example: 10 items and
     * 6 required trigger it when itemsOnMap drops to 4.
     */
    public static int requiredItems;
    public static int itemsOnMap;
    /**
     * Power chosen during play. cycleButton keeps it between getMinPower (2) and getMaxPower, and
     * load step 9 resets it to 2. The HUD shows gameImages[5 + selectedButton - 2], and the pause
     * power info maps it to a power index.
     */
    public byte selectedButton;
    /**
     * True when the level is entered through enterLevel. Load step 7 then puts the hero next to
     * the exit object instead of at the map's hero start.
     */
    private boolean autoSelect;
    /**
     * Trial play time in milliseconds. It grows by 60 for each gameplay frame outside the first
     * level and is stored in record 6. Past 120000, which is 2000 frames, the demo screen takes
     * over.
     */
    private static int playTime;
    /**
     * Sprites in draw order, kept ordered by insertSprite through drawsBefore. It is null between
     * levels, which drawSprites checks.
     */
    public static Vector sprites;
    /**
     * Live sprites per type. addSprite raises a count and removeSprite lowers it, so every
     * insertion or removal has to go through those two methods to keep the counts right.
     */
    public static int[] spriteCounts = new int[Sprite.typeCount];
    public static Sprite hero;
    public BinaryMapData mapData;
    public static final int TRACK_TITLE = 0;
    public static final int TRACK_1 = 1;
    public static final int TRACK_2 = 2;
    public static final int TRACK_ENDING = 3;
    public static final int TRACK_4 = 4;
    /**
     * Music track for each of the six world indexes. Every world uses TRACK_TITLE.
     */
    public static final int[] worldTracks;
    /**
     * Track started for the current world when play begins. Resuming after pauses and messages
     * restarts it. -1 until the first level starts.
     */
    public static int levelTrack;
    public static final String[] trackNames;
    /**
     * End time of the previous frame, which waitFrame uses to pace. showSplash also uses it to
     * hold each logo for 2.5 s.
     */
    public static long screenTimestamp;
    private Image tileImage;
    /**
     * Two strips pre-tiled from tile.png on first use in drawTiles: [0] the full-width band drawn
     * above and below the map, [1] the column drawn at its left and right.
     */
    private Image[] tileBuffers = new Image[2];
    /**
     * Cached top HUD bar. drawHud repaints it only on every 7th frame or when it is still missing.
     */
    public static Image hudBuffer;
    /**
     * Progress of the stepwise loader (screen 120) or unloader (screen 160). The bar shows
     * loadStep out of loadTotal.
     */
    public static int loadStep;
    public static int loadTotal;
    /**
     * Filled by computeMenuRect with x, y, width, height and header height of the menu panel.
     */
    private static int[] menuRect;
    /**
     * Picks both the layout drawMenu uses and the selection bounds moveSelection applies.
     */
    private int menuType;
    private String menuTitle;
    private String[] menuItems;
    /**
     * Cursor row of lists. For text pages it is the top visible line instead.
     */
    private int selectedRow;
    /**
     * Line offset for pages scrolled with moveScroll, the book and trophy screens. It is kept
     * apart from selectedRow so that left and right can still pick the page.
     */
    private int scrollPos;
    /**
     * Key states from the previous scrollText call, used to tell a fresh press from a key that is
     * still held.
     */
    private boolean upHeld;
    private boolean downHeld;
    /**
     * A two-line eased scroll is running in that direction. The other direction is ignored until
     * it ends.
     */
    private boolean scrollUpActive;
    private boolean scrollDownActive;
    /**
     * Index into scrollEase for the running animation. A key still held once it passes 4 switches
     * to fast scrolling.
     */
    private int scrollStep;
    /**
     * Pixels covered so far in the current scroll. scrollDelta is this value in whole lines.
     */
    private int scrollAccum;
    /**
     * Pixel length of one scroll animation, two lines, set by startScrollAnimation.
     */
    private int scrollTotal;
    private int scrollSteps;
    private int scrollDelta;
    private int itemCount;
    /**
     * Largest top line that still fills the view. scrollText recomputes it, and the book, power
     * detail and trophy layouts set it while drawing.
     */
    private int maxScroll;
    private int itemHeight;
    /**
     * Idle auto-scroll. scrollStartTime marks the last key use, and from 2.5 s later scrollTimer
     * grows by one each frame.
     */
    private int scrollTimer;
    private int scrollStartTime;
    /**
     * Menu waiting to be shown. openMenu fills these fields and openMenuState copies them into the
     * live fields. The two softkey labels are applied only once the slide has put the menu in
     * place.
     */
    private int pendingMenuType;
    private String pendingTitle;
    private String[] pendingItems;
    private int pendingSelect;
    private String pendingLeft;
    private String pendingRight;
    /**
     * How far the panel has slid in, where 115 is the panel width from computeMenuRect.
     * drawMenuAnim draws the panel only while this is above 0.
     */
    private int slideOffset = 0;
    /**
     * 0 idle, 3 open requested, 1 opening, 2 closing. Any nonzero value counts as animating, which
     * blocks keys and makes callers wait.
     */
    private int menuState = 0;
    /**
     * Per-frame weights of a two-line scroll, in ten-thousandths of scrollTotal. They sum to
     * 10001, so a run that uses all ten steps covers the full distance.
     */
    private static final int[] scrollEase;
    /** The characters of the name entry grid, 10 per row. */
    private static final String NAME_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.?+0123456789";
    private Animation menuCharacter;
    private Animation[] trophyAnims;
    private Animation[] toggleIcons;
    /**
     * Name typed on screen 107, at most 6 characters long.
     */
    private String nameInput;
    /**
     * Profile index being created, edited or deleted.
     */
    private int playerSlot;
    /**
     * Request handled when the next menu opens: openMenuState commits the new profile
     * savedPlayerSlot as active and saves.
     */
    private boolean playerSaved;
    /**
     * Request handled when the next menu opens: openMenuState deletes playerSlot, selects
     * savedPlayerSlot, saves and rebuilds the name list.
     */
    private boolean reloadPlayers;
    private int savedPlayerSlot;
    /**
     * Cursor of the profile screens, reset to 0 by setupProfileMenu.
     */
    private int menuSelection;
    /**
     * Portrait style of the shown message, 0 to 2. showMessageText picks the matching cutscene
     * image from it.
     */
    private int messageStyle;
    /**
     * Marks item-bonus text. Its first line is highlighted, and closing it can end the level.
     */
    private boolean bonusMessage;
    public static int[] helpTopicLines;
    private int helpTopicIndex;
    private int helpScroll;
    /**
     * Power shown on screens 103 and 117 and in the pause power info. Values 0 to 5 each map to
     * their own image and text.
     */
    private int powerIndex;
    /**
     * Time of the last menu character frame change, 0 until the first draw.
     */
    private long animTimer;
    /**
     * All profiles. While creatingPlayer is set, the last entry is the profile under construction,
     * and getPlayerCount leaves it out.
     */
    private static Vector players;
    /**
     * Active profile, saved as the first byte of record 4.
     */
    private static int playerIndex;
    /**
     * Item ids of the last level list loaded, reused when loadLevelData is called with cached
     * true.
     */
    private byte[] levelBytes;
    /**
     * True while a new profile is being built on screens 107 to 113. getPlayerCount subtracts one
     * for it.
     */
    private boolean creatingPlayer;
    /**
     * Screen that becomes current after the unloader finishes; changeScreen sets it.
     */
    private int pendingScreen;
    /**
     * Current animation state of the sound and vibration icons, driven by updateToggleAnim.
     */
    private int[] toggleStates;
    /**
     * Whether the active profile holds each trophy or secret id, filled when screen 105 opens.
     */
    private boolean[] unlockedFlags = new boolean[10];
    /**
     * Page of the ending: 0 first text, 1 second text, 2 done. Phases past 1 paint the screen
     * black.
     */
    private int menuPhase = 0;
    /**
     * Set by hideNotify on most screens and cleared by checkPause when currentVisibility reports a
     * nonzero value.
     */
    private boolean pauseFlag = false;
    public static GameScreen instance;

    static {
        worldTracks = new int[] { TRACK_TITLE, TRACK_TITLE, TRACK_TITLE, TRACK_TITLE, TRACK_TITLE, TRACK_TITLE };
        levelTrack = -1;
        trackNames = new String[] { "title" };
        screenTimestamp = 0L;
        menuRect = new int[5];
        // Weights of the eased two-line scroll, see scrollText. players starts empty and
        // loadSaveData fills it.
        scrollEase = new int[] { 1, 13, 214, 1359, 6826, 1359, 214, 13, 1, 1 };
        players = new Vector();
    }

    /**
     * showSplash returns with the first real screen already applied. The exit flag is tested
     * before the frame wait, so the thread ends without one more delay.
     */
    public final void run() {
        showSplash();
        while (true) {
            pollInput();
            processNextScreen();
            updateScreenState();
            if (exitRequested == 1)
                return;
            waitFrame();
        }
    }

    /**
     * Shows logo1.png and runs loadGameData while it is up, keeping it until 2.5 s after the first
     * timestamp. sony.png then stays for another 2.5 s. Example: if loading takes 4 s, the first
     * logo stays 4 s and the second 2.5 s. The first real screen is the language list on a first
     * run with several languages; otherwise the saved language is applied and the sound prompt
     * follows.
     */
    private void showSplash() {
        try {
            // Short pause before the first refresh. An interrupt is ignored.
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        refresh();
        updateScreenSize();
        screenTimestamp = System.currentTimeMillis();
        currentScreen = 0;
        splashLogo = loadImage("/logo1.png");
        drawFrame();
        loadGameData();
        while (System.currentTimeMillis() < screenTimestamp + 2500L)
            drawFrame();
        splashLogo = loadImage("/sony.png");
        drawFrame();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        screenTimestamp = System.currentTimeMillis();
        int screen;
        if (firstRun && languageCount > 1) {
            screen = 1;
        } else {
            setLanguage(languageIndex);
            screen = 3;
        }
        nextScreen = screen;
        while (System.currentTimeMillis() < screenTimestamp + 2500L)
            drawFrame();
        // The logo is dropped and collection is requested before menus open. Setting
        // screenTimestamp to 0 makes the first waitFrame skip its sleep.
        splashLogo = null;
        System.gc();
        screenTimestamp = 0L;
        processNextScreen();
    }

    /**
     * Shows the frame, then sleeps what is left of a 60 ms budget measured from the end of the
     * previous frame. Example: an update that took 22 ms sleeps 38 ms, and one that took 75 ms
     * only yields. frameCount drives the HUD refresh and the blinking arrow.
     */
    private void waitFrame() {
        long time;
        refresh();
        if ((time = System.currentTimeMillis() - screenTimestamp) < 60)
            sleepFrame(60 - time);
        else
            Thread.yield();
        screenTimestamp = System.currentTimeMillis();
        frameCount++;
    }

    private static void sleepFrame(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    private void updateScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Screens under 135 pixels high count as small. They get no 16-pixel bar, so contentHeight
        // is the full height.
        if (screenHeight < 135)
            smallScreen = true;
        int bar = smallScreen ? 0 : 16;
        contentHeight = screenHeight - bar;
    }

    /**
     * Loads menu graphics, fonts and languages, then record store state. On a first run it creates
     * 8 records and writes defaults: sound mode 1 in record 2, vibration on in record 3, reset map
     * data and play time 0 in record 6. It then reads records 2, 3, 1 (language), 4 (profiles),
     * the map data and 6. A failure skips the remaining reads and keeps what was set so far. The
     * music player is built last.
     */
    private void loadGameData() {
        loadMenuAssets();
        loadImages(menuImages, "/menu.bin", false);
        loadFonts();
        loadLanguages();
        // With a single language the options menu loses its language row.
        if (languageCount == 1)
            optionsRowCount--;
        firstRun = isFirstRun();
        mapData = new BinaryMapData("/mb.bin");
        BinaryMapData.loadIndex();
        if (firstRun) {
            try {
                openStore();
                initRecords(8);
                soundMode = 1;
                writeInt(2, soundMode);
                vibrationOn = true;
                writeBoolean(3, vibrationOn);
                closeStore();
                // Map data is reset before the shared read below, so a new store reads back the
                // defaults.
                BinaryMapData.resetData();
                playTime = 0;
                // saveProgress runs after closeStore; writeInt opens the store for its write.
                saveProgress();
            } catch (Exception e) {
            }
        }
        try {
            openStore();
            soundMode = readInt(2);
            vibrationOn = readBoolean(3);
            languageIndex = readByte(1);
            loadSaveData();
            BinaryMapData.loadData();
            playTime = readInt(6);
        } catch (Exception e) {
        }
        closeStore();
        soundPlayer = new MusicPlayer(trackNames);
    }

    /**
     * Applies a pending screen change: it builds the menu for nextScreen, then makes it current
     * and sets the request back to -1. If building throws, neither field changes, so the same
     * change is tried again next frame. Most branches only queue a menu through openMenu, and the
     * visible change follows with the slide.
     */
    private void processNextScreen() {
        if (nextScreen < 0)
            return;
        try {
            if (nextScreen == 1)
                openMenu(null, languageNames, 0, 0, "OK", null);
            if (nextScreen == 3)
                openTextMenu(texts[12], 100, texts[16], 0, 19, labels[5], labels[6]);
            if (nextScreen == 98)
                openTextMenu(texts[8], 100, texts[18], 0, 19, labels[5], labels[6]);
            if (nextScreen == 2) {
                // On entering the main menu, music starts only when the player reports state 0.
                if (0 == soundPlayer.state())
                    playMusic(currentTrack);
                int[] itemKeys = GameData.mainMenu;
                // The main menu gets its extra link item when an info link URL is set.
                if (linkUrl != null)
                    itemKeys = GameData.mainMenuWithLink;
                openMenuByKeys(texts[97], itemKeys, mainMenuRow, 0, labels[1], texts[8]);
            }
            if (nextScreen == 4) {
                selectedIndex = 0;
                initToggleAnims();
                openMenuByKeys(texts[2], GameData.optionsMenu, selectedIndex, 2, labels[11], labels[2]);
            }
            if (nextScreen == 95) {
                textRow = 0;
                openTextMenu(texts[1], 100, infoText, textRow, 19, labels[10], labels[2]);
            }
            if (nextScreen == 96) {
                // checkDemoStatus -1 shows the demo text, with a link softkey only when a demo URL
                // exists. 0 continues to the main menu and 1 quits.
                int status;
                if ((status = checkDemoStatus()) == -1) {
                    textRow = 0;
                    openTextMenu("Demo", 100, demoText, textRow, 15, demoUrl != null ? labels[10] : null, labels[2]);
                } else if (status == 0)
                    nextScreen = 2;
                else if (status == 1)
                    quitApp();
            }
            if (nextScreen == 7) {
                wrapHelpText();
                openMenu(texts[3], helpText, helpScroll, 15, labels[15], labels[2]);
            }
            if (nextScreen == 9)
                openMenu(texts[102], helpTopics, helpTopicIndex, 0, labels[1], labels[2]);
            if (nextScreen == 8) {
                displayedText = creditsText;
                textRow = 0;
                openMenu(texts[4], displayedText, textRow, 20, null, labels[2]);
            }
            if (nextScreen == 120) {
                // Entering the loader clears the menu, so only the progress bar shows.
                loadStep = 0;
                resetMenuState();
            }
            if (160 == nextScreen) {
                // Makes sure the three progress bar images 37 to 39 are present before the
                // unloader draws its bar.
                loadStep = 0;
                loadTotal = 10;
                ensureImage(menuImages, 37, "/menu.bin");
                ensureImage(menuImages, 38, "/menu.bin");
                ensureImage(menuImages, 39, "/menu.bin");
            }
            if (nextScreen == 100)
                openMenuByKeys(texts[0], GameData.gameMenu, gameMenuRow, 0, labels[1], labels[2]);
            if (nextScreen == 101) {
                // Level select opens on the profile's current level and loads its item list, so
                // the collected count can be drawn.
                selectedIndex = getCurrentLevelIndex();
                loadLevelData(selectedIndex, false);
                openMenuByKeys(texts[21], GameData.levelNameKeys, selectedIndex, 6, labels[1], labels[2]);
            }
            if (115 == nextScreen)
                prepareMessage(0);
            if (116 == nextScreen)
                prepareMessage(1);
            if (nextScreen == 103) {
                // The info softkey appears only when the shown power is learned. showPowerInfo
                // with false only loads the power images.
                String right = null;
                if (isPowerLearned(powerIndex)) {
                    right = labels[16];
                    showPowerInfo(powerIndex, false);
                }
                openMenuByKeys(texts[29], GameData.powerMenu, powerIndex, 3, right, labels[2]);
            }
            if (nextScreen == 117)
                showPowerInfo(powerIndex, true);
            if (nextScreen == 104) {
                selectedIndex = 0;
                loadLevelData(selectedIndex, false);
                openMenuByKeys(texts[30], GameData.levelNameKeys, selectedIndex, 4, null, labels[2]);
            }
            if (nextScreen == 105) {
                selectedIndex = 0;
                // Trophy flags are read again every time the screen opens. A missing profile or a
                // failed lookup leaves that flag false.
                for (int i = 0; i < unlockedFlags.length; i++) {
                    try {
                        unlockedFlags[i] = false;
                        unlockedFlags[i] = getPlayer().hasTrophy(i, mapData);
                    } catch (Exception e) {
                    }
                }
                openMenuByKeys(texts[31], GameData.trophyMenu, selectedIndex, 18, null, labels[2]);
            }
            // Handles profile screens 106 to 113 and does nothing for other screens.
            setupProfileMenu();
            if (nextScreen == 130) {
                // subState 20 makes the first gameplay update start the world music. Profile flag
                // 1 records that a level has been played, which makes the game menu show message 0
                // before level select next time.
                subState = 20;
                getPlayer().setFlag((byte) 1);
                saveGameData();
                resetMenuState();
            }
            currentScreen = nextScreen;
            nextScreen = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Per-frame input for the current screen. Each block tests currentScreen and mostly just sets
     * nextScreen. Everything runs in one try, so an exception ends this frame's update silently.
     * Screen 130 continues into the gameplay substates at the end.
     */
    private void updateScreenState() {
        try {
            if (smallScreen) {
                if (currentScreen == 130 && subState == 21)
                    setGameLayout();
                else
                    setMenuLayout();
            }
            checkPause();
            // No key acts while a menu slides, so a press cannot reach a menu that is not
            // installed yet.
            if (isMenuAnimating())
                clearKeys();
            if (currentScreen == 1) {
                // Language list. Confirming applies the language and moves on to the sound prompt.
                languageIndex = moveSelection(isUpPressed(), isDownPressed(), true);
                if (isFirePressed() || isLeftSoftPressed()) {
                    setLanguage(languageIndex);
                    nextScreen = 3;
                }
            }
            if (currentScreen == 3 && (isFirePressed() || keyHit(18) || isLeftSoftPressed())) {
                // Fire or the left softkey answer yes and enable sound, keeping a nonzero mode
                // already set. Key 18 answers no and stores 0. The answer is written to record 2
                // either way.
                if (!isFirePressed() && !isLeftSoftPressed())
                    soundMode = 0;
                else if (soundMode == 0)
                    soundMode = 1;
                try {
                    openStore();
                    writeInt(2, soundMode);
                } catch (Exception e) {
                }
                closeStore();
                nextScreen = 2;
            }
            // Quit prompt: key 17 or fire quits, key 18 returns to the main menu.
            if (currentScreen == 98) {
                if (!keyHit(17) && !isFirePressed()) {
                    if (keyHit(18))
                        nextScreen = 2;
                } else
                    quitApp();
            }
            if (currentScreen == 2) {
                // items[mainMenuRow] is a menu id: 0 play, 1 info, 2 options, 3 help, 4 credits.
                // Play goes to profile creation (107) when no profile exists. The right softkey
                // opens the quit prompt.
                mainMenuRow = moveSelection(isUpPressed(), isDownPressed(), true);
                if (!isFirePressed() && !isLeftSoftPressed()) {
                    if (isRightSoftPressed())
                        nextScreen = 98;
                } else {
                    int[] items = GameData.mainMenu;
                    if (linkUrl != null)
                        items = GameData.mainMenuWithLink;
                    switch (items[mainMenuRow]) {
                    case 0:
                        nextScreen = hasPlayers() ? 100 : 107;
                        break;
                    case 1:
                        nextScreen = 95;
                        break;
                    case 2:
                        nextScreen = 4;
                        break;
                    case 3:
                        nextScreen = 7;
                        helpScroll = 0;
                        break;
                    case 4:
                        nextScreen = 8;
                        break;
                    default:
                        break;
                    }
                }
                if (debugKeys[7]) {
                    debugKeys[7] = false;
                    // Debug track cycle: TRACK_TITLE goes to TRACK_1, tracks below TRACK_2 step up
                    // by one, and anything else wraps back to TRACK_TITLE.
                    currentTrack = currentTrack == TRACK_TITLE ? TRACK_1 : currentTrack < TRACK_2 ? currentTrack + 1 : TRACK_TITLE;
                    if (soundMode > 0)
                        soundPlayer.stop();
                    soundPlayer.play(currentTrack);
                }
                // Debug key opening the demo screen through the unloader.
                if (debugKeys[0]) {
                    debugKeys[0] = false;
                    changeScreen(96);
                }
            }
            if (currentScreen == 4) {
                // Options. Left or right on the sound row toggles sound. On the language row they
                // step the language with wraparound, then read the title and softkeys again from
                // the new texts. Example with 3 languages: index 2 plus right gives 0.
                selectedIndex = moveSelection(isUpPressed(), isDownPressed(), true);
                if (!isFirePressed() && !isLeftSoftPressed()) {
                    if (isRightPressed()) {
                        if (GameData.optionsMenu[selectedIndex] == 12)
                            toggleSound(true);
                        if (GameData.optionsMenu[selectedIndex] == 15) {
                            languageIndex++;
                            if (languageIndex >= languageCount)
                                languageIndex = 0;
                            setLanguage(languageIndex);
                            menuTitle = texts[2];
                            setSoftkeys(labels[11], labels[2]);
                        }
                    } else if (isLeftPressed()) {
                        if (GameData.optionsMenu[selectedIndex] == 12)
                            toggleSound(true);
                        if (GameData.optionsMenu[selectedIndex] == 15) {
                            languageIndex--;
                            if (languageIndex < 0)
                                languageIndex = languageCount - 1;
                            setLanguage(languageIndex);
                            menuTitle = texts[2];
                            setSoftkeys(labels[11], labels[2]);
                        }
                    } else if (keyHit(18)) {
                        saveSettings();
                        nextScreen = 2;
                    }
                } else {
                    // Fire toggles sound or vibration, or steps the language forward.
                    if (GameData.optionsMenu[selectedIndex] == 12)
                        toggleSound(true);
                    if (GameData.optionsMenu[selectedIndex] == 13)
                        toggleVibration(true);
                    if (GameData.optionsMenu[selectedIndex] == 15) {
                        languageIndex++;
                        if (languageIndex >= languageCount)
                            languageIndex = 0;
                        setLanguage(languageIndex);
                        menuTitle = texts[2];
                        setSoftkeys(labels[11], labels[2]);
                    }
                }
                // The row icons animate toward the current settings.
                updateToggleAnim(0, soundMode == 1);
                updateToggleAnim(1, vibrationOn);
            }
            if (currentScreen == 7) {
                // Help is one wrapped text page. The left softkey opens the topic list and the
                // right softkey leaves.
                helpScroll = scrollText(isUpHeld(), isDownHeld(), false);
                if (isLeftSoftPressed())
                    nextScreen = 9;
                if (isRightSoftPressed())
                    nextScreen = 2;
            }
            if (currentScreen == 9) {
                helpTopicIndex = moveSelection(isUpPressed(), isDownPressed(), true);
                if (isLeftSoftPressed() || isFirePressed()) {
                    // Jumps the help text to the first wrapped line of the chosen topic. The
                    // offsets come from wrapHelpText.
                    helpScroll = helpTopicLines[helpTopicIndex];
                    nextScreen = 7;
                }
                // Back from the topic list keeps the current help position.
                if (keyHit(18))
                    nextScreen = 7;
            }
            if (currentScreen == 95 || currentScreen == 96 || currentScreen == 8) {
                // Info, demo and credits are scrolling pages. Key 17 opens the info link on screen
                // 95 or the demo link on screen 96 when one is set.
                textRow = scrollText(isUpHeld(), isDownHeld(), false);
                if (keyHit(18))
                    nextScreen = 2;
                else if (keyHit(17) && currentScreen == 95) {
                    if (linkUrl != null)
                        openLink(linkUrl);
                } else if (keyHit(17) && currentScreen == 96 && demoUrl != null)
                    openLink(demoUrl);
            }
            if (currentScreen == 100) {
                // Game menu ids: 28 play, 29 powers, 30 book, 31 trophies, 98 profiles. Play shows
                // message 0 first (screen 115) once profile flag 1 is set.
                gameMenuRow = moveSelection(isUpPressed(), isDownPressed(), true);
                if (!isFirePressed() && !isLeftSoftPressed()) {
                    if (keyHit(18))
                        nextScreen = 2;
                } else {
                    if (GameData.gameMenu[gameMenuRow] == 28)
                        nextScreen = getPlayer().hasFlag((byte) 1) ? 115 : 101;
                    if (GameData.gameMenu[gameMenuRow] == 29)
                        nextScreen = 103;
                    if (GameData.gameMenu[gameMenuRow] == 30)
                        nextScreen = 104;
                    if (GameData.gameMenu[gameMenuRow] == 31)
                        nextScreen = 105;
                    if (GameData.gameMenu[gameMenuRow] == 98) {
                        // With no profile the profile item goes straight to creation, in slot 0.
                        if (!hasPlayers()) {
                            nextScreen = 107;
                            playerSlot = 0;
                        } else
                            nextScreen = 106;
                    }
                }
            }
            if (currentScreen == 101) {
                // The key states are copied so the loop below can force a direction when it has to
                // skip a closed world.
                boolean left = isLeftPressed();
                boolean right = isRightPressed();
                // skip levels of worlds that are not open, in the direction of the key
                while (true) {
                    selectedIndex = moveSelection(left, right, false);
                    if (isWorldOpen(getWorldForLevel(selectedIndex)))
                        break;
                    if (isLeftPressed()) {
                        left = true;
                        right = false;
                        continue;
                    }
                    left = false;
                    right = true;
                }
                // The level list is reloaded only when a key changed the choice.
                if (isLeftPressed() || isRightPressed())
                    loadLevelData(selectedIndex, false);
                if (!isFirePressed() && !isLeftSoftPressed()) {
                    if (keyHit(18))
                        nextScreen = 100;
                } else if (isUnlockedLevel(selectedIndex)) {
                    setCurrentLevel(selectedIndex);
                    if (0 == selectedIndex)
                        nextScreen = 116;
                    else if (!trialMode || playTime <= 120000 && selectedIndex <= 1)
                        startLevel();
                    else
                        nextScreen = 96;
                }
            }
            // Screen 114 is the menu closing before a load. Once the close ends, the loader
            // starts.
            if (currentScreen == 114 && !isMenuAnimating())
                nextScreen = 120;
            if (currentScreen == 102) {
                // Pre-level text page. Back returns to the game menu.
                selectedIndex = scrollText(isUpHeld(), isDownHeld(), false);
                if (!isFirePressed() && !isLeftSoftPressed() && keyHit(18))
                    nextScreen = 100;
            }
            if (currentScreen == 103) {
                // Power pages are browsed with left and right. Index 3 is stepped over by moving
                // once more in the same direction. The softkey follows whether the page now shown
                // is learned.
                int index = moveSelection(isLeftPressed(), isRightPressed(), true);
                if (isLeftPressed() || isRightPressed()) {
                    if (index == 3)
                        index = moveSelection(isLeftPressed(), isRightPressed(), true);
                    showPowerInfo(powerIndex, false);
                    powerIndex = index;
                    setSoftkeys(isPowerLearned(selectedRow) ? labels[16] : null, labels[2]);
                }
                if (!isFirePressed() && !isLeftSoftPressed()) {
                    if (keyHit(18))
                        nextScreen = 100;
                } else if (isPowerLearned(selectedRow))
                    nextScreen = 117;
            }
            if (currentScreen == 117) {
                scrollText(isUpHeld(), isDownHeld(), false);
                if (!isFirePressed() && !isLeftSoftPressed() && keyHit(18))
                    nextScreen = 103;
            }
            if (currentScreen == 104) {
                // Book. Left and right change level, skip closed worlds and restart the list at
                // its top. Up and down scroll the entries.
                selectedIndex = moveSelection(isLeftPressed(), isRightPressed(), true);
                if (isLeftPressed() || isRightPressed()) {
                    while (!isWorldOpen(getWorldForLevel(selectedIndex)))
                        selectedIndex = moveSelection(isLeftPressed(), isRightPressed(), true);
                    loadLevelData(selectedIndex, false);
                    scrollPos = 0;
                }
                moveScroll(isUpHeld(), isDownHeld(), false);
                if (!isFirePressed() && !isLeftSoftPressed() && keyHit(18))
                    nextScreen = 100;
            }
            // Message before level select (115) or before level 0 (116). Confirming opens level
            // select or starts the level.
            if (115 == currentScreen) {
                scrollText(isUpHeld(), isDownHeld(), false);
                if (isFirePressed() || isLeftSoftPressed())
                    nextScreen = 101;
            }
            if (116 == currentScreen) {
                scrollText(isUpHeld(), isDownHeld(), false);
                if (isFirePressed() || isLeftSoftPressed())
                    startLevel();
            }
            updateProfileMenu();
            if (currentScreen == 105) {
                // Trophies. Left and right switch between the trophy and secret pages and restart
                // at the top.
                moveSelection(isLeftPressed(), isRightPressed(), true);
                if (isLeftPressed() || isRightPressed())
                    scrollPos = 0;
                moveScroll(isUpHeld(), isDownHeld(), false);
                if (keyHit(18))
                    nextScreen = 100;
            }
            if (currentScreen == 120) {
                // One load step per frame, so the progress bar is redrawn between steps. Steps 0
                // to 9 run, then play starts.
                loadLevelStep(loadStep);
                loadStep++;
                if (loadStep > 9)
                    nextScreen = 130;
            }
            if (160 == currentScreen) {
                // One unload step per frame for steps 0 to 10, then pendingScreen with music.
                unloadStep(loadStep);
                loadStep++;
                if (10 < loadStep) {
                    nextScreen = pendingScreen;
                    playMusic(currentTrack);
                }
            }
            if (currentScreen != 130)
                return;
            if (subState == 20) {
                // Play begins. The softkey shows only the back label and the world track starts.
                setSoftkeys(null, labels[0]);
                levelTrack = worldTracks[worldIndex];
                startMusic(levelTrack);
                subState = 21;
            } else if (subState == 21) {
                // dir passed to the hero: -1 none, 0 up, 1 down, 2 left, 3 right, 4 for keys 5, 16
                // or 9, 5 for keys 17 or 11. Keys 1 and 3 switch the power instead and consume
                // input. While key 10 is down, or 1 or 3 is held, the hero gets no direction. Key
                // 17 clears keys, so it acts once per press.
                int dir = -1;
                if (keyDown(1)) {
                    clearKeys();
                    cycleButton(true);
                } else if (keyDown(3)) {
                    clearKeys();
                    cycleButton(false);
                } else if (!keyDown(1) && !keyDown(3) && !keyDown(10) && !keyHeld(1) && !keyHeld(3)) {
                    if (keyDown(17)) {
                        dir = 5;
                        clearKeys();
                    } else if (keyDown(11))
                        dir = 5;
                    else if (!keyDown(5) && !keyDown(16) && !keyDown(9)) {
                        if (isRightHeld())
                            dir = 3;
                        else if (isLeftHeld())
                            dir = 2;
                        else if (isDownHeld())
                            dir = 1;
                        else if (isUpHeld())
                            dir = 0;
                    } else
                        dir = 4;
                }
                // Dead sprites are removed here. i is decremented so the element that moves into
                // slot i is not skipped. Only the hero receives dir; every other sprite gets -1.
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite s;
                    if (!(s = (Sprite) sprites.elementAt(i)).alive) {
                        removeSprite(i);
                        i--;
                    } else
                        s.update(s.type == Sprite.TYPE_HERO ? dir : -1);
                }
                mapView.scrollTo(scrollOffsetX(), scrollOffsetY());
                // Back, or a hide event during play, opens the pause menu at once with sound
                // stopped and no slide in progress.
                if (keyHit(18) || wasHidden) {
                    selectedIndex = 0;
                    subState = 22;
                    stopSound();
                    clearPendingState();
                    initToggleAnims();
                    openMenuByKeys(texts[25], GameData.pauseMenu, selectedIndex, 5, labels[1], labels[2]);
                }
                // The first level of world 0 is free. Elsewhere 60 ms is added per frame, and past
                // 120000 the demo screen is reached through the unloader and the time is saved.
                if (trialMode && isNotFirstLevel()) {
                    playTime += 60;
                    if (playTime > 120000) {
                        changeScreen(96);
                        saveProgress();
                    }
                }
                if (debugKeys[2]) {
                    debugKeys[2] = false;
                    Sprite.debugDraw = !Sprite.debugDraw;
                }
                if (debugKeys[4]) {
                    debugKeys[4] = false;
                    for (int i = 0; i < sprites.size(); i++) {
                        Sprite s;
                        if ((s = (Sprite) sprites.elementAt(i)).kind == 1) {
                            s.setAnimation(Sprite.ANIM_STONE);
                            break;
                        }
                    }
                }
                if (debugKeys[5]) {
                    debugKeys[5] = false;
                    for (int i = 0; i < sprites.size(); i++) {
                        Sprite s;
                        if ((s = (Sprite) sprites.elementAt(i)).kind == 15) {
                            hero.hasKey = true;
                            markKeyFound();
                        }
                    }
                }
                if (debugKeys[6]) {
                    debugKeys[6] = false;
                    showEnding();
                }
            } else if (subState == 27) {
                // Waits for the message to finish closing, then frees its portrait images and
                // resumes play.
                if (isMenuAnimating())
                    return;
                releaseMessageImages();
                subState = 21;
            } else if (35 == subState) {
                // Two-choice prompt after a level. The choice stays in selectedIndex until
                // subState 36 acts on it when the close ends.
                selectedIndex = moveSelection(isUpPressed(), isDownPressed(), true);
                if (!isLeftSoftPressed() && !isFirePressed())
                    return;
                subState = 36;
                startMenuClose();
                saveGameData();
            } else if (23 == subState) {
                // Story message. Confirming opens the two-choice prompt.
                selectedIndex = scrollText(isUpHeld(), isDownHeld(), false);
                if (!isLeftSoftPressed() && !isFirePressed())
                    return;
                subState = 35;
                openTextMenu(null, 100, texts[99], 0, 16, labels[1], null);
            } else if (25 == subState)
                updateLevelFinished();
            else if (37 == subState)
                updateEnding();
            else if (29 == subState) {
                // Out of lives. Confirming resumes play with 3 lives.
                scrollText(isUpHeld(), isDownHeld(), false);
                if (!isLeftSoftPressed() && !isFirePressed())
                    return;
                startMusic(levelTrack);
                subState = 27;
                startMenuClose();
                getPlayer().lives = 3;
            } else if (24 == subState) {
                // Reward or bonus message. Closing a bonus message finishes the level when the
                // hero is idle and either no item is left or the collected count equals
                // requiredItems; otherwise play resumes.
                selectedIndex = scrollText(isUpHeld(), isDownHeld(), false);
                if (!isLeftSoftPressed() && !isFirePressed())
                    return;
                if (bonusMessage) {
                    if (!hero.isBusy() && (0 == itemsOnMap || itemsOnMap == totalItems - requiredItems))
                        finishLevel();
                    else {
                        startMusic(levelTrack);
                        subState = 27;
                        startMenuClose();
                    }
                } else {
                    startMusic(levelTrack);
                    subState = 27;
                    startMenuClose();
                }
            } else if (subState == 22) {
                // Moving the cursor relabels the left softkey: the sound and vibration rows (12,
                // 13) show labels[11], the rest labels[1].
                selectedIndex = moveSelection(isUpPressed(), isDownPressed(), true);
                if (isUpPressed() || isDownPressed())
                    switch (GameData.pauseMenu[selectedIndex]) {
                    case 12:
                        setSoftkeys(labels[11], labels[2]);
                        break;
                    case 13:
                        setSoftkeys(labels[11], labels[2]);
                        break;
                    case 26:
                        setSoftkeys(labels[1], labels[2]);
                        break;
                    case 27:
                        setSoftkeys(labels[1], labels[2]);
                        break;
                    case 95:
                        setSoftkeys(labels[1], labels[2]);
                        break;
                    default:
                        break;
                    }
                // The right softkey resumes play.
                if (isRightSoftPressed()) {
                    wasHidden = false;
                    startMusic(levelTrack);
                    subState = 27;
                    startMenuClose();
                } else if (isLeftPressed())
                    switch (GameData.pauseMenu[selectedIndex]) {
                    case 12:
                        toggleSound(false);
                        saveSettings();
                        break;
                    default:
                        break;
                    }
                else if (isRightPressed())
                    switch (GameData.pauseMenu[selectedIndex]) {
                    case 12:
                        toggleSound(false);
                        saveSettings();
                        break;
                    default:
                        break;
                    }
                else if (isFirePressed() || isLeftSoftPressed()) {
                    wasHidden = false;
                    switch (GameData.pauseMenu[selectedIndex]) {
                    case 12:
                        toggleSound(false);
                        saveSettings();
                        break;
                    case 13:
                        toggleVibration(false);
                        saveSettings();
                        break;
                    case 26:
                        startMusic(levelTrack);
                        subState = 27;
                        startMenuClose();
                        break;
                    case 27:
                        // Quitting saves trial time before the confirmation prompt opens.
                        if (trialMode && isNotFirstLevel())
                            saveProgress();
                        subState = 26;
                        openTextMenu(texts[27], 100, texts[17], 0, 19, labels[5], labels[6]);
                        break;
                    case 95:
                        subState = 19;
                        // The power info follows the equipped button: buttons 1 to 3 give powers 0
                        // to 2, buttons 4 and 5 keep their number. A transformed hero shows power
                        // 3.
                        switch (selectedButton) {
                        case 1:
                            powerIndex = 0;
                            break;
                        case 2:
                            powerIndex = 1;
                            break;
                        case 3:
                            powerIndex = 2;
                            break;
                        case 4:
                            powerIndex = 4;
                            break;
                        case 5:
                            powerIndex = 5;
                            break;
                        default:
                            break;
                        }
                        if (hero.isTransformed())
                            powerIndex = 3;
                        showPowerInfo(powerIndex, true);
                        break;
                    default:
                        break;
                    }
                }
                // The row icons animate toward the current settings.
                updateSoundToggle();
                updateToggleAnim(1, vibrationOn);
            } else if (19 == subState) {
                // Power details from pause. Back reopens the pause menu.
                scrollText(isUpHeld(), isDownHeld(), false);
                if (!keyHit(18))
                    return;
                subState = 22;
                initToggleAnims();
                openMenuByKeys(texts[25], GameData.pauseMenu, selectedIndex, 5, labels[1], labels[2]);
            } else if (subState == 26) {
                // Quit prompt. Key 17 or fire closes the menu and quits; key 18 returns to the
                // pause menu.
                if (!keyHit(17) && !isFirePressed()) {
                    if (!keyHit(18))
                        return;
                    subState = 22;
                    initToggleAnims();
                    openMenuByKeys(texts[25], GameData.pauseMenu, selectedIndex, 5, labels[1], labels[2]);
                } else {
                    subState = 28;
                    startMenuClose();
                }
            } else if (subState == 28) {
                // Once the close ends, progress is saved and the unloader leads to level select.
                if (isMenuAnimating())
                    return;
                saveGameData();
                changeScreen(101);
            } else {
                // subState 36: after the close, choice 0 moves to the next level and choice 1 sets
                // screen 130 again, which restarts at subState 20. Any other value throws, and the
                // outer catch ends the update.
                if (subState != 36 || isMenuAnimating())
                    return;
                switch (selectedIndex) {
                case 0:
                    advanceToNextLevel();
                    break;
                case 1:
                    nextScreen = 130;
                    break;
                default:
                    throw new RuntimeException("invalid item");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Record 4 layout: one byte for the active profile, one byte for the count, then each
     * PlayerData in turn, sized by the map's item count. A missing record leaves the list
     * unchanged. A read error part way keeps the profiles read so far.
     */
    private void loadSaveData() {
        DataInputStream dataInputStream = null;
        byte[] buffer;
        try {
            buffer = readBytes(4);
        } catch (Exception e) {
            return;
        }
        dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer));
        try {
            setPlayerIndex(dataInputStream.readByte());
            byte len = dataInputStream.readByte();
            clearPlayers();
            for (int i = 0; i < len; i++) {
                addPlayer();
                getPlayerAt(i).read(dataInputStream, BinaryMapData.itemCount());
            }
            playerSaved = false;
        } catch (Exception e) {
        }
    }

    /**
     * Writes the layout loadSaveData reads. The count is players.size(), so a profile still being
     * created is saved too. Store errors are swallowed.
     */
    private void saveGameData() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(playerIndex);
            dataOutputStream.writeByte(players.size());
            for (int i = 0; i < players.size(); i++) {
                PlayerData player = getPlayerAt(i);
                player.write(dataOutputStream, BinaryMapData.itemCount());
            }
        } catch (Exception e) {
        }
        try {
            openStore();
            writeBytes(4, byteArrayOutputStream.toByteArray());
            closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes play time to record 6. writeInt opens the store when it is closed.
     */
    private static void saveProgress() {
        try {
            writeInt(6, playTime);
        } catch (Exception e) {
        }
    }

    /**
     * Worlds 2, 3 and 4 are closed to level select and to advancing. Every other index, including
     * an out-of-range one, counts as open.
     */
    private static boolean isWorldOpen(int world) {
        if (world == 2)
            return false;
        if (world == 3)
            return false;
        if (world == 4)
            return false;
        return true;
    }

    /**
     * Closes the menu first (screen 114), then the loader runs. autoSelect false keeps the hero at
     * its map start.
     */
    private void startLevel() {
        nextScreen = 114;
        startMenuClose();
        loadTotal = 9;
        autoSelect = false;
    }

    /**
     * Changes level from inside play. It flags the current level unless the target is already
     * flagged, switches level, saves, and loads without a menu close. autoSelect true places the
     * hero beside an exit in the new level.
     */
    public final void enterLevel(int index) {
        if (getPlayer().levelFlags[index] != 1)
            getPlayer().levelFlags[currentLevel] = 1;
        setCurrentLevel(index);
        saveGameData();
        loadTotal = 9;
        nextScreen = 120;
        autoSelect = true;
    }

    private void loadLevelStep(int step) {
        try {
            // Step 1 frees menu art, every profile icon except the active one, the book and
            // cutscene images and the menu animations, making room for the level. Step 0 does
            // nothing.
            if (step == 1) {
                removeAllSprites();
                releaseImages(bookImages);
                releaseImage(cutsceneImages, 0);
                releaseImage(cutsceneImages, 2);
                releaseImage(cutsceneImages, 1);
                for (int i = 0; i < iconImages.length; i++)
                    if (i != getPlayer().icon)
                        releaseImage(iconImages, i);
                releaseImage(menuImages, 0);
                releaseImage(menuImages, 1);
                releaseImage(menuImages, 2);
                releaseImage(menuImages, 3);
                releaseImage(menuImages, 4);
                releaseImage(menuImages, 5);
                releaseImage(menuImages, 6);
                releaseImage(menuImages, 7);
                releaseImage(menuImages, 31);
                releaseImage(menuImages, 32);
                releaseImage(menuImages, 33);
                releaseImage(menuImages, 34);
                menuCharacter.release();
                Animation.unload(GameData.menuCharacterAnimId);
                menuCharacter = null;
                for (int i = 0; i < trophyAnims.length; i++) {
                    trophyAnims[i].release();
                    Animation.unload(GameData.trophyAnimId + i);
                    trophyAnims[i] = null;
                }
                trophyAnims = null;
                Animation.collect();
                System.gc();
            }
            if (step == 2) {
                // The map view is the screen minus the two 18-pixel side columns and 70 rows: the
                // 16-pixel HUD and two 27-pixel bands. Example: 176x208 gives 140x138. render
                // draws it at (18, 43), inside the frame drawn by drawTiles.
                mapView = new MapView(screenWidth - 36, screenHeight - 16 - 54);
                worldIndex = getPlayer().world;
                currentLevel = getCurrentLevelIndex();
                mapView.loadLevel(currentLevel);
            }
            if (step == 3)
                MapView.loadTileset("/" + GameData.worldMapNames[worldIndex] + ".png");
            if (step == 4)
                mapView.build();
            if (step == 5 && Animation.animationData == null)
                Sprite.loadAnimations();
            if (step == 6)
                mapView.loadObjects(currentLevel, mapData);
            // Step 7 builds the sprites. totalItems counts every item on the map, itemsOnMap only
            // the items not collected yet.
            if (step == 7) {
                totalItems = 0;
                itemsOnMap = 0;
                sprites = new Vector();
                int exitX = -1;
                int exitY = -1;
                for (int i = 0; i < MapView.objects.length; i++)
                    try {
                        int x = MapView.objects[i].tileX;
                        int y = MapView.objects[i].tileY;
                        int type;
                        Sprite s;
                        if ((type = MapView.objects[i].type) == Sprite.TYPE_HERO) {
                            s = new Sprite(type, mapView);
                            s.health = getPlayer().health;
                            s.mapObject = MapView.objects[i];
                            s.setAnimation(Sprite.heroAnimBase + 1);
                            hero = s;
                        } else if (type == Sprite.TYPE_ITEM) {
                            // param is 1-based. Items already collected still count in totalItems
                            // but get no sprite.
                            int subtype = MapView.objects[i].param - 1;
                            totalItems++;
                            if (getPlayer().itemsCollected[subtype] == 1)
                                continue;
                            s = new Sprite(type, mapView);
                            s.itemData = BinaryMapData.itemData(subtype);
                            s.mapObject = MapView.objects[i];
                            byte clip = Sprite.ANIM_ITEM;
                            // Map flag 1 picks the alternate item animation.
                            if (MapView.objects[i].flag == 1)
                                clip = Sprite.ANIM_ITEM_ALT;
                            s.setAnimation(clip + 1);
                            itemsOnMap++;
                        } else {
                            s = new Sprite(type, mapView);
                            s.mapObject = MapView.objects[i];
                            // Kind 6 gets the coin clip and kind 3 the hazard clip. A kind 14 exit
                            // is open only when its param does not exceed the current level and
                            // the level is not flagged.
                            if (s.kind == 6)
                                s.setAnimation(Sprite.ANIM_COIN);
                            else if (s.kind == 3)
                                s.setAnimation(Sprite.ANIM_HAZARD);
                            else if (s.kind == 14) {
                                if (s.mapObject.param > currentLevel)
                                    s.setAnimation(Sprite.ANIM_EXIT_CLOSED);
                                else if (getPlayer().levelFlags[currentLevel] == 1)
                                    s.setAnimation(Sprite.ANIM_EXIT_CLOSED);
                                else
                                    s.setAnimation(Sprite.ANIM_EXIT_OPEN);
                                // When the level is entered through enterLevel, the last exit read
                                // gives the hero's start.
                                if (autoSelect) {
                                    exitX = x;
                                    exitY = y;
                                }
                            } else
                                s.setAnimation(0);
                        }
                        // Kind 9, fixed and floating sprites keep height 0 at their tile position.
                        // Other sprites go through placeAt.
                        if (s.kind == 9)
                            s.setPosition(x, y, 0);
                        else if (!s.isFixed() && !s.isFloating())
                            s.placeAt(x, y);
                        else
                            s.setPosition(x, y, 0);
                        // Items whose data byte 4 is 1 attach to the first hotspot within 3 pixels
                        // horizontally and within 3 of their screen height, posY - posZ * STEP.
                        if (s.type == Sprite.TYPE_ITEM && s.itemData[4] == 1) {
                            for (int j = 0; j < Hotspot.spots.length; j++)
                                if (Math.abs(Hotspot.spots[j].posX - s.posX) < 3 && Math.abs(Hotspot.spots[j].posY - s.posY + s.posZ * MapView.STEP) < 3) {
                                    s.attach(Hotspot.spots[j]);
                                    break;
                                }
                        }
                        addSprite(s);
                    } catch (Exception e) {
                    }
                requiredItems = GameData.levelRequiredItems[currentLevel];
                if (autoSelect)
                    hero.placeAt(exitX + 12, exitY + 23);
                // A key found earlier is restored to the hero, and its key sprite is removed.
                hero.hasKey = getPlayer().keysFound[currentLevel] == 1;
                if (hero.hasKey)
                    removeKeySprite();
                // Carried sprites are lifted onto raised platforms before the list is sorted
                // again.
                updateSpriteLinks();
                sortSprites();
            }
            if (step == 8)
                Animation.collect();
            if (step == 9) {
                // Game images are read once from game.bin and kept. The power button starts at 2,
                // the lowest.
                if (gameImages == null)
                    gameImages = new Image[14];
                if (gameImages[0] == null) {
                    DataInputStream dataInputStream = openStream("/game.bin");
                    for (int i = 0; i < gameImages.length; i++)
                        gameImages[i] = readImage(dataInputStream);
                    closeStream(dataInputStream);
                }
                selectedButton = 2;
            }
        } catch (Exception e) {
        }
    }

    private void releaseMessageImages() {
        releaseImage(cutsceneImages, 0);
        releaseImage(cutsceneImages, 2);
        releaseImage(cutsceneImages, 1);
        System.gc();
    }

    /**
     * Camera x follows the hero and leads by a ninth of the view width toward the facing side, 3
     * right or 2 left. Example: a 140-pixel view and the hero at 300 facing right give 315.
     */
    private static int scrollOffsetX() {
        int offset = hero.posX;
        int step = mapView.viewWidth / 9;
        if (hero.isFacing(3))
            offset += step;
        if (hero.isFacing(2))
            offset -= step;
        return offset;
    }

    /**
     * base is the hero's screen y, posY - posZ * STEP. The camera adds posZ * offset / 30 - 6,
     * leads a ninth of the view height when facing down (1) or up (0), and is capped at base plus
     * a quarter of the view height. Example: posZ 0, posY 200, view 138 high, facing down gives
     * 194 + 15 = 209, under the cap of 234.
     */
    private static int scrollOffsetY() {
        int offset = hero.posZ * MapView.STEP;
        int base;
        int camera = (base = hero.posY - offset) + hero.posZ * offset / 30 - 6;
        int lift = mapView.viewHeight / 9;
        if (hero.isFacing(1))
            camera += lift;
        if (hero.isFacing(0))
            camera -= lift;
        int limit = base + mapView.viewHeight / 4;
        if (camera > limit)
            camera = limit;
        return camera;
    }

    /**
     * Rows of rewardTriggers hold world, 1-based level, reward text index, and a power value or
     * -1. On a matching level a row raises maxPower when its value is higher, or unlocks the world
     * when the value is -1 and the world is still locked; then the reward shows. A granted row
     * fails its test afterwards, so it does not fire twice.
     */
    public final void checkLevelTriggers() {
        int[][] triggers = GameData.rewardTriggers;
        for (int i = 0; i < triggers.length; i++) {
            byte world = getPlayer().world;
            int level = getPlayer().level + 1;
            int rewardFlag = triggers[i][3];
            if (world == triggers[i][0] && level == triggers[i][1] && (rewardFlag > getMaxPower() || rewardFlag == -1 && isWorldLocked(world))) {
                if (rewardFlag != -1)
                    getPlayer().maxPower = (byte) rewardFlag;
                else
                    unlockWorld(world);
                showReward(triggers[i][2]);
            }
        }
    }

    /**
     * Worlds 2, 4 and 5 need profile flags 2, 4 and 8. Other worlds are never locked here.
     */
    private boolean isWorldLocked(int world) {
        if (world == 2 && !getPlayer().hasFlag((byte) 2))
            return true;
        if (world == 4 && !getPlayer().hasFlag((byte) 4))
            return true;
        if (world == 5 && !getPlayer().hasFlag((byte) 8))
            return true;
        return false;
    }

    private void unlockWorld(int world) {
        if (world == 2)
            getPlayer().setFlag((byte) 2);
        if (world == 4)
            getPlayer().setFlag((byte) 4);
        if (world == 5)
            getPlayer().setFlag((byte) 8);
    }

    private static byte getMinPower() {
        return 2;
    }

    /**
     * unlockAll allows every power up to 5.
     */
    private byte getMaxPower() {
        if (unlockAll)
            return 5;
        return getPlayer().maxPower;
    }

    /**
     * A power counts as learned once the farthest level reached is at or past the level in
     * powerUnlockLevels, both compared as absolute indexes.
     */
    private boolean isPowerLearned(int index) {
        if (getLevelIndex(GameData.powerUnlockLevels[index][0], GameData.powerUnlockLevels[index][1]) <= getLevelIndex(getPlayer().maxWorld, getPlayer().maxLevel))
            return true;
        return false;
    }

    /**
     * prev true steps down. The value wraps inside minPower..maxPower, and the loop also steps
     * past 0 and 1. Example: max 4 and button 4, stepping up gives 5, which wraps to 2.
     */
    private void cycleButton(boolean prev) {
        int step = prev ? -1 : 1;
        byte minPower = getMinPower();
        byte maxPower = getMaxPower();
        do {
            selectedButton += step;
            if (selectedButton < minPower)
                selectedButton = maxPower;
            if (selectedButton > maxPower)
                selectedButton = minPower;
        } while (selectedButton == 0 || selectedButton == 1);
    }

    private int getFoundItemCount() {
        // Found items are the map's item total minus the profile's items left.
        return BinaryMapData.itemCount() - getPlayer().itemsLeft;
    }

    private int getCoinCount() {
        return getPlayer().coins;
    }

    private int getPlayableItemCount() {
        // The result is the map's item count less 71 (23 + 24 + 24).
        int lives = BinaryMapData.itemCount();
        lives -= 23;
        lives -= 24;
        lives -= 24;
        return lives;
    }

    /**
     * Counts collected ids in the cached level list. The level argument does not reload it, so the
     * list from the last loadLevelData(index, false) is used.
     */
    private int countCollected(int level) {
        byte[] data = loadLevelData(level, true);
        int count = 0;
        for (int i = 0; i < data.length; i++)
            if (isCollected(data[i]))
                count++;
        return count;
    }

    /**
     * itemsOnMap counts the items still on the map, so picking one up lowers it.
     */
    public final void collectItem(int index) {
        getPlayer().itemsCollected[index] = 1;
        getPlayer().itemsLeft--;
        itemsOnMap--;
        showBonusInfo(index);
    }

    public final void markKeyFound() {
        getPlayer().keysFound[currentLevel] = 1;
    }

    private boolean isCollected(int index) {
        if (getPlayer().itemsCollected[index] == 1)
            return true;
        return false;
    }

    /**
     * Every hundredth coin gives a life, for example going from 99 to 100.
     */
    public final void addCoin() {
        getPlayer().coins++;
        if (getPlayer().coins % 100 == 0)
            getPlayer().lives++;
    }

    /**
     * Reaching 0 lives switches play to the out-of-lives message (subState 29).
     */
    public final void useLife() {
        getPlayer().lives--;
        getPlayer().deaths++;
        if (getPlayer().lives <= 0) {
            getInstance().showOutOfLives();
        }
    }

    public static boolean isAfterWorldOne() {
        if (worldIndex != 0 && worldIndex != 1)
            return true;
        return false;
    }

    /**
     * Nearest item sprite to (x, y) by distanceTo, or null when there is no item. On a tie the
     * sprite earlier in draw order wins.
     */
    public static Sprite findNearestSprite(int x, int y) {
        int distance = Integer.MAX_VALUE;
        Sprite nearest = null;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s.type == Sprite.TYPE_ITEM) {
                int newDistance = s.distanceTo(x, y);
                if (newDistance < distance) {
                    distance = newDistance;
                    nearest = s;
                }
            }
        }
        return nearest;
    }

    private static boolean isFirstLevel() {
        if (currentLevel == 0 && worldIndex == 0)
            return true;
        return false;
    }

    public static boolean isWorldFour() {
        if (worldIndex == 4)
            return true;
        return false;
    }

    private static boolean isWorldFive() {
        if (worldIndex == 5)
            return true;
        return false;
    }

    /**
     * currentLevel is the absolute index, so this holds for world 5 only while that index is below
     * 23.
     */
    public final boolean isWorldFiveEarly() {
        if (isWorldFive() && currentLevel < 23)
            return true;
        return false;
    }

    private boolean isNotFirstLevel() {
        if (!isFirstLevel())
            return true;
        return false;
    }

    public static void addSprite(Sprite sprite) {
        spriteCounts[sprite.type]++;
        insertSprite(sprite);
    }

    /**
     * Inserts before the first sprite it must draw before, otherwise appends. An ordered list
     * stays ordered.
     */
    private static void insertSprite(Sprite sprite) {
        for (int i = 0; i < sprites.size(); i++)
            if (sprite.drawsBefore((Sprite) sprites.elementAt(i))) {
                sprites.insertElementAt(sprite, i);
                return;
            }
        sprites.addElement(sprite);
    }

    private static void removeSprite(int index) {
        spriteCounts[((Sprite) sprites.elementAt(index)).type]--;
        sprites.removeElementAt(index);
    }

    /**
     * Also zeroes the type counts and sets sprites to null, which drawSprites checks.
     */
    private static void removeAllSprites() {
        if (sprites == null)
            return;
        sprites.removeAllElements();
        for (int i = 0; i < spriteCounts.length; i++)
            spriteCounts[i] = 0;
        sprites = null;
    }

    /**
     * One pass: a sprite that must draw before its predecessor is taken out and reinserted where
     * it belongs, so sprites move only backwards.
     */
    private static void sortSprites() {
        if (sprites.size() <= 1)
            return;
        Sprite previous = (Sprite) sprites.elementAt(0);
        for (int i = 1; i < sprites.size(); i++) {
            Sprite current;
            if ((current = (Sprite) sprites.elementAt(i)).drawsBefore(previous)) {
                sprites.removeElementAt(i);
                insertSprite(current);
            } else
                previous = current;
        }
    }

    /**
     * For each raised platform, every carried sprite at the same screen height, posY - posZ *
     * STEP, and not left of the platform is set to the platform's posY and posZ.
     */
    private static void updateSpriteLinks() {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s1 = (Sprite) sprites.elementAt(i);
            if (s1.isPlatform() && s1.posZ > 0)
                for (int j = 0; j < sprites.size(); j++) {
                    if (j == i)
                        continue;
                    Sprite s2 = (Sprite) sprites.elementAt(j);
                    if (!s2.isCarried())
                        continue;
                    if (s1.posY - s1.posZ * MapView.STEP == s2.posY - s2.posZ * MapView.STEP)
                        if (s1.posX <= s2.posX)
                            s2.setPosition(s2.posX, s1.posY, s1.posZ);
                }
        }
    }

    /**
     * Removes the first kind 15 sprite only.
     */
    private static void removeKeySprite() {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s;
            if ((s = (Sprite) sprites.elementAt(i)).kind == 15) {
                removeSprite(i);
                return;
            }
        }
    }

    public static int getSpriteCount(int index) {
        return spriteCounts[index];
    }

    /**
     * Used during the splash, outside the main loop. It draws into the back buffer and refreshes
     * directly.
     */
    private void drawFrame() {
        try {
            render(bufferGraphics);
            if (isInMenuState())
                drawSoftkeys(bufferGraphics);
        } catch (Exception e) {
        }
        refresh();
    }

    /**
     * Layers by screen: the splash logo on the background, menu screens, the loader or unloader
     * bar, then play. Play draws the map and sprites shifted to the view at (18, 43), the tile
     * frame, and then the HUD or a menu. While playing (21) only the HUD goes on top; the pause
     * menu gets both HUD and menu.
     */
    public final void render(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (currentScreen == 0) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (null != splashLogo)
                g.drawImage(splashLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (isMenuScreen())
            drawMenuScreen(g);
        if (currentScreen == 120 && loadStep <= 9)
            drawLoadingBar(g);
        if (160 == currentScreen && loadStep <= 10)
            drawProgressBar(g, (screenWidth - 60) / 2, 40, 60, loadStep, loadTotal);
        if (currentScreen == 130 && subState != 20) {
            g.translate(18, 43);
            mapView.draw(g);
            drawMapSprites(g);
            g.translate(-18, -43);
            drawTiles(g);
            if (subState == 21) {
                drawHud(g);
                return;
            }
            if (subState == 22)
                drawHud(g);
            drawMenuAnim(g);
        }
    }

    /**
     * Strips are built on first use by tiling tile.png. [0] is screenWidth x 27, drawn at y 16 and
     * at the bottom. [1] is 18 wide and screenHeight - 70 high, drawn down both sides from y 43.
     * Together they frame the map view of load step 2.
     */
    private void drawTiles(Graphics g) {
        if (null == tileImage) {
            tileImage = loadImage("/tile.png");
            tileBuffers[0] = Image.createImage(screenWidth, 27);
            tileBuffers[1] = Image.createImage(18, screenHeight - 70);
            int stepWidth = tileImage.getWidth();
            int stepHeight = tileImage.getHeight();
            int width = tileBuffers[0].getWidth();
            int height = tileBuffers[0].getHeight();
            Graphics tileGraphics = tileBuffers[0].getGraphics();
            for (int rowY = 0; rowY < height; rowY += stepHeight)
                for (int columnX = 0; columnX < width; columnX += stepWidth)
                    tileGraphics.drawImage(tileImage, columnX, rowY, Graphics.TOP | Graphics.LEFT);
            width = tileBuffers[1].getWidth();
            height = tileBuffers[1].getHeight();
            tileGraphics = tileBuffers[1].getGraphics();
            for (int rowY = 0; rowY < height; rowY += stepHeight)
                for (int columnX = 0; columnX < width; columnX += stepWidth)
                    tileGraphics.drawImage(tileImage, columnX, rowY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(tileBuffers[0], 0, 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileBuffers[0], 0, screenHeight - 27, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileBuffers[1], 0, 43, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileBuffers[1], screenWidth - 18, 43, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * skipType -1 draws every sprite.
     */
    private static void drawSprites(Graphics g, int offsetX, int offsetY, boolean sort, int skipType) {
        if (sprites == null)
            return;
        try {
            if (sort)
                sortSprites();
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                if (s.type != skipType)
                    s.draw(g, offsetX, offsetY);
            }
        } catch (Exception e) {
        }
    }

    private static void drawMapSprites(Graphics g) {
        drawSprites(g, mapView.offsetX(), mapView.offsetY(), true, -1);
    }

    /**
     * The top bar is repainted on every 7th frame or when missing: health out of 5, lives,
     * collected/total items and coins. The power icon and the key digits show outside loading when
     * the hero is not transformed. The back label, the key icon and the blinking exit arrow come
     * after.
     */
    private void drawHud(Graphics g) {
        try {
            setFont(0);
            setHighlight(0);
            int rebuild = hudBuffer != null && frameCount % 7 != 0 ? 0 : 1;
            if (hudBuffer == null)
                hudBuffer = Image.createImage(screenWidth, 16);
            if (rebuild != 0) {
                Graphics bufG = hudBuffer.getGraphics();
                bufG.setColor(81, 102, 120);
                bufG.fillRect(0, 0, screenWidth, 16);
                bufG.setColor(169, 208, 243);
                bufG.drawLine(0, 15, screenWidth, 15);
                drawImage(bufG, gameImages[2], 2, 2);
                drawStringAt(bufG, hero.health + "/5", 17, 2, 20);
                drawImage(bufG, gameImages[12], 33, 2);
                byte lives = getPlayer().lives;
                drawStringAt(bufG, "x" + lives, 52, 2, 17);
                bufG.setClip(60, 4, 10, 9);
                drawImage(bufG, cutsceneImages[3], 58, 2);
                bufG.setClip(0, 0, screenWidth, 16);
                drawStringAt(bufG, (totalItems - itemsOnMap) + "/" + totalItems, 80, 2, 17);
                drawImage(bufG, gameImages[1], 91, 2);
                short coins = getPlayer().coins;
                drawStringAt(bufG, "x" + coins, 106, 2, 20);
            }
            drawImage(g, hudBuffer, 0, 0);
            if (currentScreen != 120 && nextScreen != 120 && !hero.isTransformed()) {
                int baseY = screenHeight - 2 - gameImages[4].getHeight();
                // Button 2 maps to gameImages[5] and button 5 to gameImages[8].
                int activeIconIdx = 5 + (selectedButton - 2);
                int activeIconWidth = gameImages[activeIconIdx].getWidth();
                int activeIconHeight = gameImages[activeIconIdx].getHeight();
                int iconCenterY = baseY + 9;
                int topKeyY = baseY;
                int lowKeyY = baseY + 7;
                drawImage(g, gameImages[4], 3, baseY);
                drawImage(g, gameImages[activeIconIdx], 21 - activeIconWidth / 2, iconCenterY - activeIconHeight / 2);
                drawText(g, "1", 8, topKeyY - 2);
                drawText(g, "3", 33, lowKeyY - 2);
            }
            int buttonWidth = gameImages[9].getWidth();
            int buttonHeight = gameImages[9].getHeight();
            int bottomX = screenWidth - 2 - buttonWidth;
            int bottomY = screenHeight - 2 - buttonHeight;
            if (currentScreen != 120 && nextScreen != 120) {
                drawImage(g, gameImages[9], bottomX, bottomY);
                drawStringAt(g, labels[0], bottomX + buttonWidth / 2, bottomY - 2, 17);
            }
            int leafY = bottomY - 2 * gameImages[13].getHeight() - 6;
            if (hero.hasKey) {
                int keyWidth = gameImages[11].getWidth();
                int keyHeight = gameImages[11].getHeight();
                int keyX = screenWidth - 2 - keyWidth - 2;
                drawImage(g, gameImages[11], keyX, leafY - keyHeight);
            }
            int direction;
            // The arrow shows during frames 0 to 7 of every 16. exitDirection goes through {1, 2,
            // 0, 3} to a 14-pixel frame of the arrow strip, and -1 draws nothing.
            if ((direction = MapView.exitDirection(hero.getMapPosition())) != -1 && frameCount / 8 % 2 == 0) {
                int arrowX = screenWidth - 2 - 14 - 2;
                int arrowY = leafY - 4;
                int[] arrowFrameMap = { 1, 2, 0, 3 };
                g.setClip(arrowX, arrowY, 14, 14);
                int frameX = 14 * arrowFrameMap[direction];
                drawImage(g, gameImages[10], arrowX - frameX, arrowY);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        } catch (Exception e) {
        }
    }

    private void drawLoadingBar(Graphics g) {
        // Centers a box of font height plus margins in the content area and draws the bar 4 pixels
        // into it.
        int lineHeight = 3 + contentHeight / 60;
        setFont(0);
        int barHeight = 4 + lineHeight + fontHeight() + 4;
        int barY = (contentHeight - barHeight) / 2;
        drawProgressBar(g, (screenWidth - 60) / 2, barY + 4, 60, loadStep, loadTotal);
    }

    /**
     * Hiding during play makes the next update pause the game.
     */
    public final void hideNotify() {
        if (currentScreen == 130 && subState == 21)
            wasHidden = true;
        onHide();
        updatePauseFlag();
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    /**
     * A profile with musicOff set silences level music.
     */
    private void startMusic(int track) {
        if (getPlayer() != null && getPlayer().musicOff != 0) {
            stopSound();
            return;
        }
        playMusic(track);
    }

    private void playMusic(int track) {
        // soundMode 0 means silent, so nothing plays.
        if (soundMode == 0)
            return;
        soundPlayer.play(track);
    }

    private void drawMenuScreen(Graphics g) {
        drawMenuBackground(g);
        drawMenuAnim(g);
    }

    /**
     * White background, the top bars, and the menu character animated every 200 ms.
     */
    private void drawMenuBackground(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawMenuBars(g);
        if (null != menuCharacter) {
            updateAnimTimer(menuCharacter, 200L);
            menuCharacter.draw(g, 20, 26);
        }
    }

    /**
     * Advances at most one frame per call once interval ms have passed. The first call only starts
     * the timer.
     */
    private void updateAnimTimer(Animation image, long interval) {
        if (0L == animTimer)
            animTimer = System.currentTimeMillis();
        if (interval <= System.currentTimeMillis() - animTimer) {
            image.nextFrame();
            animTimer = System.currentTimeMillis();
        }
    }

    /**
     * Side pieces go at both top edges and again at the bottom when the screen is taller than
     * corner plus side. The top bar is a repeated strip with corner, center and right pieces. The
     * icon at width - 51 shows image 6 when no menu animates and 7 otherwise.
     */
    private void drawMenuBars(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int cornerWidth = menuImages[0].getWidth();
        int cornerHeight = menuImages[0].getHeight();
        int sideHeight = menuImages[4].getHeight();
        drawImageAt(g, menuImages[4], 0, cornerHeight, 20);
        if (cornerHeight + sideHeight < screenHeight)
            drawImageAt(g, menuImages[4], 0, screenHeight, 36);
        drawImageAt(g, menuImages[4], screenWidth, cornerHeight, 24);
        if (cornerHeight + sideHeight < screenHeight)
            drawImageAt(g, menuImages[4], screenWidth, screenHeight, 40);
        int stripWidth = menuImages[3].getWidth();
        for (int i = cornerWidth; i < screenWidth - (cornerWidth - stripWidth); i += stripWidth)
            drawImageAt(g, menuImages[3], i, 0, 20);
        drawImageAt(g, menuImages[0], 0, 0, 20);
        drawImageAt(g, menuImages[1], screenWidth / 2, 0, 17);
        drawImageAt(g, menuImages[2], screenWidth, 0, 24);
        int icon = screenWidth - 51;
        int menuIcon = screenWidth - 34;
        drawImageAt(g, menuImages[0 == menuState ? 6 : 7], icon, 0, 20);
        drawImageAt(g, menuImages[5], menuIcon, 0, 20);
    }

    private void resetMenuState() {
        menuTitle = null;
        menuItems = null;
        menuType = 0;
        selectedRow = 0;
        scrollPos = 0;
        setSoftkeys(null, null);
    }

    /**
     * Looks each key up in texts. A missing entry becomes the string "null", so the menu still
     * opens.
     */
    private void openMenuByKeys(String title, int[] keys, int selected, int type, String left, String right) {
        String[] items = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            try {
                items[i] = texts[keys[i]];
            } catch (Exception e) {
                items[i] = "null";
            }
        }
        openMenu(title, items, selected, type, left, right);
    }

    private void openTextMenu(String title, int limit, String text, int selected, int type, String left, String right) {
        // Wraps the text into lines using font 0 before queuing it.
        setFont(0);
        openMenu(title, wrapText(limit, text), selected, type, left, right);
    }

    /**
     * Queues a menu; nothing changes on screen until drawMenuAnim installs it. Softkeys are
     * blanked now and set from pendingLeft and pendingRight once the menu is in place.
     */
    private void openMenu(String title, String[] items, int selected, int type, String left, String right) {
        setSoftkeys(null, null);
        pendingMenuType = type;
        pendingTitle = title;
        pendingItems = items;
        pendingSelect = selected;
        pendingLeft = left;
        pendingRight = right;
        setMenuAnimating();
    }

    /**
     * Scrolls a text page or list and returns selectedRow. maxScroll is recomputed first from the
     * visible height. A fresh press starts a two-line eased scroll, holding past step 4 of it adds
     * two full lines per frame, and an idle page creeps down after 2.5 s.
     */
    private int scrollText(boolean up, boolean down, boolean cycle) {
        if (21 == menuType) {
            setFont(0);
            int height = screenHeight - 46;
            // The full-screen ending (type 21) uses the screen height minus 46.
            maxScroll = (null == menuItems ? 0 : menuItems.length) - height / itemHeight;
        } else if (17 != menuType) {
            computeMenuRect(menuRect);
            // Panel height minus header and 12 pixels of margins. Example: a 95-pixel panel with a
            // 17-pixel title and 12-pixel lines shows 66 / 12 = 5 lines, so 12 lines give
            // maxScroll 7.
            int height = menuRect[3] - (menuRect[4] + 8 + 4);
            maxScroll = Math.max(0, (null == menuItems ? 0 : menuItems.length) - height / itemHeight);
        }
        boolean fastScroll = false;
        if (false == scrollDownActive) {
            if (upHeld == up && true == up) {
                if (4 < scrollStep)
                    fastScroll = true;
            } else if (scrollUpActive && true == up) {
                // the running scroll animation continues
            } else if (upHeld != up && true == up) {
                // Up starts only when not already at the top. Down starts only when there is
                // something to scroll.
                if (0 < selectedRow) {
                    startScrollAnimation();
                    scrollUpActive = true;
                    scrollStep = 0;
                    scrollAccum = 0;
                }
            } else if (upHeld != up && false == up)
                scrollStep = 0;
        }
        upHeld = up;
        if (false == scrollUpActive) {
            if (downHeld == down && true == down) {
                if (4 < scrollStep)
                    fastScroll = true;
            } else if (scrollDownActive && true == down && false == fastScroll) {
                // the running scroll animation continues
            } else if (downHeld != down && true == down) {
                if (0 < maxScroll) {
                    startScrollAnimation();
                    scrollDownActive = true;
                    scrollStep = 0;
                    scrollAccum = 0;
                }
            } else if (downHeld != down && false == down)
                scrollStep = 0;
        }
        downHeld = down;
        // With no key down the idle clock runs. Example with itemHeight 12: one line passes every
        // 36 idle frames, and the creep stops at maxScroll.
        if (!up && !down) {
            if (0 < maxScroll) {
                if (2500 < (int) System.currentTimeMillis() - scrollStartTime)
                    scrollTimer++;
                int steps = getScrollTimerSteps() / itemHeight;
                for (int i = 0; i < steps; i++) {
                    moveSelection(false, true, cycle);
                    scrollTimer -= itemHeight * 3;
                }
                if (maxScroll <= selectedRow)
                    scrollTimer = 0;
            }
        } else {
            // A key flushes whole idle lines and restarts the idle clock.
            int steps = getScrollTimerSteps() / itemHeight;
            for (int i = 0; i < steps; i++) {
                moveSelection(false, true, cycle);
                scrollTimer -= itemHeight * 3;
            }
            if (scrollUpActive)
                scrollAccum -= getScrollTimerSteps() % itemHeight;
            if (scrollDownActive)
                scrollAccum += getScrollTimerSteps() % itemHeight;
            scrollStartTime = (int) System.currentTimeMillis();
            scrollTimer = 0;
        }
        if (fastScroll) {
            scrollAccum += scrollTotal;
            scrollDelta = scrollAccum / itemHeight;
        } else if (scrollUpActive || scrollDownActive) {
            // Example with itemHeight 12, so scrollTotal 24: the steps add 1, 1, 1, 3, 16 and 3
            // pixels and reach 25 on the sixth frame. The run ends there and scrollDelta 25 / 12 =
            // 2 lines are applied.
            scrollAccum += Math.max(1, scrollTotal * scrollEase[scrollStep++] / 10000);
            scrollDelta = scrollAccum / itemHeight;
            if (scrollEase.length <= scrollStep || scrollTotal <= scrollAccum) {
                scrollStep = 0;
                scrollAccum = 0;
                for (int i = 0; i < scrollDelta; i++)
                    moveSelection(scrollUpActive, scrollDownActive, cycle);
                scrollUpActive = false;
                scrollDownActive = false;
            }
        }
        // Clamps at both ends: the remaining distance is applied at once and the animation stops.
        if (scrollDownActive && maxScroll <= selectedRow + scrollDelta) {
            scrollDelta = maxScroll - selectedRow;
            scrollStep = 0;
            scrollAccum = 0;
            for (int i = 0; i < scrollDelta; i++)
                moveSelection(scrollUpActive, scrollDownActive, cycle);
            scrollUpActive = false;
            scrollDownActive = false;
        }
        if (scrollUpActive && selectedRow - scrollDelta <= 0) {
            scrollDelta = selectedRow;
            scrollStep = 0;
            scrollAccum = 0;
            for (int i = 0; i < scrollDelta; i++)
                moveSelection(scrollUpActive, scrollDownActive, cycle);
            scrollUpActive = false;
            scrollDownActive = false;
        }
        return selectedRow;
    }

    private int getScrollTimerSteps() {
        return scrollTimer / 3;
    }

    private void startScrollAnimation() {
        scrollSteps = 2;
        // Every scroll run covers two lines.
        scrollTotal = scrollSteps * itemHeight;
        scrollDelta = 0;
    }

    /**
     * Pixel shift for drawing lines during a scroll. Scrolling up moves the text down by
     * scrollAccum, scrolling down moves it up, and idle drift moves it up by scrollTimer / 3.
     * There is no shift once the end has been passed.
     */
    private int getScrollStart(int lineH) {
        if (scrollUpActive)
            return scrollAccum;
        if (scrollDownActive) {
            if (maxScrollOffset(lineH) < selectedRow * lineH)
                return 0;
            return -scrollAccum;
        }
        if (maxScrollOffset(lineH) < selectedRow * lineH)
            return 0;
        return -getScrollTimerSteps();
    }

    private int getScrollEnd(int lineH) {
        return Math.max(0, itemCount - 1) * lineH;
    }

    private int maxScrollOffset(int lineH) {
        return Math.max(0, maxScroll) * lineH;
    }

    /**
     * Scrollbar position in pixels. When the shifted position passes the end, selectedRow is
     * pulled back to maxScroll.
     */
    private int getScrollOffset(int lineH) {
        if (maxScrollOffset(lineH) < selectedRow * lineH - getScrollStart(lineH)) {
            selectedRow = Math.max(0, maxScroll);
            return maxScrollOffset(lineH);
        }
        return selectedRow * lineH - getScrollStart(lineH);
    }

    /**
     * Bounded only for menu types 4 and 18, whose maxScroll drawMenu sets while drawing.
     */
    private int moveScroll(boolean up, boolean down, boolean cycle) {
        if (up) {
            scrollPos--;
        } else if (down) {
            scrollPos++;
        }
        if (4 == menuType || 18 == menuType) {
            if (scrollPos < 0)
                scrollPos = cycle ? maxScroll - 1 : 0;
            if (maxScroll <= scrollPos)
                scrollPos = cycle ? 0 : maxScroll - 1;
        }
        return scrollPos;
    }

    /**
     * Bounds differ per menu type. Example for type 11, three choices: with cycle, row 2 plus down
     * wraps to 0; without it, the row stays 2.
     */
    private int moveSelection(boolean up, boolean down, boolean cycle) {
        if (up) {
            selectedRow--;
        } else if (down) {
            selectedRow++;
        }
        if (8 == menuType) {
            // The name grid covers the 40 characters of NAME_ALPHABET.
            if (selectedRow < 0)
                selectedRow = cycle ? NAME_ALPHABET.length() - 1 : 0;
            if (NAME_ALPHABET.length() <= selectedRow)
                selectedRow = cycle ? 0 : NAME_ALPHABET.length() - 1;
        } else if (9 == menuType) {
            // The last icon image cannot be chosen, so rows run from 0 to length - 2.
            if (selectedRow < 0)
                selectedRow = cycle ? iconImages.length - 2 : 0;
            if (iconImages.length - 1 <= selectedRow)
                selectedRow = cycle ? 0 : iconImages.length - 2;
        } else if (10 == menuType || 16 == menuType) {
            if (selectedRow < 0)
                selectedRow = cycle ? 1 : 0;
            if (2 <= selectedRow)
                selectedRow = cycle ? 0 : 1;
        } else if (11 == menuType) {
            if (selectedRow < 0)
                selectedRow = cycle ? 2 : 0;
            if (3 <= selectedRow)
                selectedRow = cycle ? 0 : 2;
        } else if (2 == menuType) {
            if (selectedRow < 0)
                selectedRow = cycle ? optionsRowCount - 1 : 0;
            if (optionsRowCount <= selectedRow)
                selectedRow = cycle ? 0 : optionsRowCount - 1;
        } else if (6 == menuType) {
            if (cycle) {
                if (selectedRow < 0)
                    selectedRow = menuItems.length - 1;
                if (menuItems.length <= selectedRow)
                    selectedRow = 0;
            } else {
                if (selectedRow < 0)
                    selectedRow = 0;
                if (menuItems.length <= selectedRow)
                    selectedRow = menuItems.length - 1;
            }
        } else if (null == menuItems)
            selectedRow = 0;
        else if (cycle) {
            if (selectedRow < 0)
                selectedRow = menuItems.length - 1;
            if (menuItems.length <= selectedRow)
                selectedRow = 0;
        } else {
            if (selectedRow < 0)
                selectedRow = 0;
            if (maxScroll < selectedRow)
                selectedRow = maxScroll;
        }
        return selectedRow;
    }

    /**
     * Draws the body right to left from its right edge. First a right column of top, repeated
     * middle and bottom pieces, then columns of top, fill and bottom pieces, one segment width
     * apart, until sizeX is covered. Anchors 24 and 40 equal Graphics TOP|RIGHT and BOTTOM|RIGHT.
     */
    private static void drawPanelBody(Graphics g, int dstX, int dstY, int sizeX, int sizeY) {
        int offset = menuImages[23].getHeight();
        int segment = menuImages[22].getHeight();
        drawImageAt(g, menuImages[23], dstX + sizeX, dstY, 24);
        int i = offset;
        while (i < sizeY) {
            drawImageAt(g, menuImages[22], dstX + sizeX, dstY + i, 24);
            i += segment;
        }
        drawImageAt(g, menuImages[21], dstX + sizeX, dstY + sizeY, 40);
        offset = menuImages[23].getWidth();
        segment = menuImages[25].getWidth();
        int segY = menuImages[25].getHeight();
        int fillY = menuImages[24].getHeight();
        i = offset;
        while (i < sizeX) {
            drawImageAt(g, menuImages[25], dstX + sizeX - i, dstY, 24);
            for (int j = segY; j < sizeY; j += fillY)
                drawImageAt(g, menuImages[24], dstX + sizeX - i, dstY + j, 24);
            drawImageAt(g, menuImages[20], dstX + sizeX - i, dstY + sizeY, 40);
            i += segment;
        }
    }

    /**
     * Repeats the footer strip leftward from its right end piece until sizeX is covered.
     */
    private static void drawPanelFooter(Graphics g, int dstX, int dstY, int sizeX) {
        int i = menuImages[28].getWidth();
        int i2 = menuImages[27].getWidth();
        drawImageAt(g, menuImages[28], dstX + sizeX, dstY, 24);
        while (i < sizeX) {
            drawImageAt(g, menuImages[27], dstX + sizeX - i, dstY, 24);
            i += i2;
        }
    }

    /**
     * Header panel tiled the same way as the body, from menu images 14 to 19.
     */
    private static void drawPanel(Graphics g, int x0, int y0, int cols, int rows) {
        int offsetTop = menuImages[17].getHeight();
        int blockH = menuImages[16].getHeight();
        int endBottom = menuImages[15].getHeight();
        drawImageAt(g, menuImages[17], x0 + cols - 1, y0, 24);
        for (int rowY = offsetTop; rowY < rows - endBottom; rowY += blockH)
            drawImageAt(g, menuImages[16], x0 + cols, y0 + rowY, 24);
        drawImageAt(g, menuImages[15], x0 + cols, y0 + rows, 40);
        int edgeWidth = menuImages[17].getWidth();
        int stripWidth = menuImages[19].getWidth();
        int stripTop = menuImages[19].getHeight();
        int stripH = menuImages[18].getHeight();
        int stripBottom = menuImages[14].getHeight();
        for (int colX = edgeWidth; colX < cols; colX += stripWidth) {
            drawImageAt(g, menuImages[19], x0 + cols - colX, y0, 24);
            for (int rowY = stripTop; rowY < rows - stripBottom; rowY += stripH)
                drawImageAt(g, menuImages[18], x0 + cols - colX, y0 + rowY, 24);
            drawImageAt(g, menuImages[14], x0 + cols - colX, y0 + rows, 40);
        }
    }

    /**
     * Same tiling with cutscene pieces plus a separate left edge column. It frames the 40-pixel
     * message header.
     */
    private static void drawFrameBox(Graphics g, int originX, int originY, int width, int height) {
        int offsetTop = cutsceneImages[14].getHeight();
        int blockH = cutsceneImages[13].getHeight();
        int endBottom = cutsceneImages[12].getHeight();
        drawImageAt(g, cutsceneImages[14], originX + width - 2, originY, 24);
        for (int rowY = offsetTop; rowY < height - endBottom; rowY += blockH)
            drawImageAt(g, cutsceneImages[13], originX + width, originY + rowY, 24);
        drawImageAt(g, cutsceneImages[12], originX + width, originY + height, 40);
        int edgeWidth = cutsceneImages[14].getWidth();
        int stripWidth = cutsceneImages[16].getWidth();
        int stripTop = cutsceneImages[16].getHeight();
        int stripH = cutsceneImages[15].getHeight();
        int stripBottom = cutsceneImages[11].getHeight();
        for (int colX = edgeWidth; colX < width; colX += stripWidth) {
            drawImageAt(g, cutsceneImages[16], originX + width - colX, originY, 24);
            for (int rowY = stripTop; rowY < height - stripBottom; rowY += stripH)
                drawImageAt(g, cutsceneImages[15], originX + width - colX, originY + rowY, 24);
            drawImageAt(g, cutsceneImages[11], originX + width - colX, originY + height, 40);
        }
        int leftTop = cutsceneImages[17].getHeight();
        int leftH = cutsceneImages[18].getHeight();
        int leftBottom = cutsceneImages[19].getHeight();
        drawImageAt(g, cutsceneImages[17], originX, originY, 24);
        for (int rowY = leftTop; rowY < height - leftBottom; rowY += leftH)
            drawImageAt(g, cutsceneImages[18], originX, originY + rowY, 24);
        drawImageAt(g, cutsceneImages[19], originX, originY + height, 40);
    }

    /**
     * Draws the panel for menuType at (x0, y0), cols wide and rows high. The header is drawn first
     * and sets titleH, then the body layout for the type. Scroll arrows are added when the
     * scrollbar reports content beyond the view.
     */
    private void drawMenu(Graphics g, int x0, int y0, int cols, int rows) {
        int titleH = 0;
        if (14 == menuType) {
            // Message header (type 14): the active profile's icon and name, found/playable items
            // and coins in a 40-pixel frame.
            drawFrameBox(g, x0, y0, cols, 40);
            int iconY = y0 + 5;
            int hpY = y0 + 18;
            drawImageAt(g, iconImages[getPlayer().icon], x0 + 10, iconY, 20);
            setFont(0);
            drawStringAt(g, getPlayer().name, x0 + 10, iconY + iconImages[getPlayer().icon].getHeight() + 3, 20);
            int left = x0 - 16;
            drawImageAt(g, cutsceneImages[3], left + 64, iconY, 20);
            setFont(0);
            drawStringAt(g, getFoundItemCount() + "/" + getPlayableItemCount(), left + 81, iconY, 20);
            drawImageAt(g, cutsceneImages[4], left + 64, hpY + 2, 20);
            setFont(0);
            drawStringAt(g, "x" + getCoinCount(), left + 81, hpY, 20);
            x0 = left + 16;
            titleH = 40;
        } else if (21 == menuType) {
            // Ending phases 0 and 1 leave a 10-pixel top. Later phases only paint the screen
            // black.
            switch (menuPhase) {
            case 0:
            case 1:
                titleH = 10;
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
        } else if (null != menuTitle) {
            setFont(1);
            titleH = 17;
            // 17-pixel title bar. When profiles exist it starts with a profile icon; type 12 shows
            // the profile being edited rather than the active one.
            drawPanel(g, x0, y0, cols, 17);
            if (hasPlayers()) {
                PlayerData player = (12 == menuType) ? getPlayerAt(playerSlot) : getPlayer();
                drawImageAt(g, iconImages[player.icon], x0 + 5, y0 + 2, 20);
                String title = fonts[fontIndex].clipText(menuTitle, cols - 21 - 2);
                drawStringAt(g, title, x0 + 21, y0, 20);
            } else {
                String title = fonts[fontIndex].clipText(menuTitle, cols - 5 - 2);
                drawStringAt(g, title, x0 + 5, y0, 20);
            }
        }
        if (8 == menuType) {
            drawPanelBody(g, x0, y0 + titleH, cols, rows - titleH);
            drawPanelFooter(g, x0, y0 + rows - 1, cols);
            setFont(0);
            int gridY = y0 + 4 + titleH;
            // 40 characters in 10 columns spaced (cols - 10) / 10 apart, with rows 13 apart.
            // Example: cols 115 gives 10-pixel columns. The typed name and an underline cursor go
            // below the panel.
            for (int i = 0; i < NAME_ALPHABET.length(); i++) {
                int x = x0 + 10 + i % 10 * ((cols - 10) / 10);
                int y = gridY + 6 + i / 10 * 13;
                drawStringAt(g, String.valueOf(NAME_ALPHABET.charAt(i)), x, y, 3);
                if (i == selectedRow) {
                    g.setColor(0);
                    g.drawRect(x - 5, y - 5, 10, 12);
                    g.setColor(16737792);
                    g.drawRect(x - 5 - 1, y - 5 - 1, 10, 12);
                }
            }
            drawStringAt(g, nameInput, x0 + 18 - 8, y0 + rows + 13, 5);
            g.setColor(16777215);
            int cursorX = x0 + 18 - 6 + stringWidth(nameInput);
            g.drawLine(cursorX, y0 + rows + 12, cursorX + 6, y0 + rows + 12);
            return;
        }
        if (9 == menuType) {
            drawPanelBody(g, x0, y0 + titleH, cols, rows - titleH);
            // Icon grid of 2 rows by 6, 18 pixels apart across and 26 down. Taken icons get an
            // overlay, and the cursor frame is drawn even on an empty cell.
            for (int r = 0; r < 2; r++)
                for (int c = 0; c < 6; c++) {
                    int x = x0 + 18 * c + 5;
                    int y = y0 + 26 * r + 14 + titleH;
                    int index;
                    if ((index = c + r * 6) < iconImages.length) {
                        drawImageAt(g, iconImages[index], x, y, 20);
                        if (isIconTaken(index))
                            drawImageAt(g, menuImages[33], x, y, 20);
                    }
                    if (index == selectedRow)
                        drawImageAt(g, menuImages[32], x - 1, y - 1, 20);
                }
            return;
        }
        if (null != menuItems) {
            if (21 != menuType)
                drawPanelBody(g, x0, y0 + titleH, cols, rows - titleH);
            setFont(0);
            int lineH = lineHeight();
            if (7 == menuType)
                lineH = iconImages[0].getHeight() + 5;
            // Keeps the selected row on the last visible line once it passes the view. Example: 10
            // items and 5 visible lines with row 7 selected start at 3 and show rows 3 to 7.
            int maxLines = Math.min(menuItems.length, (rows - (titleH + 4 + 8)) / lineH);
            int startIndex = Math.max(0, selectedRow - (maxLines - 1));
            int rowY = y0 + 4 + titleH;
            int scrollResult = 0;
            switch (menuType) {
            case 0: {
                for (int i = 0; i < maxLines; i++) {
                    if (i + startIndex == selectedRow) {
                        drawImageAt(g, menuImages[26], x0 + 18 - 8, rowY + 7, 10);
                        setHighlight(1);
                    }
                    drawStringAt(g, menuItems[i + startIndex], x0 + 18, rowY, 20);
                    setHighlight(0);
                    rowY += lineH;
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 8, 2, rows - titleH - 16, selectedRow * lineH, getScrollEnd(lineH), maxScrollOffset(lineH));
                break;
            }
            case 1:
            case 14:
            case 15:
            // Text pages are drawn from their top line, shifted mid-scroll by getScrollStart and
            // clipped to the body. The loop stops at the first line below the panel.
            case 21: {
                pushClip(g);
                clipRect(g, x0, y0 + titleH + 4, cols, rows - titleH - 12);
                int lineY = rowY - lineH * selectedRow;
                setHighlight(0);
                for (int i = 0; i < menuItems.length && menuItems.length > i && y0 + rows >= lineY + getScrollStart(lineH); lineY += lineH, i++) {
                    if (14 == menuType)
                        setHighlight(!bonusMessage && 3 != messageStyle || 0 != i ? 0 : 1);
                    drawStringAt(g, menuItems[i], x0 + 5, lineY + getScrollStart(lineH), 20);
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 8, 2, rows - titleH - 16, getScrollOffset(lineH), getScrollEnd(lineH), maxScrollOffset(lineH));
                popClip(g);
                break;
            }
            // Options rows are 15 pixels apart. The language row appears only with more than one
            // language.
            case 2: {
                int textX = x0 + 18;
                textX -= 9;
                drawImageAt(g, menuImages[26], textX - 2, rowY + 15 * selectedRow + 7 + 5, 10);
                rowY += 5;
                setHighlight(0 == selectedRow ? 1 : 0);
                drawText(g, texts[12], textX, rowY);
                drawRowIcon(g, 0, textX + stringWidth(texts[12]) + 6, rowY);
                setHighlight(1 == selectedRow ? 1 : 0);
                rowY += 15;
                drawText(g, texts[13], textX, rowY);
                drawRowIcon(g, 1, textX + stringWidth(texts[13]) + 6, rowY);
                setHighlight(2 == selectedRow ? 1 : 0);
                if (languageCount > 1) {
                    rowY += 15;
                    drawText(g, texts[15] + " " + languageNames[languageIndex], textX, rowY);
                }
                setHighlight(0);
                break;
            }
            // Power page: the image of a learned power, then name, effect label and description
            // centered, with arrows sized to the widest text. Screens under 150 or 134 pixels high
            // move the text up.
            case 3: {
                if (selectedRow < powerNames.length) {
                    int iconY = y0 + titleH + lineH * 3 + (screenHeight - 128) / 2;
                    if (isPowerLearned(selectedRow)) {
                        Image powerImg = null;
                        switch (selectedRow) {
                        case 0:
                            powerImg = menuImages[35];
                            break;
                        case 1:
                            powerImg = gameImages[5];
                            break;
                        case 2:
                            powerImg = gameImages[6];
                            break;
                        case 3:
                            powerImg = menuImages[36];
                            break;
                        case 4:
                            powerImg = gameImages[7];
                            break;
                        case 5:
                            powerImg = gameImages[8];
                            break;
                        default:
                            break;
                        }
                        int imageY = iconY + (28 - powerImg.getHeight()) / 2;
                        drawImageAt(g, powerImg, x0 + cols / 2, imageY, 17);
                    }
                }
                for (int i = 0; i < maxLines; i++) {
                    if (i + startIndex == selectedRow) {
                        int titleY = rowY + rows / 8;
                        if (screenHeight < 150)
                            titleY -= 10;
                        setHighlight(1);
                        drawStringAt(g, menuItems[i + startIndex], x0 + cols / 2, titleY, 17);
                        int effectY = titleY + lineH;
                        setHighlight(0);
                        String effectText = texts[104];
                        drawStringAt(g, effectText, x0 + cols / 2, effectY, 17);
                        int descY = effectY + lineH;
                        if (screenHeight < 134)
                            descY -= 3;
                        String descText = texts[GameData.powerDescriptionKeys[selectedRow]];
                        drawStringAt(g, descText, x0 + cols / 2, descY, 17);
                        int arrowWidth = Math.max(stringWidth(menuItems[i + startIndex]), Math.max(stringWidth(descText), stringWidth(effectText))) + 10;
                        drawArrows(g, true, true, x0 + cols / 2, descY, arrowWidth);
                        rowY = descY - rows / 8;
                    }
                }
                break;
            }
            // Book page: the level's world and name, then one entry per item. A collected item
            // shows its icon, title and description; any other item shows a lock and texts[103].
            // Each entry takes max(lines * lineH, 30) + lineH.
            case 4: {
                for (int i = 0; i < menuItems.length; i++) {
                    if (i != selectedRow)
                        continue;
                    String worldName = texts[GameData.worldNameKeys[getWorldForLevel(i)]];
                    setHighlight(1);
                    drawStringAt(g, worldName, x0 + cols / 2, rowY, 17);
                    int nameY = rowY + lineH;
                    setHighlight(0);
                    drawStringAt(g, menuItems[i], x0 + cols / 2, nameY, 17);
                    int arrowWidth = Math.max(stringWidth(worldName), stringWidth(menuItems[i])) + 10;
                    drawArrows(g, true, true, x0 + cols / 2, nameY, arrowWidth);
                    break;
                }
                int entryY = y0 + titleH + 4 + 28;
                String[][] titles = bookTitles;
                String[][] descriptions = bookDescriptions;
                byte[] levelData = loadLevelData(selectedRow, true);
                int visibleHeight = rows - titleH - 12 - 28;
                int totalHeight = 0;
                int scrollY = scrollPos * lineH;
                for (int i = 0; i < levelData.length; i++) {
                    byte item = levelData[i];
                    int textHeight = 0;
                    if (isCollected(item))
                        textHeight = (titles[item].length + descriptions[item].length) * lineH;
                    totalHeight += Math.max(textHeight, 30) + lineH;
                }
                int overflow = totalHeight - visibleHeight;
                // maxScroll is the overflow in lines rounded up, plus one. Example: 200 pixels of
                // entries, a 100-pixel view and 12-pixel lines give (100 + 11) / 12 + 1 = 10.
                maxScroll = (totalHeight - visibleHeight + (lineH - 1)) / lineH + 1;
                int offsetY = -(scrollPos * lineH);
                pushClip(g);
                clipRect(g, x0, y0 + titleH + 4 + 28, cols, visibleHeight);
                for (int j = 0; j < levelData.length; j++) {
                    int textX = x0 + 34;
                    int textY;
                    int lockedY = (textY = entryY + offsetY) - 4;
                    byte item = levelData[j];
                    int entryHeight;
                    if (isCollected(item)) {
                        byte[] data;
                        // A negative or out-of-range icon index falls back to book image 0.
                        byte iconIndex = (data = BinaryMapData.itemData(item))[9] < 0 ? 0 : data[9];
                        if (bookImages.length <= iconIndex)
                            iconIndex = 0;
                        drawImageAt(g, bookImages[iconIndex], x0 + 4, textY, 20);
                        setHighlight(1);
                        for (int k = 0; k < titles[item].length; k++) {
                            drawStringAt(g, titles[item][k], textX, textY, 20);
                            textY += lineH;
                        }
                        setHighlight(0);
                        for (int k = 0; k < descriptions[item].length; k++) {
                            drawStringAt(g, descriptions[item][k], textX, textY, 20);
                            textY += lineH;
                        }
                        entryHeight = Math.max((titles[item].length + descriptions[item].length) * lineH, 30);
                    } else {
                        drawImageAt(g, menuImages[31], x0 + 4, textY, 20);
                        setHighlight(1);
                        drawStringAt(g, texts[103], textX, lockedY, 20);
                        entryHeight = 30;
                    }
                    entryY = entryY + (entryHeight + lineH);
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 4 + 28, 2, visibleHeight, scrollY, totalHeight, overflow);
                popClip(g);
                break;
            }
            // Pause menu: resume, sound, vibration, power info and quit rows, 15 pixels apart.
            case 5: {
                drawImageAt(g, menuImages[26], x0 + 18 - 8, rowY + 15 * selectedRow + 7, 10);
                setHighlight(0 == selectedRow ? 1 : 0);
                drawText(g, texts[26], x0 + 18, rowY);
                rowY += 15;
                setHighlight(1 == selectedRow ? 1 : 0);
                drawText(g, texts[12], x0 + 18, rowY);
                drawRowIcon(g, 0, x0 + 18 + stringWidth(texts[12]) + 6, rowY);
                setHighlight(2 == selectedRow ? 1 : 0);
                rowY += 15;
                drawText(g, texts[13], x0 + 18, rowY);
                drawRowIcon(g, 1, x0 + 18 + stringWidth(texts[13]) + 6, rowY);
                setHighlight(3 == selectedRow ? 1 : 0);
                rowY += 15;
                drawText(g, texts[95], x0 + 18, rowY);
                setHighlight(4 == selectedRow ? 1 : 0);
                rowY += 15;
                drawText(g, texts[27], x0 + 18, rowY);
                setHighlight(0);
                break;
            }
            case 6: {
                // Level select: world name, level name, and texts[44] under a locked level. Arrows
                // are hidden at the first and last level.
                int worldKind = 2 + getWorldForLevel(selectedRow);
                for (int i = 0; i < maxLines; i++) {
                    if (i + startIndex != selectedRow)
                        continue;
                    int infoY = rowY + rows / 8;
                    infoY -= 10;
                    String worldName;
                    if (1 == worldKind)
                        worldName = texts[43];
                    else
                        worldName = texts[GameData.worldNameKeys[getWorldForLevel(i + startIndex)]];
                    setHighlight(1);
                    drawStringAt(g, worldName, x0 + cols / 2, infoY, 17);
                    String levelName;
                    if (isUnlockedLevel(selectedRow)) {
                        levelName = menuItems[i + startIndex];
                        setHighlight(0);
                        drawStringAt(g, levelName, x0 + cols / 2, infoY + lineH, 17);
                    } else {
                        setHighlight(0);
                        drawStringAt(g, menuItems[i + startIndex], x0 + cols / 2, infoY + lineH, 17);
                        drawStringAt(g, texts[44], x0 + cols / 2, infoY + lineH + lineH, 17);
                        levelName = menuItems[i + startIndex];
                    }
                    int arrowPad = Math.max(stringWidth(worldName), stringWidth(levelName)) + 10;
                    drawArrows(g, 0 != selectedRow, menuItems.length - 1 != selectedRow, x0 + cols / 2, infoY + lineH, arrowPad);
                    break;
                }
                int baseY = y0;
                // Screens under 150 pixels high move the item count up by the missing height.
                if (screenHeight < 150)
                    baseY -= 150 - screenHeight;
                baseY -= 23;
                baseY += 10;
                // With item data the collected/total count shows, otherwise "?".
                if (null != loadLevelData(selectedRow, true)) {
                    drawImageAt(g, cutsceneImages[3], x0 + 96, baseY + 92, 20);
                    setFont(0);
                    int total = GameData.levelItemCounts[selectedRow];
                    drawStringAt(g, countCollected(selectedRow) + "/" + total, x0 + 95, baseY + 95, 24);
                    break;
                }
                drawImageAt(g, cutsceneImages[3], x0 + 96, baseY + 92, 20);
                setFont(0);
                drawStringAt(g, "?", x0 + 95, baseY + 95, 24);
                break;
            }
            // Profile list: icon and name per profile, and for the empty row iconImages[12] with
            // texts[33].
            case 7: {
                rowY += 3;
                for (int i = 0; i < maxLines; i++) {
                    if (i + startIndex == selectedRow) {
                        drawImageAt(g, menuImages[26], x0 + 18 - 6, rowY + 8, 10);
                        setHighlight(1);
                    }
                    String name;
                    if (isPlayerSlotUsed(i + startIndex)) {
                        drawImageAt(g, iconImages[getPlayerAt(i + startIndex).icon], x0 + 18, rowY, 20);
                        name = getPlayerAt(i + startIndex).name;
                    } else {
                        drawImageAt(g, iconImages[12], x0 + 18, rowY, 20);
                        name = texts[33];
                    }
                    drawStringAt(g, name, x0 + 18 + 20, rowY + 1, 20);
                    rowY += lineH;
                    setHighlight(0);
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 8, 2, rows - titleH - 16, selectedRow * lineH, getScrollEnd(lineH), maxScrollOffset(lineH));
                break;
            }
            // Prompt text centered above two choices (type 10) or three (type 11), with the cursor
            // on the chosen one.
            case 10: {
                for (int i = 0; i < maxLines; i++) {
                    drawStringAt(g, menuItems[i], x0 + cols / 2, rowY, 17);
                    rowY += lineH;
                }
                drawImageAt(g, menuImages[26], x0 + 18 - 6, rowY + lineH * selectedRow + lineH / 2 + 1, 10);
                setHighlight(0 == selectedRow ? 1 : 0);
                drawText(g, texts[38], x0 + 18, rowY);
                rowY += lineH;
                setHighlight(1 == selectedRow ? 1 : 0);
                drawText(g, texts[39], x0 + 18, rowY);
                setHighlight(0);
                break;
            }
            case 11: {
                for (int i = 0; i < maxLines; i++) {
                    drawStringAt(g, menuItems[i], x0 + cols / 2, rowY, 17);
                    rowY += lineH;
                }
                drawImageAt(g, menuImages[26], x0 + 18 - 6, rowY + lineH * selectedRow + lineH / 2 + 1, 10);
                setHighlight(0 == selectedRow ? 1 : 0);
                drawText(g, texts[41], x0 + 18, rowY);
                rowY += lineH;
                setHighlight(1 == selectedRow ? 1 : 0);
                drawText(g, texts[42], x0 + 18, rowY);
                rowY += lineH;
                setHighlight(2 == selectedRow ? 1 : 0);
                drawText(g, texts[84], x0 + 18, rowY);
                setHighlight(0);
                break;
            }
            // Profile options: select, a setting shown as on or off, and delete.
            case 12: {
                int textX = x0 + 18;
                textX -= 9;
                drawImageAt(g, menuImages[26], textX - 2, rowY + lineH * selectedRow + lineH / 2 + 1, 10);
                setHighlight(0 == selectedRow ? 1 : 0);
                drawText(g, texts[82], textX, rowY);
                rowY += lineH;
                setHighlight(1 == selectedRow ? 1 : 0);
                String settingText = texts[40] + ": ";
                settingText += getPlayerAt(playerSlot).isSettingOn() ? texts[41] : texts[42];
                drawText(g, settingText, textX, rowY);
                rowY += lineH;
                setHighlight(2 == selectedRow ? 1 : 0);
                drawText(g, texts[34], textX, rowY);
                setHighlight(0);
                break;
            }
            // Delete confirmation: the text, then the icon and name of the profile concerned.
            case 13: {
                for (int i = 0; i < maxLines; i++) {
                    drawStringAt(g, menuItems[i + startIndex], x0 + cols / 2, rowY, 17);
                    rowY += lineH;
                }
                rowY += 5;
                drawImageAt(g, iconImages[getPlayerAt(playerSlot).icon], x0 + 18, rowY, 20);
                setFont(1);
                drawStringAt(g, getPlayerAt(playerSlot).name, x0 + 18 + 20, rowY, 20);
                break;
            }
            case 16: {
                for (int i = 0; i < maxLines; i++) {
                    drawStringAt(g, menuItems[i], x0 + cols / 2, rowY, 17);
                    rowY += lineH;
                }
                drawImageAt(g, menuImages[26], x0 + 18 - 8, rowY + lineH * selectedRow + lineH / 2 + 1, 10);
                setHighlight(0 == selectedRow ? 1 : 0);
                drawText(g, texts[100], x0 + 18, rowY);
                rowY += lineH;
                setHighlight(1 == selectedRow ? 1 : 0);
                drawText(g, texts[101], x0 + 18, rowY);
                setHighlight(0);
                break;
            }
            // Power detail: the power's image above its wrapped description, which is clipped
            // below the image and scrolled by selectedRow.
            case 17: {
                setHighlight(0);
                Image powerImg = null;
                switch (powerIndex) {
                case 0:
                    powerImg = menuImages[35];
                    break;
                case 1:
                    powerImg = gameImages[5];
                    break;
                case 2:
                    powerImg = gameImages[6];
                    break;
                case 3:
                    powerImg = menuImages[36];
                    break;
                case 4:
                    powerImg = gameImages[7];
                    break;
                case 5:
                    powerImg = gameImages[8];
                    break;
                default:
                    break;
                }
                rowY += 5;
                drawImageAt(g, powerImg, x0 + cols / 2, rowY, 17);
                int listTop;
                int lineY = (listTop = y0 + titleH + 4 + 28) - lineH * selectedRow;
                int visibleHeight = rows - titleH - 12 - 28;
                int totalHeight = 0;
                int scrollY = selectedRow * lineH;
                for (int i = 0; i < menuItems.length; i++)
                    totalHeight += lineH;
                int overflow = totalHeight - visibleHeight;
                maxScroll = Math.max(0, (null == menuItems ? 0 : menuItems.length) - visibleHeight / lineH);
                int offsetY = -(scrollPos * lineH);
                pushClip(g);
                clipRect(g, x0, listTop, cols, visibleHeight);
                for (int i = 0; i < menuItems.length; i++) {
                    drawStringAt(g, menuItems[i], x0 + 5, lineY + offsetY + getScrollStart(lineH), 20);
                    lineY += lineH;
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 4 + 28, 2, visibleHeight, scrollY, totalHeight, overflow);
                popClip(g);
                break;
            }
            // Trophy page (row 0) or secret page (row 1). Every trophy shows its text, with a lock
            // icon until earned. A secret not yet found shows its title and texts[103] only.
            // Earned ones play their animation, where secrets use animation slots from 5 up.
            case 18: {
                rowY += 2;
                setHighlight(1);
                drawStringAt(g, menuItems[selectedRow], x0 + cols / 2, rowY, 17);
                rowY += 8;
                int arrowWidth = Math.max(stringWidth(menuItems[selectedRow]), stringWidth(menuItems[selectedRow])) + 10;
                drawArrows(g, true, true, x0 + cols / 2, rowY, arrowWidth);
                String[][] titles;
                String[][] descriptions;
                int[] ids;
                int showAll;
                if (0 == selectedRow) {
                    titles = trophyTitles;
                    descriptions = trophyDescriptions;
                    ids = PlayerData.trophyIds;
                    showAll = 1;
                } else {
                    titles = secretTitles;
                    descriptions = secretDescriptions;
                    ids = PlayerData.secretIds;
                    showAll = 0;
                }
                int visibleHeight = rows - titleH - 12 - 28;
                int totalHeight = 0;
                int scrollY = scrollPos * lineH;
                for (int i = 0; i < ids.length; i++) {
                    int id = ids[i];
                    int titleLines;
                    int textLines;
                    if (!unlockedFlags[id] && showAll == 0) {
                        titleLines = titles[i].length;
                        textLines = 1;
                    } else {
                        titleLines = titles[i].length;
                        textLines = descriptions[i].length;
                    }
                    totalHeight += Math.max((titleLines + textLines) * lineH, 30) + lineH;
                }
                int overflow = totalHeight - visibleHeight;
                // maxScroll is worked out as for the book page.
                maxScroll = (totalHeight - visibleHeight + (lineH - 1)) / lineH + 1;
                int offsetY = -(scrollPos * lineH);
                pushClip(g);
                clipRect(g, x0, y0 + titleH + 4 + 28, cols, visibleHeight);
                int entryY = y0 + titleH + 4 + 28;
                for (int i = 0; i < ids.length; i++) {
                    int iconY = entryY + offsetY;
                    int textX = x0 + 34;
                    int textY = iconY - 4;
                    int id = ids[i];
                    int lineCount;
                    String[][] extraLines;
                    if (!unlockedFlags[id] && showAll == 0) {
                        drawImageAt(g, menuImages[31], x0 + 4, iconY, 20);
                        setHighlight(1);
                        for (int j = 0; j < titles[i].length; j++) {
                            drawStringAt(g, titles[i][j], textX, textY, 20);
                            textY += lineH;
                        }
                        setHighlight(0);
                        drawStringAt(g, texts[103], textX, textY, 20);
                        lineCount = 1;
                        extraLines = titles;
                    } else {
                        int animIndex = showAll != 0 ? i : i + 5;
                        if (showAll != 0 && !unlockedFlags[id]) {
                            drawImageAt(g, menuImages[31], x0 + 4, iconY, 20);
                        } else {
                            drawImageAt(g, menuImages[34], x0 + 4, iconY, 20);
                            trophyAnims[animIndex].nextFrame();
                            trophyAnims[animIndex].draw(g, x0 + 4 + GameData.trophyAnimOffsets[animIndex][0], iconY + GameData.trophyAnimOffsets[animIndex][1]);
                        }
                        setHighlight(1);
                        for (int j = 0; j < titles[i].length; j++) {
                            drawStringAt(g, titles[i][j], textX, textY, 20);
                            textY += lineH;
                        }
                        setHighlight(0);
                        for (int j = 0; j < descriptions[i].length; j++) {
                            drawStringAt(g, descriptions[i][j], textX, textY, 20);
                            textY += lineH;
                        }
                        lineCount = titles[i].length;
                        extraLines = descriptions;
                    }
                    entryY = entryY + (Math.max((lineCount + extraLines[i].length) * lineH, 30) + lineH);
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 4 + 28, 2, visibleHeight, scrollY, totalHeight, overflow);
                popClip(g);
                break;
            }
            // Types 19 and 20 are text pages with centered lines.
            case 19:
            case 20: {
                pushClip(g);
                clipRect(g, x0, y0 + titleH + 4, cols, rows - titleH - 12);
                int lineY = rowY - lineH * selectedRow;
                setHighlight(0);
                for (int i = 0; i < menuItems.length && menuItems.length > i && y0 + rows >= lineY + getScrollStart(lineH); lineY += lineH, i++) {
                    if (14 == menuType)
                        setHighlight(3 == messageStyle && 0 == i ? 1 : 0);
                    drawStringAt(g, menuItems[i], x0 + cols / 2 - 5, lineY + getScrollStart(lineH), 17);
                }
                scrollResult = drawScrollbar(g, x0 + cols - 8, y0 + titleH + 8, 2, rows - titleH - 16, getScrollOffset(lineH), getScrollEnd(lineH), maxScrollOffset(lineH));
                popClip(g);
                break;
            }
            default:
                break;
            }
            // The scrollbar result picks the arrows: 3 or 2 show the up arrow, 1 or 2 the down
            // arrow. They stay hidden while a menu slides.
            if (0 != scrollResult && !isMenuAnimating()) {
                g.setClip(0, 0, screenWidth, screenHeight);
                drawScrollArrows(g, 3 == scrollResult || 2 == scrollResult, 1 == scrollResult || 2 == scrollResult);
            }
        }
    }

    /**
     * A combined image when both arrows show, centered at the bottom edge.
     */
    private static void drawScrollArrows(Graphics g, boolean showUp, boolean showDown) {
        if (showUp && showDown) {
            drawImageAt(g, menuImages[13], screenWidth / 2, screenHeight - 1, 33);
        } else if (showUp) {
            drawImageAt(g, menuImages[12], screenWidth / 2, screenHeight - 1, 33);
        } else {
            if (!showDown)
                return;
            drawImageAt(g, menuImages[11], screenWidth / 2, screenHeight - 1, 33);
        }
    }

    private static void drawArrows(Graphics g, boolean showLeft, boolean showRight, int x, int y, int width) {
        if (showLeft)
            drawImageAt(g, menuImages[29], x - width / 2, y, 10);
        if (showRight)
            drawImageAt(g, menuImages[30], x + width / 2, y, 6);
    }

    /**
     * Installs the queued menu and resets scroll state. Pending profile requests are acted on
     * here, so they happen in step with the menu change. A deletion rebuilds the name list,
     * keeping the empty row when fewer than 6 profiles remain.
     */
    private void openMenuState() {
        scrollUpActive = false;
        scrollDownActive = false;
        menuTitle = pendingTitle;
        menuItems = pendingItems;
        menuType = pendingMenuType;
        selectedRow = pendingSelect;
        scrollPos = 0;
        itemCount = null == menuItems ? 0 : menuItems.length;
        maxScroll = itemCount;
        menuState = 1;
        setFont(0);
        itemHeight = lineHeight();
        scrollStartTime = (int) System.currentTimeMillis();
        scrollTimer = 0;
        if (playerSaved) {
            playerSaved = false;
            creatingPlayer = false;
            setPlayerIndex(savedPlayerSlot);
            saveGameData();
        }
        if (reloadPlayers) {
            removePlayer(playerSlot);
            setPlayerIndex(savedPlayerSlot);
            reloadPlayers = false;
            playerSaved = false;
            creatingPlayer = false;
            saveGameData();
            if (hasPlayers()) {
                String[] items = new String[getPlayerCount() + (getPlayerCount() < 6 ? 1 : 0)];
                for (int i = 0; i < getPlayerCount(); i++)
                    items[i] = getPlayerAt(i).name;
                menuItems = items;
            }
        }
    }

    /**
     * The panel disappears on the next draw. Callers wait for it with isMenuAnimating.
     */
    private void startMenuClose() {
        menuState = 2;
    }

    /**
     * Stops any slide at once and leaves the panel hidden.
     */
    private void clearPendingState() {
        slideOffset = 0;
        menuState = 0;
    }

    /**
     * Installs the queued menu at once at full width with its softkeys, without the slide. The
     * ending pages use this.
     */
    private void openSlideMenu() {
        openMenuState();
        slideOffset = 115;
        setSoftkeys(pendingLeft, pendingRight);
        menuState = 0;
    }

    /**
     * A new request does not disturb a slide already running.
     */
    private void setMenuAnimating() {
        if (isMenuAnimating())
            return;
        menuState = 3;
    }

    private boolean isMenuAnimating() {
        if (0 != menuState)
            return true;
        return false;
    }

    /**
     * Moves the slide on each draw. State 3 installs the pending menu and openMenuState sets state
     * 1, state 1 shows the menu at full width and applies the softkeys, state 2 hides it. The
     * panel is drawn only while slideOffset is above 0, clipped to menuRect and shifted left by
     * width minus slideOffset.
     */
    private void drawMenuAnim(Graphics g) {
        switch (menuState) {
        case 1:
            slideOffset = 115;
            if (115 <= slideOffset) {
                setSoftkeys(pendingLeft, pendingRight);
                menuState = 0;
            }
            slideOffset++;
            break;
        case 2:
            slideOffset = 0;
            if (slideOffset <= 0) {
                menuState = 0;
            }
            slideOffset--;
            break;
        case 3:
            slideOffset = 0;
            if (slideOffset <= 0) {
                openMenuState();
            }
            slideOffset--;
            break;
        default:
            break;
        }
        // The ending (type 21) covers the whole screen in black under its text.
        if (21 == menuType) {
            if (0 < slideOffset) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawMenu(g, 0, 0, screenWidth, screenHeight - 16);
                return;
            }
        } else if (0 < slideOffset) {
            int extra = 0;
            // The name entry clip is extended by the footer height so the typed name shows.
            if (8 == menuType) {
                extra = menuImages[28].getHeight() - 1;
            }
            computeMenuRect(menuRect);
            g.setClip(menuRect[0], menuRect[1], menuRect[2], menuRect[3] + extra);
            drawMenu(g, menuRect[0] - (menuRect[2] - slideOffset), menuRect[1], menuRect[2], menuRect[3]);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Panel of width 115. The default is at y 90, 95 high, x 5, or y 70 and x 0 during play. Tall
     * types start at y 23 and take screenHeight - 39 on screens 140 or taller, and types 3 and 6
     * always do. The panel moves up so it ends above the 16-pixel softkey bar. Example: a 160-high
     * screen and type 0 give 90 + 95 + 16 = 201, so y becomes 49.
     */
    private void computeMenuRect(int[] rect) {
        int defaultY = 90;
        int defaultHeight = 95;
        int defaultX = 5;
        if (currentScreen == 130) {
            defaultY = 70;
            defaultX = 0;
        }
        switch (menuType) {
        case 3:
        case 4:
        case 6:
        case 14:
        case 15:
        case 17:
        case 18:
        case 20:
            defaultY = 23;
            defaultHeight = 95;
            if (screenHeight >= 140)
                defaultHeight = screenHeight - 16 - 23;
            if (menuType != 6 && menuType != 3)
                break;
            defaultHeight = screenHeight - 16 - 23;
            break;
        case 5:
            defaultHeight = 107;
            break;
        case 8:
            defaultHeight = 82;
            break;
        default:
            break;
        }
        int headerHeight = 0;
        if (14 == menuType) {
            headerHeight = 40;
        } else if (null != menuTitle) {
            headerHeight = 17;
        }
        if (8 == menuType) {
            if (screenHeight < defaultY + defaultHeight + 16 + menuImages[27].getHeight())
                defaultY = screenHeight - (defaultHeight + 16 + menuImages[27].getHeight());
        } else if (screenHeight < defaultY + defaultHeight + 16)
            defaultY = screenHeight - (defaultHeight + 16);
        rect[0] = defaultX;
        rect[1] = defaultY;
        rect[2] = 115;
        rect[3] = defaultHeight;
        rect[4] = headerHeight;
    }

    private void drawRowIcon(Graphics g, int iconIndex, int x, int y) {
        // The icon animation advances one frame per draw.
        y += 4;
        toggleIcons[iconIndex].nextFrame();
        toggleIcons[iconIndex].draw(g, x, y);
    }

    /**
     * Runs the loading step chosen by loadStep. loadMenuAssets runs all ten at startup and
     * unloadStep runs one per frame. The animation steps skip objects that already exist.
     */
    private void loadMenuBitmaps() {
        switch (loadStep) {
        case 0:
            if (Animation.animationData == null)
                Sprite.loadAnimations();
            break;
        case 1:
            if (menuCharacter == null)
                menuCharacter = Sprite.createAnimation(GameData.menuCharacterAnimId, 0);
            break;
        case 2:
            if (null == trophyAnims) {
                trophyAnims = new Animation[10];
                for (int i = 0; i < trophyAnims.length; i++)
                    trophyAnims[i] = Sprite.createAnimation(GameData.trophyAnimId + i, 0);
            }
            break;
        case 3:
            if (null == toggleIcons) {
                toggleIcons = new Animation[2];
                for (int i = 0; i < toggleIcons.length; i++)
                    toggleIcons[i] = Sprite.createAnimation(GameData.toggleAnimId, 0);
            }
            break;
        case 4:
            Animation.collect();
            break;
        case 5:
            loadImages(menuImages, "/menu.bin", false);
            break;
        case 6:
            break;
        case 7:
            loadImages(iconImages, "/icons.bin", false);
            break;
        case 8:
            loadImages(bookImages, "/monkeybook.bin", false);
            break;
        case 9:
            loadImages(cutsceneImages, "/cutscenes.bin", false);
            break;
        default:
            break;
        }
    }

    /**
     * Softkeys are drawn except while loading or unloading, and except during play substates
     * outside the listed menu and message states.
     */
    public static boolean isInMenuState() {
        if (currentScreen != 120 && currentScreen != 160 && nextScreen != 120 && nextScreen != 160) {
            if (currentScreen == 130) {
                if (subState != 22 && subState != 26 && subState != 23 && subState != 24 && subState != 25 && subState != 29 && subState != 35 && subState != 19 && subState != 37)
                    return false;
                return true;
            }
            return true;
        }
        return false;
    }

    private boolean hasPlayers() {
        if (null != players && getPlayerCount() > 0)
            return true;
        return false;
    }

    /**
     * A slot counts as used only when a profile exists at that index; the extra new-profile row
     * does not.
     */
    private boolean isPlayerSlotUsed(int index) {
        if (null != players && getPlayerCount() > index)
            return true;
        return false;
    }

    /**
     * Builds the menu for profile screens 106 to 113, setting creatingPlayer to match whether a
     * new profile is being built.
     */
    private void setupProfileMenu() {
        menuSelection = 0;
        switch (nextScreen) {
        case 106: {
            creatingPlayer = false;
            // One row per profile, plus an empty row for a new one while there are fewer than 6.
            // Example: 3 profiles give 4 rows.
            String[] items = new String[getPlayerCount() + (getPlayerCount() < 6 ? 1 : 0)];
            for (int i = 0; i < getPlayerCount(); i++)
                items[i] = getPlayerAt(i).name;
            if (hasPlayers())
                menuSelection = playerIndex;
            openMenu(texts[32], items, menuSelection, 7, labels[1], labels[2]);
            break;
        }
        case 107:
            creatingPlayer = true;
            // A new profile is added now. creatingPlayer hides it from getPlayerCount until creation
            // finishes.
            addPlayer();
            nameInput = "";
            openMenu(texts[35], null, menuSelection, 8, null, labels[13]);
            break;
        case 108:
            creatingPlayer = true;
            // Icon choice for the new profile.
            openMenu(texts[83], null, menuSelection, 9, labels[1], null);
            break;
        case 110:
            creatingPlayer = true;
            // Setting choice, whose third option opens the help page 113.
            openTextMenu(texts[40], 100, texts[86], menuSelection, 11, labels[1], null);
            break;
        case 111:
            creatingPlayer = false;
            // Options for an existing profile.
            openMenuByKeys(texts[98], GameData.profileMenu, menuSelection, 12, labels[1], labels[2]);
            break;
        case 112:
            creatingPlayer = false;
            // Delete confirmation.
            openTextMenu(texts[34], 100, texts[87], menuSelection, 13, labels[5], labels[6]);
            break;
        case 113:
            creatingPlayer = true;
            wrapHelpText();
            menuSelection = 0;
            // Help page shown during creation, using the lines wrapHelpText kept for topic 3.
            openMenu(texts[3], helpSection, menuSelection, 15, null, labels[2]);
            break;
        default:
            break;
        }
    }

    /**
     * Input for the profile screens. Most cases pick the next screen, which is applied after the
     * switch, and return when nothing changes.
     */
    private void updateProfileMenu() {
        int screen;
        switch (currentScreen) {
        // Picking a used row edits that profile (111). The empty row creates one (107).
        case 106:
            menuSelection = moveSelection(isUpPressed(), isDownPressed(), true);
            if (!isFirePressed() && !isLeftSoftPressed()) {
                if (keyHit(18)) {
                    screen = 100;
                    break;
                }
                return;
            }
            playerSlot = menuSelection;
            screen = isPlayerSlotUsed(menuSelection) ? 111 : 107;
            break;
        case 107:
            // Left and right move one character. Up and down move 10, one grid row, with
            // wraparound.
            menuSelection = moveSelection(isLeftPressed(), isRightPressed(), true);
            if (isUpPressed())
                for (int i = 0; i < 10; i++)
                    menuSelection = moveSelection(true, false, true);
            if (isDownPressed())
                for (int i = 0; i < 10; i++)
                    menuSelection = moveSelection(false, true, true);
            // Fire appends the chosen character while the name is shorter than 6.
            if (isFirePressed()) {
                if (nameInput.length() < 6) {
                    nameInput = nameInput + NAME_ALPHABET.charAt(menuSelection);
                    setSoftkeys(labels[1], labels[13]);
                    return;
                }
                return;
            }
            // Confirming needs at least one character and stores the name in the new profile.
            if (isLeftSoftPressed()) {
                if (0 < nameInput.length()) {
                    getPlayerAt(playerSlot).name = nameInput;
                    screen = 108;
                    break;
                }
                return;
            }
            // Back removes the last character. An empty name drops the confirm softkey.
            if (keyHit(18) && 0 < nameInput.length()) {
                nameInput = nameInput.substring(0, nameInput.length() - 1);
                if (nameInput.length() <= 0) {
                    setSoftkeys(null, labels[13]);
                    return;
                }
            }
            return;
        case 108:
            // Icons sit 6 to a row. Taken icons cannot be chosen.
            menuSelection = moveSelection(isLeftPressed(), isRightPressed(), true);
            if (isUpPressed())
                for (int i = 0; i < 6; i++)
                    menuSelection = moveSelection(true, false, true);
            if (isDownPressed())
                for (int i = 0; i < 6; i++)
                    menuSelection = moveSelection(false, true, true);
            if (!isFirePressed() && !isLeftSoftPressed() || isIconTaken(menuSelection))
                return;
            getPlayerAt(playerSlot).icon = (byte) menuSelection;
            getPlayerAt(playerSlot).musicOff = 0;
            screen = 110;
            break;
        case 110:
            // Choices 0 and 1 store the setting, then the profile is committed and made active
            // when the next menu opens.
            menuSelection = moveSelection(isUpPressed(), isDownPressed(), true);
            if (!isFirePressed() && !isLeftSoftPressed())
                return;
            if (2 == menuSelection) {
                screen = 113;
                break;
            }
            switch (menuSelection) {
            case 0:
                getPlayerAt(playerSlot).setting = 0;
                break;
            case 1:
                getPlayerAt(playerSlot).setting = 1;
                break;
            default:
                break;
            }
            playerSaved = true;
            savedPlayerSlot = playerSlot;
            screen = 100;
            break;
        case 111: {
            // Profile options: 0 makes it active and commits, 1 flips the setting in place, 2 asks
            // to delete.
            menuSelection = moveSelection(isUpPressed(), isDownPressed(), true);
            if (isUpPressed() || isDownPressed())
                switch (menuSelection) {
                case 0:
                    setSoftkeys(labels[1], labels[2]);
                    break;
                case 1:
                    setSoftkeys(labels[11], labels[2]);
                    break;
                case 2:
                    setSoftkeys(labels[1], labels[2]);
                    break;
                default:
                    break;
                }
            if (!isFirePressed() && !isLeftSoftPressed()) {
                if (keyHit(18)) {
                    saveGameData();
                    screen = 106;
                    break;
                }
                return;
            }
            int target;
            switch (menuSelection) {
            case 0:
                playerIndex = playerSlot;
                savedPlayerSlot = playerSlot;
                playerSaved = true;
                target = 100;
                break;
            case 1:
                // Flips the setting and stays on the screen.
                getPlayerAt(playerSlot).setting = 0 == getPlayerAt(playerSlot).setting ? (byte) 1 : (byte) 0;
                return;
            case 2:
                target = 112;
                break;
            default:
                return;
            }
            nextScreen = target;
            return;
        }
        case 112:
            menuSelection = moveSelection(isUpPressed(), isDownPressed(), true);
            moveScroll(isLeftPressed(), isRightPressed(), true);
            // Confirming deletes the profile when the next menu opens. The list screen follows
            // only while at least one other profile remains, otherwise the main menu.
            if (isLeftSoftPressed()) {
                nextScreen = 0 < getPlayerCount() - 1 ? 106 : 2;
                reloadPlayers = true;
                savedPlayerSlot = 0;
                return;
            }
            if (keyHit(18)) {
                screen = 106;
                break;
            }
            return;
        case 113:
            menuSelection = scrollText(isUpHeld(), isDownHeld(), false);
            if (keyHit(18)) {
                screen = 110;
                break;
            }
            return;
        default:
            return;
        }
        nextScreen = screen;
    }

    /**
     * Screens drawn with the menu background and panel.
     */
    private static boolean isMenuScreen() {
        switch (currentScreen) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 95:
        case 96:
        case 98:
        case 100:
        case 101:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
            return true;
        default:
            return false;
        }
    }

    /**
     * True when a counted profile already uses the icon. A profile under construction is not
     * counted.
     */
    private boolean isIconTaken(int index) {
        for (int i = 0; i < getPlayerCount(); i++)
            if (isPlayerSlotUsed(i) && index == getPlayerAt(i).icon)
                return true;
        return false;
    }

    /**
     * Turns an absolute index into world and level. Example: with worlds of 3 and 5 levels, index
     * 4 gives world 1, level 1. An index past the last level leaves both unchanged.
     */
    private void setCurrentLevel(int index) {
        int absoluteIndex = 0;
        for (int world = 0; world < GameData.levelsPerWorld.length; world++)
            for (int level = 0; level < GameData.levelsPerWorld[world]; level++) {
                if (absoluteIndex == index) {
                    getPlayer().world = (byte) world;
                    getPlayer().level = (byte) level;
                    return;
                }
                absoluteIndex++;
            }
    }

    /**
     * World containing an absolute level index, or -1 past the last level.
     */
    private static int getWorldForLevel(int levelIndex) {
        int sum = 0;
        for (int world = 0; world < GameData.levelsPerWorld.length; world++) {
            sum += GameData.levelsPerWorld[world];
            if (levelIndex < sum)
                return world;
        }
        return -1;
    }

    private int getCurrentLevelIndex() {
        int count = 0;
        for (int world = 0; world < getPlayer().world; world++)
            count += GameData.levelsPerWorld[world];
        return count + getPlayer().level;
    }

    /**
     * Inverse of setCurrentLevel. Example: with worlds of 3 and 5 levels, world 1 level 1 gives 4.
     */
    private static int getLevelIndex(int world, int level) {
        int index = 0;
        for (int i = 0; i < world; i++)
            index += GameData.levelsPerWorld[i];
        return index + level;
    }

    /**
     * Keeps the farthest world and level reached. The same world takes the larger level, a later
     * world replaces both, and an earlier world changes nothing. It saves either way.
     */
    private void updateProgress(int world, int level) {
        if (getPlayer().maxWorld == world) {
            getPlayer().maxLevel = (byte) Math.max(level, getPlayer().maxLevel);
        } else if (getPlayer().maxWorld < world) {
            getPlayer().maxWorld = (byte) world;
            getPlayer().maxLevel = (byte) level;
        }
        saveGameData();
    }

    private void loadMenuAssets() {
        // Loads every menu step at startup in one go, with the progress bar images first.
        ensureImage(menuImages, 37, "/menu.bin");
        ensureImage(menuImages, 38, "/menu.bin");
        ensureImage(menuImages, 39, "/menu.bin");
        loadTotal = 10;
        loadStep = 0;
        for (int i = 0; i < loadTotal; i++) {
            loadMenuBitmaps();
            loadStep++;
            if (10 < loadStep)
                break;
        }
    }

    private void showOutOfLives() {
        prepareMessage(10);
        subState = 29;
    }

    /**
     * A leading <PRO>, <NAT> or <SPE> tag is cut off and picks portrait style 0, 1 or 2. Untagged
     * text uses 1. An index out of range falls back to text 0.
     */
    public final void showReward(int index) {
        subState = 24;
        clearPendingState();
        if (rewardTexts.length <= index)
            index = 0;
        String text = rewardTexts[index];
        String proStr = "<PRO>";
        String natStr = "<NAT>";
        String speStr = "<SPE>";
        int prefixIndex;
        if (0 == text.indexOf(proStr)) {
            prefixIndex = 0;
            text = text.substring(proStr.length());
        } else if (0 == text.indexOf(natStr)) {
            prefixIndex = 1;
            text = text.substring(natStr.length());
        } else if (0 == text.indexOf(speStr)) {
            prefixIndex = 2;
            text = text.substring(speStr.length());
        } else
            prefixIndex = 1;
        showMessageText(prefixIndex, text);
    }

    /**
     * Item texts come in pairs at 2 * index and 2 * index + 1, joined with "|". An index without a
     * full pair falls back to item 0.
     */
    public final void showBonusInfo(int index) {
        if (itemTexts.length <= index * 2 + 1)
            index = 0;
        subState = 24;
        clearPendingState();
        showMessageText(3, itemTexts[index * 2] + "|" + itemTexts[index * 2 + 1]);
    }

    /**
     * Picks a random entry of GameData.hintMessages. abs before the modulo keeps the index
     * non-negative for all but Integer.MIN_VALUE.
     */
    private void showHint() {
        subState = 23;
        clearPendingState();
        int index = Math.abs(random.nextInt()) % GameData.hintMessages.length;
        prepareMessage(GameData.hintMessages[index]);
    }

    /**
     * The level ends when no items remain (itemsOnMap 0), or when exactly the level's required
     * items remain. Otherwise nothing happens.
     */
    private void finishLevel() {
        if (trialMode && isNotFirstLevel())
            saveProgress();
        // A last level finished without deaths records its world as the profile's best.
        if (isLastLevel() && getPlayer().deaths == 0 && worldIndex > getPlayer().bestWorld) {
            getPlayer().bestWorld = (byte) worldIndex;
            saveGameData();
        }
        int message;
        // With every item collected, the last level shows the ending; otherwise message 9 shows.
        // Reaching the required count shows message 2 on the first level and 8 elsewhere.
        if (itemsOnMap == 0) {
            if (isLastLevel()) {
                showEnding();
                return;
            }
            message = 9;
        } else {
            if (itemsOnMap != totalItems - requiredItems)
                return;
            if (isFirstLevel())
                message = 2;
            else
                message = 8;
        }
        showMessage(message);
        subState = 25;
        advancePlayerLevel();
    }

    /**
     * Closing the level-finished message. On the first level, a fully cleared map leads to the
     * two-choice prompt, and a map cleared to the required count goes straight to the next level.
     * On the last level of a world, a fully cleared map in worlds 1 to 5 shows that world's
     * closing message; every other case shows a hint.
     */
    private void updateLevelFinished() {
        selectedIndex = scrollText(isUpHeld(), isDownHeld(), false);
        if (isLeftSoftPressed() || isFirePressed()) {
            if (isFirstLevel()) {
                if (itemsOnMap == 0) {
                    subState = 35;
                    openTextMenu(null, 100, texts[99], 0, 16, labels[1], null);
                    return;
                }
                if (itemsOnMap == totalItems - requiredItems) {
                    selectedIndex = 0;
                    subState = 36;
                    startMenuClose();
                    saveGameData();
                    return;
                }
            } else {
                if (getPlayer().level == GameData.levelsPerWorld[worldIndex] - 1) {
                    if (getPlayer().deaths == 0 && worldIndex > getPlayer().bestWorld) {
                        getPlayer().bestWorld = (byte) worldIndex;
                        saveGameData();
                    }
                    if (itemsOnMap == 0) {
                        int message;
                        switch (worldIndex) {
                        case 1:
                            message = 3;
                            break;
                        case 2:
                            message = 4;
                            break;
                        case 3:
                            message = 5;
                            break;
                        case 4:
                            message = 6;
                            break;
                        case 5:
                            message = 7;
                            break;
                        default:
                            return;
                        }
                        showMessage(message);
                        return;
                    }
                }
                showHint();
            }
        }
    }

    private void showMessage(int displayType) {
        subState = 23;
        clearPendingState();
        prepareMessage(displayType);
    }

    /**
     * Rows of GameData.messages hold style, text source (0 story, 1 tip) and text index. Any other
     * source gives empty text.
     */
    private void prepareMessage(int displayType) {
        String arg = "";
        messageStyle = GameData.messages[displayType][0];
        switch (GameData.messages[displayType][1]) {
        case 0:
            arg = storyTexts[GameData.messages[displayType][2]];
            break;
        case 1:
            arg = tipTexts[GameData.messages[displayType][2]];
            break;
        default:
            break;
        }
        showMessageText(GameData.messages[displayType][0], arg);
    }

    /**
     * Style 3 is a bonus message: it is shown with style 0 and sets bonusMessage. $W and $L are
     * replaced with the current world and level names.
     */
    private void showMessageText(int kind, String arg) {
        bonusMessage = kind == 3;
        if (kind == 3) {
            kind = 0;
        }
        this.messageStyle = kind;
        String arg0 = StringFormatter.replace("$W", texts[GameData.worldNameKeys[worldIndex]], arg);
        String arg1 = StringFormatter.replace("$L", texts[GameData.levelNameKeys[currentLevel]], arg0);
        openTextMenu(null, 100, arg1, 0, 14, labels[1], null);
        switch (this.messageStyle) {
        case 0:
            ensureImage(cutsceneImages, 0, "/cutscenes.bin");
            return;
        case 1:
            ensureImage(cutsceneImages, 2, "/cutscenes.bin");
            return;
        case 2:
            ensureImage(cutsceneImages, 1, "/cutscenes.bin");
            return;
        default:
            return;
        }
    }

    /**
     * Wraps the help once. Each topic's start line is stored in helpTopicLines, counting one extra
     * line for the "||" separator between topics.
     */
    private void wrapHelpText() {
        // Example: three topics wrapping to 4, 6 and 2 lines start at 0, 5 and 12, because each
        // "||" adds one line. Topic 3's wrapped lines are kept as helpSection. The joined text
        // then replaces helpText, and the null check keeps this from running twice.
        if (null == helpTopicLines) {
            helpScroll = 0;
            helpTopicIndex = 0;
            StringBuffer fullTextBuffer = new StringBuffer();
            int length = helpText.length;
            helpTopicLines = new int[length];
            helpTopicLines[0] = 0;
            int count = 0;
            for (int i = 0; i < length; i++) {
                String section = helpText[i];
                String[] words = wrapText(100, section);
                if (3 == i)
                    helpSection = words;
                if (i + 1 < length)
                    helpTopicLines[count + 1] = helpTopicLines[count] + words.length + 1;
                fullTextBuffer.append(section);
                if (length - 1 != i)
                    fullTextBuffer.append("||");
                count++;
            }
            helpText = wrapText(100, fullTextBuffer.toString());
        }
    }

    /**
     * Returns 0 when the content fits, so no arrows show; 1 at the top, 2 in between, 3 when the
     * thumb reaches the bottom. The thumb sits at y + height * position / range. Example: height
     * 60, position 24 and range 84 put it 17 pixels down.
     */
    private int drawScrollbar(Graphics g, int x, int y, int width, int height, int position, int contentSize, int range) {
        int result;
        if (contentSize < height)
            return 0;
        result = 0 == position ? 1 : 2;
        g.setColor(21 == menuType ? 8421504 : 0);
        g.fillRect(x, y, width, height);
        int offsetY = y;
        if (0 < position && 0 < range)
            offsetY += height * position / range;
        if (y + height - 2 < offsetY) {
            offsetY = y + height - 2;
            result = 3;
        }
        g.setColor(5101531);
        g.fillRect(x, offsetY, width, width);
        g.setColor(16777215);
        g.fillRect(x, offsetY, 1, 1);
        return result;
    }

    /**
     * null when no profile exists at playerIndex.
     */
    public final PlayerData getPlayer() {
        return getPlayerAt(playerIndex);
    }

    private static PlayerData getPlayerAt(int index) {
        if (null != players && players.size() > index)
            return (PlayerData) players.elementAt(index);
        return null;
    }

    private static void removePlayer(int index) {
        players.removeElementAt(index);
    }

    private void addPlayer() {
        players.addElement(new PlayerData(BinaryMapData.itemCount()));
    }

    private static void clearPlayers() {
        players.removeAllElements();
    }

    private static void setPlayerIndex(int index) {
        playerIndex = index;
    }

    private int getPlayerCount() {
        // A profile under construction is left out of the count.
        return players.size() + (creatingPlayer ? -1 : 0);
    }

    /**
     * cached false reads the level's item list into levelBytes. With unlockAll, a missing list
     * becomes a single entry.
     */
    private byte[] loadLevelData(int index, boolean cached) {
        if (false == cached)
            levelBytes = mapData.levelItems(index, mapView);
        if (levelBytes == null && unlockAll)
            return new byte[] { 1 };
        return levelBytes;
    }

    /**
     * A level is open up to the farthest one reached, or always with unlockAll.
     */
    private boolean isUnlockedLevel(int index) {
        if (unlockAll)
            return true;
        if (index <= getLevelIndex(getPlayer().maxWorld, getPlayer().maxLevel))
            return true;
        return false;
    }

    /**
     * True on the last level of the last world.
     */
    private boolean isLastLevel() {
        if (GameData.levelsPerWorld.length - 1 <= getPlayer().world && GameData.levelsPerWorld[GameData.levelsPerWorld.length - 1] - 1 <= getPlayer().level)
            return true;
        return false;
    }

    /**
     * Records the next level as reached: the next one in the world, or level 0 of the next open
     * world with worlds searched up to 5. Example: from the end of world 1, worlds 2 to 4 are
     * closed, so world 5 is recorded. On the last level it records the current level again.
     */
    private void advancePlayerLevel() {
        int toWorld = getPlayer().world;
        int toRow = getPlayer().level;
        if (!isLastLevel()) {
            if (getPlayer().level == GameData.levelsPerWorld[getPlayer().world] - 1) {
                do
                    toWorld++;
                while (toWorld < 5 && !isWorldOpen(toWorld));
                toRow = 0;
            } else
                toRow++;
        }
        updateProgress(toWorld, toRow);
    }

    /**
     * Moves the profile on after a level. The last level returns to the main menu with the profile
     * set to world 1, level 0. Otherwise it steps as advancePlayerLevel does and reopens level
     * select, both through the unloader.
     */
    private void advanceToNextLevel() {
        if (isLastLevel()) {
            changeScreen(2);
            getPlayer().world = 1;
            getPlayer().level = 0;
            return;
        }
        if (getPlayer().level == GameData.levelsPerWorld[getPlayer().world] - 1) {
            do
                getPlayer().world++;
            while (getPlayer().world < 5 && !isWorldOpen(getPlayer().world));
            getPlayer().level = 0;
        } else
            getPlayer().level++;
        changeScreen(101);
    }

    /**
     * Makes sure all six power images are loaded. Only when open is true does it show power text
     * 89 to 94 as a detail page.
     */
    private void showPowerInfo(int power, boolean open) {
        String stats = null;
        switch (power) {
        case 0:
            stats = texts[89];
            break;
        case 1:
            stats = texts[90];
            break;
        case 2:
            stats = texts[91];
            break;
        case 3:
            stats = texts[92];
            break;
        case 4:
            stats = texts[93];
            break;
        case 5:
            stats = texts[94];
            break;
        default:
            break;
        }
        ensureImage(menuImages, 35, "/menu.bin");
        ensureImage(gameImages, 5, "/game.bin");
        ensureImage(gameImages, 6, "/game.bin");
        ensureImage(menuImages, 36, "/menu.bin");
        ensureImage(gameImages, 7, "/game.bin");
        ensureImage(gameImages, 8, "/game.bin");
        if (open)
            openTextMenu(texts[29], 100, stats, 0, 17, null, labels[2]);
    }

    private void unloadStep(int step) {
        // Step 0 tears down the level: hero, map view and sprites. Every step then reloads one
        // menu step, so steps 0 to 10 restore the menu assets.
        if (0 == step) {
            hero.dispose(true);
            mapView.release();
            mapView = null;
            removeAllSprites();
            System.gc();
        }
        loadMenuBitmaps();
    }

    /**
     * Every exit from play goes through the unloader (160), which then shows this screen.
     */
    private void changeScreen(int screen) {
        pendingScreen = screen;
        nextScreen = 160;
    }

    private void initToggleAnims() {
        // Icons start in their resting state: 21 on, 19 off.
        toggleStates = new int[2];
        toggleStates[1] = vibrationOn ? 21 : 19;
        toggleStates[0] = soundMode == 1 ? 21 : 19;
        toggleIcons[0].setAnimation(toggleStates[0]);
        toggleIcons[1].setAnimation(toggleStates[1]);
    }

    private static boolean isAnimFinished(Animation icon, int animState) {
        if (icon.frame == icon.frameCount(animState) - 1)
            return true;
        return false;
    }

    /**
     * Icon states: 19 off, 20 turning on, 21 on, 18 turning off. A resting state changes when the
     * setting changes, and a turning state moves on when its last frame shows. The animation is
     * reset only when the state changes.
     */
    private void updateToggleAnim(int index, boolean enabled) {
        switch (toggleStates[index]) {
        case 18:
            if (isAnimFinished(toggleIcons[index], toggleStates[index])) {
                toggleStates[index] = 19;
                break;
            }
            return;
        case 19:
            if (enabled) {
                toggleStates[index] = 20;
                break;
            }
            return;
        case 20:
            if (isAnimFinished(toggleIcons[index], toggleStates[index])) {
                toggleStates[index] = 21;
                break;
            }
            return;
        case 21:
            if (!enabled) {
                toggleStates[index] = 18;
                break;
            }
            return;
        default:
            return;
        }
        toggleIcons[index].setAnimation(toggleStates[index]);
    }

    private void updateSoundToggle() {
        updateToggleAnim(0, soundMode == 1);
    }

    private void drawProgressBar(Graphics g, int x, int y, int width, int complete, int total) {
        // Fill width is width * complete / total. Example: 60 pixels at step 5 of 10 gives 30,
        // with the end cap drawn 3 pixels before the fill edge.
        int barWidth = width * complete / total;
        ensureImage(menuImages, 37, "/menu.bin");
        ensureImage(menuImages, 38, "/menu.bin");
        ensureImage(menuImages, 39, "/menu.bin");
        drawImage(g, menuImages[37], x, y);
        pushClip(g);
        clipRect(g, x + 1, y + 1, Math.min(barWidth, width - 1), menuImages[38].getHeight());
        drawImage(g, menuImages[38], x + 1, y + 1);
        drawImage(g, menuImages[39], x + 1 + barWidth - 3, y + 1);
        popClip(g);
    }

    /**
     * First ending page, shown at once without a slide, with the ending track.
     */
    private void showEnding() {
        openTextMenu(null, 115, storyTexts[11], 0, 21, labels[9], null);
        openSlideMenu();
        menuPhase = 0;
        subState = 37;
        playMusic(TRACK_ENDING);
    }

    /**
     * Keys 17, 16 or 5 turn the page. The second page moves the profile on through
     * advanceToNextLevel and saves.
     */
    private void updateEnding() {
        scrollText(isUpHeld(), isDownHeld(), false);
        if (keyDown(17) || keyDown(16) || keyDown(5)) {
            clearKeys();
            switch (menuPhase) {
            case 0:
                openTextMenu(null, 115, storyTexts[12], 0, 21, labels[1], null);
                openSlideMenu();
                menuPhase = 1;
                return;
            case 1:
                menuPhase = 2;
                advanceToNextLevel();
                saveGameData();
                break;
            default:
                break;
            }
        }
    }

    private void checkPause() {
        if (pauseFlag && 0 != currentVisibility())
            pauseFlag = false;
    }

    private void updatePauseFlag() {
        // Set on screens other than 0, 1, 130, 140, 150 and 160 when the canvas is hidden.
        if (0 != currentScreen && 1 != currentScreen && 130 != currentScreen && 140 != currentScreen && 150 != currentScreen && 160 != currentScreen)
            pauseFlag = true;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    public GameScreen() {
        instance = this;
    }
}
