/*
 * Runs the whole game on one Canvas. A state byte, plus a screen byte for sub-pages, decides what
 * run() updates, what paint() draws and how key and pointer events are read. The run() thread
 * ticks the active state at a target frame time, while paint() and the input callbacks mostly
 * change state, screen and flags that run() reads on its next tick. Moves between states go
 * through changeState, which parks the canvas in state 4 so run() can drop the old state's images
 * and pools and load the new ones before switching. Gameplay keeps fixed-size pools of wave
 * objects, shots, effects and pickups that updateGame fills, moves and hit-tests each frame.
 * Progress is kept as one record that writeSave writes and loadRecord reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Main game canvas: drives the logo, menus, stages and the render loop.
public final class Engine extends Canvas implements Runnable {
    /**
     * Prices of the shop entries, indexed by menuIndex in tryExchange and buildUpgradeText. A
     * successful exchange subtracts the price from score, so buying entry 2 with 25000 points
     * leaves 5000.
     */
    private static int[] upgradeCosts = {10000, 10000, 20000, 20000, 50000,
            20000, 1};
    /**
     * Set by the constructor so drawGameplay and other classes can reach the running canvas; if
     * more than one Engine were built, the last one constructed would be kept.
     */
    static Engine instance = null;
    private boolean pausedFlag = false;
    private byte phaseCode = 0;
    /**
     * Top-level mode read by paint, run and the input handlers: -111 first-paint setup, -112 logo
     * and sound prompt, 1 splash, 2 menus, 3 gameplay, 4 transition in progress, 5 scripted logo
     * animation.
     */
    private byte state = -1;
    /**
     * Sub-page within state 2 or 3, for example 23 main menu, 24 character select, 33 waves, 35
     * boss fight, 37 upgrade shop. The same number can mean different pages in the two states: 30
     * is the exit prompt in menus but the load step in play.
     */
    private byte screen = -1;
    /**
     * State and screen that were active when changeState was called. run uses pendingTransition to
     * pick what to release and then resets all four transition fields to -1.
     */
    private byte pendingTransition = -1;
    private byte pendingScreen = -1;
    /**
     * Target state and screen of the pending transition. run stays in state 4 until at least one
     * of them is not -1, then copies them into state and screen.
     */
    private byte nextState = -1;
    private byte nextScreenArg = -1;
    /**
     * Cleared by stopGame and the quit screens. run leaves its loop when this is false and then
     * destroys the MIDlet.
     */
    private boolean running = true;
    /**
     * Freezes gameplay: while true, run stops advancing gameTime and skips updateGame, and
     * drawGameplay draws the pause menu on top. hideNotify also sets it when the canvas is hidden
     * mid-play.
     */
    public static boolean paused = false;
    /**
     * Chapter being played. Values 0..3 load /c1.b through /c4.b via initChapter, 4 is boss rush
     * via loadBossRush, and nextChapter throws once it would pass 4.
     */
    private byte chapter = 0;
    public static byte soundMode = 0;
    /**
     * Boss level data. stage is built from it, and screen 35 hit-tests player shots against
     * level.mainSprites.
     */
    Stage level = null;
    /**
     * Boss controller loaded from level. Its state, finished flag and sprites drive screen 35 and
     * the contact checks in updateGame.
     */
    Enemy3 stage = null;
    private Image background = null;
    /**
     * Vertical scroll of the tiled background, kept within 0..background height. drawGameplay
     * shows how two copies cover the screen.
     */
    private int bgOffset = 0;
    /**
     * Frame counter. run masks it to 15 bits so it never turns negative as a short, and blinking
     * effects test its low bits.
     */
    short frameCount = 0;
    LevelLoader resourceData = null;
    /**
     * Index into resourceData.data of the next wave entry. Entries are 8 bytes long and are used
     * from the end toward 0: each spawn moves this back by 8, and once it goes negative no more
     * waves fire.
     */
    private short currentPhase = 0;
    /**
     * gameTime frame at which the entry at currentPhase fires: the entry's first byte times 20.
     * For example, a byte of 15 fires at frame 300.
     */
    private long phaseTime = 0L;
    /**
     * Selected character, 0..2. It indexes portraits, characterStats and the pause-menu sequence,
     * and it is written to and read back from the save record.
     */
    static byte saveSlot = 0;
    Fighter player = null;
    private SaveData saveData = new SaveData();
    /**
     * Pool of wave objects spawned from the level data and hit-tested against shots and the
     * player. Its last slot is the one placeBossBody fills, and updateGame neither moves nor
     * hit-tests that slot.
     */
    private Bullet[] bullets = null;
    /**
     * Pool of 256 shots fired by enemies through fireEnemyShot; each one holds its own pool index.
     */
    private Enemy[] enemyShots = null;
    /**
     * Pool of 128 shots fired for the player through firePlayerShot.
     */
    private Enemy[] playerShots = null;
    /**
     * Pool of 30 animations; spawnEffect reuses the first idle one.
     */
    private Effect[] effects = null;
    /**
     * Rebuilt on every updateGame with the active wave objects in slot order. activeCount is its
     * length, and findTargetBullet scans it.
     */
    private Bullet[] activeBullets = null;
    private short activeCount = 0;
    /**
     * HUD and menu images at fixed indices. During play: 0 health bar, 1 weapon panel, 3 score
     * label, 4 and 5 empty and full HP balls, 7..10 pickup frames, 21 portrait, 22 life icon. Menu
     * loading reuses some of the same indices for other images.
     */
    private Image[] images = new Image[100];
    /**
     * Path-keyed cache for loadImage: imagePaths[i] names imageCache[i] for every i below
     * imageCount. It holds at most 100 paths between clears.
     */
    private Image[] imageCache = new Image[100];
    private String[] imagePaths = new String[100];
    private byte imageCount = 0;
    /**
     * Five pickup slots. spawnItem fills an idle one, updateGame bounces it, and the player
     * collects it by touching it.
     */
    private Enemy2[] enemies = new Enemy2[5];
    private BitmapFont smallFont = null;
    private BitmapFont bigFont = null;
    int score = 0;
    /**
     * Lives and power recorded when the player saves after a chapter. writeSave stores them, and
     * the load step of a continued game restores them.
     */
    private byte savedLives = 3;
    private byte savedPower = 1;
    /**
     * Reseeded with 0 at the start of run, so pickup drops and angles follow the same sequence on
     * every launch.
     */
    static Random random = new Random();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Scratch rectangles in {x, y, width, height} form, reused by the collision checks in
     * updateGame and run and by the tap areas of the pointer handlers.
     */
    static int[] touchRectA = new int[4];
    private static int[] touchRectB = new int[4];
    private static int[] touchRectC = new int[4];
    private static int[] touchRectD = new int[4];
    private static int[] touchRectE = new int[4];
    /**
     * Multi-use countdown: how long the shop message stays up, the delay before the game-over
     * check once lives run out, the pause after a boss finishes, and the pause after the video
     * ends.
     */
    private short timer = 0;
    private VideoPlayer videoSprite = null;
    /**
     * Highlighted entry of whichever list is showing: main menu 0..7, chapter select 0..4, shop
     * 0..3.
     */
    private byte menuIndex = 0;
    /**
     * -1 or 1 while a main-menu arrow is held, 0 otherwise. paint uses it to show that arrow's
     * pressed frame.
     */
    private byte menuDirection = 0;
    /**
     * Target milliseconds per run-loop frame: 142 at start, 284 during the video, 50 once the
     * menus are loaded.
     */
    private long delayTicks;
    private byte pauseIndex = 0;
    /**
     * Frames of unpaused play since the chapter loaded. Wave timing, the switch to the boss and
     * the chapter banner all compare against it.
     */
    private int gameTime = 0;
    private boolean bonusUnlocked = false;
    private String message;
    /**
     * When true, releaseStage also drops player. The next load then builds a fresh Fighter from
     * save data instead of carrying lives and weapons over.
     */
    private boolean stageDone = false;
    private static boolean soundOn = false;
    private Player[] soundPlayers = new Player[7];
    /**
     * Set from changeState's showLoading. In state 4, paint draws the loading text only when this
     * is true, and run repaints before releasing resources so that text stays on screen during a
     * slow load.
     */
    private boolean repaintRequested = false;
    /**
     * Wrapped-text caches that wrapText builds on first draw: story, ending, shop prompt and about
     * page. upgradeLines is rebuilt whenever the shop selection changes, and releaseStage clears
     * it.
     */
    private String[] introLines = null;
    private String[] creditsLines = null;
    private String[] upgradeLines = null;
    private String[] aboutLines = null;
    /**
     * Help has one page, so the clamps keep menuSelection at 0.
     */
    private short helpPageCount = 1;
    private short menuSelection = 0;
    /**
     * When true, initChapter and loadBossRush reset score to 0. Moving to the next chapter clears
     * it, so the score carries over.
     */
    private boolean skipIntro = true;
    /**
     * In chapter mode a copy of chapter. In boss rush it counts the boss levels 0..3, which are
     * read from b1.b to b4.b, and reaching 4 ends the run.
     */
    private byte stageIndex = 0;
    private Sprite mainMenu = null;
    private Sprite helpMenu = null;
    private Sprite pauseMenu = null;
    private Image mainMenuImage;
    /**
     * Set by the main menu's continue entry. The load step in run then re-reads the record and
     * puts the saved lives and power onto the new player before clearing this flag.
     */
    private boolean loadPending;
    /**
     * Chapter banners indexed by chapter 0..4, shown for the first 60 frames of a chapter.
     */
    private String[] chapterNames = {"第一关：基地", "第二关：内部袭入", "第三关：绿林",
            "第四关：神秘空间", "特别关：BOSS大战"};
    /**
     * State and screen that hideNotify saw before switching the menus to pause page 50. The back
     * key on page 50 returns to them.
     */
    private int savedState;
    private int savedScreen;
    /**
     * Ranking row being filled in (-1 when only viewing), the cursor position 0..2 and the three
     * letters typed.
     */
    private byte nameEntryRank = -1;
    private byte nameCursor = -1;
    /**
     * nameEntryActive marks that a row is being filled in. nameEntered stays false until the
     * confirm key stores the name, and it is true whenever no entry is in progress.
     */
    private boolean nameEntryActive = false;
    private char[] nameChars = new char[3];
    private boolean nameEntered = true;
    /**
     * Screen to return to from the rankings or the in-game help page.
     */
    private int returnScreen = 0;
    private boolean menuLoaded = false;
    /**
     * Chapter-select artwork; paint shows entry menuIndex-2 for selections 2..4.
     */
    private Image[] pageImages = new Image[5];
    private Image selectBg;
    private Image introText;
    private Image barImage;
    private Image[] portraits = new Image[6];
    /**
     * Three bar values per character, ordered by saveSlot: entry saveSlot*3+k is bar k.
     * drawStartScreen clips an 83-pixel bar to value*83/10 pixels, so a value of 7 gives 58
     * pixels.
     */
    private int[] characterStats = {10, 5, 3, 7, 5, 9, 5, 8, 7};
    /**
     * Opening-sequence images, filled by loadOpeningImages and cleared when the sequence ends.
     */
    private Image[] introImages = new Image[19];
    /**
     * introPhase 0..5 selects the opening step. introTick, introOffset, introShift and introWave
     * are per-step animation counters, reset between steps.
     */
    private int introPhase;
    private int introTick;
    private int introOffset;
    private int introShift;
    private int introWave;
    /**
     * Y of the first line of the scrolling story and ending text. It starts at the bottom edge and
     * moves up 2 pixels per frame.
     */
    private short scrollY = 320;
    /**
     * Checked when boss rush finishes: true shows the ending text. The main-menu tap that starts
     * boss rush sets it false, and loading chapter 0 sets it true.
     */
    private boolean firstRun = true;
    /**
     * Screen 35 skips all boss logic while this is false. It is cleared just before a
     * ResourceLoader thread starts loading the next boss-rush level.
     */
    boolean bossLoaded = true;
    private boolean visible = false;
    /**
     * False for chapter runs, true after loadBossRush. The end of boss rush picks its ending
     * branch on it.
     */
    private boolean startedFresh = false;
    /**
     * Per-chapter dialogue: each chapter is a list of pages, and each page a list of short lines.
     */
    private String[][][] dialogues = {
            {{"总部：呼叫呼叫。"}, {"我方：请说！"},
                    {"总部：这是被", "寄生的地球方", "面移动要塞，"},
                    {"攻击力强大，", "外壳脱落之后", "才是真正强大"},
                    {"的敌人！"}},
            {{"总部：请进行", "机体记录。"}, {"我方：准备完", "毕。"},
                    {"总部：原为赤", "道环自动防御",
                            "主系统攻击形"},
                    {"态，由于感染", "病毒，因此也",
                            "将对你进行攻"},
                    {"击！"}},
            {{"总部：这是前", "哨战重火力战",
                    "舰，被侵占后"},
                    {"机械和生物相", "融合，破坏力",
                            "无法估计！"},
                    {"我方：誓死完", "成任务！"}},
            {{"总部：这是相", "当于游离星的",
                    "母系女王蜂，"},
                    {"消灭它，成为", "全人类的英雄", "吧！"},
                    {"我方：是！"}},
            {{"遭遇战开始！"}}
    };
    /**
     * Shields bought in the shop, capped at 3. The 9 key reads it when deciding whether to start
     * the special.
     */
    private int shieldCount = 0;
    /**
     * Reset together with specialActive when checkTimeout reports that the special's time is up.
     */
    static int specialCounter = 0;
    /**
     * Accumulator for checkTimeout: totalTime sums the milliseconds between successive calls,
     * tickLast is the time of the previous call and tickNow that of the current one.
     */
    private long totalTime = 0L;
    private long tickNow = 0L;
    private long tickLast = 0L;
    /**
     * Set by the 9 key; checkTimeout clears it after 20 seconds of measured, unpaused time.
     */
    static boolean specialActive = false;
    private Player musicPlayer;
    /**
     * Logo sequence flags: logoFading covers the first logo frames, logoActive the sound prompt
     * and the wait until the menus open, and logoVisible the boss-scene playback after the choice.
     */
    private boolean logoVisible = true;
    private boolean logoFading = true;
    private boolean logoActive = true;
    /**
     * Counter for the logo steps, advanced by paint and reset whenever one step hands over to the
     * next.
     */
    private int logoTick;
    private Image logoImage;
    private Image soundAskImage;
    private Image backgroundImage = null;
    private Image[] bossImages;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * soundChoice holds the prompt's answer. pendingSound is true when the jingle was started and
     * paint must wait for it to finish.
     */
    private static boolean soundChoice;
    private boolean pendingSound;
    /**
     * X centres of the three logo columns, recomputed at setup. On a 240-wide screen the gap is
     * 70, giving 120-72=48, 120 and 190.
     */
    private int[] bossPositions = {48, 120, 190};
    /**
     * Vertical offsets used in bossScript's (image, offset) pairs. drawBossScene adds logoY plus
     * 83 to them.
     */
    private int[] bossOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * When a bossScript pair's image is 5, its offset is compared with these values to pick the
     * picture: 18 draws bossImageA, 15 draws bossImages[5], -2 draws bossImageB, and 0 matches
     * none and draws nothing. Each bossScript row holds three such pairs, one per column, followed
     * by the row's delay at index 6.
     */
    private int[] bossX = {18, 15, -2, 0};
    private int logoY = 72;
    /**
     * Minimum milliseconds per scripted logo step. In state 5, run sleeps the row's delay and then
     * tops it up to this much since the previous step.
     */
    private static int frameRate = 40;
    // per step: three (image, offset) pairs and the step delay, optionally a marker
    private int[][] bossScript = {
            {2, bossOffsets[6], 0, bossOffsets[6], 1, bossOffsets[6], 500},
            {2, bossOffsets[2], 0, bossOffsets[2], 1, bossOffsets[2], frameRate},
            {2, bossOffsets[1], 0, bossOffsets[1], 1, bossOffsets[1], frameRate},
            {2, bossOffsets[0], 0, bossOffsets[0], 1, bossOffsets[0], frameRate, 2},
            {-1, bossX[0], -1, bossX[0], -1, bossX[0], frameRate},
            {-1, bossX[0], 5, bossX[0], -1, bossX[0], frameRate},
            {-1, bossX[0], 5, bossX[1], -1, bossX[0], frameRate},
            {-1, bossX[0], 5, bossX[2], -1, bossX[0], frameRate},
            {-1, bossX[0], 5, bossX[3], -1, bossX[0], frameRate},
            {-1, bossX[0], 5, bossX[0], -1, bossX[0], frameRate},
            {-1, bossX[0], 5, bossX[1], 5, bossX[0], frameRate, 1},
            {-1, bossX[0], 5, bossX[2], 5, bossX[1], frameRate},
            {5, bossX[0], 5, bossX[3], 5, bossX[2], frameRate},
            {5, bossX[1], 5, bossX[0], 5, bossX[3], frameRate},
            {5, bossX[2], 5, bossX[1], 5, bossX[0], frameRate},
            {5, bossX[3], 5, bossX[2], 5, bossX[1], frameRate},
            {5, bossX[0], 5, bossX[3], 5, bossX[2], frameRate},
            {5, bossX[1], 5, bossX[0], 5, bossX[3], frameRate},
            {5, bossX[2], 2, bossOffsets[0], 5, bossX[0], frameRate},
            {5, bossX[3], 2, bossOffsets[1], 5, bossX[1], frameRate},
            {5, bossX[0], 2, bossOffsets[2], 5, bossX[2], frameRate},
            {5, bossX[1], 2, bossOffsets[3], 5, bossX[3], frameRate},
            {5, bossX[2], 2, bossOffsets[4], 5, bossX[0], frameRate},
            {5, bossX[3], 2, bossOffsets[5], 5, bossX[1], frameRate},
            {3, bossOffsets[0], 2, bossOffsets[6], 5, bossX[2], frameRate},
            {3, bossOffsets[1], 2, bossOffsets[6], 5, bossX[3], frameRate},
            {3, bossOffsets[2], 2, bossOffsets[6], 5, bossX[0], frameRate},
            {3, bossOffsets[3], 2, bossOffsets[6], 5, bossX[1], frameRate},
            {3, bossOffsets[4], 2, bossOffsets[6], 5, bossX[2], frameRate},
            {3, bossOffsets[5], 2, bossOffsets[6], 5, bossX[3], frameRate},
            {4, bossOffsets[0], 2, bossOffsets[6], 3, bossOffsets[6], frameRate},
            {4, bossOffsets[1], 2, bossOffsets[6], 3, bossOffsets[6], frameRate},
            {4, bossOffsets[2], 2, bossOffsets[6], 3, bossOffsets[6], frameRate},
            {4, bossOffsets[6], 2, bossOffsets[6], 3, bossOffsets[6], 1000}};
    /**
     * Time of the previous scripted step, or 0 before the first step, so the first step gets no
     * top-up.
     */
    private long lastFrameTime = 0L;
    /**
     * Row of bossScript being drawn. Either paint or run advances it, depending on which logo path
     * is running.
     */
    private static int bossScene = 0;
    private Image bossImageA = null;
    private Image bossImageB = null;
    /**
     * Set at setup when the screen is 128 wide; it makes paint show the short three-image logo.
     */
    private boolean useSmallLogo;
    /**
     * Screen size used by the exit and more-games screens.
     */
    private static int bigScreenWidth = 240;
    private static int bigScreenHeight = 320;
    /**
     * The single music Player; playMusic and stopMusic replace and release it.
     */
    private static Player currentPlayer;
    /**
     * MIME types indexed by loadMusic's type. playMusic always passes 1, so tracks are created as
     * MIDI.
     */
    private static String[] mediaTypes = new String[]{"audio/x-tone-seq", "audio/midi",
            "audio/x-wav"};
    /**
     * Name of the track last started, or "" when none. playMusic does nothing when asked for the
     * same name again.
     */
    private static String currentTrack = "";
    /**
     * Exit-screen artwork, loaded on first use and kept across calls because the fields are
     * static.
     */
    private static Image lastImage;
    private static Image moreImage;

    /**
     * Drops the cached images so loadImage reloads them, and resets the cache to empty. images[]
     * keeps its own references, so clearHudImages is also needed before those images can be
     * collected.
     */
    private void clearImageCache() {
        for (int i = 0; i < imageCount; ++i) {
            imageCache[i] = null;
        }

        imageCount = 0;
        System.gc();
    }

    /**
     * Returns the cached image for path, loading and appending it on a miss. The scan compares
     * paths in insertion order. A failed load returns null and caches nothing, so the next call
     * retries. Nothing is ever evicted from the 100 slots; only clearImageCache makes room.
     */
    public final Image loadImage(String path) {
        try {
            int index;
            for (index = 0; index < imageCount && !imagePaths[index].equals(path); ++index) {
            }

            // index equal to imageCount means the scan found no match.
            if (index >= imageCount) {
                index = imageCount;
                imageCache[imageCount] = Image.createImage(path);
                imagePaths[imageCount] = path;
                ++imageCount;
            }

            return imageCache[index];
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Starts in state -111 so the first paint runs setup before anything is drawn.
     */
    public Engine() {
        this.state = -111;
        this.screen = -1;
        this.setFullScreenMode(true);
        instance = this;
    }

    /**
     * Draws the current state. The logo states also advance their counters here, so their timing
     * follows the repaint rate that run sets.
     */
    protected final void paint(Graphics g) {
        switch (state) {
            case -112:
                // Short logo. logoTick counts paints: 1..20 show the logo on black, 21..40 and
                // 41..70 show two more images on white, and past 70 the images are freed and the
                // menus open on the story screen.
                if (useSmallLogo) {
                    logoTick++;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    System.out.println("sound_index= " + logoTick);
                    if (logoTick > 70) {
                        logoImage = null;
                        bossImages[4] = null;
                        bossImages[2] = null;
                        logoActive = false;
                        clearBossImages();
                        changeState(2, 28, false);
                        bossScene = 0;
                    } else if (logoTick > 40) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(bossImages[4], screenWidth / 2, screenHeight / 2 - 10, 3);
                    } else if (logoTick > 20) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(bossImages[2], screenWidth / 2, screenHeight / 2 - 10, 3);
                    } else if (logoTick > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                    }
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The first 21 paints show the logo on black; then logoTick restarts at 0 for
                    // the prompt.
                    if (logoFading) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                        if (logoFading) {
                            logoTick++;
                            if (logoTick > 20) {
                                logoFading = false;
                                logoTick = 0;
                            }
                        }
                    } else if (logoActive) {
                        // 显示logo和询问声音
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - 20, 3);
                        // The prompt stays up until keyPressed answers with -6 or -7, which clears
                        // logoActive and sets logoVisible. The options image is anchored to the
                        // bottom-left corner (anchor 36).
                        logoTick++;
                        g.setColor(16711680);
                        g.drawImage(soundAskImage, 0, screenHeight, 36); // 绘制选项
                    } else if (logoVisible) {
                        // One bossScript row per paint. The last row is kept for the final hold
                        // that follows.
                        if (++bossScene >= bossScript.length - 1) {
                            logoVisible = false;
                            logoTick = 0;
                        }
                        drawBossScene(g);
                    } else {
                        // Final hold: the last row stays on screen for 21 more paints before the
                        // menus load.
                        g.setColor(0);
                        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                        drawBossScene(g);
                        logoTick++;
                        if (logoTick > 20) {
                            // 停止音乐并转到下一个屏幕
                            if (pendingSound) {
                                // With sound chosen, the logo moves on only once the jingle has
                                // ended and its player is back in PREFETCHED.
                                if (currentPlayer.getState() == Player.PREFETCHED) {
                                    // 音乐已播放完毕
                                    stopMusic();
                                    // Frees every logo image and opens the story screen.
                                    // changeState only takes effect on run's next frame.
                                    logoActive = false;
                                    clearBossImages();
                                    changeState(2, 28, false);
                                    logoImage = null;
                                    soundAskImage = null;
                                    backgroundImage = null;
                                    bossImages = null;
                                    bossImageA = null;
                                    bossImageB = null;
                                    bossScene = 0;
                                    // keyPressed sets soundChoice and pendingSound together on -6,
                                    // so here the looping menu track "0" starts right after the
                                    // jingle ends.
                                    if (soundChoice) {
                                        soundOn = true;
                                        playMusic("0", true, 1);
                                    } else {
                                        soundOn = true;
                                    }
                                }
                            } else {
                                // With no jingle there is nothing to wait for, so the menus open
                                // right after the 21-paint hold and soundOn follows the answer.
                                stopMusic();
                                logoActive = false;
                                clearBossImages();
                                changeState(2, 28, false);
                                logoImage = null;
                                soundAskImage = null;
                                backgroundImage = null;
                                bossImages = null;
                                bossImageA = null;
                                bossImageB = null;
                                bossScene = 0;
                                if (soundChoice) {
                                    soundOn = true;
                                } else {
                                    soundOn = false;
                                }
                            }
                        }
                    }
                }
                break;
            // Setup on first paint. The size is fixed at 240x320 rather than read from the canvas,
            // and the branches below pick assets and layout from that width.
            case -111:
                screenWidth = 240;
                bigScreenWidth = 240;
                screenHeight = 320;
                bigScreenHeight = 320;
                // 128-wide screens use only three logo images.
                if (screenWidth == 128) {
                    useSmallLogo = true;

                    try {
                        bossImages = new Image[6];
                        logoImage = Image.createImage("/logo/gameLogo.png");
                        bossImages[2] = Image.createImage("/logo/logo2.png");
                        bossImages[4] = Image.createImage("/logo/logo4.png");
                    } catch (Exception e) {
                    }
                } else {
                    // A failed load prints a message and leaves the remaining images unset.
                    try {
                        logoImage = Image.createImage("/logo/gameLogo.png");
                        if (screenWidth == 240) {
                            backgroundImage = Image.createImage("/logo/d_bg.png");
                            soundAskImage = Image.createImage("/logo/d_soundAsk.png");
                        } else {
                            backgroundImage = Image.createImage("/logo/z_bg.png");
                            soundAskImage = Image.createImage("/logo/z_soundAsk.png");
                        }

                        bossImages = new Image[6];

                        for (int i = 0; i < 6; ++i) {
                            bossImages[i] = Image.createImage("/logo/logo" + i + ".png");
                        }

                        bossImageA = Image.createImage("/logo/logo51.png");
                        bossImageB = Image.createImage("/logo/logo52.png");
                    } catch (Exception e) {
                        System.out.println("there is a error when init");
                    }

                    // Column centres: the gap is 70 on a 240-wide screen, otherwise 53. logoY
                    // comes to 160-80=80 on a 320-high screen.
                    int gap = screenWidth == 240 ? 70 : 53;
                    bossPositions[0] = screenWidth / 2 - (gap + 2);
                    bossPositions[1] = screenWidth / 2;
                    bossPositions[2] = screenWidth / 2 + gap;
                    logoY = screenHeight / 2 - 80;
                }

                // The next paint starts the logo sequence.
                state = -112;
                break;
            // Splash: images[0] centred on white; anchor 3 centres both ways.
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(images[0], 120, 160, 3);
                break;
            case 2:
                switch (screen) {
                    // Video frame drawn at a fixed point; run advances it.
                    case 20:
                        videoSprite.paint(g, 144, 191);
                        break;
                    case 21:
                        drawHelp(g, 1);
                        break;
                    // Main menu. mainMenuImage is a sheet: its top 104x59 block is drawn centred
                    // at y 248. The label of entry menuIndex is cut from row y=60+15*menuIndex
                    // (entry 2 comes from y 90) and drawn at y 286.
                    case 23:
                        g.drawImage(images[4], 0, 0, 20);
                        mainMenu.setSequence(soundOn ? (byte) 0 : (byte) 1);
                        mainMenu.x = 120;
                        mainMenu.y = 290;
                        drawFrame(g, mainMenuImage, -1, 248, 104, 59, 0, 0);
                        // Entry 3 is the sound item. With sound on, 50 pixels of its row are
                        // shown; with sound off, the first 30 pixels plus a 15-pixel piece from x
                        // 75 of the same row.
                        if (menuIndex == 3) {
                            if (soundOn) {
                                drawFrame(g, mainMenuImage, 97, 286, 50, 15, 24, 60 + menuIndex * 15);
                            } else {
                                drawFrame(g, mainMenuImage, 97, 286, 30, 15, 24, 60 + menuIndex * 15);
                                drawFrame(g, mainMenuImage, 131, 286, 15, 15, 75, 60 + menuIndex * 15);
                            }
                        } else {
                            drawFrame(g, mainMenuImage, -1, 286, 104, 15, 0, 60 + menuIndex * 15);
                        }

                        // images[7] holds four 16-pixel arrow frames, and a 16x22 clip shows one
                        // at a time. The left arrow shows frame 0, or frame 1 when menuDirection
                        // is -1. The right arrow shows frame 2, or frame 3 when menuDirection is
                        // 1. The clip is then reset to the full screen.
                        g.setClip(56, 279, 16, 22);
                        g.drawImage(images[7], 56 - (menuDirection == -1 ? 16 : 0), 279, 20);
                        g.setClip(168, 279, 16, 22);
                        g.drawImage(images[7], 136 - (menuDirection == 1 ? 16 : 0), 279, 20);
                        g.setClip(0, 0, 240, 320);
                        break;
                    // Character select. pauseMenu's animation is stepped here and restarted once
                    // it reports dirty, so it loops for as long as this screen shows.
                    case 24:
                        g.setColor(5530388);
                        g.fillRect(0, 0, 240, 320);
                        pauseMenu.x = 120;
                        pauseMenu.y = 160;
                        pauseMenu.advance();
                        if (pauseMenu.dirty) {
                            pauseMenu.reset();
                            pauseMenu.dirty = false;
                        }

                        drawStartScreen(g);
                        break;
                    // About page.
                    case 25:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawCredits(g);
                        break;
                    // Sound question, with yes on the left soft key and no on the right.
                    case 26:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setFont(font);
                        g.setColor(16777215);
                        g.drawString("是否开启音乐？", 120, 80, 17);
                        g.drawString("  是  ", 0, 300, 20);
                        g.drawString("  否  ", 240 - font.stringWidth("  否  "), 300, 20);
                        break;
                    // Rankings opened from the menu.
                    case 27:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.drawString("返回", 235, 315, 40);
                        drawRankings(g);
                        break;
                    // Story text, scrolled by drawStory.
                    case 28:
                        drawStory(g);
                        break;
                    case 29:
                        drawHelp(g, 0);
                        break;
                    case 30:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        drawExitPrompt(g);
                        break;
                    // Warning shown before a new game replaces an existing save.
                    case 31:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.setFont(font);
                        g.drawString("开始新的游戏将会清空", 120, 2, 17);
                        g.drawString("以前的游戏记录，包括", 120, 22, 17);
                        g.drawString("关卡和分数。是否开始", 120, 42, 17);
                        g.drawString("新的游戏？", 120, 62, 17);
                        g.drawString("是", 0, 318, 36);
                        g.drawString("否", 238, 318, 40);
                        break;
                    // Opening sequence; drawIntro also advances it.
                    case 32:
                        drawIntro(g);
                        break;
                    // Page shown after hideNotify while in the menus; the right soft key resumes.
                    case 50:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.setFont(font);
                        g.drawString("暂停", 120, 22, 17);
                        g.drawString("返回", 238, 318, 40);
                        break;
                    // Chapter select: helpMenu frame menuIndex, plus artwork for selections 2..4.
                    case 120:
                        helpMenu.x = 120;
                        helpMenu.y = 160;
                        helpMenu.drawFrame(g, menuIndex);
                        if (menuIndex != 0 && menuIndex != 1) {
                            if (menuIndex >= 2 && menuIndex <= 4) {
                                g.drawImage(pageImages[menuIndex - 2], getWidth() >> 1, 84, 17);
                            }
                        }
                        break;
                    case 121:
                        drawMoreGamesScreen(g);
                        break;
                    case 122:
                        drawQuitScreen(g);
                        break;
                    default:
                        break;
                }
                break;
            // drawByState draws the gameplay screens.
            case 3:
                drawByState(g);
                break;
            // Transition: the loading text appears only when changeState asked for it; otherwise
            // nothing is drawn.
            case 4:
                if (repaintRequested) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString("游戏载入中 ...", 120, 160, 17);
                }
                break;
            // Scripted logo animation, timed by run.
            case 5:
                drawBossScene(g);
                break;
            default:
                break;
        }
    }

    /**
     * Starts animation resourceData.tracks[type] at (x, y) in the first idle effect slot. When all
     * 30 slots are busy, the effect is silently skipped.
     */
    final void spawnEffect(byte type, short x, short y) {
        Frame frame = resourceData.tracks[type];

        for (int i = 0; i < effects.length; ++i) {
            Effect effect = effects[i];
            if (effect.idle) {
                effect.start(frame);
                effect.x = x;
                effect.y = y;
                return;
            }
        }
    }

    /**
     * Starts a 60-frame countdown and adds the boss stage's duration value to score.
     */
    final void awardBonus() {
        timer = 60;
        score += stage.stage.duration;
    }

    /**
     * Handles a destroyed wave object: plays an effect named by its type's parameter 2 at its
     * position, adds parameter 23 to score, and drops a pickup if the object was marked to.
     */
    final void handleBulletHit(Bullet bullet) {
        spawnEffect(bullet.type.params[2], (short) bullet.movement.position.x.get(),
                (short) bullet.movement.position.y.get());
        score += bullet.type.params[23];
        if (bullet.dropsItem) {
            // The low byte of a random int is 0..255, so kind 0 is chosen for 85 of 256 values
            // (about one drop in three) and kind 1 otherwise.
            int kind = (random.nextInt() & 0xff) < 85 ? 0 : 1;
            spawnItem((short) bullet.movement.position.x.get(), (short) bullet.movement.position.y.get(),
                    (byte) kind);
        }
    }

    /**
     * Starts the 60-frame countdown that delays the game-over check and the step after a boss
     * finishes.
     */
    final void resetCooldown() {
        timer = 60;
    }

    /**
     * Four explosions 10 pixels diagonally off the player, then a kind-1 pickup centred on the
     * player if a slot is free.
     */
    final void explodePlayer() {
        timer = 60;
        spawnEffect((byte) 2, (short) (player.x.get() - 10),
                (short) (player.y.get() - 10));
        spawnEffect((byte) 2, (short) (player.x.get() + 10),
                (short) (player.y.get() - 10));
        spawnEffect((byte) 2, (short) (player.x.get() - 10),
                (short) (player.y.get() + 10));
        spawnEffect((byte) 2, (short) (player.x.get() + 10),
                (short) (player.y.get() + 10));
        Enemy2 item;
        // spawnItem places the pickup at (0,0) first; it is then moved so that the centre of its
        // first frame sits on the player.
        if ((item = spawnItem((short) 0, (short) 0, (short) 1)) != null) {
            short px = player.getX();
            short py = player.getY();
            item.position.x.set((short) (px - item.frames[0].getWidth() / 2));
            item.position.y.set((short) (py - item.frames[0].getHeight() / 2));
            item.activate();
        }
    }

    /**
     * Claims the first inactive player-shot slot, clears its target and hit flag, and marks it
     * friendly. Returns null when all 128 are in flight, so callers must handle a dropped shot.
     */
    final Enemy firePlayerShot(Actor actor, short x, short y,
                              short damage, Angle velocityX, Angle velocityY) {
        for (int i = 0; i < playerShots.length; ++i) {
            Enemy shot = playerShots[i];
            if (!shot.active) {
                shot.active = true;
                shot.target = null;
                shot.damage = damage;
                shot.position.set(x, y);
                shot.velocity.set(velocityX, velocityY);
                shot.actor = actor;
                shot.hit = false;
                shot.friendly = true;
                return shot;
            }
        }

        return null;
    }

    /**
     * Claims the first inactive enemy-shot slot for the given actor, position, damage and
     * velocity; when all 256 are busy the shot is dropped. Its hit flag is reset only when the
     * actor's attribute 9 is 1, and either way no further slot is touched.
     */
    final void fireEnemyShot(Actor actor, short x, short y,
                              short damage, Angle velocityX, Angle velocityY) {
        for (int i = 0; i < enemyShots.length; ++i) {
            Enemy shot = enemyShots[i];
            if (!shot.active) {
                shot.active = true;
                shot.target = null;
                shot.damage = damage;
                shot.position.set(x, y);
                shot.velocity.set(velocityX, velocityY);
                shot.actor = actor;
                shot.friendly = false;
                if (shot.actor.attributes[9] == 1) {
                    shot.friendly = false;
                    shot.hit = false;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Activates the first idle pickup of the five and returns it, or null when all are in use.
     * Kind 0 uses frames images[7] and [8]; any other kind uses images[9] and [10].
     */
    private Enemy2 spawnItem(short x, short y, short kind) {
        Enemy2 item = null;
        for (int i = 0; i < enemies.length; ++i) {
            if (!enemies[i].idle) {
                continue;
            }
            Enemy2 slot = enemies[i];
            Image image = kind == 0 ? images[7] : images[9];
            Image image2 = kind == 0 ? images[8] : images[10];
            slot.position.set(x, y);
            slot.velocity.set((short) 0, (short) 1);
            // Starts straight down at speed 1, is turned by nextInt()%45 (which can be negative,
            // so -44..44), then scaled by 3.
            slot.velocity.rotate((short) (random.nextInt() % 45));
            slot.velocity.scale((short) 3);
            slot.idle = false;
            // 240 frames of bouncing follow the entry phase.
            slot.bounceTime = 240;
            slot.enterTime = 240;
            slot.kind = (byte) kind;
            slot.frames[0] = image;
            slot.frames[1] = image2;
            slot.bounds[0] = 0;
            slot.bounds[1] = 0;
            // The bounce limits keep the whole image inside x 0..240 and y 0..266; a 16x16 image
            // bounces between x 0 and 224 and between y 0 and 250.
            slot.bounds[2] = (short) (240 - image.getWidth());
            slot.bounds[3] = (short) (266 - image.getHeight());
            (item = enemies[i]).activate();
            break;
        }
        return item;
    }

    /**
     * Overlap test for two {x, y, width, height} rectangles. The comparisons are strict, so
     * rectangles that only touch do not count: for {0,0,10,10} and {10,0,5,5}, 10 > 10 is false,
     * so there is no hit.
     */
    static boolean intersects(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && a[0] + a[2] > b[0]
                && a[1] < b[1] + b[3] && a[1] + a[3] > b[1];
    }

    /**
     * Buys shop entry menuIndex. An entry succeeds only when it is below its cap and score covers
     * the price, which is then deducted; otherwise message says which condition failed. Setting
     * timer to 20 keeps the message up and blocks shop input until it has counted down.
     */
    private void tryExchange() {
        timer = 20;
        int cost = upgradeCosts[menuIndex];
        switch (menuIndex) {
            // Entries 0 and 5 both raise the starting HP by one, up to 7.
            case 0:
                if (player.getStartHp() < 7 && score >= cost) {
                    player.setSpawnIndex(player.getStartHp() + 1);
                    message = "兑换成功！";
                    score -= cost;
                } else if (player.getStartHp() >= 7) {
                    message = "无法兑换，已到最大值";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            // Raises the bomb limit, up to 9, through save-data parameter 37 plus weaponLevels[4].
            case 1:
                int bombLimit;
                if ((bombLimit = player.getBombLimit()) < 9
                        && score >= cost) {
                    message = "兑换成功！";
                    score -= cost;
                    byte slot = player.weaponLevels[4];
                    saveData.params[slot + 37]++;
                } else if (bombLimit >= 9) {
                    message = "无法兑换，已到最大值";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            // Adds a life while lives+1 is below 7, so lives stop at 6: at 5 the purchase gives 6,
            // and at 6 it is refused.
            case 2:
                if (player.lives + 1 < 7 && score >= cost) {
                    player.lives++;
                    message = "兑换成功！";
                    score -= cost;
                } else if (player.lives + 1 >= 7) {
                    message = "无法兑换，已到最大值。";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            // Weapon level goes up to 2; each purchase also sets weaponLevels[3] to 1.
            case 3:
                if (player.weaponLevels[2] < 2
                        && score >= cost) {
                    player.weaponLevels[2]++;
                    player.weaponLevels[3] = 1;
                    message = "兑换成功！";
                    score -= cost;
                } else if (player.weaponLevels[2] >= 2) {
                    message = "无法兑换，已到最大值";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            // One-time unlock.
            case 4:
                if (!bonusUnlocked && score >= cost) {
                    bonusUnlocked = true;
                    message = "兑换成功！";
                    score -= cost;
                } else if (bonusUnlocked) {
                    message = "无法兑换，已经启动了。";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            case 5:
                if (player.getStartHp() < 7 && score >= cost) {
                    player.setSpawnIndex(player.getStartHp() + 1);
                    message = "兑换成功！";
                    score -= cost;
                } else if (player.getStartHp() >= 7) {
                    message = "无法兑换，已到最大值。";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            // Shields go up to 3.
            case 6:
                if (shieldCount < 3 && score >= cost) {
                    shieldCount++;
                    message = "兑换成功！";
                    score -= cost;
                } else if (shieldCount >= 3) {
                    message = "无法兑换，已到最大值。";
                } else if (score < cost) {
                    message = "无法兑换，积分不足。";
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the last wave slot with entry 0 of the resource data at the boss's position and links
     * it as stage.body; it never drops a pickup. run calls this when the boss phase starts, and
     * prepareStage exposes it to other classes.
     */
    private void placeBossBody() {
        Bullet boss = bullets[bullets.length - 1];
        boss.spawn(resourceData.entries[0], (short) -2);
        boss.movement.position.copy(stage.movement.position);
        boss.dropsItem = false;
        stage.body = boss;
    }

    /**
     * Walks activeBullets in slot order and returns the first object at least 20 pixels above the
     * player, or the last active one if none is; null when none are active. With two active
     * objects: the first step re-reads slot 0 (index goes 0 to 1), the next reads slot 1, and
     * index 2 ends the loop, returning slot 1.
     */
    final Bullet findTargetBullet() {
        if (activeCount > 0) {
            int index = 0;
            Bullet bullet;
            for (bullet = activeBullets[0]; bullet.movement.position.y.get()
                    > player.y.get() - 20 && index < activeCount; bullet = activeBullets[index++]) {
            }

            return bullet;
        }
        return null;
    }

    /**
     * Clears every HUD and menu image reference. The cache is separate; see clearImageCache.
     */
    private void clearHudImages() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    /**
     * Drops everything the gameplay state built so it can be collected. player survives unless
     * stageDone is set, which is how lives and weapons carry into the next chapter.
     */
    private void releaseStage() {
        stage = null;
        level = null;
        background = null;
        if (stageDone) {
            player = null;
        }

        enemyShots = null;
        bullets = null;
        playerShots = null;
        resourceData = null;
        effects = null;
        activeBullets = null;
        clearImageCache();
        upgradeLines = null;
        System.gc();
    }

    /**
     * Frees the HUD images and the cache when leaving the splash.
     */
    private void resetLevel() {
        clearHudImages();
        clearImageCache();
        System.gc();
    }

    /**
     * Builds boss rush. It creates one wave slot (the boss body) and full shot and effect pools.
     * Wave data comes from /c4.b with duration 5, so the boss phase starts almost at once. The
     * boss level file is picked by stageIndex+1. An existing player is reset for reuse; otherwise
     * a new one is built from save data. Always returns 100.
     */
    private int loadBossRush() {
        try {
            bullets = new Bullet[1];
            enemyShots = new Enemy[256];
            playerShots = new Enemy[128];
            effects = new Effect[30];
            activeBullets = new Bullet[1];
            activeCount = 0;

            for (int i = 0; i < bullets.length; ++i) {
                bullets[i] = new Bullet();
            }

            for (int i = 0; i < enemyShots.length; ++i) {
                enemyShots[i] = new Enemy();
                enemyShots[i].index = (short) i;
            }

            for (int i = 0; i < playerShots.length; ++i) {
                playerShots[i] = new Enemy();
            }

            resourceData = new LevelLoader();
            resourceData.load(getClass().getResourceAsStream("/c4.b"));
            resourceData.duration = 5L;
            background = loadImage(resourceData.title);
            bgOffset = 0;
            // A new Fighter takes its values from saveData; an existing one keeps its lives and
            // weapons across stages.
            if (player == null) {
                player = new Fighter();
                saveData.load();
                player.attach(saveData);
                player.reset(true);
            } else {
                player.reset(false);
            }

            for (int i = 0; i < effects.length; ++i) {
                effects[i] = new Effect();
            }

            images[1] = loadImage("/hud_b.png");
            images[2] = loadImage("/num.png");
            images[0] = loadImage("/hud_health.png");
            images[3] = loadImage("/hud_pts.png");
            images[4] = loadImage("/ball_false.png");
            images[5] = loadImage("/ball_true.png");
            images[7] = loadImage("/b1.png");
            images[8] = loadImage("/b1.png");
            images[9] = loadImage("/p1.png");
            images[10] = loadImage("/p1.png");
            images[22] = loadImage("/life.png");
            String[] portraitPaths = new String[]{"/loli_1_l.png", "/loli_2_l.png",
                    "/loli_3_l.png"};
            int playerId = player.getPlayerId();
            images[21] = loadImage(portraitPaths[playerId]);
            smallFont = new BitmapFont();
            smallFont.init("0123456789=", 8, 8, -1,
                    loadImage("/num.png"));
            bigFont = new BitmapFont();
            bigFont.init("0123456789/", 16, 25, -1,
                    loadImage("/num_big.png"));

            for (int i = 0; i < enemies.length; ++i) {
                enemies[i] = new Enemy2();
            }

            level = new Stage();
            // The name has no leading slash, so Class.getResourceAsStream resolves it relative to
            // this class's package.
            level.read(getClass()
                    .getResourceAsStream("b" + (stageIndex + 1) + ".b"));
            stage = new Enemy3();
            stage.load(level, (byte) 0);
        } catch (IOException e) {
        }

        // Puts the wave cursor at the offset getDataLength returns and arms its time. updateGame
        // skips waves in chapter 4 anyway.
        currentPhase = resourceData.getDataLength();
        phaseTime = resourceData.data[currentPhase] * 20;
        screen = 33;
        pauseIndex = 0;
        paused = false;
        gameTime = 0;
        // A retry or fresh start (skipIntro true) resets score; moving to the next chapter keeps
        // it.
        if (skipIntro) {
            score = 0;
        }

        // Shared Bullet countdown, reset on each load and decremented once per updateGame.
        Bullet.globalTimer = 200;
        stageDone = false;
        startedFresh = true;
        return 100;
    }

    /**
     * Reads the header for the selected character from /g.b into saveData and shows that
     * character's pause-menu sequence. Failures are ignored.
     */
    private void loadPilot() {
        try {
            InputStream in = getClass().getResourceAsStream("/g.b");
            saveData.readHeader(in, saveSlot);
            pauseMenu.setSequence(saveSlot);
        } catch (Exception e) {
        }
    }

    /**
     * About page: the text is wrapped once and cached, then drawn one line per 20 pixels starting
     * at y 20.
     */
    private void drawCredits(Graphics g) {
        g.setFont(font);
        g.setColor(16777215);
        if (aboutLines == null) {
            aboutLines = wrapText(
                    "游戏名称:\n萝莉空战-萌系大比拼\n发行商:\n示例发行商\n客服邮箱:\n service@publisher.example\n客服电话:\n000-00000000\n",
                    196, 0, font);
        }

        for (int i = 0; i < aboutLines.length; ++i) {
            g.drawString(aboutLines[i], 20, 20 + i * 20, 20);
        }

        g.drawString("返回", 238, 318, 40);
    }

    /**
     * Draws text with a 1-pixel shadow below and to the right; the shadow is drawn in black.
     */
    private static void drawOutlinedText(Graphics g, String text, int x,
                                         int y, int color, int shadowColor, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws one gameplay frame from back to front: background, flash, wave objects, boss sprites,
     * pickups, effects, enemy shots, player shots, player, then the HUD and, when paused, the
     * pause menu on top.
     */
    private void drawGameplay(Graphics g) {
        // Two stacked copies make the scroll seamless. With a 400-pixel background and bgOffset
        // 100, they sit at y 100 and y -300 and together cover 0..320.
        g.drawImage(background, 0, bgOffset, 20);
        g.drawImage(background, 0, bgOffset - background.getHeight(), 20);
        // flash the screen every fourth frame while the effect runs
        if (player.saveData.params[109] == 1 && !player.saveData.bombEffect.dirty && (frameCount & 3) == 0 && !paused) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        }

        // The last slot is skipped; when in use it holds the boss body, which the boss sprites
        // draw.
        for (int i = 0; i < bullets.length - 1; ++i) {
            if (bullets[i].active) {
                bullets[i].draw(g);
            }
        }

        // Boss sprites are drawn only on screen 35 before the boss finishes. In boss state 1,
        // backgroundSprites are also drawn unless they report dirty.
        if (screen == 35 && stage != null && !stage.finished) {
            switch (stage.state) {
                case 0:
                case 2:
                    if (stage.stage != null && stage.stage.mainSprites != null) {
                        stage.stage.mainSprites.draw(g);
                    }
                    break;
                case 1:
                    if (stage.stage != null && stage.stage.mainSprites != null) {
                        stage.stage.mainSprites.draw(g);
                        if (!stage.stage.backgroundSprites.dirty) {
                            stage.stage.backgroundSprites.draw(g);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < enemies.length; ++i) {
            if (!enemies[i].idle) {
                Enemy2 item = enemies[i];
                // Pickups switch between their two frames every two frames of frameCount.
                int frame = instance.frameCount % 4 < 2 ? 0 : 1;
                g.drawImage(item.frames[frame], item.position.x.get(), item.position.y.get(), 20);
            }
        }

        for (int i = 0; i < effects.length; ++i) {
            if (!effects[i].idle) {
                effects[i].draw(g);
            }
        }

        for (int i = 0; i < enemyShots.length; ++i) {
            Enemy shot = enemyShots[i];
            if (shot.active) {
                shot.draw(g, 17);
            }
        }

        for (int i = 0; i < playerShots.length; ++i) {
            Enemy shot = playerShots[i];
            if (shot.active) {
                shot.draw(g, 33);
            }
        }

        // A negative lives count hides the player.
        if (player.lives >= 0) {
            player.paint(g);
        }

        // HUD: weapon level and bombs at the right, HP balls and life icons at the left, score at
        // the top.
        g.drawImage(images[1], 188, 293, 20);
        BitmapFont.graphics = g;
        // Levels 0 and 1 print =1 and =2. Higher levels instead show a fixed 32x8 slice of the
        // digit image, starting 80 pixels in, because the image is drawn at x 122 behind a clip at
        // x 202.
        if (player.weaponLevels[2] <= 1) {
            smallFont.drawString("=" + (player.weaponLevels[2] + 1), 202, 296);
        } else {
            g.setClip(202, 296, 32, 8);
            g.drawImage(smallFont.fontImage, 122, 296, 20);
            g.setClip(0, 0, 240, 320);
        }

        // A full bomb count shows the same fixed slice instead of a number.
        if (player.bombs != player.getBombLimit()) {
            smallFont.drawString("=" + player.bombs, 202, 309);
        } else {
            g.setClip(202, 309, 32, 8);
            g.drawImage(smallFont.fontImage, 122, 309, 20);
            g.setClip(0, 0, 240, 320);
        }

        g.drawImage(images[0], 0, 290, 20);
        int hp = player.hp;
        int maxHp = player.getMaxHp();
        // One ball per point of max HP, filled for the first hp of them, 8 pixels apart from x 33:
        // ball 0 at 33, ball 1 at 41.
        for (int i = 0; i < maxHp; ++i) {
            int imageIndex = i < hp ? 5 : 4;
            g.drawImage(images[imageIndex], 38 + (i << 3) - 5, 307, 20);
        }

        // A negative lives count draws no icons.
        int lives = Math.max(player.lives, 0);
        for (int i = 0; i < lives; ++i) {
            g.drawImage(images[22], 36 + (i << 3), 297, 20);
        }

        g.drawImage(images[3], 171, 0, 20);
        smallFont.drawChars(String.valueOf(score).toCharArray(), 187, 9, false);
        g.drawImage(images[21], 5, 291, 20);
        // Chapter title for the first 60 frames.
        if (gameTime < 60) {
            g.setClip(0, 0, 240, 320);
            g.setColor(16768028);
            g.drawString(chapterNames[chapter], 120, 160, 17);
        }

        if (paused) {
            drawPauseMenu(g);
        }
    }

    /**
     * Draws the state-3 screens by screen number; screens 33 and 35 share drawGameplay.
     */
    private void drawByState(Graphics g) {
        switch (screen) {
            // Ending text scrolling up 2 pixels a frame. It stops at minus the text height: with
            // 14-pixel lines and 20 lines it stops at -280, leaving the end mark six lines below
            // at y 84, still on screen. The clip keeps the text off the soft-key row.
            case 32: {
                String endMark = " -= 完 =-";
                if (creditsLines == null) {
                    creditsLines = wrapText(
                            "3台GTX成功侵入敌人总部，破坏了对方的主控电脑与最终防卫系统，所有外星文明的机甲全部停止了运作，残存的反抗军一举夺回了自己的家园。在满目疮痍的大地上，一点点重建起人类的希望。而GTX们则眺望着星空，准备着不知何时会降临的下一场战争。",
                            196, 0, font);
                }

                scrollY -= 2;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setFont(font);
                int lineHeight = font.getHeight() + 2;
                short minY = (short) (-(font.getHeight() + 2)
                        * creditsLines.length);
                if (scrollY < minY) {
                    scrollY = minY;
                }

                g.setClip(0, 0, 240,
                        320 - font.getHeight() - 2);
                g.setColor(16777215);
                // Every line starts at the x that centres the first line.
                int x = (240 - font.stringWidth(creditsLines[0])) / 2;

                int i;
                for (i = 0; i < creditsLines.length; ++i) {
                    drawOutlinedText(g, creditsLines[i],
                            x, scrollY + lineHeight * i, 16777215, 0,
                            20);
                }

                drawOutlinedText(g, endMark, 120,
                        scrollY + lineHeight * (i + 6), 16777215, 0, 17);
                g.setClip(0, 0, 240, 320);
                g.drawString("继续游戏", 2, 318, 36);
                g.drawString("进入排行", 238, 318, 40);
                break;
            }
            case 33:
                drawGameplay(g);
                break;
            // Chapter clear: the left soft key saves, the right one moves on.
            case 34:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("积分：" + score, 120, 170, 33);
                g.drawString("保存游戏", 0, 318, 36);
                g.drawString("进入下一关", 238, 318, 40);
                break;
            case 35:
                drawGameplay(g);
                break;
            // Game over: retry or quit to the menu.
            case 36:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("游戏结束！", 120, 40, 17);
                g.drawString("再次继续本关？", 120, 65, 17);
                g.drawString("确认", 2, 318, 36);
                g.drawString("取消", 238, 318, 40);
                break;
            // Upgrade shop. Four items are listed, and the detail text covers seven menuIndex
            // values.
            case 37: {
                g.setFont(font);
                g.drawImage(images[0], 0, 0, 20);
                g.setFont(font);
                drawMenuItems(g,
                        new String[]{"血量上限", "炸弹上限",
                                "生命上限", "火力升级"}, menuIndex);
                g.setColor(16777215);
                switch (menuIndex) {
                    case 0:
                        g.drawString("目前血量上限", 77, 39, 20);
                        // Shows one less than getStartHp returns.
                        g.drawString(String.valueOf(player.getStartHp() - 1), 77, 56, 20);
                        break;
                    case 1:
                        g.drawString("目前炸弹上限", 77, 39, 20);
                        g.drawString(String.valueOf(player.getBombLimit()), 77, 56, 20);
                        break;
                    case 2:
                        g.drawString("目前生命上限", 77, 39, 20);
                        g.drawString(String.valueOf(player.lives + 1), 77, 56, 20);
                        break;
                    case 3:
                        g.drawString("目前火力等级", 77, 39, 20);
                        g.drawString(String.valueOf(player.weaponLevels[2] + 1), 77, 56, 20);
                        break;
                    case 4:
                        g.drawString(bonusUnlocked ? "奖励关已启动"
                                : "奖励关未启动", 72, 34, 20);
                        break;
                    case 5:
                        g.drawString("启动超级变身", 72, 34, 20);
                        g.drawString("未知秒后关闭", 72, 54, 20);
                        break;
                    case 6:
                        g.drawString("目前护罩数量", 72, 34, 20);
                        g.drawString("" + shieldCount, 72, 54, 20);
                        break;
                    default:
                        break;
                }
                g.setColor(16777215);
                g.drawString("积分：" + String.valueOf(score), 80, 113, 20);
                // Rebuilt on the first draw after releaseStage has cleared it.
                if (upgradeLines == null) {
                    buildUpgradeText();
                }
                int height = font.getHeight();
                g.setColor(16777215);
                for (int i = 0; i < upgradeLines.length; i++) {
                    if (upgradeLines[i] != null) {
                        g.drawString(upgradeLines[i], 12, 140 + height * i, 20);
                    }
                }
                // Post-decrement: after tryExchange sets timer to 20, the message shows on 21
                // paints (20 down to 0). Shop input is accepted again once timer reaches 0.
                if (timer-- >= 0) {
                    g.drawImage(images[4], 120, 120, 3);
                    g.setColor(16777215);
                    g.drawString(message, 120, 111, 17);
                }
                break;
            }
            // Rankings reached from game over; handleNameKey drives name entry.
            case 38:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("返回", 235, 315, 40);
                drawRankings(g);
                break;
            // In-game help, opened from the pause menu.
            case 39:
                drawHelp(g, 1);
                break;
            // Confirms the return to the main menu.
            case 40:
                g.setFont(font);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("是否返回主菜单?", 120, 135, 33);
                g.drawString("确定", 5, 315, 36);
                g.drawString("返回", 235, 315, 40);
                break;
            // Shown after writeSave.
            case 41:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("保存成功", 120, 170, 33);
                g.drawString("进入下一关", 238, 318, 40);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is restarted here; the game stays paused until the player resumes.
     */
    public final void showNotify() {
    }

    /**
     * Called when the canvas is hidden. Held-key flags are cleared so no movement sticks, music
     * stops, play on the waves or boss screen pauses, and the menus switch to page 50 after
     * recording where they were.
     */
    public final void hideNotify() {
        if (player != null) {
            player.resetFlags();
        }

        stopMusic();
        if (state == 3
                && (screen == 35 || screen == 33)) {
            paused = true;
        }

        // savedState is always 2 here.
        if (state == 2) {
            savedState = state;
            savedScreen = screen;
            changeState(2, 50, false);
            System.out.println("主菜单暂停");
        }
    }

    final void stopGame() {
        running = false;
    }

    /**
     * Prepares the rankings view. Rank -1 only shows the table; any other rank starts entry of
     * three letters, all 'A', for that row. returnScreen is where the right soft key leads once
     * entry is over.
     */
    private void enterNameInput(byte rank, int unused, int returnScreen) {
        this.returnScreen = returnScreen;
        if (rank != -1) {
            nameEntryRank = rank;
            nameCursor = 0;
            nameEntryActive = true;

            for (int i = 0; i < nameChars.length; ++i) {
                nameChars[i] = 'A';
            }

            nameEntered = false;
            return;
        }
        nameEntryRank = -1;
        nameCursor = -1;
        nameEntryActive = false;
        nameEntered = true;
    }

    /**
     * Wraps rather than clamps: one below 'A' becomes 'Z', and one above 'Z' becomes 'A'.
     */
    private static char clampLetter(char letter) {
        if (letter < 'A') {
            letter = 'Z';
        } else if (letter > 'Z') {
            letter = 'A';
        }

        return letter;
    }

    /**
     * While a name is being typed: confirm stores it, left/right (-3/-4, 52/54) move the cursor
     * within 0..2, and up/down (-1/-2, 50/56) cycle the letter. When no entry is in progress, only
     * -7 does anything, returning to returnScreen.
     */
    private void handleNameKey(int key) {
        if (nameEntryActive && !nameEntered) {
            switch (key) {
                // Stores score at the rank found for it. Rows 3 down to rank each move one row
                // lower, dropping the old row 4; for rank 1, rows 3→4, 2→3 and 1→2 move and row 1
                // is written. The rank is computed from score here, so a score that no longer
                // ranks writes no row.
                case -5: {
                    nameEntered = true;
                    RankTable table = RankTable.getInstance();
                    RankData data = table.data;
                    String name = String.valueOf(nameChars);
                    int value = score;
                    int rank;
                    if ((rank = data.findRank(value)) != -1) {
                        for (int i = 3; i >= rank; --i) {
                            data.scores[i + 1] = data.scores[i];
                            data.names[i + 1] = data.names[i];
                        }

                        data.scores[rank] = value;
                        data.names[rank] = name;
                        data.owner.save();
                    }

                    // The table is saved even when no row changed.
                    table.save();
                    break;
                }
                // The cursor stops at the ends instead of wrapping.
                case -4:
                case 54:
                    ++nameCursor;
                    nameCursor = clampByte((byte) 0, nameCursor, (byte) 2);
                    return;
                case -3:
                case 52:
                    --nameCursor;
                    nameCursor = clampByte((byte) 0, nameCursor, (byte) 2);
                    return;
                // Letters wrap through clampLetter.
                case -2:
                case 56: {
                    char next = (char) (nameChars[nameCursor] + 1);
                    nameChars[nameCursor] = clampLetter(next);
                    return;
                }
                case -1:
                case 50: {
                    char previous = (char) (nameChars[nameCursor] - 1);
                    nameChars[nameCursor] = clampLetter(previous);
                    return;
                }
                default:
                    break;
            }
            return;
        }
        if (key == -7) {
            screen = (byte) returnScreen;
        }
    }

    /**
     * Draws every ranking row. The row being entered shows the typed letters and the current score
     * instead of the stored entry.
     */
    private void drawRankings(Graphics g) {
        g.setFont(font);
        drawOutlinedText(g, "排行榜", 120, 20, 16770580, 0, 17);
        g.setColor(16777215);
        RankTable table = RankTable.getInstance();
        // Once entry is confirmed, the new row flashes red for 3 of every 8 frames.
        boolean blink = nameEntryActive && nameEntered;

        for (int i = 0; i < table.data.names.length; ++i) {
            String name = table.data.names[i];
            int value = table.data.scores[i];
            if (i == nameEntryRank) {
                name = new String(nameChars);
                value = score;
            }

            g.setColor(blink && i == nameEntryRank && (frameCount & 7) < 3
                    ? 16711680 : 16777215);
            g.drawString(String.valueOf(i + 1), 26, 38 + i * 20, 20);
            g.drawString(name, 66, 38 + i * 20, 20);
            // While typing, an underscore blinks at the cursor, placed after the width of the
            // letters before it.
            if (i == nameEntryRank && nameEntryActive && !nameEntered && (frameCount & 7) < 3) {
                String typed = String.valueOf(nameChars, 0, nameCursor);
                g.drawString("_", font.stringWidth(typed) + 66,
                        38 + i * 20 + 2, 20);
            }

            g.drawString(String.valueOf(value), 214, 38 + i * 20, 24);
        }

        if (nameEntryActive) {
            g.setColor(16777215);
            g.drawString("按中键结束输入。", 23, 288, 36);
        }
    }

    /**
     * Character select. Its images load on first use. Then it draws the background, the selected
     * character's portrait and picture, three stat bars clipped to length, and a 170-pixel-wide
     * slice of the description sheet chosen by saveSlot.
     */
    private void drawStartScreen(Graphics g) {
        try {
            if (selectBg == null) {
                selectBg = Image.createImage("/psel.png");
            }

            if (barImage == null) {
                barImage = Image.createImage("/tiao.png");
            }

            if (introText == null) {
                introText = Image.createImage("/jieshao.png");
            }

            // portraits 0..2 come from 1pt.png to 3pt.png, and 3..5 from 1p.png to 3p.png.
            for (int i = 0; i < 6; ++i) {
                if (i < 3) {
                    if (portraits[i] == null) {
                        portraits[i] = Image
                                .createImage("/" + (i + 1) + "pt.png");
                    }
                } else if (portraits[i] == null) {
                    portraits[i] = Image
                            .createImage("/" + (i - 2) + "p.png");
                }
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(selectBg, 0, 0, 0);
        g.drawImage(portraits[saveSlot], 29, 18, 0);
        // Character 1's large picture sits 6 pixels further left.
        if (saveSlot == 1) {
            g.drawImage(portraits[saveSlot + 3], 170, 50, 0);
        } else {
            g.drawImage(portraits[saveSlot + 3], 176, 50, 0);
        }

        // Bar length is value*83/10: a 10 fills all 83 pixels, a 3 gives 24.
        g.setClip(105, 199, characterStats[saveSlot * 3] * 83 / 10, 18);
        g.drawImage(barImage, 105, 199, 0);
        g.setClip(105, 235, characterStats[saveSlot * 3 + 1] * 83 / 10, 18);
        g.drawImage(barImage, 105, 235, 0);
        g.setClip(105, 271, characterStats[saveSlot * 3 + 2] * 83 / 10, 18);
        g.drawImage(barImage, 105, 271, 0);
        // Character n's description is the sheet column that starts at x n*170.
        drawFrame(g, introText, 20, 120, 170, 52, saveSlot * 170, 0);
    }

    /**
     * Loads the opening images: 0..5 from kaichang_1 to 6, 6..8 from 1p to 3p, 9 from greenkuang,
     * 10..12 from green1 to 3, 13..15 from head1 to 3, and 16..18 from green_back, green_wait and
     * green_item_1. An error stops the loading and leaves the later slots empty.
     */
    private void loadOpeningImages() {
        try {
            for (int i = 0; i < 6; ++i) {
                introImages[i] = Image
                        .createImage("/kaichang_" + (i + 1) + ".png");
            }

            for (int i = 0; i < 3; ++i) {
                introImages[i + 6] = Image
                        .createImage("/" + (i + 1) + "p.png");
                introImages[i + 10] = Image
                        .createImage("/green" + (i + 1) + ".png");
                introImages[i + 13] = Image
                        .createImage("/head" + (i + 1) + ".png");
            }

            introImages[9] = Image.createImage("/greenkuang.png");
            introImages[16] = Image.createImage("/green_back.png");
            introImages[17] = Image.createImage("/green_wait.png");
            introImages[18] = Image.createImage("/green_item_1.png");
        } catch (Exception e) {
        }
    }

    /**
     * Draws part of image through a clip rectangle. The image is placed at (x - offsetX, y -
     * offsetY), so the clip shows the sheet area that starts at (offsetX, offsetY). -1 for x or y
     * centres the image on 120; -1 for width or height uses the image's full size. The clip is
     * left set for the caller to reset.
     */
    private static void drawFrame(Graphics g, Image image, int x, int y,
                                  int width, int height, int offsetX, int offsetY) {
        if (x == -1) {
            x = 120 - image.getWidth() / 2;
        }

        if (y == -1) {
            y = 120 - image.getHeight() / 2;
        }

        if (width == -1) {
            width = image.getWidth();
        }

        if (height == -1) {
            height = image.getHeight();
        }

        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, 0);
    }

    /**
     * Opening sequence, one step per paint. Phases 0, 2 and 4 each present one character, phases 1
     * and 3 uncover the next one, and phase 5 slides in six panels before handing over to the main
     * menu.
     */
    private void drawIntro(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (introPhase) {
            case 0:
                drawFrame(g, introImages[0], 0, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[3], -1, -1, 240, 320, 0, 0);
                // A 40-pixel band from sheet row 320 is drawn twice, 240 pixels apart. It moves 30
                // pixels every 2 ticks and repeats every 7 steps, so it reads as a continuous
                // scroll.
                drawFrame(g, introImages[0], introTick / 2 % 7 * 30, 185, 240,
                        40, 0, 320);
                drawFrame(g, introImages[0], -240 + introTick / 2 % 7 * 30,
                        185, 240, 40, 0, 320);
                drawFrame(g, introImages[6], (240 - introImages[6].getWidth()) / 2
                                - introShift, 210 + introShift, -1, -1, 0,
                        0);
                ++introTick;
                // Ticks 11..12, 13..15 and 16..18 show the three 130-pixel frames of the flash
                // sheet.
                if (introTick > 10 && introTick < 13) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 0, 0);
                }

                if (introTick >= 13 && introTick < 16) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 130, 0);
                }

                if (introTick >= 16 && introTick < 19) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 260, 0);
                }

                if (introTick >= 19) {
                    // From tick 19, the head slides in 10 pixels a frame until introOffset is 230
                    // (x -10). Then the character drifts down and left 2 pixels a frame until
                    // introShift is 38. Then the panel appears and introWave starts counting.
                    if (introOffset < 230) {
                        introOffset += 10;
                    } else if (introShift != 38) {
                        introShift += 2;
                    } else {
                        drawFrame(g, introImages[16], 10, 228, -1, -1, 0,
                                0);
                        drawFrame(g, introImages[18], 10, 228, -1, -1, 0,
                                0);
                        drawFrame(g, introImages[17], 18, 242, 18,
                                18, introWave % 6 * 18, 0);
                        drawFrame(g, introImages[17], 138, 242, 18,
                                18, introWave % 6 * 18, 0);
                        drawFrame(g, introImages[17], 124, 289, 18,
                                18, introWave % 6 * 18, 0);
                        ++introWave;
                    }

                    if (introTick % 2 == 0) {
                        drawFrame(g, introImages[10],
                                (240 - introImages[6].getWidth()) / 2
                                        - introShift, 210 + introShift, -1, -1, 0,
                                0);
                    }

                    drawFrame(g, introImages[13], -240 + introOffset, 63, -1,
                            -1, 0, 0);
                    // Past 20, a black cover grows in from the right 8 pixels a frame: at
                    // introWave 21 it starts at x 232, at 50 it covers the whole width and the
                    // phase moves on.
                    if (introWave > 20) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(240 - ((introWave - 20) << 3), 0, 240, 320);
                        if (introWave == 50) {
                            introPhase = 1;
                            introOffset = 0;
                            introShift = 0;
                            introTick = 0;
                        }
                    }
                }
                break;
            // Uncovering step. introWave carries on from 50, so the cover's left edge goes to -8,
            // -16 and so on, revealing the scene from the right until it is off screen at 80. Past
            // 81 the next phase starts with introWave at 0.
            case 1:
                drawFrame(g, introImages[1], 0, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[4], -1, -1, 240, 320, 0, 0);
                drawFrame(g, introImages[1], introTick / 2 % 7 * 30, 185, 240,
                        40, 0, 320);
                drawFrame(g, introImages[1], -240 + introTick / 2 % 7 * 30,
                        185, 240, 40, 0, 320);
                drawFrame(g, introImages[7], (240 - introImages[6].getWidth()) / 2
                                - introShift, 210 + introShift, -1, -1, 0,
                        0);
                ++introTick;
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(240 - ((introWave - 20) << 3), 0, 240, 320);
                ++introWave;
                if (introWave > 81) {
                    introWave = 0;
                    introPhase = 2;
                    introOffset = 0;
                    introShift = 0;
                    introTick = 0;
                }
                break;
            // Same as phase 0 for the second character, except that its head slides in from the
            // right.
            case 2:
                drawFrame(g, introImages[1], 0, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[4], -1, -1, 240, 320, 0, 0);
                drawFrame(g, introImages[1], introTick / 2 % 7 * 30, 185, 240,
                        40, 0, 320);
                drawFrame(g, introImages[1], -240 + introTick / 2 % 7 * 30,
                        185, 240, 40, 0, 320);
                drawFrame(g, introImages[7], (240 - introImages[6].getWidth()) / 2
                                - introShift, 210 + introShift, -1, -1, 0,
                        0);
                ++introTick;
                if (introTick > 10 && introTick < 13) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 0, 0);
                }

                if (introTick >= 13 && introTick < 16) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 130, 0);
                }

                if (introTick >= 16 && introTick < 19) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 260, 0);
                }

                if (introTick >= 19) {
                    if (introOffset < 230) {
                        introOffset += 10;
                    } else if (introShift != 38) {
                        introShift += 2;
                    } else {
                        drawFrame(g, introImages[16], 10, 228, -1, -1, 0,
                                0);
                        drawFrame(g, introImages[18], 10, 228, -1, -1, 0,
                                0);
                        drawFrame(g, introImages[17], 18, 242, 18,
                                18, introWave % 6 * 18, 0);
                        drawFrame(g, introImages[17], 138, 242, 18,
                                18, introWave % 6 * 18, 0);
                        drawFrame(g, introImages[17], 124, 289, 18,
                                18, introWave % 6 * 18, 0);
                        ++introWave;
                    }

                    if (introTick % 2 == 0) {
                        drawFrame(g, introImages[11],
                                (240 - introImages[6].getWidth()) / 2
                                        - introShift, 215 + introShift, -1, -1, 0,
                                0);
                    }

                    // The head sits at 240-introOffset, so it enters from the right edge.
                    drawFrame(g, introImages[14], 240 - introOffset, 63, -1,
                            -1, 0, 0);
                    if (introWave > 20) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(240 - ((introWave - 20) << 3), 0, 240, 320);
                        if (introWave == 50) {
                            introPhase = 3;
                            introOffset = 0;
                            introShift = 0;
                            introTick = 0;
                        }
                    }
                }
                break;
            // Uncovering step for the third character.
            case 3:
                drawFrame(g, introImages[2], 0, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[5], -1, -1, 240, 320, 0, 0);
                drawFrame(g, introImages[2], introTick / 2 % 7 * 30, 185, 240,
                        40, 0, 320);
                drawFrame(g, introImages[2], -240 + introTick / 2 % 7 * 30,
                        185, 240, 40, 0, 320);
                drawFrame(g, introImages[8], (240 - introImages[6].getWidth()) / 2
                                - introShift, 210 + introShift, -1, -1, 0,
                        0);
                ++introTick;
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(240 - ((introWave - 20) << 3), 0, 240, 320);
                ++introWave;
                if (introWave > 81) {
                    introWave = 0;
                    introPhase = 4;
                    introOffset = 0;
                    introShift = 0;
                    introTick = 0;
                }
                break;
            // Third character, with the same counters as phase 0. introWave is cleared on the way
            // to phase 5.
            case 4:
                drawFrame(g, introImages[2], 0, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[5], -1, -1, 240, 320, 0, 0);
                drawFrame(g, introImages[2], introTick / 2 % 7 * 30, 185, 240,
                        40, 0, 320);
                drawFrame(g, introImages[2], -240 + introTick / 2 % 7 * 30,
                        185, 240, 40, 0, 320);
                drawFrame(g, introImages[8], (240 - introImages[6].getWidth()) / 2
                                - introShift, 210 + introShift, -1, -1, 0,
                        0);
                ++introTick;
                if (introTick > 10 && introTick < 13) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 0, 0);
                }

                if (introTick >= 13 && introTick < 16) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 130, 0);
                }

                if (introTick >= 16 && introTick < 19) {
                    drawFrame(g, introImages[9],
                            (240 - introImages[6].getWidth()) / 2 - 65 + 15, 172,
                            130, 130, 260, 0);
                }

                if (introTick >= 19) {
                    if (introOffset < 230) {
                        introOffset += 10;
                    } else if (introShift != 38) {
                        introShift += 2;
                    } else {
                        drawFrame(g, introImages[16], 10, 228, -1, -1, 0,
                                0);
                        drawFrame(g, introImages[18], 10, 228, -1, -1, 0,
                                0);
                        drawFrame(g, introImages[17], 18, 242, 18,
                                18, introWave % 6 * 18, 0);
                        drawFrame(g, introImages[17], 138, 242, 18,
                                18, introWave % 6 * 18, 0);
                        drawFrame(g, introImages[17], 124, 289, 18,
                                18, introWave % 6 * 18, 0);
                        ++introWave;
                    }

                    if (introTick % 2 == 0) {
                        drawFrame(g, introImages[12],
                                (240 - introImages[6].getWidth()) / 2
                                        - introShift, 215 + introShift, -1, -1, 0,
                                0);
                    }

                    drawFrame(g, introImages[15], -240 + introOffset, 63, -1,
                            -1, 0, 0);
                    if (introWave > 20) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(240 - ((introWave - 20) << 3), 0, 240, 320);
                        if (introWave == 50) {
                            introPhase = 5;
                            introOffset = 0;
                            introShift = 0;
                            introTick = 0;
                            introWave = 0;
                        }
                    }
                }
                break;
            // Panel slide. Each image moves 10 pixels per frame during its own 240-pixel window of
            // introOffset and then stays at its cap. Panel 1 enters from the left during 0..240,
            // panel 2 during 240..480, panel 3 from the right during 400..640, and so on up to
            // 1400.
            case 5: {
                int offset1 = introOffset;
                int offset2 = introOffset;
                int offset3 = introOffset;
                int offset4 = introOffset;
                int offset5 = introOffset;
                int offset6 = introOffset;
                if (offset1 > 240) {
                    offset1 = 240;
                }

                if (offset2 > 480) {
                    offset2 = 480;
                }

                if (offset3 > 640) {
                    offset3 = 640;
                }

                if (offset4 > 920) {
                    offset4 = 920;
                }

                if (offset5 > 1160) {
                    offset5 = 1160;
                }

                if (offset6 > 1400) {
                    offset6 = 1400;
                }

                drawFrame(g, introImages[3], offset1 - 240, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[13], offset2 - 480, 0, 240, 320, 0, 0);
                drawFrame(g, introImages[4], 640 - offset3, 114, 240, 320, 0, 0);
                drawFrame(g, introImages[14], 920 - offset4, 114, 240, 320, 0, 0);
                drawFrame(g, introImages[5], offset5 - 1160, 228, 240, 320, 0, 0);
                drawFrame(g, introImages[15], offset6 - 1400, 228, 240, 320, 0, 0);
                // After 1520 the cover sweeps in from the right as in phase 0. At introWave 51 the
                // menu opens and the images are released.
                if (introOffset > 1520) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(240 - ((introWave - 20) << 3), 0, 240, 320);
                    ++introWave;
                    if (introWave > 50) {
                        changeState(2, 23, true);

                        for (int i = 0; i < introImages.length; ++i) {
                            introImages[i] = null;
                        }

                        return;
                    }
                } else {
                    introOffset += 10;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pause overlay: black screen, soft-key labels and four items, with the selected one
     * highlighted; item 3 shows the sound state.
     */
    private void drawPauseMenu(Graphics g) {
        String[] items = new String[]{"继续游戏", "返回菜单", "游戏帮助",
                "声音："};
        g.setFont(font);
        g.setColor(0);
        g.fillRoundRect(0, 0, 240, 320, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(-1);
        g.drawString("确定", 5, 315, 36);
        g.drawString("返回", 235, 315, 40);

        for (int i = 0; i < items.length; ++i) {
            if (i == 3) {
                drawOutlinedText(g, items[i] + (soundOn ? "  开" : "  关"), 120,
                        122 + i * 20,
                        i == pauseIndex ? 14800188 : 16777215, 0, 17);
            } else if (i == 4) {
                drawOutlinedText(g, items[i] + (soundOn ? "  开" : "  关"), 120,
                        122 + i * 20,
                        i == pauseIndex ? 14800188 : 16777215, 0, 17);
            } else {
                drawOutlinedText(g, items[i], 120, 122 + i * 20,
                        i == pauseIndex ? 14800188 : 16777215, 0, 17);
            }
        }
    }

    /**
     * Story text scrolling up 2 pixels per frame from scrollY; every line starts at the x that
     * centres the first one. Once scrollY passes -320, which takes 321 frames from its start at
     * 320, the opening sequence loads.
     */
    private void drawStory(Graphics g) {
        if (introLines == null) {
            introLines = wrapText("2132年，地球被前所未见又无比强大的外星文明侵略，各个国家毫无还手之力，人类几乎踏上了毁灭的道路，侥幸逃脱的人们集中起来组成了地下反抗联军。一年后，残存的人类用最尖端的科技将挑选出的少女与机甲融合，制造出究级决战兵器-GTX系列人类可以战胜侵略者，夺回自己的家园吗？在宽广的苍弩中会爆发出何等波澜壮阔的战斗呢",
                    196, 0, font);
        }

        scrollY -= 2;
        g.setColor(0);
        g.setFont(font);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320 - font.getHeight() - 2);
        g.setColor(16777215);
        int lineHeight = font.getHeight() + 2;
        int x = (240 - font.stringWidth(introLines[0])) / 2;

        for (int i = 0; i < introLines.length; ++i) {
            g.drawString(introLines[i], x, scrollY + lineHeight * i, 20);
        }

        g.setClip(0, 0, 240, 320);
        g.drawString("跳过", 2, 318, 36);
        if (scrollY < -320) {
            changeState(2, 32, true);
            loadOpeningImages();
        }
    }

    /**
     * Greedy wrap: characters are appended until the line's width reaches the limit, a newline has
     * been appended, or the text ends, and newlines become spaces. The limit is 196 pixels, less
     * firstIndent on the first line only. The character that reaches the limit stays on its line,
     * so a line may slightly exceed the limit but always holds at least one character. Holds up to
     * 128 lines; "ab\ncd" gives "ab " and "cd".
     */
    private static String[] wrapText(String text, int width, int firstIndent, Font font) {
        String[] lines = new String[128];
        int count = 0;
        int index = 0;

        while (index < text.length()) {
            StringBuffer buffer = new StringBuffer();
            int limit = 196 - (index == 0 ? firstIndent : 0);

            char current;
            do {
                current = text.charAt(index);
                buffer.append(text.charAt(index++));
            } while (font.stringWidth(buffer.toString()) < limit
                    && index < text.length() && current != '\n');

            String line = buffer.toString();
            lines[count++] = line.replace('\n', ' ');
        }

        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /**
     * Dispatches a key by state and screen. The code treats -1..-4 as up, down, left and right, -5
     * as the centre key, and -6 and -7 as the left and right soft keys. Codes 48..57 are the
     * number keys, and 2, 4, 6, 8 and 5 also act as directions and select.
     */
    protected final void keyPressed(int key) {
        switch (state) {
            // Sound prompt: -7 declines; -6 accepts and plays "sound1" once. Either answer starts
            // the boss-scene playback in paint.
            case -112:
                if (logoActive) {
                    switch (key) {
                        case -7:
                            soundChoice = false;
                            pendingSound = false;
                            logoVisible = true;
                            logoActive = false;
                            break;
                        case -6:
                            soundChoice = true;
                            pendingSound = true;
                            logoVisible = true;
                            logoActive = false;
                            playMusic("sound1", false, 1);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                switch (screen) {
                    // Help page: go back to the main menu, or step the page within
                    // 0..helpPageCount-1.
                    case 21:
                        if (key == -7) {
                            screen = 23;
                        } else if (key == -2 || key == 56) {
                            ++menuSelection;
                            menuSelection = clampShort((short) 0, menuSelection,
                                    (short) (helpPageCount - 1));
                        } else if (key == -1 || key == 50) {
                            --menuSelection;
                            menuSelection = clampShort((short) 0, menuSelection,
                                    (short) (helpPageCount - 1));
                        }
                        break;
                    // Main menu. Left and right only light an arrow here; menuIndex moves when the
                    // key is released.
                    case 23:
                        switch (key) {
                            case -6:
                            case -5:
                            case 53:
                                // New game: loadRecord loads the old save's values. If a save
                                // exists, warning page 31 asks before it is replaced; otherwise
                                // play goes straight to character select.
                                if (menuIndex == 0) {
                                    if (loadRecord()) {
                                        screen = 31;
                                    } else {
                                        loadPending = false;
                                        screen = 24;
                                    }
                                } else if (menuIndex == 1) {
                                    // Continue: the record supplies chapter, score and character,
                                    // and loadPending tells the load step to restore lives and
                                    // power.
                                    loadPending = false;
                                    if (loadRecord()) {
                                        loadPending = true;
                                        loadPilot();
                                        if (saveSlot >= 0 && saveSlot <= 2) {
                                            changeState(3, 30, true);
                                        }
                                    } else {
                                        screen = 24;
                                    }
                                } else if (menuIndex == 2) {
                                    screen = 121;
                                } else if (menuIndex == 3) {
                                    // The assignment toggles soundOn, and the branch tests the new
                                    // value.
                                    if (soundOn = !soundOn) {
                                        playMusic("0", true, 1);
                                    } else {
                                        stopMusic();
                                    }
                                } else if (menuIndex == 4) {
                                    enterNameInput((byte) -1, 2, 23);
                                    screen = 27;
                                } else if (menuIndex == 5) {
                                    screen = 21;
                                } else if (menuIndex == 6) {
                                    screen = 25;
                                } else if (menuIndex == 7) {
                                    screen = 30;
                                }
                                break;
                            case -4:
                            case 54:
                                menuDirection = 1;
                                System.out.println("方向键 右 按下");
                                break;
                            case -3:
                            case 52:
                                menuDirection = -1;
                                System.out.println("方向键 左 按下");
                                break;
                            default:
                                break;
                        }
                        break;
                    // Character select: left/right cycle within 0..2 and reload the header, and
                    // confirm goes to the controls page with a score reset pending.
                    case 24:
                        switch (key) {
                            case -7:
                                screen = 23;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                if (saveSlot >= 0 && saveSlot <= 2) {
                                    skipIntro = true;
                                    screen = 29;
                                }
                                break;
                            case -4:
                            case 54:
                                ++saveSlot;
                                saveSlot = wrapByte((byte) 0, saveSlot, (byte) 2);
                                loadPilot();
                                break;
                            case -3:
                            case 52:
                                --saveSlot;
                                saveSlot = wrapByte((byte) 0, saveSlot, (byte) 2);
                                loadPilot();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 25:
                        if (key == -7) {
                            screen = 23;
                        }
                        break;
                    // Sound question.
                    case 26:
                        if (key == -7) {
                            soundOn = false;
                            changeState(2, 28, false);
                        } else if (key == -6) {
                            soundOn = true;
                            changeState(2, 28, false);
                        }
                        break;
                    case 27:
                        handleNameKey(key);
                        break;
                    // Story: the left soft key skips to the opening sequence.
                    case 28:
                        if (key == -6) {
                            changeState(2, 32, true);
                            loadOpeningImages();
                            System.out.println("这里是切换什么状态的？？？");
                        }
                        break;
                    // Controls page: the left soft key starts loading the game.
                    case 29:
                        if (key == -6) {
                            changeState(3, 30, true);
                        }
                        break;
                    case 30:
                        if (key == -6) {
                            screen = 122;
                        } else if (key == -7) {
                            screen = 23;
                        }
                        break;
                    // New-game warning: the left soft key deletes the save store (whether or not
                    // it exists) and resets chapter and score before character select.
                    case 31:
                        switch (key) {
                            case -7:
                                screen = 23;
                                menuIndex = 0;
                                break;
                            case -6:
                                try {
                                    RecordStore.deleteRecordStore("feiji");
                                } catch (RecordStoreNotFoundException e) {
                                } catch (RecordStoreException e) {
                                }

                                chapter = 0;
                                score = 0;
                                loadPending = false;
                                screen = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Returns from the menu pause page to the screen hideNotify recorded,
                    // restarting the music if sound is on.
                    case 50:
                        if (key == -7) {
                            changeState(savedState, savedScreen, false);
                            if (soundOn) {
                                playMusic("0", true, 1);
                            }
                        }
                        break;
                    // Chapter select: confirm picks chapter menuIndex, 0..4, and goes on to
                    // character select.
                    case 120:
                        switch (key) {
                            case -7:
                                screen = 23;
                                menuIndex = 1;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                if (menuIndex >= 0 && menuIndex <= 4) {
                                    chapter = wrapByte((byte) 0, menuIndex, (byte) 4);
                                    screen = 24;
                                }
                                break;
                            case -4:
                            case 54:
                                ++menuIndex;
                                menuIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
                                break;
                            case -3:
                            case 52:
                                --menuIndex;
                                menuIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    // More-games screen: -6 asks the MIDlet to exit and ends the loop, -7 returns
                    // to the menu.
                    case 121:
                        if (key == -6) {
                            FlyMeMidlet.requestExit();
                            running = false;
                        } else if (key == -7) {
                            screen = 23;
                        }
                        break;
                    // Quit screen: both soft keys end the loop, and -6 also asks the MIDlet to
                    // exit.
                    case 122:
                        if (key == -6) {
                            FlyMeMidlet.requestExit();
                            running = false;
                        } else if (key == -7) {
                            running = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // The state-3 checks below are not one chain: a screen changed by one check can be
            // seen by a later check in the same call.
            case 3:
                // Ending text: -6 restarts at chapter 0 keeping the score; -7 ends the run and
                // opens the rankings, with name entry if the score ranks.
                if (screen == 32) {
                    if (key == -6) {
                        chapter = 0;
                        skipIntro = false;
                        changeState(3, 30, true);
                        images[18] = null;
                    } else if (key == -7) {
                        stageDone = true;
                        int rank;
                        if ((rank = RankTable.getInstance().data.findRank(score)) != -1) {
                            enterNameInput((byte) rank, 2, 23);
                            changeState(2, 27, false);
                        } else {
                            enterNameInput((byte) -1, 2, 23);
                            changeState(2, 27, false);
                        }

                        images[18] = null;
                    }
                }

                if (screen == 39) {
                    if (key == -7) {
                        // key is zeroed so the gameplay block below, reached in this same call
                        // once screen is back to 33 or 35, does not also read -7 as resume.
                        key = 0;
                        screen = (byte) returnScreen;
                    } else if (key == -2 || key == 56) {
                        ++menuSelection;
                        menuSelection = clampShort((short) 0, menuSelection,
                                (short) (helpPageCount - 1));
                    } else if (key == -1 || key == 50) {
                        --menuSelection;
                        menuSelection = clampShort((short) 0, menuSelection,
                                (short) (helpPageCount - 1));
                    }
                }

                // Quit confirmation: yes releases the stage and the player and opens the menu; -7
                // returns to waves screen 33.
                if (screen == 40) {
                    if (key == -5 || key == -6 || key == 53) {
                        stageDone = true;
                        releaseStage();
                        changeState(2, 23, false);
                    }

                    if (key == -7) {
                        stageDone = false;
                        screen = 33;
                    }
                } else if (screen == 36) {
                    // Game over: -7 goes to the menu, -6 retries the chapter with the score reset.
                    stageDone = true;
                    if (key == -7) {
                        changeState(2, 23, false);
                        if (images[6] != null) {
                            images[6] = null;
                        }
                    } else if (key == -6) {
                        skipIntro = true;
                        changeState(3, 30, true);
                        if (images[6] != null) {
                            images[6] = null;
                        }
                    }
                } else if (screen == 38) {
                    // Rankings after game over.
                    handleNameKey(key);
                } else if (screen == 41) {
                    if (key == -7) {
                        nextChapter();
                    }
                } else if (screen == 34) {
                    // Save: records lives and power and writes them. changeState only records the
                    // target, so player is still available here.
                    if (key == -6) {
                        changeState(3, 41, false);
                        savedLives = player.lives;
                        savedPower = player.weaponLevels[2];
                        writeSave();
                    }

                    if (key == -7) {
                        nextChapter();
                    }
                } else if (screen == 33 || screen == 35) {
                    // In play: -6 pauses, the direction keys set keyHeld up/down/left/right
                    // (indices 0..3), 0 sets firePressed, and 9 starts the special unless it is
                    // already running with no shields left.
                    if (!paused) {
                        switch (key) {
                            case -6:
                                paused = true;
                                pauseIndex = 0;
                                break;
                            case -4:
                            case 54:
                                player.keyHeld[3] = true;
                                break;
                            case -3:
                            case 52:
                                player.keyHeld[2] = true;
                                break;
                            case -2:
                            case 56:
                                player.keyHeld[1] = true;
                                break;
                            case -1:
                            case 50:
                                player.keyHeld[0] = true;
                                break;
                            case 48:
                                player.firePressed = true;
                                break;
                            case 57:
                                if (shieldCount <= 0 && specialActive) {
                                    shieldCount = 0;
                                    break;
                                }
                                specialActive = true;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Paused: up/down wrap over the four items. Confirm resumes, opens the
                        // quit confirmation, opens help or toggles sound, and -7 resumes. Music
                        // restarts on resume when sound is on.
                        if (key == -1 || key == 50) {
                            --pauseIndex;
                            pauseIndex = wrapByte((byte) 0, pauseIndex, (byte) 3);
                        } else if (key == -2 || key == 56) {
                            ++pauseIndex;
                            pauseIndex = wrapByte((byte) 0, pauseIndex, (byte) 3);
                        }

                        if (key == -5 || key == -6 || key == 53) {
                            if (pauseIndex == 0) {
                                paused = false;
                                if (soundOn) {
                                    playMusic("0", true, 1);
                                }
                            } else if (pauseIndex == 1) {
                                stageDone = true;
                                screen = 40;
                                if (soundOn) {
                                    playMusic("0", true, 1);
                                }
                            } else if (pauseIndex == 2) {
                                // Help returns to the current screen.
                                returnScreen = screen;
                                screen = 39;
                                menuSelection = 0;
                            } else if (pauseIndex == 3) {
                                if (soundOn = !soundOn) {
                                    playMusic("0", true, 1);
                                } else {
                                    stopMusic();
                                }
                            }
                        }

                        if (key == -7) {
                            paused = false;
                            if (soundOn) {
                                playMusic("0", true, 1);
                            }
                        }
                    }
                }

                // Shop input waits while a message is up (timer above 0). Confirm buys, -7 goes to
                // the next chapter, and up/down move within 0..3 and rewrap the prompt.
                if (screen == 37 && timer <= 0) {
                    if (key == -5 || key == -6 || key == 53) {
                        tryExchange();
                    } else if (key == -7) {
                        nextChapter();
                    } else if (key == -1 || key == 50) {
                        --menuIndex;
                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
                        buildUpgradeText();
                    } else if (key == -2 || key == 56) {
                        ++menuIndex;
                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
                        buildUpgradeText();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves on to the next chapter and keeps the score. Chapter 4 is boss rush; going past it
     * throws.
     */
    private void nextChapter() {
        ++chapter;
        if (chapter > 4) {
            throw new RuntimeException();
        }
        skipIntro = false;
        changeState(3, 30, true);
    }

    /**
     * Key release: on the main menu, left/right move menuIndex within 0..7; in play, releasing a
     * direction clears its held flag.
     */
    protected final void keyReleased(int key) {
        switch (state) {
            case 2:
                if (screen == 23) {
                    if (key == -3 || key == 52) {
                        menuDirection = 0;
                        --menuIndex;
                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 7);
                    } else if (key == -4 || key == 54) {
                        menuDirection = 0;
                        ++menuIndex;
                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 7);
                    }
                }
                break;
            case 3:
                switch (key) {
                    case -4:
                    case 54:
                        player.keyHeld[3] = false;
                        break;
                    case -3:
                    case 52:
                        player.keyHeld[2] = false;
                        break;
                    case -2:
                    case 56:
                        player.keyHeld[1] = false;
                        break;
                    case -1:
                    case 50:
                        player.keyHeld[0] = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * One gameplay tick: spawns due waves, moves shots, moves and hit-tests wave objects, runs
     * pickups and the player, applies shot and contact damage, steps effects and the background,
     * then checks for game over.
     */
    private void updateGame() {
        // Counted down every tick and reset to 200 on each load.
        --Bullet.globalTimer;
        // Boss rush has no waves.
        if (chapter != 4) {
            // At most one entry fires per tick, once gameTime reaches its time.
            if (currentPhase >= 0 && gameTime >= phaseTime) {
                // wave entry: delay, type, count, step x, step y, parameter, start x, start y
                byte type = resourceData.data[currentPhase + 1];
                byte count = resourceData.data[currentPhase + 2];
                byte stepX = resourceData.data[currentPhase + 3];
                byte stepY = resourceData.data[currentPhase + 4];
                byte param = resourceData.data[currentPhase + 5];
                // The start position is doubled but the steps are not: a start x byte of 20 with
                // step 15 and count 3 gives x 40, 55 and 70.
                short x = (short) (2 * resourceData.data[currentPhase + 6]);
                short y = (short) (2 * resourceData.data[currentPhase + 7]);
                // Only a single type-0 spawn can drop a pickup.
                boolean dropsItem = type == 0 && count == 1;

                for (int n = 0; n < count; ++n) {
                    // Each object takes the first inactive slot. If none is free that object is
                    // skipped, but the position still steps.
                    for (int i = 0; i < bullets.length; ++i) {
                        Bullet bullet = bullets[i];
                        if (!bullet.active) {
                            bullet.spawn(resourceData.entries[type], param);
                            bullet.movement.position.set(x, y);
                            bullet.dropsItem = dropsItem;
                            break;
                        }
                    }

                    x += stepX;
                    y += stepY;
                }

                // Moves to the previous 8-byte entry; its time is read only while the cursor is
                // still non-negative.
                currentPhase -= 8;
                if (currentPhase >= 0) {
                    phaseTime = resourceData.data[currentPhase] * 20;
                }
            }
        }

        for (int i = 0; i < playerShots.length; ++i) {
            Enemy shot = playerShots[i];
            if (shot.active) {
                shot.update();
            }
        }

        for (int i = 0; i < enemyShots.length; ++i) {
            Enemy shot = enemyShots[i];
            if (shot.active) {
                shot.update();
            }
        }

        // activeBullets is rebuilt from scratch each tick.
        activeCount = 0;
        for (int i = 0; i < bullets.length; ++i) {
            Bullet bullet = bullets[i];
            if (bullet.active) {
                activeBullets[activeCount++] = bullet;
                // The last bullet slot is reserved for the boss body placed by placeBossBody. It
                // is listed as active but is not moved or hit-tested here.
                if (i != bullets.length - 1) {
                    bullet.update();
                    // touchRectA holds this object's box for the shot and attack checks below.
                    bullet.fillBounds(touchRectA);
                    for (int j = 0; j < playerShots.length; ++j) {
                        Enemy shot = playerShots[j];
                        if (shot.active && bullet.active) {
                            shot.fillBounds(touchRectB);
                            // Each overlapping player shot deals its damage and is destroyed. The
                            // actor's attribute 11 is added to score as an unsigned byte (0..255),
                            // and its attribute 10 names the effect, drawn 47 pixels above the
                            // shot.
                            if (intersects(touchRectA, touchRectB)) {
                                bullet.takeDamage(shot.damage);
                                shot.destroy();
                                score += shot.actor.attributes[11] & 0xff;
                                spawnEffect(shot.actor.attributes[10], (short) shot.position.x.get(),
                                        (short) (shot.position.y.get() - 47));
                            }
                        }
                    }

                    // The player's attack area comes back in touchRectB. While reportBounds
                    // returns true and that area overlaps, the object takes bombDamage every tick.
                    boolean attacking = player.reportBounds(touchRectB);
                    if (bullet.active && attacking && intersects(touchRectA, touchRectB)) {
                        bullet.takeDamage(player.bombDamage);
                    }
                }
            }
        }

        // Pickups: the entry phase ends as soon as the item is above its lower bound, or when its
        // 240 frames run out. The item then bounces inside the bounds for bounceTime frames, then
        // drifts until it is a full image size off screen and goes idle.
        for (int i = 0; i < enemies.length; ++i) {
            if (!enemies[i].idle) {
                Enemy2 item = enemies[i];
                if (item.bounceTime > 0) {
                    if (item.enterTime > 0) {
                        if (item.position.y.get() < item.bounds[3]) {
                            item.enterTime = 0;
                        } else {
                            --item.enterTime;
                        }
                    } else {
                        if (item.position.x.get() <= item.bounds[0]) {
                            item.position.x.set(item.bounds[0]);
                            item.velocity.x.negate();
                        }

                        if (item.position.x.get() >= item.bounds[2]) {
                            item.position.x.set(item.bounds[2]);
                            item.velocity.x.negate();
                        }

                        if (item.position.y.get() <= item.bounds[1]) {
                            item.position.y.set(item.bounds[1]);
                            item.velocity.y.negate();
                        }

                        if (item.position.y.get() >= item.bounds[3]) {
                            item.position.y.set(item.bounds[3]);
                            item.velocity.y.negate();
                        }

                        --item.bounceTime;
                    }

                    item.position.add(item.velocity);
                } else {
                    item.position.add(item.velocity);
                    if (item.position.x.get() < -item.frames[0].getWidth()
                            || item.position.x.get() > 240 + item.frames[0].getWidth()
                            || item.position.y.get() < -item.frames[0].getHeight()
                            || item.position.y.get() > 320 + item.frames[0].getHeight()) {
                        item.idle = true;
                    }
                }
            }
        }

        // touchRectA now holds the player's box for the checks that follow.
        player.update();
        player.fillBounds(touchRectA);
        // checkTimeout counts real time between its calls. run resets its timers while paused, so
        // paused time is not counted toward the 20 seconds.
        if (specialActive && checkTimeout(20L)) {
            specialActive = false;
        }

        // Touching a pickup applies it by kind and frees its slot.
        for (int i = 0; i < enemies.length; ++i) {
            Enemy2 item = enemies[i];
            if (!item.idle) {
                touchRectB[0] = item.position.x.get();
                touchRectB[1] = item.position.y.get();
                touchRectB[2] = item.frames[0].getWidth();
                touchRectB[3] = item.frames[0].getHeight();
                if (intersects(touchRectA, touchRectB)) {
                    player.upgrade(item.kind);
                    item.idle = true;
                }
            }
        }

        // Enemy shots hurt only while the player is not invincible and reports ready, and only one
        // hit counts per tick: the loop stops there, which also ends the attack-area clearing for
        // that tick. Shots inside a live attack area are destroyed.
        boolean attacking = player.reportBounds(touchRectC);
        for (int i = 0; i < enemyShots.length; ++i) {
            Enemy shot = enemyShots[i];
            if (shot.active && player.invincibleTime <= 0) {
                shot.fillBounds(touchRectB);
                if (player.isReady() && intersects(touchRectA, touchRectB)) {
                    player.takeDamage(shot.damage);
                    shot.destroy();
                    break;
                }

                if (attacking && intersects(touchRectC, touchRectB)) {
                    shot.destroy();
                }
            }
        }

        // Boss contact damage applies only while the boss is on command 123 and its
        // backgroundSprites are not dirty.
        if (player.isReady() && stage != null && stage.currentCommand == 123 && !stage.stage.backgroundSprites.dirty
                && stage.stage.backgroundSprites.checkHit(touchRectA, touchRectB)) {
            player.takeDamage(stage.stage.contactDamage);
        }

        // Touching the boss body, or any wave object whose type parameter 25 is 0, calls
        // dropWeapon.
        if (player.isActive() && stage != null
                && stage.stage != null
                && stage.stage.mainSprites != null
                && !stage.finished
                && stage.stage.mainSprites.checkHit(touchRectA, touchRectB)) {
            player.dropWeapon();
        }

        if (player.isActive()) {
            for (int i = 0; i < bullets.length; ++i) {
                Bullet bullet = bullets[i];
                if (bullet.active && bullet.type.params[25] == 0) {
                    bullet.fillBounds(touchRectB);
                    if (intersects(touchRectA, touchRectB)) {
                        player.dropWeapon();
                    }
                }
            }
        }

        for (int i = 0; i < effects.length; ++i) {
            if (!effects[i].idle) {
                effects[i].update();
            }
        }

        // The background scrolls until gameTime passes the stage duration, wrapping by its height.
        if (gameTime <= resourceData.duration) {
            ++bgOffset;
            if (bgOffset > background.getHeight()) {
                bgOffset -= background.getHeight();
            }
        }

        checkStageEnd();
    }

    /**
     * Once lives drop below zero, each call counts timer down. When timer goes below 0, the
     * rankings open with name entry if the score ranks, and the game-over page opens otherwise.
     */
    private void checkStageEnd() {
        if (player.lives < 0 && timer-- < 0) {
            int rank;
            if ((rank = RankTable.getInstance().data.findRank(score)) != -1) {
                enterNameInput((byte) rank, 3, 36);
                screen = 38;
            } else {
                screen = 36;
            }

            stageDone = true;
        }
    }

    /**
     * Builds a regular chapter: 32 wave slots, fresh shot and effect pools, wave data from /c1.b
     * to /c4.b, the HUD images, the player, and the boss level named in the wave data. Always
     * returns 100.
     */
    private byte initChapter(byte chapterIndex) {
        try {
            // firstRun is set true whenever chapter 0 loads.
            if (chapterIndex == 0 && !firstRun) {
                firstRun = true;
            }

            bullets = new Bullet[32];
            enemyShots = new Enemy[256];
            playerShots = new Enemy[128];
            effects = new Effect[30];
            activeBullets = new Bullet[32];
            activeCount = 0;

            for (int i = 0; i < bullets.length; ++i) {
                bullets[i] = new Bullet();
            }

            for (int i = 0; i < enemyShots.length; ++i) {
                enemyShots[i] = new Enemy();
                enemyShots[i].index = (short) i;
            }

            for (int i = 0; i < playerShots.length; ++i) {
                playerShots[i] = new Enemy();
            }

            resourceData = new LevelLoader();
            // resourceData.title names the background and resourceData.description the boss level
            // file.
            resourceData.load(getClass()
                    .getResourceAsStream("/c" + (chapterIndex + 1) + ".b"));
            background = loadImage(resourceData.title);
            bgOffset = 0;
            if (player == null) {
                player = new Fighter();
                saveData.load();
                player.attach(saveData);
                player.reset(true);
            } else {
                player.reset(false);
            }

            for (int i = 0; i < effects.length; ++i) {
                effects[i] = new Effect();
            }

            images[1] = loadImage("/hud_b.png");
            images[2] = loadImage("/num.png");
            images[0] = loadImage("/hud_health.png");
            images[3] = loadImage("/hud_pts.png");
            images[4] = loadImage("/ball_false.png");
            images[5] = loadImage("/ball_true.png");
            images[7] = loadImage("/b1.png");
            images[8] = loadImage("/b1.png");
            images[9] = loadImage("/p1.png");
            images[10] = loadImage("/p1.png");
            images[22] = loadImage("/life.png");
            String[] portraitPaths = new String[]{"/loli_1_l.png", "/loli_2_l.png",
                    "/loli_3_l.png"};
            int playerId = player.getPlayerId();
            images[21] = loadImage(portraitPaths[playerId]);
            // In chapter mode, stageIndex mirrors chapter for getChapterIndex.
            stageIndex = chapter;
            smallFont = new BitmapFont();
            smallFont.init("0123456789=", 8, 8, 1,
                    loadImage("/num.png"));
            bigFont = new BitmapFont();
            bigFont.init("0123456789/", 13, 25, -1,
                    loadImage("/num_big.png"));

            for (int i = 0; i < enemies.length; ++i) {
                enemies[i] = new Enemy2();
            }

            level = new Stage();
            level.read(getClass().getResourceAsStream(resourceData.description));
            stage = new Enemy3();
            stage.load(level, (byte) 0);
        } catch (IOException e) {
        }

        // Same wave-cursor and state reset as loadBossRush.
        currentPhase = resourceData.getDataLength();
        phaseTime = resourceData.data[currentPhase] * 20;
        screen = 33;
        pauseIndex = 0;
        paused = false;
        gameTime = 0;
        if (skipIntro) {
            score = 0;
        }

        Bullet.globalTimer = 200;
        stageDone = false;
        // startedFresh false marks a chapter-mode run. loadBossRush sets it true, and the chapter-4
        // ending logic branches on it.
        startedFresh = false;
        return 100;
    }

    /**
     * Wraps the price prompt for entries 0..3 with an 80-pixel first-line indent; the newline in
     * each prompt forces the line break.
     */
    private void buildUpgradeText() {
        upgradeLines = wrapText(new String[]{
                "血量上限+1,消耗\n" + upgradeCosts[0] + "分,确定?",
                "炸弹上限+1,消耗\n" + upgradeCosts[1] + "分,确定?",
                "额外生命+1,消耗\n" + upgradeCosts[2] + "分,确定?",
                "攻击火力+1,消耗\n" + upgradeCosts[3] + "分,确定?"}[menuIndex],
                196, 80, font);
    }

    /**
     * Requests a move to newState and newScreen. Nothing is released or loaded here: state becomes
     * 4 and run does the work on its next frame. A second call before then records 4 as the old
     * state, so run then releases nothing for the first state.
     */
    private void changeState(int newState, int newScreen, boolean showLoading) {
        repaintRequested = showLoading;
        pendingTransition = state;
        pendingScreen = screen;
        nextState = (byte) newState;
        nextScreenArg = (byte) newScreen;
        state = 4;
    }

    /**
     * Game loop: while the canvas is visible it runs one tick of the current state, repaints and
     * waits out the rest of the frame. When running goes false it destroys the MIDlet. Any
     * exception that escapes the loop ends the thread without a message.
     */
    public final void run() {
        try {
            // Fixed seed, so every launch replays the same random sequence.
            random.setSeed(0L);
            delayTicks = 142L;

            while (running) {
                if (isShown() != visible) {
                    visible = isShown();
                }

                // While hidden the loop only yields and does no work.
                if (!visible) {
                    Thread.yield();
                    continue;
                }

                long frameStart = System.currentTimeMillis();
                ++frameCount;
                // Keeps the counter within 0..32767.
                frameCount &= 0x7fff;
                switch (state) {
                    // Splash screens 10..12, then the scripted logo.
                    case 1:
                        switch (screen) {
                            case 10:
                                if (frameCount > 14) {
                                    screen = 12;
                                }
                                break;
                            case 11:
                                if (frameCount > 28) {
                                    ++screen;
                                    images[0] = loadImage("/logo3.png");
                                }
                                break;
                            case 12:
                                state = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Video: after the last frame, timer counts 2, 1, 0 and -1, and the menu
                        // opens on the fourth frame.
                        if (screen == 20) {
                            if (videoSprite.isLastFrame()) {
                                if (timer-- < 0) {
                                    changeState(state, 23, false);
                                }
                            } else {
                                videoSprite.advance();
                            }
                        }
                        break;
                    case 3:
                        if (!paused) {
                            ++gameTime;
                        }

                        // While paused the special timer is reset, so paused time is not counted,
                        // and the sound players are stopped.
                        if (paused) {
                            resetTimers();
                            if (soundOn) {
                                try {
                                    for (int i = 0; i < soundPlayers.length; ++i) {
                                        if (soundPlayers[i] != null) {
                                            soundPlayers[i].stop();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            switch (screen) {
                                // Load step for chapters 0..3 or boss rush; both loaders set
                                // screen 33 themselves.
                                case 30:
                                    if (chapter < 4) {
                                        initChapter(chapter);
                                    } else {
                                        stageIndex = 0;
                                        loadBossRush();
                                    }

                                    if (loadPending) {
                                        loadRecord();
                                        // Continue: the record's chapter byte was stored as
                                        // chapter+1, so a save made after chapter 0 resumes at
                                        // chapter 1. Lives and power come from the record:
                                        // weaponLevels[2] is set to power-1 and then upgrade(1) is
                                        // applied.
                                        player.lives = savedLives;
                                        player.weaponLevels[2] = (byte) (savedPower - 1);
                                        player.upgrade((byte) 1);
                                        loadPending = false;
                                    }
                                    break;
                                // Enters the shop with timer at -1 so input works at once.
                                case 31:
                                    timer = -1;
                                    screen = 37;
                                    break;
                                case 33:
                                    if (!paused) {
                                        updateGame();
                                        // Once the wave time is up the boss phase starts, and the
                                        // boss body takes the last wave slot.
                                        if (gameTime >= resourceData.duration) {
                                            screen = 35;
                                            placeBossBody();
                                        }
                                    }
                                    break;
                                // Clear page: play keeps updating behind it while timer counts
                                // down.
                                case 34:
                                    if (!paused) {
                                        updateGame();
                                        --timer;
                                    }
                                    break;
                                case 35:
                                    if (!paused) {
                                        if (bossLoaded) {
                                            // Boss fight: shots overlapping the boss sprites
                                            // damage it, and only shots whose index has bit 2
                                            // clear spawn a hit effect.
                                            if (!stage.finished) {
                                                stage.update();
                                                boolean attacking = player.reportBounds(touchRectC);
                                                for (int i = 0; i < playerShots.length; ++i) {
                                                    Enemy shot = playerShots[i];
                                                    if (shot.active) {
                                                        shot.fillBounds(touchRectB);
                                                        if (level.mainSprites.checkHit(touchRectB, touchRectA)) {
                                                            stage.damage(shot.damage);
                                                            shot.destroy();
                                                            score += shot.actor.attributes[11] & 0xff;
                                                            if ((shot.index & 4) == 0) {
                                                                spawnEffect(shot.actor.attributes[10],
                                                                        (short) shot.position.x.get(),
                                                                        (short) (shot.position.y.get() - 47));
                                                            }
                                                        }
                                                    }
                                                }

                                                if (attacking && level.mainSprites.checkHit(touchRectC, touchRectA)) {
                                                    stage.damage(player.bombDamage);
                                                    // While the player's attack overlaps the boss,
                                                    // effects burst from its hit boxes every fifth
                                                    // frame, and each burst scores.
                                                    if (frameCount % 5 == 0) {
                                                        // Adds saveData parameter 110 to score as an
                                                        // unsigned byte with each burst.
                                                        stage.spawnEffects(stage.stage.mode, (byte) 1);
                                                        score += player.saveData.params[110] & 0xff;
                                                    }
                                                }
                                            } else {
                                                // After the boss finishes, timer counts down first.
                                                --timer;
                                                if (timer < 0) {
                                                    // Chapter mode: game over if out of lives; otherwise
                                                    // launch the player and show the clear page for 60
                                                    // frames.
                                                    if (chapter != 4) {
                                                        if (player.lives < 0) {
                                                            checkStageEnd();
                                                        } else {
                                                            player.launch();
                                                            screen = 34;
                                                            timer = 60;
                                                        }
                                                    } else {
                                                        // Boss rush: after each of the first three bosses,
                                                        // the next boss level loads on a ResourceLoader
                                                        // thread while bossLoaded holds off boss logic;
                                                        // after the fourth the run ends.
                                                        ++stageIndex;
                                                        if (stageIndex != 4) {
                                                            level = null;
                                                            stage = null;
                                                            System.gc();
                                                            bossLoaded = false;
                                                            new ResourceLoader(this).start();
                                                        } else {
                                                            // The break leaves the screen switch, so updateGame
                                                            // does not run on the tick in which releaseResources
                                                            // has just dropped the effects and the level.
                                                            if (firstRun) {
                                                                releaseResources();
                                                                scrollY = 320;
                                                                screen = 32;
                                                                break;
                                                            }
                                                            if (!startedFresh) {
                                                                if (player.lives < 0) {
                                                                    releaseResources();
                                                                } else {
                                                                    player.launch();
                                                                    if (chapter == 4) {
                                                                        screen = 32;
                                                                    } else {
                                                                        screen = 34;
                                                                    }

                                                                    timer = 60;
                                                                }
                                                            } else {
                                                                releaseResources();
                                                                screen = 36;
                                                                stageDone = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Runs on every unpaused tick of the boss screen, both
                                        // before and after the boss finishes.
                                        updateGame();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // An exception during a tick is printed, and the loop carries on.
                            e.printStackTrace();
                        }
                        break;
                    // Transition: optionally shows the loading text, releases what the old state
                    // built, runs the collector, loads what the new state needs, then switches.
                    case 4:
                        // Nothing has been requested yet.
                        if (nextState == -1 && nextScreenArg == -1) {
                            break;
                        }

                        if (repaintRequested) {
                            repaint();
                            serviceRepaints();
                        }

                        switch (pendingTransition) {
                            case 1:
                                resetLevel();
                                break;
                            // Leaving the menus frees the menu text, sprites and images.
                            case 2:
                                resetLevel();
                                images[4] = null;
                                videoSprite = null;
                                introLines = null;
                                aboutLines = null;
                                mainMenu = null;
                                helpMenu = null;
                                pauseMenu = null;
                                if (pageImages != null) {
                                    for (int i = 0; i < pageImages.length; ++i) {
                                        pageImages[i] = null;
                                    }

                                    pageImages = null;
                                }

                                clearHudImages();
                                clearImageCache();
                                break;
                            // Leaving play frees the stage, and the player too when stageDone is
                            // set.
                            case 3:
                                releaseStage();
                                break;
                            default:
                                break;
                        }

                        System.gc();
                        switch (nextState) {
                            case 1:
                                images[0] = loadImage("/logo/gameLogo.png");
                                soundOn = false;
                                System.out.println("这个位置声音为什么为false");
                                break;
                            // Entering any menu screen resets chapter to 0. Screen 20 loads the
                            // video and slows frames to 284 ms; every other screen loads the menu
                            // sprites and images and sets 50 ms frames.
                            case 2: {
                                byte target = nextScreenArg;
                                chapter = 0;
                                switch (target) {
                                    case 20:
                                        videoSprite = new VideoPlayer("/video.sprite",
                                                loadImage("/video.png"));
                                        timer = 2;
                                        delayTicks = 284L;
                                        break;
                                    default:
                                        try {
                                            menuLoaded = false;
                                            mainMenu = new Sprite();
                                            mainMenu.load(getClass().getResourceAsStream(
                                                    "/mainmenu.b"));
                                            mainMenu.image = loadImage("/mainmenu.png");
                                            mainMenuImage = Image.createImage("/mainmenu.png");
                                            pauseMenu = new Sprite();
                                            pauseMenu.load(getClass().getResourceAsStream(
                                                    "/p_sel.b"));
                                            pauseMenu.image = loadImage("/psel.png");
                                            InputStream in = getClass().getResourceAsStream(
                                                    "/g.b");
                                            // The character selection resets to 0, and its header
                                            // is read.
                                            saveSlot = 0;
                                            saveData.readHeader(in, saveSlot);
                                            System.gc();
                                            images[7] = loadImage("/m_lr.png");
                                            images[4] = loadImage("/m.png");
                                            images[15] = loadImage("/gd.png");
                                        } catch (IOException e) {
                                        }

                                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                                        delayTicks = 50L;
                                        break;
                                }

                                menuIndex = 0;
                                break;
                            }
                            default:
                                break;
                        }

                        // state changes only after loading, so paint keeps seeing state 4 until
                        // the new state is ready.
                        state = nextState;
                        screen = nextScreenArg;
                        pendingTransition = -1;
                        pendingScreen = -1;
                        nextState = -1;
                        nextScreenArg = -1;
                        break;
                    // Scripted logo. At step 0 the music player is started or closed. Each step is
                    // then painted, held for its delay and topped up to frameRate since the
                    // previous step. After the last row the menus open.
                    case 5: {
                        if (bossScene == 0) {
                            try {
                                if (logoActive) {
                                    musicPlayer.start();
                                } else {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            } catch (Exception e) {
                            }
                        }

                        repaint();
                        serviceRepaints();
                        // Sleeps the row's delay from index 6: 500 ms on the first row and 40 ms
                        // on most others.
                        Thread.sleep(bossScript[bossScene][6]);
                        ++bossScene;
                        long elapsed;
                        if (lastFrameTime != 0L
                                && (elapsed = System.currentTimeMillis() - lastFrameTime) < frameRate) {
                            Thread.sleep(frameRate - elapsed);
                        }

                        lastFrameTime = System.currentTimeMillis();
                        if (bossScene >= bossScript.length) {
                            logoActive = false;
                            clearBossImages();
                            changeState(2, 28, false);
                            System.out.println("这里是进入什么状态");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Frame pacing: busy-waits with yields until delayTicks minus 10 ms have passed
                // since the frame began. With 50 ms frames and 15 ms of work, it waits 25 ms more.
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                long wait = delayTicks - elapsed - 10L;

                for (long waitStart = System.currentTimeMillis();
                     System.currentTimeMillis() - waitStart <= wait; Thread.yield()) {
                }
            }

            FlyMeMidlet.instance.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Clamps value.value into min..max in place; if the value is below min, only the min bound is
     * applied.
     */
    static void clampVec(Angle min, Angle value, Angle max) {
        if (value.value < min.value) {
            value.value = min.value;
            return;
        }
        if (value.value > max.value) {
            value.value = max.value;
        }
    }

    /**
     * Clamps value into min..max.
     */
    public static short clampShort(short min, short value, short max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    /**
     * Wraps: below 0 gives max and above max gives 0. With one help page max is 0, so it always
     * returns 0.
     */
    public static short wrapShort(short min, short value, short max) {
        if (value < 0) {
            value = max;
        } else if (value > max) {
            value = 0;
        }

        return value;
    }

    /**
     * Clamps to 0..2 whatever bounds are passed; the only caller, the name cursor, passes 0 and 2.
     */
    private static byte clampByte(byte min, byte value, byte max) {
        if (value < 0) {
            value = 0;
        } else if (value > 2) {
            value = 2;
        }

        return value;
    }

    /**
     * Wraps below 0 to max and above max to 0: on the main menu, 7+1 gives 0 and 0-1 gives 7.
     */
    private static byte wrapByte(byte min, byte value, byte max) {
        if (value < 0) {
            value = max;
        } else if (value > max) {
            value = 0;
        }

        return value;
    }

    /**
     * Maps a vector to one of 16 direction indexes from its quadrant and its slope |y|*256/|x|
     * (10000 when x is 0). Indexes run 0..4 from +x toward +y, 4..8 on toward -x, 8..12 toward -y,
     * and 12..15 back toward +x. (10, 10) has slope 256, between 171 and 378, so it gives 2; (0,
     * -5) gives 12; the zero vector gives 4.
     */
    static short directionIndex(Point vector) {
        int absX = Math.abs(vector.x.value);
        int absY = Math.abs(vector.y.value);
        int slope = 10000;
        if (absX != 0) {
            slope = (absY << 8) / absX;
        }

        int direction;
        if (vector.x.value >= 0 && vector.y.value >= 0) {
            if (slope <= 53) {
                direction = 0;
            } else if (slope <= 171) {
                direction = 1;
            } else if (slope <= 378) {
                direction = 2;
            } else if (slope <= 1203) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else if (vector.x.value <= 0 && vector.y.value >= 0) {
            // x at most 0 and y at least 0: indexes run from 8 (along -x) to 4 (along +y).
            if (slope <= 53) {
                direction = 8;
            } else if (slope <= 171) {
                direction = 7;
            } else if (slope <= 378) {
                direction = 6;
            } else if (slope <= 1203) {
                direction = 5;
            } else {
                direction = 4;
            }
        } else if (vector.x.value <= 0 && vector.y.value <= 0) {
            // Both x and y at most 0: indexes run from 8 (along -x) to 12 (along -y).
            if (slope <= 53) {
                direction = 8;
            } else if (slope <= 171) {
                direction = 9;
            } else if (slope <= 378) {
                direction = 10;
            } else if (slope <= 1203) {
                direction = 11;
            } else {
                direction = 12;
            }
        } else if (slope <= 53) {
            // Remaining case, x positive and y negative: indexes run 0, 15, 14, 13, 12 as the
            // slope grows.
            direction = 0;
        } else if (slope <= 171) {
            direction = 15;
        } else if (slope <= 378) {
            direction = 14;
        } else if (slope <= 1203) {
            direction = 13;
        } else {
            direction = 12;
        }

        return (short) direction;
    }

    /**
     * Frees the boss-rush stage, the background, the wave data and the effects, and empties the
     * cache; the player and the shot pools are kept.
     */
    private void releaseResources() {
        System.gc();
        clearImageCache();
        background = null;
        System.gc();
        stage = null;
        level = null;
        resourceData = null;
        activeBullets = null;
        effects = null;
        System.gc();
    }

    /**
     * Draws items centred on x 42, 19 pixels apart from y 40, with the selected one in red.
     */
    private synchronized void drawMenuItems(Graphics g, String[] items, int selected) {
        int count = items.length;

        for (int i = 0; i < count; ++i) {
            if (i == selected) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }

            g.drawString(items[i], 42, 40 + i * 19, 17);
        }
    }

    /**
     * Zeroing both ticks makes the next checkTimeout skip the gap since its last call.
     */
    private void resetTimers() {
        tickNow = 0L;
        tickLast = 0L;
    }

    /**
     * Adds the time since the previous call to totalTime, unless either tick is 0. Returns true
     * once the total exceeds the limit, clearing the special and the accumulator. Called every 50
     * ms with a 20-second limit, it fires at around the 400th call.
     */
    private synchronized boolean checkTimeout(long seconds) {
        tickNow = System.currentTimeMillis();
        if (tickNow * tickLast != 0L) {
            totalTime += tickNow - tickLast;
        }

        if (totalTime > seconds * 1000L) {
            resetTimers();
            specialActive = false;
            specialCounter = 0;
            totalTime = 0L;
            return true;
        }
        tickLast = System.currentTimeMillis();
        return false;
    }

    /**
     * Help text. Mode 0 is the pre-game controls page with a skip label, mode 1 the help page with
     * a back label. Lines step down by the font height.
     */
    private void drawHelp(Graphics g, int mode) {
        int height = font.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);
        g.setColor(16777215);
        switch (mode) {
            case 0:
                g.drawString("操作提示", 120, 2, 17);
                g.drawString("跳过", 2, 318, 36);
                break;
            case 1:
                g.drawString("游戏帮助", 120, 2, 17);
                g.drawString("返回", 238, 318, 40);
                break;
            default:
                break;
        }

        g.drawString("1.方向键/2/4/6/8控制", 2, height + 3, 20);
        g.drawString("主角移动", 2, 3 + (height << 1), 20);
        g.drawString("2.0键施放绝招，可消除", 2, 3 + height * 3, 20);
        g.drawString("全屏幕敌人和子弹", 2, 3 + (height << 2), 20);
        g.drawString("3.左键系统选单", 2, 3 + height * 5, 20);
        g.drawString("4.屏幕下方显示血量，", 2, 3 + height * 6, 20);
        g.drawString("生命数，火力值和绝招", 2, 3 + height * 7, 20);
        g.drawString("剩余次数", 2, 3 + (height << 3), 20);
    }

    /**
     * Drops the logo images and the logo music player reference.
     */
    private void clearBossImages() {
        backgroundImage = null;
        bossImages = null;
        bossImageA = null;
        bossImageB = null;
        musicPlayer = null;
    }

    /**
     * Taps are released as keys: the bottom-left and bottom-right 48x32 corners become -6 and -7
     * releases. On the main menu the arrow areas move menuIndex and skip entry 1 while the bonus
     * is locked: from 2, a left tap lands on 1 and moves on to 0.
     */
    protected final void pointerReleased(int x, int y) {
        touchRectA[0] = 0;
        touchRectA[1] = 288;
        touchRectA[2] = 48;
        touchRectA[3] = 32;
        touchRectB[0] = 192;
        touchRectB[1] = 288;
        touchRectB[2] = 48;
        touchRectB[3] = 32;
        if (hitTest(x, y, touchRectA)) {
            keyReleased(-6);
            return;
        }
        if (hitTest(x, y, touchRectB)) {
            keyReleased(-7);
            return;
        }
        switch (state) {
            case 2:
                if (screen == 23) {
                    touchRectA[0] = 10;
                    touchRectA[1] = 256;
                    touchRectA[2] = 60;
                    touchRectA[3] = 40;
                    touchRectB[0] = 190;
                    touchRectB[1] = 256;
                    touchRectB[2] = 50;
                    touchRectB[3] = 40;
                    touchRectC[0] = 66;
                    touchRectC[1] = 256;
                    touchRectC[2] = 110;
                    touchRectC[3] = 31;
                    if (hitTest(x, y, touchRectA)) {
                        menuDirection = 0;
                        --menuIndex;
                        if (menuIndex == 1 && !bonusUnlocked) {
                            --menuIndex;
                        }

                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 7);
                    }

                    if (hitTest(x, y, touchRectB)) {
                        menuDirection = 0;
                        ++menuIndex;
                        if (menuIndex == 1 && !bonusUnlocked) {
                            ++menuIndex;
                        }

                        menuIndex = wrapByte((byte) 0, menuIndex, (byte) 7);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Point-in-rectangle test with inclusive edges: for {0,288,48,32}, the point (48, 320) counts.
     */
    private static boolean hitTest(int x, int y, int[] rect) {
        return rect[0] <= x && x <= rect[0] + rect[2] && rect[1] <= y && y <= rect[1] + rect[3];
    }

    /**
     * Taps are pressed as keys first: the corners become -6 and -7 presses, so screen-specific
     * areas react only to taps outside the corners. Each screen then sets up its own areas in the
     * scratch rectangles.
     */
    protected final void pointerPressed(int x, int y) {
        touchRectA[0] = 0;
        touchRectA[1] = 288;
        touchRectA[2] = 48;
        touchRectA[3] = 32;
        touchRectB[0] = 192;
        touchRectB[1] = 288;
        touchRectB[2] = 48;
        touchRectB[3] = 32;
        if (hitTest(x, y, touchRectA)) {
            keyPressed(-6);
            return;
        }
        if (hitTest(x, y, touchRectB)) {
            keyPressed(-7);
            return;
        }
        switch (state) {
            case 2:
                switch (screen) {
                    // Tapping the video skips to the menu.
                    case 20:
                        changeState(state, 23, true);
                        return;
                    // Help: the back area returns; a tap elsewhere turns the page.
                    case 21:
                        touchRectA[0] = 180;
                        touchRectA[1] = 290;
                        touchRectA[2] = 50;
                        touchRectA[3] = 19;
                        if (hitTest(x, y, touchRectA)) {
                            screen = 23;
                            return;
                        }
                        ++menuSelection;
                        menuSelection = wrapShort((short) 0, menuSelection,
                                (short) (helpPageCount - 1));
                        return;
                    // Main menu: the arrow areas light up (the move happens on release) and the
                    // centre area runs the entry. Entry 1 here starts boss rush: chapter 4,
                    // firstRun false, then character select.
                    case 23:
                        touchRectA[0] = 19;
                        touchRectA[1] = 256;
                        touchRectA[2] = 30;
                        touchRectA[3] = 30;
                        touchRectB[0] = 193;
                        touchRectB[1] = 256;
                        touchRectB[2] = 30;
                        touchRectB[3] = 30;
                        touchRectC[0] = 66;
                        touchRectC[1] = 256;
                        touchRectC[2] = 110;
                        touchRectC[3] = 31;
                        if (hitTest(x, y, touchRectA)) {
                            menuDirection = -1;
                            return;
                        }
                        if (hitTest(x, y, touchRectB)) {
                            menuDirection = 1;
                            return;
                        }
                        if (hitTest(x, y, touchRectC)) {
                            if (menuIndex == 0) {
                                if (loadRecord()) {
                                    screen = 31;
                                    loadPending = false;
                                    return;
                                }
                                loadPending = false;
                                screen = 24;
                                return;
                            }
                            if (menuIndex == 1) {
                                chapter = 4;
                                firstRun = false;
                                screen = 24;
                                return;
                            }
                            if (menuIndex == 3) {
                                soundOn = !soundOn;
                                return;
                            }
                            if (menuIndex == 4) {
                                enterNameInput((byte) -1, 2, 23);
                                screen = 27;
                                return;
                            }
                            if (menuIndex == 5) {
                                screen = 21;
                                return;
                            }
                            if (menuIndex == 6) {
                                screen = 25;
                                return;
                            }
                            if (menuIndex == 7) {
                                screen = 30;
                                return;
                            }
                        }
                        break;
                    // Character select: the left area starts, the right area returns, and a tap
                    // anywhere else moves to the next character.
                    case 24:
                        touchRectA[0] = 9;
                        touchRectA[1] = 296;
                        touchRectA[2] = 53;
                        touchRectA[3] = 19;
                        if (hitTest(x, y, touchRectA)) {
                            screen = 29;
                            return;
                        }
                        touchRectA[0] = 177;
                        touchRectA[1] = 296;
                        touchRectA[2] = 53;
                        touchRectA[3] = 19;
                        if (hitTest(x, y, touchRectA)) {
                            screen = 23;
                            return;
                        }
                        ++saveSlot;
                        saveSlot = wrapByte((byte) 0, saveSlot, (byte) 2);
                        loadPilot();
                        return;
                    case 25:
                        touchRectA[0] = 180;
                        touchRectA[1] = 290;
                        touchRectA[2] = 50;
                        touchRectA[3] = 19;
                        if (hitTest(x, y, touchRectA)) {
                            screen = 23;
                            return;
                        }
                        break;
                    // Sound question.
                    case 26:
                        touchRectA[0] = 3;
                        touchRectA[1] = 300;
                        touchRectA[2] = 23;
                        touchRectA[3] = 16;
                        touchRectB[0] = 217;
                        touchRectB[1] = 300;
                        touchRectB[2] = 23;
                        touchRectB[3] = 16;
                        if (hitTest(x, y, touchRectA)) {
                            soundOn = true;
                            changeState(2, 28, true);
                            return;
                        }
                        if (hitTest(x, y, touchRectB)) {
                            soundOn = false;
                            changeState(2, 28, true);
                            return;
                        }
                        break;
                    // Rankings: the lower-right area returns to the menu.
                    case 27:
                        touchRectA[0] = 100;
                        touchRectA[1] = 200;
                        touchRectA[2] = 140;
                        touchRectA[3] = 120;
                        if (hitTest(x, y, touchRectA)) {
                            screen = 23;
                            return;
                        }
                        break;
                    // Any tap on the story skips to the video.
                    case 28:
                        changeState(2, 20, true);
                        return;
                    case 29:
                        touchRectA[0] = 9;
                        touchRectA[1] = 296;
                        touchRectA[2] = 53;
                        touchRectA[3] = 19;
                        if (hitTest(x, y, touchRectA)) {
                            skipIntro = true;
                            changeState(3, 30, true);
                            return;
                        }
                        break;
                    case 30:
                        System.out.println("ss");
                        touchRectA[0] = 180;
                        touchRectA[1] = 290;
                        touchRectA[2] = 50;
                        touchRectA[3] = 19;
                        touchRectB[0] = 2;
                        touchRectB[1] = 290;
                        touchRectB[2] = 50;
                        touchRectB[3] = 19;
                        System.out.println("dd");
                        if (hitTest(x, y, touchRectA)) {
                            screen = 23;
                            return;
                        }
                        if (hitTest(x, y, touchRectB)) {
                            screen = 122;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Ending text: the left area at y 208 restarts at chapter 0, and the right area opens
            // the rankings.
            case 3:
                if (screen == 32) {
                    touchRectA[0] = 0;
                    touchRectA[1] = 208;
                    touchRectA[2] = 48;
                    touchRectA[3] = 32;
                    touchRectB[0] = 192;
                    touchRectB[1] = 288;
                    touchRectB[2] = 48;
                    touchRectB[3] = 32;
                    if (hitTest(x, y, touchRectA)) {
                        chapter = 0;
                        skipIntro = false;
                        delayTicks = 50L;
                        changeState(3, 30, true);
                    } else if (hitTest(x, y, touchRectB)) {
                        stageDone = true;
                        int rank;
                        if ((rank = RankTable.getInstance().data.findRank(score)) != -1) {
                            enterNameInput((byte) rank, 2, 23);
                            changeState(2, 27, false);
                        } else {
                            enterNameInput((byte) -1, 2, 23);
                            changeState(2, 27, false);
                        }
                    }
                }

                // Rankings after game over: once no name is being typed, the back area switches to
                // the game-over page, and the game-over check below then runs in the same call.
                if (screen == 38) {
                    touchRectB[0] = 192;
                    touchRectB[1] = 288;
                    touchRectB[2] = 48;
                    touchRectB[3] = 32;
                    if ((!nameEntryActive || nameEntered) && hitTest(x, y, touchRectB)) {
                        screen = 36;
                    }
                }

                // Game over: the left area retries with the score reset, and the right area
                // returns to the menu.
                if (screen == 36) {
                    stageDone = true;
                    touchRectA[0] = 13;
                    touchRectA[1] = 274;
                    touchRectA[2] = 32;
                    touchRectA[3] = 32;
                    touchRectB[0] = 190;
                    touchRectB[1] = 274;
                    touchRectB[2] = 32;
                    touchRectB[3] = 32;
                    if (hitTest(x, y, touchRectA)) {
                        skipIntro = true;
                        changeState(3, 30, true);
                    } else if (hitTest(x, y, touchRectB)) {
                        changeState(2, 23, false);
                    }
                }

                // Clear page: the left band opens the shop through screen 31, and the right band
                // goes on to the next chapter.
                if (screen == 34) {
                    touchRectA[0] = 0;
                    touchRectA[1] = 160;
                    touchRectA[2] = 110;
                    touchRectA[3] = 50;
                    touchRectB[0] = 130;
                    touchRectB[1] = 160;
                    touchRectB[2] = 110;
                    touchRectB[3] = 50;
                    if (hitTest(x, y, touchRectA)) {
                        changeState(3, 31, false);
                        break;
                    }

                    if (hitTest(x, y, touchRectB)) {
                        nextChapter();
                        break;
                    }
                } else if (screen != 33 && screen != 35) {
                    if (screen == 37) {
                        // Shop taps work only once the message timer is done: the confirm area
                        // buys, a row tap selects, and the right area moves on.
                        if (timer <= 0) {
                            touchRectA[0] = 9;
                            touchRectA[1] = 296;
                            touchRectA[2] = 53;
                            touchRectA[3] = 19;
                            if (hitTest(x, y, touchRectA)) {
                                tryExchange();
                                break;
                            }

                            // The four tap rows start at y 55 and are 31 pixels apart. For
                            // example, row 2 covers y 117..140. A row tap only selects the entry;
                            // the confirm button buys it.
                            for (int i = 0; i < 4; ++i) {
                                touchRectA[0] = 19;
                                touchRectA[1] = 55 + i * 31;
                                touchRectA[2] = 89;
                                touchRectA[3] = 23;
                                if (hitTest(x, y, touchRectA)) {
                                    menuIndex = (byte) i;
                                    buildUpgradeText();
                                }
                            }

                            touchRectA[0] = 177;
                            touchRectA[1] = 296;
                            touchRectA[2] = 53;
                            touchRectA[3] = 19;
                            if (hitTest(x, y, touchRectA)) {
                                nextChapter();
                                break;
                            }
                            return;
                        }
                    } else if (screen == 39) {
                        // In-game help: the right area returns, the left area turns the page.
                        touchRectA[0] = 194;
                        touchRectA[1] = 290;
                        touchRectA[2] = 30;
                        touchRectA[3] = 30;
                        touchRectB[0] = 5;
                        touchRectB[1] = 290;
                        touchRectB[2] = 75;
                        touchRectB[3] = 30;
                        if (hitTest(x, y, touchRectA)) {
                            screen = (byte) returnScreen;
                            break;
                        }

                        if (hitTest(x, y, touchRectB)) {
                            ++menuSelection;
                            menuSelection = wrapShort((short) 0, menuSelection,
                                    (short) (helpPageCount - 1));
                        }
                    }
                } else if (!paused) {
                    // Play: the area at x 130..168 near the bottom pauses.
                    touchRectA[0] = 130;
                    touchRectA[1] = 293;
                    touchRectA[2] = 38;
                    touchRectA[3] = 21;
                    touchRectB[0] = 200;
                    touchRectB[1] = 293;
                    touchRectB[2] = 38;
                    touchRectB[3] = 21;
                    if (hitTest(x, y, touchRectA)) {
                        paused = true;
                        pauseIndex = 0;
                        break;
                    }

                    if (hitTest(x, y, touchRectB)) {
                        break;
                    }
                } else {
                    // Paused: four rows 31 pixels apart from y 102. A tap on a row selects it, and
                    // a second tap on the selected row runs it. A tap outside the 140x130 panel
                    // resumes.
                    touchRectA[0] = 61;
                    touchRectA[1] = 102;
                    touchRectA[2] = 120;
                    touchRectA[3] = 27;
                    touchRectB[0] = 61;
                    touchRectB[1] = 133;
                    touchRectB[2] = 120;
                    touchRectB[3] = 27;
                    touchRectC[0] = 61;
                    touchRectC[1] = 164;
                    touchRectC[2] = 120;
                    touchRectC[3] = 27;
                    touchRectD[0] = 61;
                    touchRectD[1] = 195;
                    touchRectD[2] = 120;
                    touchRectD[3] = 27;
                    touchRectE[0] = 50;
                    touchRectE[1] = 90;
                    touchRectE[2] = 140;
                    touchRectE[3] = 130;
                    if (hitTest(x, y, touchRectA)) {
                        if (pauseIndex == 0) {
                            paused = false;
                            break;
                        }
                        pauseIndex = 0;
                        break;
                    }

                    if (hitTest(x, y, touchRectB)) {
                        if (pauseIndex == 1) {
                            stageDone = true;
                            screen = 40;
                            break;
                        }
                        pauseIndex = 1;
                        break;
                    }

                    if (hitTest(x, y, touchRectC)) {
                        if (pauseIndex == 2) {
                            returnScreen = screen;
                            screen = 39;
                            menuSelection = 0;
                            break;
                        }
                        pauseIndex = 2;
                        break;
                    }

                    if (hitTest(x, y, touchRectD)) {
                        if (pauseIndex == 3) {
                            soundOn = !soundOn;
                            break;
                        }
                        pauseIndex = 3;
                        break;
                    }

                    if (!hitTest(x, y, touchRectE)) {
                        paused = false;
                        break;
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Writes the single save record: character byte, score int, lives byte, chapter+1 byte and
     * power byte, 8 bytes in all. An existing record 1 is overwritten, otherwise a new one is
     * added; failures are ignored.
     */
    private void writeSave() {
        byte[] record = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(saveSlot);
            out.writeInt(score);
            out.writeByte(savedLives);
            // Stored one ahead, so a continued game starts at the following chapter.
            out.writeByte(chapter + 1);
            out.writeByte(savedPower);
            record = bytes.toByteArray();
            bytes.close();
            out.close();
        } catch (Exception e) {
        }

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("feiji", true))
                    .getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            // Closed again, or starting a new game could not delete the store.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the save record into saveSlot, score, savedLives, chapter and savedPower and reports
     * whether it existed; returns false when there is no record or on any error. It overwrites
     * those fields even when the caller only wants to know whether a save exists.
     */
    private boolean loadRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("feiji", true))
                    .getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            saveSlot = in.readByte();
            score = in.readInt();
            savedLives = in.readByte();
            chapter = in.readByte();
            savedPower = in.readByte();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws bossScript row bossScene. Each of the three columns reads an (image, offset) pair: -1
     * leaves the column empty, images 3 and 4 go in the left and right columns, and image 5 picks
     * its picture by offset (see bossX). Other images are centred at y = offset + logoY + 83, e.g.
     * 16 + 80 + 83 = 179.
     */
    private void drawBossScene(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);

        for (int i = 0; i < 3; ++i) {
            if (bossScript[bossScene][i << 1] != -1) {
                int x = bossPositions[i];
                if (bossScript[bossScene][i << 1] == 3) {
                    x = bossPositions[0];
                } else if (bossScript[bossScene][i << 1] == 4) {
                    x = bossPositions[2];
                }

                // nudge shifts the picked image one pixel left in the middle and right columns.
                if (bossScript[bossScene][i << 1] == 5) {
                    int[] nudge = new int[3];
                    nudge[1] = -1;
                    nudge[2] = -1;
                    if (bossScript[bossScene][(i << 1) + 1] == bossX[0]) {
                        g.drawImage(bossImageA, x + nudge[i], logoY + 55, 17);
                    } else if (bossScript[bossScene][(i << 1) + 1] == bossX[1]) {
                        g.drawImage(bossImages[bossScript[bossScene][i << 1]], x, logoY + 28 + 55, 3);
                    } else if (bossScript[bossScene][(i << 1) + 1] == bossX[2]) {
                        g.drawImage(bossImageB, x + nudge[i], logoY + 55, 17);
                    }
                } else {
                    g.drawImage(bossImages[bossScript[bossScene][i << 1]], x,
                            bossScript[bossScene][(i << 1) + 1] + logoY + 28 + 55, 3);
                }
            }
        }
    }

    /**
     * Starts track name unless it is already the current one: the old player is stopped, and a new
     * one is loaded and started. currentTrack is set only after a successful start, so a failed
     * start is retried on the next call.
     */
    private void playMusic(String name, boolean loop, int type) {
        if (!currentTrack.equals(name)) {
            stopMusic();
            loadMusic(name, loop, 1);

            try {
                if (currentPlayer != null) {
                    currentPlayer.realize();
                    currentPlayer.prefetch();
                    currentPlayer.start();
                    currentTrack = name;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates currentPlayer from /name.mid as MIDI (index 1 of mediaTypes) and realizes it; a loop
     * count of -1 repeats it forever. A missing file leaves currentPlayer as it was.
     */
    private void loadMusic(String name, boolean loop, int type) {
        try {
            InputStream in;
            if ((in = getClass().getResourceAsStream("/" + name + ".mid")) != null) {
                currentPlayer = Manager.createPlayer(in, mediaTypes[type]);
                currentPlayer.realize();
                if (loop) {
                    currentPlayer.setLoopCount(-1);
                }
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, deallocates and closes the player, then clears currentTrack so the same track can be
     * started again.
     */
    private static void stopMusic() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
                currentTrack = "";
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Exit question over last.png, with leave and back labels.
     */
    private static void drawExitPrompt(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/logo/last.png");
            }

            if (moreImage == null) {
                moreImage = Image.createImage("/logo/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, bigScreenWidth, bigScreenHeight);
        g.setColor(0);
        g.fillRect(0, 0, bigScreenWidth, bigScreenHeight);
        g.drawImage(lastImage, bigScreenWidth / 2, bigScreenHeight / 2, 3);
        g.setColor(16777215);
        g.drawString("是否离开游戏？", bigScreenWidth / 2, bigScreenHeight / 2 - 25, 33);
        g.drawString("离开", 5, bigScreenHeight - 5, 36);
        g.drawString("返回", bigScreenWidth - 5, bigScreenHeight - 5, 40);
    }

    /**
     * Quit screen cut from more.png. The centre 80x48 window shows the sheet area starting at (54,
     * 36), and the two 24x12 corners show (0, 90) and (48, 90).
     */
    private static void drawQuitScreen(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/logo/last.png");
            }

            if (moreImage == null) {
                moreImage = Image.createImage("/logo/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, bigScreenWidth, bigScreenHeight);
        g.setColor(0);
        g.fillRect(0, 0, bigScreenWidth, bigScreenHeight);
        g.drawImage(lastImage, bigScreenWidth / 2, bigScreenHeight / 2, 3);
        g.setClip(bigScreenWidth / 2 - 40, bigScreenHeight / 2, 80, 48);
        g.drawImage(moreImage, bigScreenWidth / 2 - 40 - 54, bigScreenHeight / 2 - 36, 0);
        g.setClip(0, bigScreenHeight - 14, 24, 12);
        g.drawImage(moreImage, 0, bigScreenHeight - 14 - 90, 0);
        g.setClip(bigScreenWidth - 24, bigScreenHeight - 14, 24, 12);
        g.drawImage(moreImage, bigScreenWidth - 24 - 48, bigScreenHeight - 14 - 90, 0);
    }

    /**
     * More-games screen: two 12-pixel rows of more.png, with sheet area (0,0) at the centre and
     * (120,0) 20 pixels lower, plus corners cut from (0,90) and (24,90).
     */
    private static void drawMoreGamesScreen(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/logo/last.png");
            }

            if (moreImage == null) {
                moreImage = Image.createImage("/logo/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, bigScreenWidth, bigScreenHeight);
        g.setColor(0);
        g.fillRect(0, 0, bigScreenWidth, bigScreenHeight);
        g.drawImage(lastImage, bigScreenWidth / 2, bigScreenHeight / 2, 3);
        g.setClip(bigScreenWidth / 2 - 60, bigScreenHeight / 2, 120, 12);
        g.drawImage(moreImage, bigScreenWidth / 2 - 60, bigScreenHeight / 2, 0);
        g.setClip(bigScreenWidth / 2 - 40, bigScreenHeight / 2 + 20, 120, 12);
        g.drawImage(moreImage, bigScreenWidth / 2 - 40 - 120, bigScreenHeight / 2 + 20, 0);
        g.setClip(0, bigScreenHeight - 14, 24, 12);
        g.drawImage(moreImage, 0, bigScreenHeight - 14 - 90, 0);
        g.setClip(bigScreenWidth - 24, bigScreenHeight - 14, 24, 12);
        g.drawImage(moreImage, bigScreenWidth - 24 - 24, bigScreenHeight - 14 - 90, 0);
    }

    /**
     * Lets other classes read stageIndex.
     */
    static byte getChapterIndex(Engine engine) {
        return engine.stageIndex;
    }

    /**
     * Lets other classes place the boss body.
     */
    static void prepareStage(Engine engine) {
        engine.placeBossBody();
    }
}
