/*
 * Runs the game's screen flow on a 176×204 MIDP canvas. A byte state in currentState decides what
 * paint draws and how keyPressed reacts, and most transitions go through setScreenState, which
 * records previousState and zeroes the shared frameCounter. Most screens queue images, text and
 * shapes into Gfx; flushDrawQueue sorts that queue by depth and draws it at the end of every
 * paint, so anything drawn directly on the Graphics afterwards lands on top. Progress lives in the
 * per-slot unlock and clear arrays plus GameScene item data, which saveGameData writes to record 1
 * of a record store and loadGameData reads back in the same byte order. hideNotify and pause state
 * 21 park and restore the current state and music track.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {
    /**
     * Font.getFont(0, 0, 0) requests the system face, plain style and medium size; paint and
     * several draw helpers reset the Graphics font to it before drawing text.
     */
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    /**
     * The layout code writes these sizes as the literals 176 and 204, and the screen centre as 88,
     * 102, rather than reading these fields.
     */
    public static final int screenWidth = 176;
    public static final int screenHeight = 204;
    /**
     * Raw key codes as keyPressed receives them. The negative values are device keys, and the byte
     * constants are the ASCII codes of the digits, '*' and '#'. In keyPressed, -2 and -5 are
     * always handled together with digits 4 and 6, and -1 and -6 together with digits 2 and 8.
     */
    public static final int keyNone = -1;
    public static final int keyLeftSoft = -6;
    public static final int keyUp = -2;
    public static final int keyDown = -5;
    public static final int keyFire = -21;
    public static final int keyOk = -22;
    public static final int keyAction = -20;
    public static final int keyBack = -11;
    public static final byte key0 = 48;
    public static final byte key1 = 49;
    public static final byte key2 = 50;
    public static final byte key3 = 51;
    public static final byte key4 = 52;
    public static final byte key5 = 53;
    public static final byte key6 = 54;
    public static final byte key7 = 55;
    public static final byte key8 = 56;
    public static final byte key9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte keyHash = 35;
    /**
     * Values held in currentState. paint and keyPressed switch on the numeric values, and those
     * switches alone decide which screen a value shows and which keys it accepts.
     */
    protected static final byte stateSplashImage = -5;
    protected static final byte stateFlashPhone = -4;
    protected static final byte stateFlashTitle = -3;
    protected static final byte stateGameOver = -2;
    protected static final byte stateIntro = -1;
    protected static final byte stateHomeMenu = 0;
    protected static final byte stateNewGameMenu = 1;
    protected static final byte stateLoadMenu = 2;
    protected static final byte stateSave = 3;
    protected static final byte stateHelp = 4;
    protected static final byte stateAbout = 5;
    protected static final byte stateHelpPage = 6;
    protected static final byte stateCredits = 7;
    protected static final byte stateStageSelect = 8;
    protected static final byte stateMap = 9;
    protected static final byte stateBattle = 10;
    protected static final byte stateLoading = 11;
    protected static final byte stateDialog = 12;
    protected static final byte stateNameEntry = 13;
    protected static final byte stateOptions = 14;
    protected static final byte stateDeath = 15;
    protected static final byte stateEnding = 16;
    protected static final byte stateMusicPrompt = 17;
    protected static final byte statePause = 21;
    /**
     * Starts at -5, the first splash image. previousState is where help, about and settings return
     * when -22 is pressed.
     */
    static byte currentState = -5;
    static byte previousState = -5;
    /**
     * Per-screen counter that setScreenState zeroes on every change. Depending on the state it is
     * an animation frame, the help page index, the story scroll offset, the dialog scroll step or
     * the 0/1 choice on the continue prompt.
     */
    static int frameCounter = 0;
    /**
     * Cursor for both the title menu (state 0) and the in-game menu (state 16); both wrap within
     * 0..5.
     */
    static int selectedIndex = 0;
    /**
     * Incremented once per paint and never reset; the blinking cursors and the bobbing stage
     * marker take it modulo small numbers.
     */
    public static int tickCount = 0;
    boolean musicOn;
    static MusicPlayer musicPlayer = new MusicPlayer();
    /**
     * Last track number passed to MusicPlayer.play, kept so that leaving pause state 21 can
     * restart the same track.
     */
    int musicMode = 0;
    /**
     * Set by the constructor so static code can reach the live canvas.
     */
    static GameScreen instance;
    GameScene game;
    boolean started = false;
    /**
     * State to return to after a pause. hideNotify saves it only while paused is false, so a
     * second hide cannot overwrite it with 21.
     */
    byte pendingState;
    boolean paused;
    /**
     * Indices into mainMenuItems for the six rows of the in-game menu, in display order: row 0
     * shows item 7, row 1 item 6, and rows 2–5 items 2–5.
     */
    byte[] menuOrder = {7, 6, 2, 3, 4, 5};
    /**
     * Eight labels, of which only the six picked by menuOrder are drawn by drawMainMenu.
     */
    String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f",
            "\u56de\u4e3b\u83dc\u5355", "\u8fd4\u56de\u6e38\u620f"};
    int scrollOffset = 0;
    boolean selectionMade;
    boolean endingShown;
    boolean textAdvancing;
    /**
     * First wrapped line shown in the dialog box; the box shows this line and the next one.
     */
    static int lineIndex;
    /**
     * dialogSet picks a row of dialogText (and dialogFlags), and dialogIndex picks the string
     * within that row that drawDialogBox shows.
     */
    static byte dialogSet;
    static byte dialogIndex;
    static final int maxSaveSlots = 2;
    static final int maxLines = 10;
    static final byte defaultSlot = 1;
    /**
     * Built-in dialog rows, one per dialog set, paired index by index with dialogText.
     * loadDialogData can replace both arrays from a resource.
     */
    byte[][] dialogFlags = {{0, 0, 0, 3, 0, 3, 3, 2, 3, 2, 3, 2, 0, 3, 1, 0}, {0, 2, 3, 2, 1, 3, 2, 0, 2, 0, 2, 0, 2, 2, 0},
            {0, 3, 0, 3}, {3, 0}, {0, 3}, {0, 2, 3, 1, 3, 0}, {4, 3, 4, 4, 0}, {1}, {3, 0}, {0, 0, 3, 0}, {3},
            {5, 3, 5, 5, 0, 5, 3, 0, 5, 0, 1, 5, 1, 0}};
    /**
     * drawDialogBox wraps each string at 10 characters and pages through it two lines at a time.
     */
    String[][] dialogText = {{"\u53ee\u2026\u2026\u53ee\u94c3\u94c3\u2026\u2026",
            "\u4e3b\u4eba\uff0c\u6765\u7535\u8bdd\u4e86\u3002",
            "\u4e3b\u4eba\uff01\u6765\u7535\u8bdd\u4e86\uff01\u5feb\u8d77\u5e8a\u63a5\u7535\u8bdd\uff01",
            "\u5e03\u739b\uff1a\u77e5\u9053\u4e86\uff01",
            "\u624b\u673a\uff1a\u4e3b\u4eba\uff01\u5feb\u63a5\u7535\u8bdd\uff01\u518d\u4e0d\u63a5\u6211\u7f62\u5de5\u4e86\uff0c\u8c01\u7231\u505a\u8fd9\u94c3\u58f0\u8c01\u505a\u53bb.",
            "\u5e03\u739b\uff1a\u5927\u6e05\u65e9\u7684\u4e71\u53eb\u4ec0\u4e48\u3002",
            "\u5e03\u739b\uff1a\u8fd9\u91cc\u662f\u5e03\u739b\u5bb6,\u8bf7\u95ee\u627e\u8c01?",
            "\u9f9f\u4ed9\u4eba\uff1a\u54c8\u55bd,\u5c0f\u7f8e\u5973\uff0c\u8fd1\u65e5\u53ef\u597d\uff1f",
            "\u5e03\u739b\uff1a\u6b7b\u79c3\u8001\u5934\uff0c\u5927\u6e05\u65e9\u6253\u4ec0\u4e48\u7535\u8bdd\uff01",
            "\u9f9f\u4ed9\u4eba\uff1a\u8fd9\u4e2a\u2026\u2026\uff0c\u5173\u4e8e\u609f\u7a7a\u4e8b\u2026\u2026",
            "\u5e03\u739b\uff1a\u54e6\uff1f\u90a3\u4e2a\u2026\u2026\uff0c\u9f9f\u4ed9\u4f2f\u4f2f\uff0c\u8fd1\u65e5\u53ef\u597d\uff0c\u5e03\u739b\u633a\u60f3\u4f60\u3002",
            "\u9f9f\u4ed9\u4eba\uff1a\u771f\u7684\u554a\uff1f\u90a3\u5c31\u5feb\u6765\u6211\u8fd9\uff0c\u6211\u4eec\u804a\u804a\u5427\uff0c\u987a\u4fbf\u8c08\u8c08\u6751\u5e84\u9ebb\u70e6\u7684\u4e8b\u3002",
            "\u624b\u673a\uff1a\u561f\uff0c\u561f\uff0c\u561f\u2026\u2026",
            "\u5e03\u739b\uff1a\u8272\u8001\u5934\uff0c\u60f3\u5360\u6211\u4fbf\u5b9c\u3002\u609f\u7a7a\uff01\u8d77\u5e8a\u4e86\uff0c\u53bb\u9f9f\u8001\u5934\u90a3\uff01",
            "\u609f\u7a7a\uff1a\u54e6\u2026\u2026\u3002",
            "\u4e3a\u4e86\u89e3\u51b3\u6751\u5b50\u91cc\u7684\u9ebb\u70e6\uff0c\u5e03\u739b\u4e0e\u609f\u7a7a\u8e0f\u4e0a\u4e86\u53bb\u6d77\u9f9f\u5c9b\u7684\u8def\u9014\u2026\u2026\u2026\u2026"},
            {"\u609f\u7a7a\u8dd1\u5230\u9f9f\u4ed9\u4eba\u9762\u524d",
            "\u9f9f\u4ed9\u4eba\uff1a\u54c7\uff0c\u8fd9\u4e48\u4e45\u6ca1\u89c1\uff0c\u6211\u5bb6\u5e03\u739b\u8eab\u6750\u66f4\u597d\uff0c\u80f8\u90e8\u66f4\u4e30\u6ee1\u4e86\u3002\u6765\uff0c\u8ba9\u4f2f\u4f2f\u68c0\u67e5\u4e0b\u3002",
            "\u5e03\u739b\uff1a\u6eda\uff0c\u8272\u8001\u5934\uff0c\u4ec0\u4e48\u4f60\u5bb6\u6211\u5bb6\u3002\u609f\u7a7a\u7684\u4e8b\u600e\u4e48\u8bf4\u6765\u7684\uff01",
            "\u9f9f\u4ed9\u4eba\uff1a\u6069\uff0c\u5173\u4e8e\u6751\u5b50\u7684\u4e8b\uff0c\u54a6\uff1f\u609f\u7a7a\u5728\u54ea\uff1f",
            "\u609f\u7a7a\uff1a\u6211\u5728\u5403\u9999\u8549\u2026\u2026\u3002",
            "\u5e03\u739b\uff1a\u672c\u6027\u96be\u6539\uff0c\u8001\u5934\u6709\u4ec0\u4e48\u529e\u6cd5\u5feb\u70b9\u8bb2\uff01",
            "\u9f9f\u4ed9\u4eba\uff1a\u4f20\u8bf4\u4e16\u4e0a\u6709\u4e94\u9897\u9f99\u73e0\uff0c",
            "\u6d77\u9f9f\u7532\uff1a\u53ea\u662f\u4f20\u8bf4\u3002",
            "\u9f9f\u4ed9\u4eba\uff1a\u5e94\u8be5\u662f\u5206\u6563\u5728\u4e16\u754c\u5404\u5730\uff0c",
            "\u6d77\u9f9f\u7532\uff1a\u53ea\u662f\u5e94\u8be5\u3002",
            "\u9f9f\u4ed9\u4eba\uff1a\u96c6\u9f50\u540e\u4fbf\u53ef\u4ee5\u53ec\u5524\u51fa\u795e\u9f99\uff0c\u5e2e\u4eba\u5b9e\u73b0\u4efb\u4f55\u613f\u671b\u3002",
            "\u6d77\u9f9f\u7532\uff1a\u8fd9\u53e5\u6ca1\u95ee\u9898\u3002",
            "\u9f9f\u4ed9\u4eba\uff1a\u6b7b\u4e4c\u9f9f\uff01\u5927\u4eba\u8bf4\u8bdd\uff0c\u5c0f\u5b69\u63d2\u4ec0\u4e48\u5634\u3002\u4fe1\u4e0d\u4fe1\u628a\u4f60\u7096\u6210\u6c64\uff01",
            "\u9f9f\u4ed9\u4eba\uff1a\u6069\uff0c\u57fa\u672c\u5c31\u662f\u8fd9\u4e9b\uff0c\u8fd9\u5c31\u662f\u5176\u4e2d\u7684\u4e00\u9897\u56db\u661f\u9f99\u73e0\uff0c\u5269\u4e0b\u7684\u5c31\u8981\u9760\u4f60\u4eec\u81ea\u5df1\u3002",
            "\u5f97\u5230\u56db\u661f\u9f99\u73e0"},
            {"\u4e4c\u9f99\uff1a\u5f97\u7ed9\u4f60\u70b9\u5389\u5bb3\u770b\u770b\u3002",
            "\u5e03\u739b\uff1a\u6211\u9876\u4f60\u4e2a\u80ba\uff0c\u9ad8\u79d1\u6280\u5566\uff0c\u8fd8\u641e\u65e0\u4eba\u9a7e\u9a76\u3002",
            "\u4e4c\u9f99\uff1a\u5927\u54e5\u9976\u547d\uff0c\u5c0f\u7684\u6709\u773c\u4e0d\u8bc6\u6cf0\u5c71\uff0c\u6211\u613f\u610f\u8ddf\u968f\u4f60\u3002",
            "\u5e03\u739b\uff1a\u6536\u4e2a\u968f\u4ece\u4e5f\u4e0d\u9519\uff0c\u8ddf\u7740\u62ce\u62ce\u5305\uff0c\u6253\u626b\u623f\u95f4\uff0c\u505a\u505a\u996d\u3002"},
            {"\u5e03\u739b\uff1a\u4ec0\u4e48\u9b3c\u5730\u65b9\uff0c\u4e3a\u4e86\u8fd9\u4e16\u754c\u6211\u53ef\u4ed8\u51fa\u4e86\u5168\u90e8\u7684\u9752\u6625\u3002",
            "\u9b54\u738b\uff1a\u5c45\u7136\u80fd\u6253\u5230\u8fd9\u91cc\uff0c\u770b\u6765\u6211\u4e0d\u51fa\u573a\u662f\u4e0d\u884c\u7684\u4e86\uff01"},
            {"\u4e4c\u9f99\uff1a\u54c7,\u8fd9\u91cc\u771f\u70ed\u95f9.\u6211\u60f3\u5403\u9999\u80a0\u3002",
            "\u5e03\u739b\uff1aK\u4f60!\u7ed9\u6211\u7ee7\u7eed\u8d76\u8def!"},
            {"\u624b\u673a\uff1a\u4e3b\u4eba\uff0c\u6765\u7535\u8bdd\u4e86",
            "\u9f9f\u4ed9\u4eba\uff1a\u672c\u4e16\u7eaa\u6700\u5927\u7684\u53d1\u660e\u2014\u2014\u9f99\u73e0\u96f7\u8fbe\u88ab\u6211\u7814\u53d1\u51fa\u6765\uff0c\u5df2\u7ecf\u8ba9\u6211\u7684\u4e0d\u6b7b\u9e1f\u4e8c\u53f7\u7a7a\u6295\u8fc7\u53bb\uff0c\u4f60\u4eec\u5728OOXX\u70b9\u63a5\u624b\u3002",
            "\u5e03\u739b\uff1a\u77e5\u9053\u4e86\uff01", "\u609f\u7a7a\uff1a\u4ec0\u4e48\u53ebOOXX\u70b9\u3002",
            "\u5e03\u739b\uff1a\u54e6\uff0c\u5fd8\u95ee\u4e86\uff0c\u5e94\u8be5\u5c31\u5728\u8fd9\u9644\u8fd1\uff01",
            "\u5173\u5361\u672b\u5f97\u5230\u9f99\u73e0\u96f7\u8fbe\u3002"},
            {"\u732b\u4ed9\u4eba\uff1a\u5df2\u7ecf\u5f88\u4e45\u6ca1\u6709\u4eba\u6765\u8fd9\u91cc\uff01",
            "\u5e03\u739b\uff1a\u8001\u5934\uff0c\u4ea4\u51fa\u9f99\u73e0\uff0c\u9976\u4f60\u4e0d\u6b7b\uff01",
            "\u732b\u4ed9\u4eba\uff1a\u6211\u5f88\u8001\u5417\uff01",
            "\u732b\u4ed9\u4eba\uff1a\u6211\u662f\u8fd9\u5ea7\u5854\u7684\u4e3b\u4eba\uff0c\u4f5c\u4e3a\u80fd\u5230\u8fd9\u91cc\u6765\u7684\u5ba2\u4eba\uff0c\u6211\u6709\u6743\u5b9e\u73b0\u4ed6\u7684\u4e00\u4e2a\u8981\u6c42\u3002\u8fd9\u662f\u4f60\u4eec\u8981\u7684\u9f99\u73e0\u3002",
            "\u5f97\u5230\u4e8c\u661f\u9f99\u73e0"},
            {"\u609f\u7a7a\uff1a\u96f7\u8fbe\u653e\u5927\u4e00\u70b9\uff0c\u54c8\uff0c\u5f88\u8fd1\u4e86\uff0c\u5c31\u8fd9\uff01"},
            {"\u5e03\u739b\uff1a\u8fd9\u4e48\u5927\u7684\u673a\u5668\u4eba\uff0c\u6b7b\u5b9a\u4e86\uff0c\u609f\u7a7a\u6211\u4eec\u8fd8\u662f\u8d76\u5feb\u8dd1\uff01",
            "\u62c9\u592b\u6bd4\uff1a\u4f60\u5f53\u8fd9\u91cc\u7684\u516c\u5171\u5395\u6240\u5417\uff0c\u60f3\u6765\u5c31\u6765\u60f3\u8d70\u5c31\u8d70\u3002\u4ea4\u51fa\u4f60\u4eec\u624b\u4e0a\u7684\u9f99\u73e0\uff01"},
            {"\u53cc\u5934\u4eba\uff08\u53f3\uff09\uff1a\u6253 \u6253 \u6253 \u6253 \u6253 \u6253\u52ab\uff01 \u8981\u4e3b\u52a8\uff01IC IP IQ\u5361\u901a\u901a\u544a\u8bc9\u6211\u5bc6\u7801\uff01",
            "\u53cc\u5934\u4eba\uff08\u5de6\uff09\uff1a\u8001\u5927\uff0c\u7b49\u7b49\u6211\u5148\u53bb\u52ab\u4e2a\u8272\u3002",
            "\u5e03\u739b\uff1a\u6211\u6700\u8ba8\u538c\u4f60\u4eec\u8fd9\u6837\u80e1\u4e71\u62a2\u94b1\u7684\uff0c\u4e00\u70b9\u6280\u672f\u542b\u91cf\u90fd\u6ca1\u6709\uff01",
            "\u53cc\u5934\u4eba\uff08\u53f3\uff09\uff1a\u4e25\u8083\u70b9\uff0c\u4e25\u8083\u70b9\uff0c\u4e0d\u8bb8\u7b11\uff0c\u6211\u4eec\u8fd9\u513f\u6253\u52ab\u5462\uff01"},
            {"\u5e03\u739b\uff1a\u597d\u5927\u7684\u6d1e\u7a9f\uff0c\u8bf4\u4e0d\u5b9a\u6709\u8d22\u5b9d\u3002\u609f\u7a7a\u6211\u4eec\u5f00\u59cb\u5bfb\u627e\u5427"},
            {"\u795e\u9f99\u51fa\u73b0",
            "\u5e03\u739b\uff1a\u54c7\uff0c\u8fd8\u4ee5\u4e3a\u795e\u9f99\u662f\u5f88\u4fdd\u5b88\u7684\uff0c\u539f\u6765\u8fd9\u4e48\u9177\uff0c\u597d\u65f6\u9ae6\u3002",
            "\u795e\u9f99\uff1a\u65f6\u4ee3\u4e0d\u540c\u4e86\u54ce\uff0c\u5f97\u8ddf\u7d27\u65f6\u4ee3\u7684\u6b65\u4f10\u3002",
            "\u795e\u9f99\uff1a\u6211\u53ef\u4ee5\u5b9e\u73b0\u4f60\u4eec\u4efb\u4f55\u7684\u4e09\u4e2a\u613f\u671b\uff0c\u8bf7\u8bf4\u5427\u3002",
            "\u4e4c\u9f99\uff1a\u6211\u60f3\u5403\u9999\u80a0\u3002",
            "\u795e\u9f99\uff1a\u6765\u5427\uff0c\u9999\u80a0\uff01\u597d\u4e86\uff0c\u8bf7\u4f60\u4eec\u8bf4\u7b2c\u4e8c\u4e2a\u613f\u671b\u5427\u3002",
            "\u5e03\u739b\uff1a\u2026\u2026\u5b8c\u86cb\uff0c\u5c31\u8fd9\u4e48\u6d6a\u8d39\u6389\u4e00\u4e2a\u613f\u671b\uff0c\u4e4c\u9f99\uff0c\u4f60\u8981\u9999\u80a0\u548c\u6211\u8bf4\u554a\uff0c\u4f60\u4e0d\u8bf4\u6211\u600e\u4e48\u77e5\u9053\u4f60\u8981\u9999\u80a0\uff0c\u6211\u8fd9\u91cc\u7684\u94b1\u591f\u4e70\u597d\u51e0\u4e32\u7ed9\u4f60\uff01",
            "\u4e4c\u9f99\uff1a\u597d\u5427\uff0c\u6211\u4e0d\u8981\u9999\u80a0\u4e86\uff0c\u6362\u4e2a\u613f\u671b\u3002",
            "\u795e\u9f99\uff1a\u6d88\u5931\u5427\uff0c\u9999\u80a0\uff01\u597d\u4e86\u7b2c\u4e8c\u4e2a\u613f\u671b\u4e5f\u5b9e\u73b0\uff0c\u8bf7\u4f60\u4eec\u8bf4\u7b2c\u4e09\u4e2a\u613f\u671b\u5427\u3002",
            "\u4e4c\u9f99\uff0c\u5e03\u739b\uff1a\u2026\u2026\u2026\u2026\uff0c\u8fd9\u662f\u795e\u9f99\u5417\uff1f",
            "\u609f\u7a7a\uff1a\u795e\u9f99\uff0c\u6211\u60f3\u77e5\u9053\u8fd9\u6837\u624d\u80fd\u51c0\u5316\u8fd9\u4e2a\u4e16\u754c\u3002",
            "\u795e\u9f99\uff1a\u4e16\u754c\u7684\u751f\u547d\u4e4b\u6e90\u5df2\u7ecf\u88ab\u84dd\u519b\u5360\u9886\uff0c\u6211\u4e0d\u80fd\u76f4\u63a5\u51c0\u5316\u8fd9\u4e2a\u4e16\u754c\uff0c\u5fc5\u987b\u6d88\u706d\u4ed6\u4eec\uff0c\u7ef4\u62a4\u4e16\u754c\u7684\u548c\u5e73\u3002\u5c31\u5230\u6b64\u5427\uff01\u795d\u4f60\u4eec\u597d\u8fd0\uff0c\u6211\u8be5\u4f11\u606f\u4e86\uff01",
            "\u609f\u7a7a\uff1a\u8c22\u8c22\u4f60\uff01\u795e\u9f99\uff01\u6700\u540e\u7684\u51b3\u6218\uff01\u6211\u4eec\u51fa\u53d1\u5427\uff01",
            "\u7ecf\u8fc7\u5343\u8f9b\u4e07\u82e6\uff0c\u609f\u7a7a\u7b49\u4eba\u7ec8\u4e8e\u6765\u5230\u6700\u7ec8\u76ee\u7684\u5730\uff0c\u5728\u8fd9\u4ed6\u4eec\u5c06\u8981\u9762\u5bf9\u84dd\u519b\u6700\u540e\u7684\u653b\u51fb\u3002"}};
    /**
     * Drawn by paint only in state 15, through drawPlayerName.
     */
    String playerName = null;
    static boolean stopAfterText;
    byte menuState;
    /**
     * cellSize is the number of wipe columns, not a pixel size; gridCellSize below turns it into
     * 176 / 8 = 22 px squares.
     */
    byte cellSize = 8;
    byte cellSpacing = 1;
    byte stageCount = 3;
    int gridCellSize = 176 / cellSize;
    /**
     * 204 / 22 = 9 full rows, plus one so the tenth row (10 × 22 = 220 px) covers the remaining
     * strip at the bottom.
     */
    int gridRows = 204 / gridCellSize + 1;
    /**
     * Per-row growth counter for the state-12 wipe. Every square in row i has side min(2 ×
     * gridLengths[i], 22).
     */
    int[] gridLengths = new int[gridRows];
    /**
     * 10 × 1 + 11 + 2 = 23. The wipe ends when row 0 reaches this value; by then row 9 is at 14,
     * above the 11 it needs to fill its cells completely.
     */
    int gridLimit = gridRows * cellSpacing + gridCellSize / 2 + 2;
    static boolean dialogPending;
    /**
     * Names for the twelve map slots. drawLevelEntry adds a suffix when a slot is still locked.
     */
    final String[] stageNames = {"\u9b54\u5c9b", "\u8d4c\u6751", "\u84dd\u519b\u57fa\u5730", "\u9f9f\u4ed9\u5c9b",
            "\u5b88\u62a4\u4e1b\u6797", "\u6d77\u5e95\u6d1e\u7a9f", "\u6d77\u9f9f\u6751", "\u5723\u5730",
            "\u72fc\u91ce\u6c99\u6f20", "\u732a\u8001\u5e84", "\u57fa\u5730\u524d\u54e8", "\u731b\u864e\u57fa\u5730"};
    /**
     * A value of 1 marks a map slot that can be entered. Only slot 3 starts open, which is also
     * where selectedStage starts.
     */
    byte[] stageUnlocked = {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Maps a map slot to the GameScene.stage value that onMenuSelected and playStageMusic switch
     * on; for example, slot 3 maps to 0 and slot 0 maps to 23.
     */
    final byte[] stageMusic = {23, 4, 25, 0, 5, 10, 1, 6, 9, 2, 7, 24};
    /**
     * A non-zero entry makes the stage-map fire key skip onMenuSelected and go straight to load
     * screen 6.
     */
    byte[] stageCleared = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Marker position and camera target for each map slot, as x, y pairs. keyPressed walks them as
     * four rows of three, so ±3 moves one row.
     */
    static final short[][] stageButtonPositions = {{31, 58}, {122, 59}, {215, 58}, {46, 176}, {123, 141}, {193, 142}, {53, 225}, {95, 207},
            {160, 207}, {44, 300}, {120, 292}, {208, 273}};
    static int selectedStage = 3;
    /**
     * Opened fresh by openRecordStore for each save or load, and closed again by the same method.
     */
    RecordStore recordStore;
    private static final String[] aboutLines = {"\u661f\u6cb3\u4e92\u52a8\u4ee3\u7406\u53d1\u884c",
            "\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1\uff1a", "010-00000000", "service@support.example",
            "\u5f00\u53d1:\u6668\u5149\u8f6f\u4ef6"};
    /**
     * 22 lines, which drawHelpScreen shows seven to a page, giving four pages.
     */
    static final String[] helpLines = {"\u6e38\u620f\u80cc\u666f", "\u5f88\u4e45\u4ee5\u524d,\u5728\u9065\u8fdc\u7684\u5929",
            "\u754c,\u5929\u795e\u4eec\u5229\u7528\u7279\u5236\u7684",
            "\u6750\u6599\u521b\u9020\u51fa\u6570\u4e2a\u795e\u5947\u7684",
            "\u9f99\u73e0,\u8fd9\u4e9b\u9f99\u73e0\u88ab\u67d0\u4e2a\u5929",
            "\u795e\u5e26\u5230\u4e86\u6211\u4eec\u73b0\u5728\u5c45\u4f4f",
            "\u7684\u5730\u7403,\u9f99\u73e0\u4ee5\u77f3\u5934\u72b6\u6563",
            "\u843d\u5728\u4e16\u754c\u5404\u5730,\u96c6\u9f50\u8fd9\u4e9b",
            "\u9f99\u73e0\u4f1a\u6709\u4e0d\u53ef\u601d\u8bae\u7684\u4e8b\u60c5",
            "\u53d1\u751f\u54e6.\u6ce8\u610f\u4f60\u811a\u4e0b!\u5b83\u53ef",
            "\u4e0d\u662f\u4e00\u822c\u7684\u77f3\u5934.", "\u6309\u952e\u8bf4\u660e",
            "\u65b9\u5411\u952e\u5de6\u53f3:\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0a:\u8df3",
            "\u6570\u5b57\u952e1/3:\u5de6/\u53f3\u659c\u8df3", "\u6570\u5b57\u952e5:\u653b\u51fb/\u5bf9\u8bdd",
            "\u6570\u5b57\u952e7:\u5fc5\u67401", "\u6570\u5b57\u952e9:\u5fc5\u67402",
            "\u5de6\u6309\u952e:\u4e2d\u9014\u83dc\u5355", "\u53f3\u6309\u952e:\u67e5\u770b\u5305\u88f9",
            "\u6740\u6b7b\u654c\u4eba\u4f1a\u6389\u843d\u9053\u5177",
            "\u63d0\u9ad8\u81ea\u5df1\u7684\u8840\u548c\u9b54\u6cd5\u503c"};
    /**
     * Recomputed by drawHelpScreen on each paint; keyPressed reads it to bound the page index.
     */
    private int helpPageCount;

    /**
     * Takes the full screen, publishes itself in instance, and creates the GameScene that states
     * 9, 11 and 14 paint.
     */
    public GameScreen() {
        this.setFullScreenMode(true);
        GameScreen.instance = this;
        this.game = new GameScene();
    }

    /**
     * Only stops music; music starts again on the key press that leaves state 21, not when the
     * canvas reappears.
     */
    public void showNotify() {
        MusicPlayer.stop();
    }

    /**
     * Parks the current state in pendingState and shows the pause screen.
     */
    public void hideNotify() {
        MusicPlayer.stop();
        if (!this.paused) {
            this.pendingState = GameScreen.currentState;
        }
        this.paused = true;
        // Assigned directly rather than through setScreenState, so frameCounter and previousState
        // keep their values for the screen that resumes.
        GameScreen.currentState = 21;
    }

    /**
     * Shows the splash image for states -5, -4 and -3, centred (anchor 3 is HCENTER|VCENTER) on
     * white, for 20 frames, then fakes a key press. keyPressed moves -5 to -3, -3 to -4 and -4 to
     * the music prompt -2, so a real key press skips ahead along the same chain.
     */
    private void drawIntroImage(final Graphics graphics, final int n) {
        Image image = null;
        switch (n) {
        case -3: {
            image = Gfx.getImage(46);
            break;
        }
        case -4: {
            image = Gfx.getImage(15);
            break;
        }
        case -5: {
            image = Gfx.getImage(33);
            break;
        }
        }
        // Reaching frame 21 sends key code 100. Only the current state matters to those keyPressed
        // branches, not the code itself.
        if (++GameScreen.frameCounter <= 20) {
            this.fillBackground(graphics, 16777215);
            graphics.drawImage(image, 88, 102, 3);
        }
        else {
            this.keyPressed(100);
        }
    }

    /**
     * Reached through menu entry 5. It shows two lines and quits the application once frameCounter
     * passes 30, which happens on the 31st paint after entry.
     */
    private void drawCreditsScreen(final Graphics graphics) {
        LevelMap.setCameraPosition(0, 0);
        final String[] array = {"\u611f\u8c22\u4f7f\u7528\u661f\u6cb3\u4ea7\u54c1", "\u5f00\u53d1:\u6668\u5149\u8f6f\u4ef6"};
        graphics.setFont(GameScreen.defaultFont);
        for (int i = 0; i < array.length; ++i) {
            Gfx.queueText((byte)4, array[i], 88, 40 + 20 * i, 17, 16777215, 1);
        }
        if (++GameScreen.frameCounter > 30) {
            GameMIDlet.exitApp();
        }
    }

    /**
     * Draws the six in-game menu rows 20 px apart in white (0xFFFFFF), then redraws the selected
     * row in green (0x00FF00) on top of it.
     */
    private void drawMainMenu(final Graphics graphics, final int n, int n2) {
        this.fillBackground(graphics, 0);
        for (int i = 0, n3 = 0; i < this.menuOrder.length; ++i) {
            final String s = this.mainMenuItems[this.menuOrder[n3++]];
            n2 += 20;
            Gfx.drawText(graphics, s, n + 65, n2, 36, 16777215);
        }
        // Subtracting 120 (six rows × 20) returns n2 to its start value, so the selected row lands
        // at start + 20 × (index + 1). With paint's start of cameraY + 30 and index 2, that is
        // cameraY + 90, the same y the loop used for row 2.
        n2 -= 120;
        final String s2 = this.mainMenuItems[this.menuOrder[GameScreen.selectedIndex]];
        n2 += 20 * (GameScreen.selectedIndex + 1);
        Gfx.drawText(graphics, s2, n + 65, n2, 36, 65280);
    }

    /**
     * Settings screen (state 17). The on/off word follows musicOn, which keyPressed toggles in the
     * same state.
     */
    private void drawSettingsScreen(final Graphics graphics) {
        this.fillBackground(graphics, 0);
        Gfx.queueText((byte)4, "\u6e38\u620f\u8bbe\u7f6e", 89 + LevelMap.cameraX, 30 + LevelMap.cameraY, 17, 15790335, 1);
        Gfx.queueText((byte)4, "\u58f0\u97f3", 70 + LevelMap.cameraX, 90 + LevelMap.cameraY, 17, 16777215, 1);
        Gfx.queueText((byte)4, this.musicOn ? "\u5f00" : "\u5173", 110 + LevelMap.cameraX, 90 + LevelMap.cameraY, 17, 16777215, 1);
        Gfx.queueText((byte)4, "\u8fd4\u56de", 175 + LevelMap.cameraX, 203 + LevelMap.cameraY, 40, 15790335, 111);
    }

    /**
     * Per-frame dispatcher. The switch queues the current screen's drawing and flushDrawQueue
     * draws the queue. Only after that are the dialog box (state 10) and player name (state 15)
     * drawn directly, so they appear above every queued item.
     */
    protected void paint(final Graphics graphics) {
        ++GameScreen.tickCount;
        graphics.setFont(GameScreen.defaultFont);
        switch (GameScreen.currentState) {
        case -5:
        case -4:
        case -3: {
            this.drawIntroImage(graphics, GameScreen.currentState);
            break;
        }
        case -2: {
            this.drawMusicPrompt(graphics);
            break;
        }
        case -1: {
            this.drawLoadingScreen(graphics);
            break;
        }
        case 0: {
            this.drawStageSelect(graphics);
            break;
        }
        case 7: {
            this.drawStoryText(graphics);
            break;
        }
        case 8: {
            // States that translate by the negative camera position draw in map coordinates.
            // fillBackground fills at the camera position, so it still covers exactly the visible
            // 176×204 area.
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawLevelEntry(LevelMap.cameraX, LevelMap.cameraY);
            // The camera is asked to follow the marker of the selected map slot every frame, so
            // moving the selection pans the map.
            GameScene.camera.followTarget(GameScreen.stageButtonPositions[GameScreen.selectedStage][0], GameScreen.stageButtonPositions[GameScreen.selectedStage][1]);
            break;
        }
        case 9: {
            // The scene is painted without game.update while drawSummonAnimation closes over it;
            // after ten frames the animation switches to play state 11.
            GameScene.player.resetPose();
            this.game.paint(graphics, false);
            this.drawSummonAnimation(graphics);
            break;
        }
        case 10: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            GameScene.camera.drawHud(graphics);
            break;
        }
        case 11: {
            GameScreen.previousState = 11;
            this.game.update();
            this.game.paint(graphics, true);
            break;
        }
        case 14: {
            // The game keeps running while updateCountdown counts 20 frames and then starts the
            // wipe in state 12.
            this.game.update();
            this.game.paint(graphics, true);
            this.updateCountdown();
            break;
        }
        case 17: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.fillBackground(graphics, 0);
            this.drawSettingsScreen(graphics);
            break;
        }
        case 6: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawLoadingProgress(graphics);
            break;
        }
        case 13: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.fillBackground(graphics, 0);
            this.drawContinuePrompt(graphics);
            break;
        }
        case 2: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.fillBackground(graphics, 0);
            this.drawHelpScreen(graphics);
            break;
        }
        case 5: {
            this.fillBackground(graphics, 0);
            this.drawCreditsScreen(graphics);
            break;
        }
        case 3: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.fillBackground(graphics, 0);
            this.drawAboutScreen(graphics, LevelMap.cameraX, LevelMap.cameraY);
            break;
        }
        case 12: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            // State 12 is the grid wipe, which also decides the screen that follows it.
            this.updateBattle(graphics);
            break;
        }
        case 15: {
            this.drawWorldMap(graphics);
            break;
        }
        case 16: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawMainMenu(graphics, LevelMap.cameraX, LevelMap.cameraY + 30);
            break;
        }
        case 21: {
            graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.fillBackground(graphics, 0);
            Gfx.queueText((byte)4, "\u6682   \u505c", LevelMap.cameraX + 88, LevelMap.cameraY + 102 - 10, 17, 16777215, 1);
            Gfx.queueText((byte)4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", LevelMap.cameraX + 88, LevelMap.cameraY + 102 + 20, 17, 16777215, 1);
            break;
        }
        }
        // Must run after the switch and before the direct draws below, which is what puts the
        // dialog box and player name above the queue.
        this.flushDrawQueue(graphics);
        if (GameScreen.currentState == 10) {
            this.drawDialogBox(graphics, LevelMap.cameraX, LevelMap.cameraY);
        }
        if (GameScreen.currentState == 15) {
            this.drawPlayerName(graphics, LevelMap.cameraX + 30, LevelMap.cameraY + 150);
        }
    }

    /**
     * Entries are drawn in ascending depth. queueSize is cleared afterwards, so every screen must
     * queue its items again on each paint.
     */
    private void flushDrawQueue(final Graphics graphics) {
        this.sortDrawQueue();
        for (int i = 0; i < Gfx.queueSize; ++i) {
            Gfx.drawQueued(graphics, Gfx.queueOrder[i]);
        }
        Gfx.queueSize = 0;
    }

    // insertion sort of the queued draw entries by depth
    private void sortDrawQueue() {
        for (int n = 1; n < Gfx.queueSize; ++n) {
            // Only the index array queueOrder is reordered; the queued data and queueDepth stay
            // where they were added.
            final int n2 = Gfx.queueOrder[n];
            // The strict less-than keeps entries of equal depth in the order they were queued, so
            // a later call draws on top. Example: depths [5, 1, 5] with order [0, 1, 2] become
            // order [1, 0, 2].
            if (Gfx.queueDepth[n2] < Gfx.queueDepth[Gfx.queueOrder[n - 1]]) {
                int j = n - 1;
                do {
                    Gfx.queueOrder[j + 1] = Gfx.queueOrder[j];
                } while (--j >= 0 && Gfx.queueDepth[n2] < Gfx.queueDepth[Gfx.queueOrder[j]]);
                Gfx.queueOrder[j + 1] = n2;
            }
        }
    }
    
    /**
     * Key handling per state. Most branches change screens through setScreenState, which zeroes
     * frameCounter; several states use frameCounter itself as their cursor, so that reset also
     * resets their choice.
     */
    public void keyPressed(final int n) {
        switch (GameScreen.currentState) {
        case -5: {
            setScreenState((byte)(-3));
            break;
        }
        case -4: {
            setScreenState((byte)(-2));
            break;
        }
        case -3: {
            setScreenState((byte)(-4));
            break;
        }
        // Music prompt. -22 leaves music off, while -21, -20 or '5' turns it on; both go to
        // loading bar state -1, and all other keys are ignored.
        case -2: {
            switch (n) {
            case -22: {
                this.musicOn = false;
                setScreenState((byte)(-1));
                break;
            }
            case -21:
            case -20:
            case 53: {
                this.musicOn = true;
                setScreenState((byte)(-1));
                break;
            }
            }
            break;
        }
        // Every key reaches the player first; -21 then also opens the in-game menu (state 16), and
        // -22 opens the state-15 screen.
        case 11: {
            GameScene.player.onKeyPressed(n);
            switch (n) {
            case -21: {
                setScreenState((byte)16);
                break;
            }
            case -22: {
                setScreenState((byte)15);
                break;
            }
            }
            break;
        }
        // Title menu with six entries. Moving past either end wraps, so down from index 5 goes to
        // 0 and up from 0 goes to 5.
        case 0: {
            switch (n) {
            case -5:
            case 54: {
                if (GameScreen.selectedIndex < 5) {
                    ++GameScreen.selectedIndex;
                    break;
                }
                GameScreen.selectedIndex = 0;
                break;
            }
            case -2:
            case 52: {
                if (GameScreen.selectedIndex > 0) {
                    --GameScreen.selectedIndex;
                    break;
                }
                GameScreen.selectedIndex = 5;
                break;
            }
            case -21:
            case -20:
            case 53: {
                switch (GameScreen.selectedIndex) {
                // resetGameData runs after the state change but before the next paint, so the
                // story screen and the map that follows start from fresh progress.
                case 0: {
                    setScreenState((byte)7);
                    if (this.musicOn) {
                        MusicPlayer.play(4);
                        this.musicMode = 4;
                    }
                    this.resetGameData();
                    break;
                }
                // Resetting first leaves the arrays loadGameData reads into at their saved sizes,
                // and leaves a fresh game if no save exists. loadGameData then chooses the next
                // state itself.
                case 1: {
                    this.resetGameData();
                    this.loadGameData();
                    break;
                }
                case 2: {
                    setScreenState((byte)2);
                    break;
                }
                case 3: {
                    setScreenState((byte)3);
                    break;
                }
                case 4: {
                    setScreenState((byte)17);
                    break;
                }
                // Credits screen 5 quits the application after about 30 frames, so music is
                // stopped now.
                case 5: {
                    setScreenState((byte)5);
                    MusicPlayer.stop();
                    break;
                }
                }
                break;
            }
            }
            break;
        }
        // Help screen, where frameCounter is the page index. Left/right keys move it within
        // 0..helpPageCount − 1, and -22 returns to the screen that opened help.
        case 2: {
            switch (n) {
            case -22: {
                GameScreen.frameCounter = 0;
                setScreenState(GameScreen.previousState);
                break;
            }
            case -5:
            case 54: {
                if (GameScreen.frameCounter < this.helpPageCount - 1) {
                    ++GameScreen.frameCounter;
                    break;
                }
                break;
            }
            case -2:
            case 52: {
                if (GameScreen.frameCounter > 0) {
                    --GameScreen.frameCounter;
                    break;
                }
                break;
            }
            }
            break;
        }
        case 17: {
            switch (n) {
            case -22: {
                setScreenState(GameScreen.previousState);
                break;
            }
            case -21:
            case -20:
            case 53: {
                // Turning music on plays track 0 when settings were opened from the title screen
                // (previousState 0, which drawStageSelect sets on every paint). From anywhere else
                // it plays the current stage's track.
                this.musicOn = !this.musicOn;
                if (this.musicOn) {
                    if (GameScreen.previousState == 0) {
                        this.musicMode = 0;
                        MusicPlayer.play(0);
                        break;
                    }
                    this.playStageMusic();
                    break;
                }
                else {
                    MusicPlayer.stop();
                    break;
                }
            }
            }
            break;
        }
        // Cursor grid: steps of 31 px across and 30 px down, kept within x 35..128 and y 10..100,
        // which gives four columns and four rows. -22 returns to play and puts the cursor back on
        // its first cell.
        case 15: {
            switch (n) {
            case -22: {
                setScreenState((byte)11);
                Gfx.cursorX = 35;
                Gfx.cursorY = 10;
                break;
            }
            case -1:
            case 50: {
                if (Gfx.cursorY > 10) {
                    Gfx.cursorY -= 30;
                    break;
                }
                break;
            }
            case -5:
            case 54: {
                if (Gfx.cursorX < 128) {
                    Gfx.cursorX += 31;
                    break;
                }
                break;
            }
            case -2:
            case 52: {
                if (Gfx.cursorX > 35) {
                    Gfx.cursorX -= 31;
                    break;
                }
                break;
            }
            case -6:
            case 56: {
                if (Gfx.cursorY < 100) {
                    Gfx.cursorY += 30;
                    break;
                }
                break;
            }
            }
            break;
        }
        // Rows follow menuOrder. Row 0 resumes play (11), row 1 clears the Gfx cache and returns
        // to the title (0), and rows 2–5 open help, about, settings and credits. selectedIndex is
        // reset to 0 afterwards, so the next menu opens on row 0.
        case 16: {
            switch (n) {
            case -6:
            case 56: {
                if (GameScreen.selectedIndex < this.menuOrder.length - 1) {
                    ++GameScreen.selectedIndex;
                    break;
                }
                GameScreen.selectedIndex = 0;
                break;
            }
            case -1:
            case 50: {
                if (GameScreen.selectedIndex > 0) {
                    --GameScreen.selectedIndex;
                    break;
                }
                GameScreen.selectedIndex = this.menuOrder.length - 1;
                break;
            }
            case -21:
            case -20:
            case 53: {
                switch (GameScreen.selectedIndex) {
                case 0: {
                    setScreenState((byte)11);
                    break;
                }
                case 2: {
                    setScreenState((byte)2);
                    break;
                }
                case 4: {
                    setScreenState((byte)17);
                    break;
                }
                case 3: {
                    setScreenState((byte)3);
                    break;
                }
                case 5: {
                    setScreenState((byte)5);
                    MusicPlayer.stop();
                    break;
                }
                case 1: {
                    Gfx.clearCache();
                    setScreenState((byte)0);
                    if (this.musicOn) {
                        MusicPlayer.play(0);
                        this.musicMode = 0;
                        break;
                    }
                    break;
                }
                }
                GameScreen.selectedIndex = 0;
                break;
            }
            }
            break;
        }
        // Fire key, which drawStoryText also sends when its scroll ends. After the ending text it
        // clears drops and triggers and returns to the title; after the opening text it clears the
        // same data and opens the stage map with track 3.
        case 7: {
            switch (n) {
            case -21:
            case -20:
            case 53: {
                if (this.endingShown) {
                    Gfx.clearCache();
                    GameScene.drops = new Vector();
                    GameScene.triggered = new byte[14];
                    if (this.musicOn) {
                        MusicPlayer.play(0);
                        this.musicMode = 0;
                    }
                    setScreenState((byte)0);
                    break;
                }
                GameScene.triggered = new byte[14];
                GameScene.drops = new Vector();
                Gfx.clearCache();
                setScreenState((byte)8);
                if (this.musicOn) {
                    MusicPlayer.play(3);
                    this.musicMode = 3;
                    break;
                }
                break;
            }
            }
            break;
        }
        // Left/right step through all twelve slots in order, crossing row boundaries. Up/down move
        // by 3 only when the result stays within 0..11: up needs an index above 2, down an index
        // below 9.
        case 8: {
            switch (n) {
            case -2:
            case 52: {
                if (GameScreen.selectedStage > 0) {
                    --GameScreen.selectedStage;
                    break;
                }
                break;
            }
            case -5:
            case 54: {
                if (GameScreen.selectedStage < GameScreen.stageButtonPositions.length - 1) {
                    ++GameScreen.selectedStage;
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (GameScreen.selectedStage > 2) {
                    GameScreen.selectedStage -= 3;
                    break;
                }
                break;
            }
            case -6:
            case 56: {
                if (GameScreen.selectedStage < GameScreen.stageButtonPositions.length - 3) {
                    GameScreen.selectedStage += 3;
                    break;
                }
                break;
            }
            case -21:
            case -20:
            case 48:
            case 53: {
                // Locked slots ignore the key. Example: in a new game only slot 3 is open;
                // stageMusic maps it to stage 0, it is not cleared, so onMenuSelected(0) calls
                // startLevel(0).
                if (this.stageUnlocked[GameScreen.selectedStage] != 1) {
                    break;
                }
                this.selectionMade = true;
                GameScene.stage = this.stageMusic[GameScreen.selectedStage];
                if (this.stageCleared[GameScreen.selectedStage] == 0) {
                    this.onMenuSelected(GameScene.stage);
                    break;
                }
                // A cleared slot goes straight to load screen 6 with the stage just stored in
                // GameScene.stage, without onMenuSelected.
                setScreenState((byte)6);
                break;
            }
            }
            break;
        }
        // Continue prompt, entered from the wipe when health is 0 or less. Either direction flips
        // frameCounter between 0 and 1, wrapping at both ends.
        case 13: {
            switch (n) {
            case -6:
            case 56: {
                if (GameScreen.frameCounter < 1) {
                    ++GameScreen.frameCounter;
                    break;
                }
                GameScreen.frameCounter = 0;
                break;
            }
            case -1:
            case 50: {
                if (GameScreen.frameCounter > 0) {
                    --GameScreen.frameCounter;
                    break;
                }
                GameScreen.frameCounter = 1;
                break;
            }
            case -21:
            case -20:
            case 53: {
                Gfx.clearCache();
                switch (GameScreen.frameCounter) {
                // Continue: the camera snaps back to the selected slot and state 6 runs the load
                // steps again, with GameScene.stage left as it was.
                case 0: {
                    GameScene.camera.snapCamera(GameScreen.stageButtonPositions[GameScreen.selectedStage][0], GameScreen.stageButtonPositions[GameScreen.selectedStage][1]);
                    Gfx.clearCache();
                    setScreenState((byte)6);
                    if (this.musicOn) {
                        MusicPlayer.play(3);
                        this.musicMode = 3;
                        break;
                    }
                    break;
                }
                // Give up: per-run data and progress are reset and the game returns to the title
                // with track 0.
                case 1: {
                    GameScene.drops = new Vector();
                    GameScene.triggered = new byte[14];
                    this.resetGameData();
                    setScreenState((byte)0);
                    if (this.musicOn) {
                        MusicPlayer.play(0);
                        this.musicMode = 0;
                        break;
                    }
                    break;
                }
                }
                // Cleared after either choice so the next prompt starts on the first option.
                GameScreen.frameCounter = 0;
            }
            }
            break;
        }
        // -20 or '5' starts a one-line scroll in drawDialogBox; presses during a running scroll
        // are ignored until textAdvancing drops back to false.
        case 10: {
            switch (n) {
            case -20:
            case 53: {
                if (!this.textAdvancing) {
                    this.textAdvancing = true;
                    GameScreen.frameCounter = 0;
                    break;
                }
                break;
            }
            }
            break;
        }
        case 3: {
            switch (n) {
            case -22: {
                setScreenState(GameScreen.previousState);
                break;
            }
            }
            break;
        }
        // Any key restores the state saved by hideNotify and replays musicMode. currentState is
        // assigned directly, so the resumed screen's frameCounter is kept.
        case 21: {
            if (this.musicOn) {
                MusicPlayer.play(this.musicMode);
            }
            GameScreen.currentState = this.pendingState;
            this.paused = false;
            break;
        }
        }
    }

    /**
     * Releases are forwarded only during play; every other state reacts to presses alone.
     */
    public void keyReleased(final int n) {
        if (GameScreen.currentState == 11) {
            GameScene.player.onKeyReleased(n);
        }
    }

    public static void emptyDrawHook(final int n, final int n2, final int n3, final int n4) {
    }

    /**
     * Fills 176×204 at the camera position; callers that have translated the Graphics by the
     * negative camera position get the whole visible screen.
     */
    public void fillBackground(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(LevelMap.cameraX, LevelMap.cameraY, 176, 204);
    }

    /**
     * Every call zeroes frameCounter, so each screen's counter starts at 0. previousState becomes
     * the screen being left, which is where help, about and settings return.
     */
    public static void setScreenState(final byte currentState) {
        GameScreen.frameCounter = 0;
        GameScreen.previousState = GameScreen.currentState;
        if (GameScreen.currentState == 8) {
        }
        GameScreen.currentState = currentState;
    }

    /**
     * Maps a GameScene.stage value to a startLevel index. 23, 24 and 25 become levels 3, 8 and 11,
     * the other listed values pass through unchanged, and stages 1 and 6 also add item 3 or 1 to
     * GameScene.drops. Any other value, such as 3, 8 or 11, starts no level and only switches to
     * load screen 6.
     */
    public void onMenuSelected(final int n) {
        switch (n) {
        case 0: {
            this.game.startLevel(0);
            break;
        }
        case 1: {
            this.game.startLevel(1);
            GameScene.addSingleItem(3, GameScene.drops);
            break;
        }
        case 2: {
            this.game.startLevel(2);
            break;
        }
        case 4: {
            this.game.startLevel(n);
            break;
        }
        case 5: {
            this.game.startLevel(n);
            break;
        }
        case 6: {
            this.game.startLevel(n);
            GameScene.addSingleItem(1, GameScene.drops);
            break;
        }
        case 7: {
            this.game.startLevel(n);
            break;
        }
        case 9: {
            this.game.startLevel(n);
            break;
        }
        case 10: {
            this.game.startLevel(n);
            break;
        }
        case 23: {
            this.game.startLevel(3);
            break;
        }
        case 24: {
            this.game.startLevel(8);
            break;
        }
        case 25: {
            this.game.startLevel(11);
            break;
        }
        default: {
            setScreenState((byte)6);
            break;
        }
        }
    }

    /**
     * Music prompt (state -2): a question in the centre and two answers in the bottom corners;
     * keyPressed reads the answer.
     */
    public void drawMusicPrompt(final Graphics graphics) {
        this.fillBackground(graphics, 0);
        Gfx.queueText((byte)4, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 88, 102, 33, 16777215, 50);
        Gfx.queueText((byte)4, "\u662f", 10, 199, 33, 16777215, 50);
        Gfx.queueText((byte)4, "\u5426", 166, 199, 33, 16777215, 50);
    }

    /**
     * Startup loading bar (state -1). Its width, frameCounter × 176 / 10, grows 0, 17, 35 … 158
     * over ten paints. The tenth increment switches to the title and starts track 0 if music is
     * on.
     */
    public void drawLoadingScreen(final Graphics graphics) {
        this.fillBackground(graphics, 0);
        Gfx.queueText((byte)4, "\u52a0\u8f7d\u4e2d", 88, 92, 17, 16777215, 10);
        Gfx.queueRect((byte)1, 0, 112, GameScreen.frameCounter * 176 / 10, 2, true, 20, 16711680, 10);
        ++GameScreen.frameCounter;
        switch (GameScreen.frameCounter) {
        case 10: {
            setScreenState((byte)0);
            if (this.musicOn) {
                MusicPlayer.play(this.musicMode = 0);
                break;
            }
            break;
        }
        }
    }

    /**
     * Load screen (state 6). It calls game.loadStep with 0 through 10, one step per paint, and
     * shows the step number in the label. After step 10 it enters state 9, stopping the current
     * music and starting the stage's track.
     */
    private void drawLoadingProgress(final Graphics graphics) {
        this.fillBackground(graphics, 0);
        Gfx.queueText((byte)4, "\u52a0\u8f7d\u4e2d" + GameScreen.frameCounter, LevelMap.cameraX + 88, LevelMap.cameraY + 102 - 10, 17, 16777215, 10);
        Gfx.queueRect((byte)1, LevelMap.cameraX + 0, LevelMap.cameraY + 102 + 10, GameScreen.frameCounter * 176 / 10, 2, true, 20, 16711680, 10);
        this.game.loadStep(GameScreen.frameCounter);
        if (++GameScreen.frameCounter >= 11) {
            setScreenState((byte)9);
            MusicPlayer.stop();
            this.playStageMusic();
        }
    }

    /**
     * Title screen (state 0). Each paint resets endingShown, previousState, the camera and
     * GameScene.stage to 0, then draws the scrolling strip and, through drawHeroIcon, the label
     * for selectedIndex.
     */
    public void drawStageSelect(final Graphics graphics) {
        this.endingShown = false;
        this.fillBackground(graphics, 0);
        GameScreen.previousState = 0;
        LevelMap.setCameraPosition(0, 0);
        GameScene.stage = 0;
        // Identity table, so the label row drawn is always selectedIndex itself, 0..5.
        final byte[] array = {0, 1, 2, 3, 4, 5};
        LevelMap.drawScrollingStrip(2, 204, 4, 10);
        this.drawHeroIcon(88, 204, array[GameScreen.selectedIndex], 10);
    }

    /**
     * State-15 screen: two frames from image 3 side by side, the cursor image at
     * Gfx.cursorX/cursorY, and the slot label from GameScene.
     */
    public void drawWorldMap(final Graphics graphics) {
        graphics.translate(-LevelMap.cameraX, -LevelMap.cameraY);
        this.fillBackground(graphics, 0);
        Gfx.queueImage(3, 8 + LevelMap.cameraX, 20 + LevelMap.cameraY, 20, (byte)0, 0);
        Gfx.queueImage(3, 88 + LevelMap.cameraX, 20 + LevelMap.cameraY, 20, (byte)1, 0);
        Gfx.queueImage(1, Gfx.cursorX + LevelMap.cameraX, Gfx.cursorY + LevelMap.cameraY, 20, (byte)0, 22);
        GameScene.drawSlotLabel(graphics);
    }

    /**
     * The first argument picks one of ten sprites and the next two give the position. 0–3 are the
     * four 20×20 quarters of image 30, 7–9 three regions of image 23, 6 the whole of image 42, and
     * 4 and 5 regions of images 51 and 48.
     */
    public void drawControlButton(final int flipFlags, final int n, final int flipFlags2) {
        final int[][] array = {{1, 1, 22, 22}, {24, 0, 24, 24}};
        final int[][] array2 = {{2, 1, 21, 18}, {25, 0, 23, 20}};
        final int[][] array3 = {{0, 0, 20, 20}, {20, 0, 20, 20}, {0, 20, 20, 20}, {20, 20, 20, 20}};
        final int[][] array4 = {{0, 0, 22, 18}, {22, 0, 17, 17}, {39, 0, 18, 22}};
        switch (flipFlags) {
        case 9: {
            Gfx.queueImageRegion(23, n, flipFlags2, array4[2], 36, (byte)0, 21);
            break;
        }
        case 8: {
            Gfx.queueImageRegion(23, n, flipFlags2, array4[1], 36, (byte)0, 21);
            break;
        }
        case 7: {
            Gfx.queueImageRegion(23, n, flipFlags2, array4[0], 36, (byte)0, 21);
            break;
        }
        case 6: {
            Gfx.queueImage(42, n, flipFlags2, 36, (byte)0, 21);
            break;
        }
        case 5: {
            if (GameScreen.currentState == 11) {
                // tickCount % 8 < 4 shows frame 0 for four ticks, then frame 1 for four. In state
                // 15 the first frame is held still, and in any other state these two buttons are
                // not drawn.
                Gfx.queueImageRegion(48, n, flipFlags2, (GameScreen.tickCount % 8 < 4) ? array2[0] : array2[1], 36, (byte)0, 21);
                break;
            }
            if (GameScreen.currentState == 15) {
                Gfx.queueImageRegion(48, n, flipFlags2, array2[0], 36, (byte)0, 21);
                break;
            }
            break;
        }
        case 4: {
            if (GameScreen.currentState == 11) {
                Gfx.queueImageRegion(51, n, flipFlags2, (GameScreen.tickCount % 8 < 4) ? array[0] : array[1], 36, (byte)0, 21);
                break;
            }
            if (GameScreen.currentState == 15) {
                Gfx.queueImageRegion(51, n, flipFlags2, array[0], 36, (byte)0, 21);
                break;
            }
            break;
        }
        case 3: {
            Gfx.queueImageRegion(30, n, flipFlags2, array3[3], 36, (byte)0, 21);
            break;
        }
        case 2: {
            Gfx.queueImageRegion(30, n, flipFlags2, array3[2], 36, (byte)0, 21);
            break;
        }
        case 1: {
            Gfx.queueImageRegion(30, n, flipFlags2, array3[1], 36, (byte)0, 21);
            break;
        }
        case 0: {
            Gfx.queueImageRegion(30, n, flipFlags2, array3[0], 36, (byte)0, 21);
            break;
        }
        }
    }

    private void drawPlayerSprite() {
        Gfx.queueImage(2, LevelMap.cameraX, LevelMap.cameraY, 20, (byte)0, 0);
    }

    /**
     * Draws image 28 with image 27 90 px above it, plus a 49×13 slice of image 32 taken from
     * source y = n3 × 13; index 2, for example, reads from y 26.
     */
    public void drawHeroIcon(final int n, final int n2, final int n3, final int n4) {
        Gfx.queueImage(28, n, n2, 33, (byte)0, n4);
        Gfx.queueImage(27, n, n2 - 90, 33, (byte)0, n4);
        Gfx.queueImagePart(32, n, n2 - 20, 0, n3 * 13, 49, 13, 33, (byte)0, n4);
    }

    /**
     * Closing-circle effect over the scene (state 9). Four black arcs start at 0, 90, 180 and 270
     * degrees, each (10 − frameCounter) × 9 degrees wide: 90 at frame 0 covers the full circle,
     * shrinking to 9 at frame 9.
     */
    private void drawSummonAnimation(final Graphics graphics) {
        if (GameScreen.frameCounter < 10) {
            for (int i = 0; i < 4; ++i) {
                Gfx.queueArc((byte)2, 88 + (LevelMap.cameraX - 150), 102 + (LevelMap.cameraY - 150), 300, 300, 90 * i, (10 - GameScreen.frameCounter) * 9, true, 20, 0, 3000);
            }
        }
        else {
            // setScreenState zeroes frameCounter and the increment below leaves it at 1, so play
            // state 11 starts with frameCounter 1.
            setScreenState((byte)11);
        }
        ++GameScreen.frameCounter;
    }

    /**
     * Scrolling story text (state 7): the ending text when endingShown is set, the opening text
     * otherwise. It is wrapped at 9 characters per line again on every paint.
     */
    public void drawStoryText(final Graphics graphics) {
        this.fillBackground(graphics, 0);
        graphics.setColor(16777215);
        String s;
        if (this.endingShown) {
            s = "\u5c31\u8fd9\u6837\uff0c\u6211\u4eec\u7684\u65c5\u7a0b\u7ed3\u675f\u4e86.......\u4e00\u8def\u4e0a\u6709\u6b22\u7b11\uff0c\u6709\u773c\u6cea\uff0c\u6709\u559c\u6709\u6012\uff0c\u4e00\u5207\u90fd\u6ca1\u6709\u6539\u53d8\u8fd9\u5c31\u662f \u6211\u7684\u6545\u4e8b\u8fd9\u4e00\u5207\uff0c\u90fd\u4ece\u6620\u51fa\u4f60\u5f71\u54cd\u7684\u9f99\u73e0\u5f00\u59cb........";
        }
        else {
            s = "\u5f88\u4e45\u4ee5\u524d,\u5728\u9065\u8fdc\u7684\u5929\u754c,\u5929\u795e\u4eec\u5229\u7528\u7279\u5236\u7684\u6750\u6599\u521b\u9020\u51fa\u6570\u4e2a\u795e\u5947\u7684\u9f99\u73e0,\u8fd9\u4e9b\u9f99\u73e0\u88ab\u67d0\u4e2a\u5929\u795e\u5e26\u5230\u4e86\u6211\u4eec\u73b0\u5728\u5c45\u4f4f\u7684\u5730\u7403,\u9f99\u73e0\u4ee5\u77f3\u5934\u72b6\u6563\u843d\u5728\u4e16\u754c\u5404\u5730,\u96c6\u9f50\u8fd9\u4e9b\u9f99\u73e0\u4f1a\u6709\u4e0d\u53ef\u601d\u8bae\u7684\u4e8b\u60c5\u53d1\u751f\u54e6.\u6ce8\u610f\u4f60\u811a\u4e0b!\u5b83\u53ef\u4e0d\u662f\u4e00\u822c\u7684\u77f3\u5934.";
        }
        final Vector wrapText = this.wrapText(s, 9);
        // Lines start at y 194 − frameCounter, 20 px apart, and rise 2 px per paint. Scrolling
        // continues while the block's bottom is still above y 0 + 10 − 194 + 184; for ten lines
        // that is frameCounter below 384, which takes 192 paints.
        if (184 - GameScreen.frameCounter + wrapText.size() * 20 > 0) {
            for (int i = 0; i < wrapText.size(); ++i) {
                graphics.drawString((String)wrapText.elementAt(i), 88, 194 - GameScreen.frameCounter + i * 20, 17);
            }
            GameScreen.frameCounter += 2;
        }
        else {
            // Fakes the fire key, so the state-7 branch of keyPressed chooses between the title
            // and the stage map.
            this.keyPressed(-21);
        }
        graphics.setColor(0);
        // Black bands over the top and bottom 30 px hide the lines as they enter and leave.
        graphics.fillRect(0, 0, 176, 30);
        graphics.fillRect(0, 174, 176, 30);
    }

    /**
     * Draws value as a row of digit glyphs from image b, left to right. Because the loop is a
     * do-while, 0 still draws a single "0". The ten-slot array holds every digit of a positive
     * int, which has at most 10.
     */
    public static void drawNumber(final byte b, int value, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = 19;
        final int n7 = n3;
        int n8 = 0;
        final int[] array = new int[10];
        // split the value into decimal digits, least significant first
        do {
            array[n8] = value % 10;
            value /= 10;
            ++n8;
        } while (value > 0);
        for (int i = 0; i < n8; ++i) {
            // Digits were stored least significant first, so index n8 − 1 − i draws the most
            // significant first. Example: 305 with n3 = 10 stores [5, 0, 3] and draws 3 at n
            // (source x 30), 0 at n + 10, and 5 at n + 20. Each glyph is n3 wide and 19 high.
            Gfx.queueImagePart(b, n + i * n7, n2, array[n8 - 1 - i] * n3, 0, n3, n6, n4, (byte)0, n5);
        }
    }

    /**
     * Draws playerName 15 px right of and 10 px below the given point, in white with anchor 20
     * (TOP|LEFT).
     */
    public void drawPlayerName(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(16777215);
        graphics.setFont(GameScreen.defaultFont);
        graphics.drawString(this.playerName, n + 15, n2 + 10, 20);
    }

    /**
     * Dialog box (state 10), drawn after the queue so it sits on top. The box image is anchored
     * bottom-left at the screen bottom, and the current string is wrapped at 10 characters per
     * line.
     */
    public void drawDialogBox(final Graphics graphics, final int n, final int n2) {
        graphics.drawImage(Gfx.getImage(47), n, n2 + 204, 36);
        // The arrow in the bottom-right corner switches between the source x 14 and source x 0
        // frames every two ticks.
        Gfx.drawImagePart(graphics, 12, n + 176 - 5, n2 + 204, (GameScreen.tickCount / 2 % 2 == 0) ? 14 : 0, 0, 14, 12, 40, 0);
        graphics.setColor(16777215);
        graphics.setFont(GameScreen.defaultFont);
        final Vector wrapText = this.wrapText(this.dialogText[GameScreen.dialogSet][GameScreen.dialogIndex], 10);
        final int size = wrapText.size();
        if (!this.textAdvancing) {
            // At rest the box shows lineIndex and lineIndex + 1; the bounds check skips the second
            // line when the string has only one line left.
            for (int i = GameScreen.lineIndex; i < GameScreen.lineIndex + 2; ++i) {
                if (i <= size - 1) {
                    graphics.drawString((String)wrapText.elementAt(i), n + 10, n2 + 204 - 46 + (i - GameScreen.lineIndex) * 20, 20);
                }
            }
            return;
        }
        // scroll the text up by one line while advancing
        graphics.setClip(n, n2 + 204 - 47, 176, 40);
        // During a scroll a third line is drawn as well, so the next line slides in, and
        // everything moves up 5 px per frame inside the 40 px clip.
        for (int j = GameScreen.lineIndex; j < GameScreen.lineIndex + 2 + 1; ++j) {
            if (j <= size - 1) {
                graphics.drawString((String)wrapText.elementAt(j), n + 10, n2 + 204 - 46 + (j - GameScreen.lineIndex) * 20 - GameScreen.frameCounter * 5, 20);
            }
        }
        if (GameScreen.dialogIndex >= this.dialogText[GameScreen.dialogSet].length - 1) {
            if (GameScreen.lineIndex + 1 > size - 1) {
                this.onDialogFinished();
                this.textAdvancing = false;
                return;
            }
        }
        else if (GameScreen.lineIndex + 1 >= size) {
            ++GameScreen.dialogIndex;
            GameScreen.lineIndex = 0;
            GameScreen.frameCounter = 0;
            this.textAdvancing = false;
            return;
        }
        // After 4 frames × 5 px = 20 px, one line height, lineIndex advances. Example: a
        // 25-character string wraps into 3 lines. Presses move lineIndex 0→1→2 with a scroll each,
        // and the next press moves to the next string or finishes the set.
        ++GameScreen.frameCounter;
        if (GameScreen.frameCounter >= 4) {
            this.textAdvancing = false;
            if (GameScreen.dialogIndex >= this.dialogText[GameScreen.dialogSet].length - 1) {
                if (GameScreen.lineIndex + 1 > size - 1) {
                    this.onDialogFinished();
                    this.textAdvancing = false;
                    GameScreen.frameCounter = 0;
                    return;
                }
                ++GameScreen.lineIndex;
            }
            else {
                if (GameScreen.lineIndex + 1 >= size) {
                    ++GameScreen.dialogIndex;
                    GameScreen.lineIndex = 0;
                    GameScreen.frameCounter = 0;
                    this.textAdvancing = false;
                    return;
                }
                ++GameScreen.lineIndex;
            }
            this.textAdvancing = false;
        }
    }

    // grows a grid of black squares over the screen, then switches to the next screen
    private void updateBattle(final Graphics graphics) {
        if (this.gridLengths[0] < this.gridLimit) {
            for (int i = 0; i < this.gridRows; ++i) {
                for (int j = 0; j < this.cellSize; ++j) {
                    // Squares are centred at 11 + j × 22 across and 11 + i × 22 down (plus the
                    // camera offset). The half-side is min(length, 11) and the side is min(2 ×
                    // length, 22), so a square stops growing once it fills its 22 px cell.
                    Gfx.queueRect((byte)1, LevelMap.cameraX + this.gridCellSize / 2 + j * this.gridCellSize - ((this.gridLengths[i] > this.gridCellSize / 2) ? (this.gridCellSize / 2) : this.gridLengths[i]), LevelMap.cameraY + this.gridCellSize / 2 + i * this.gridCellSize - ((this.gridLengths[i] > this.gridCellSize / 2) ? (this.gridCellSize / 2) : this.gridLengths[i]), (this.gridLengths[i] * 2 > this.gridCellSize) ? this.gridCellSize : (this.gridLengths[i] * 2), (this.gridLengths[i] * 2 > this.gridCellSize) ? this.gridCellSize : (this.gridLengths[i] * 2), true, 20, 0, 500);
                }
            }
        }
        else {
            // The counters are cleared so the next wipe starts from an open screen.
            for (int k = 0; k < this.gridRows; ++k) {
                this.gridLengths[k] = 0;
            }
            LevelMap.setCameraPosition(0, 0);
            // Health at 0 or below leads to the continue prompt 13. pendingSkill 17 shows the
            // ending text. -1 saves progress and returns to the stage map at the selected slot.
            // Any other value becomes the next GameScene.stage and is loaded through state 6.
            if (GameScene.player.health <= 0) {
                Gfx.clearCache();
                setScreenState((byte)13);
                if (this.musicOn) {
                    MusicPlayer.play(4);
                    this.musicMode = 4;
                }
            }
            else if (this.game.pendingSkill == 17) {
                setScreenState((byte)7);
                if (this.musicOn) {
                    MusicPlayer.play(4);
                    this.musicMode = 4;
                }
                this.endingShown = true;
            }
            else if (this.game.pendingSkill == -1) {
                this.saveGameData();
                Gfx.clearCache();
                setScreenState((byte)8);
                if (this.musicOn) {
                    MusicPlayer.play(3);
                    this.musicMode = 3;
                }
                GameScene.camera.snapCamera(GameScreen.stageButtonPositions[GameScreen.selectedStage][0], GameScreen.stageButtonPositions[GameScreen.selectedStage][1]);
            }
            else {
                setScreenState((byte)6);
                GameScene.stage = this.game.pendingSkill;
            }
        }
        ++GameScreen.frameCounter;
        // Runs on every frame, including the one that just cleared the rows, so the next wipe
        // begins with row 0 already at 1.
        ++this.gridLengths[0];
        // Each row after row 0 grows once the row above it has passed cellSpacing (1). Because the
        // loop runs top-down within one frame, row k ends one step behind row k − 1; after three
        // frames rows 0..2 hold 3, 2 and 1.
        for (int l = 0; l < this.gridLengths.length - 1; ++l) {
            if (this.gridLengths[l] > this.cellSpacing) {
                ++this.gridLengths[l + 1];
            }
        }
    }

    /**
     * Continue prompt (state 13): a question and two options at y 80 and 100. The cursor at y 80 +
     * 20 × frameCounter lines up with the option keyPressed will pick, and switches between two
     * 10×12 frames every tick.
     */
    public void drawContinuePrompt(final Graphics graphics) {
        Gfx.drawText(graphics, "\u662f\u5426\u7ee7\u7eed\u6e38\u620f", 88 + LevelMap.cameraX, 50 + LevelMap.cameraY, 17, 16777215);
        Gfx.drawText(graphics, "\u662f", 88 + LevelMap.cameraX, 80 + LevelMap.cameraY, 17, 16777215);
        Gfx.drawText(graphics, "\u5426", 88 + LevelMap.cameraX, 100 + LevelMap.cameraY, 17, 16777215);
        final byte[][] array = { {0, 0, 10, 12}, {10, 0, 10, 12} };
        Gfx.queueImageClip(35, 50 + LevelMap.cameraX, 80 + 20 * GameScreen.frameCounter + LevelMap.cameraY, array[GameScreen.tickCount % 2], 20, (byte)1, 10);
    }

    /**
     * State 14: a player in action state 0 or 1 is unlocked and put into state 1 each frame. On
     * the 20th frame the wipe (state 12) starts.
     */
    public void updateCountdown() {
        if (GameScene.player.actionState == 1 || GameScene.player.actionState == 0) {
            GameScene.player.actionLocked = false;
            GameScene.player.setActionState((byte)1);
        }
        if (++GameScreen.frameCounter == 20) {
            setScreenState((byte)12);
        }
    }

    /**
     * Sets 0–11 and 23 all switch to load screen 6; any other set leaves the state unchanged.
     * dialogPending is cleared in every case.
     */
    public void onDialogFinished() {
        switch (GameScreen.dialogSet) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 23: {
            setScreenState((byte)6);
            break;
        }
        case 2: {
            setScreenState((byte)6);
            break;
        }
        case 1: {
            setScreenState((byte)6);
            break;
        }
        case 0: {
            setScreenState((byte)6);
            break;
        }
        }
        GameScreen.dialogPending = false;
    }

    /**
     * Stage map (state 8): clears the player's stageCleared flag, draws the map and its frame, the
     * slot name (with a suffix when locked), the bobbing marker and the enter label.
     */
    public void drawLevelEntry(final int n, final int n2) {
        GameScene.player.stageCleared = false;
        Gfx.queueImage(31, 0, 32, 20, (byte)0, 5);
        Gfx.queueImage(11, n, n2, 20, (byte)0, 10);
        String s = this.stageNames[GameScreen.selectedStage];
        if (this.stageUnlocked[GameScreen.selectedStage] == 0) {
            s = this.stageNames[GameScreen.selectedStage] + "(\u672a\u5f00\u901a)";
        }
        Gfx.queueText((byte)4, s, n + 88, n2 + 5, 17, 16777215, 1000);
        // tickCount % 8 indexes these offsets, so the marker rises up to 5 px over a cycle of
        // eight paints and then drops back.
        final byte[] array = {0, 0, -1, -2, -3, -4, -5, -2};
        Gfx.queueImage(1, GameScreen.stageButtonPositions[GameScreen.selectedStage][0], GameScreen.stageButtonPositions[GameScreen.selectedStage][1] + array[GameScreen.tickCount % array.length], 36, (byte)0, 10);
        Gfx.queueText((byte)4, "\u8fdb\u5165", n + 2, n2 + 204 - 2, 36, 16777215, 1000);
    }

    /**
     * Cuts str into pieces of n characters, with the last piece shorter; an empty string gives an
     * empty Vector. The cut is by character count only. Example: 23 characters with n = 9 give
     * pieces of 9, 9 and 5.
     */
    public Vector wrapText(String str, final int n) {
        String substring = null;
        final Vector<String> vector = new Vector<String>();
        while (!str.equals("")) {
            substring = str;
            if (str.length() > n) {
                substring = str.substring(0, n);
                str = str.substring(n);
            }
            else {
                str = "";
            }
            vector.addElement(substring);
        }
        return vector;
    }

    /**
     * Does nothing while music is off. Stages 3, 8, 11, 23, 24 and 25 play track 2 and every other
     * stage plays track 1; the track is recorded in musicMode for resuming after pause.
     */
    public void playStageMusic() {
        if (!this.musicOn) {
            return;
        }
        switch (GameScene.stage) {
        case 3:
        case 8:
        case 11:
        case 23:
        case 24:
        case 25: {
            MusicPlayer.play(2);
            this.musicMode = 2;
            break;
        }
        default: {
            MusicPlayer.play(1);
            this.musicMode = 1;
            break;
        }
        }
    }
    
    /**
     * Restores the new-game state: only map slot 3 unlocked and selected, nothing cleared, 14
     * trigger flags cleared, empty drops, and the starting player stats.
     */
    public void resetGameData() {
        GameScreen.selectedStage = 3;
        this.stageUnlocked = new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.stageCleared = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameScene.triggered = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameScene.drops = new Vector();
        // -1 marks an empty item slot; loadGameData rebuilds drops only from slots holding 0 or
        // more.
        GameScene.itemSlots = new byte[][] {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
        GameScene.player.experience = 0;
        GameScene.player.maxHealth = 2500;
        GameScene.player.maxMana = 1000;
        GameScene.player.money = 100;
    }

    /**
     * Reads a short set count, then for each set an unsigned byte entry count, and for each entry
     * a flag byte followed by a short length and that many UTF-8 bytes of text.
     */
    public void loadDialogData() {
        final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/dat/dialog.dat"));
        // Both arrays are nulled before reading, so a failure on the first read leaves them null,
        // and a later failure leaves the rows after the failing one null.
        this.dialogFlags = null;
        this.dialogText = null;
        try {
            final short short1 = in.readShort();
            this.dialogFlags = new byte[short1][];
            this.dialogText = new String[short1][];
            for (int i = 0; i < short1; ++i) {
                final int count = Gfx.toUnsigned(in.readByte());
                this.dialogFlags[i] = new byte[count];
                this.dialogText[i] = new String[count];
                for (int j = 0; j < count; ++j) {
                    this.dialogFlags[i][j] = in.readByte();
                    final byte[] b = new byte[in.readShort()];
                    in.readFully(b);
                    this.dialogText[i][j] = new String(b, "UTF-8");
                }
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes 70 bytes in a fixed order: 4×4 item slots, 12 cleared flags, 12 unlock flags,
     * selectedStage as an int, 14 trigger flags, then maxHealth, maxMana and money as ints.
     * loadGameData must read exactly this order and these sizes.
     */
    public void saveGameData() {
        this.openRecordStore();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < GameScene.itemSlots.length; ++i) {
                dataOutputStream.write(GameScene.itemSlots[i]);
            }
            dataOutputStream.write(this.stageCleared);
            dataOutputStream.write(this.stageUnlocked);
            dataOutputStream.writeInt(GameScreen.selectedStage);
            dataOutputStream.write(GameScene.triggered);
            dataOutputStream.writeInt(GameScene.player.maxHealth);
            dataOutputStream.writeInt(GameScene.player.maxMana);
            dataOutputStream.writeInt(GameScene.player.money);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            // setRecord(1, …) throws when the store has no record 1 yet, and the catch then adds
            // the record; the first record added to a new store gets id 1.
            try {
                this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            catch (Exception ex) {
                this.recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex3) {}
            ex2.printStackTrace();
        }
    }

    /**
     * Opens the store named "kbz", creating it if missing. A failure is swallowed, leaving
     * recordStore as it was.
     */
    private void openRecordStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("kbz", true);
        }
        catch (Exception ex) {}
    }

    /**
     * Called from the title menu right after resetGameData. With no record it returns to state 0
     * and the fresh game stays in place; otherwise it restores progress and opens the stage map
     * with track 3.
     */
    public void loadGameData() {
        this.openRecordStore();
        try {
            if (this.recordStore.getNumRecords() < 1) {
                try {
                    this.recordStore.closeRecordStore();
                }
                catch (Exception ex) {}
                setScreenState((byte)0);
                return;
            }
            final ByteArrayInputStream in = new ByteArrayInputStream(this.recordStore.getRecord(1));
            final DataInputStream in2 = new DataInputStream(in);
            // Each read fills an array that already exists, so the array lengths set by
            // resetGameData must match the bytes saveGameData wrote.
            for (int i = 0; i < GameScene.itemSlots.length; ++i) {
                in2.read(GameScene.itemSlots[i]);
            }
            in2.read(this.stageCleared);
            in2.read(this.stageUnlocked);
            GameScreen.selectedStage = in2.readInt();
            in2.read(GameScene.triggered);
            GameScene.player.maxHealth = in2.readInt();
            GameScene.player.maxMana = in2.readInt();
            GameScene.player.money = in2.readInt();
            // drops is rebuilt from every item slot holding 0 or more, one addSingleItem call per
            // slot.
            for (int i = 0; i < GameScene.itemSlots.length; ++i) {
                for (int j = 0; j < GameScene.itemSlots[0].length; ++j) {
                    if (GameScene.itemSlots[i][j] >= 0) {
                        GameScene.addSingleItem(GameScene.itemSlots[i][j], GameScene.drops);
                    }
                }
            }
            in.close();
            in2.close();
            this.recordStore.closeRecordStore();
            Gfx.clearCache();
            setScreenState((byte)8);
            if (this.musicOn) {
                MusicPlayer.play(3);
                this.musicMode = 3;
            }
        }
        catch (Exception ex2) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex3) {}
            ex2.printStackTrace();
        }
    }

    /**
     * About screen (state 3): a title, the aboutLines 20 px apart from y 25, and the return label
     * in the bottom-right corner.
     */
    private void drawAboutScreen(final Graphics graphics, final int n, final int n2) {
        this.fillBackground(graphics, 0);
        graphics.setFont(GameScreen.defaultFont);
        Gfx.queueText((byte)4, "\u5173      \u4e8e", n + 88, n2 + 4, 17, 16777215, 1);
        graphics.setFont(GameScreen.defaultFont);
        for (int i = 0; i < GameScreen.aboutLines.length; ++i) {
            Gfx.queueText((byte)4, GameScreen.aboutLines[i], n + 88, n2 + 25 + 20 * i, 17, 16777215, 1);
        }
        Gfx.queueText((byte)4, "\u8fd4\u56de", 175 + LevelMap.cameraX, 203 + LevelMap.cameraY, 40, 15790335, 111);
    }

    /**
     * Help screen (state 2), where frameCounter is the page index.
     */
    private void drawHelpScreen(final Graphics graphics) {
        this.fillBackground(graphics, 0);
        final int n = 7;
        // (22 − 1) / 7 + 1 = 4 pages of 7, 7, 7 and 1 lines.
        this.helpPageCount = (GameScreen.helpLines.length - 1) / n + 1;
        if (GameScreen.frameCounter >= this.helpPageCount || GameScreen.frameCounter < 0) {
            // Brings an out-of-range page back into 0..pages − 1; with 4 pages, −1 becomes (−1 +
            // 4) % 4 = 3 and 4 becomes 0.
            GameScreen.frameCounter = (GameScreen.frameCounter + this.helpPageCount) % this.helpPageCount;
        }
        final int n2 = GameScreen.frameCounter * n;
        graphics.setFont(GameScreen.defaultFont);
        for (int i = 0; i < n && n2 + i < GameScreen.helpLines.length; ++i) {
            Gfx.queueText((byte)4, GameScreen.helpLines[n2 + i], LevelMap.cameraX + 88, 20 + i * 20 + LevelMap.cameraY, 17, 15790335, 111);
        }
        // "<<" appears everywhere except the first page and ">>" everywhere except the last,
        // matching the bounds keyPressed enforces.
        if (GameScreen.frameCounter != 0) {
            Gfx.queueText((byte)4, "<<", 87 + LevelMap.cameraX, 174 + LevelMap.cameraY, 24, 15790335, 111);
        }
        if (GameScreen.frameCounter != this.helpPageCount - 1) {
            Gfx.queueText((byte)4, ">>", 89 + LevelMap.cameraX, 174 + LevelMap.cameraY, 20, 15790335, 111);
        }
        Gfx.queueText((byte)4, "\u8fd4\u56de", 175 + LevelMap.cameraX, 203 + LevelMap.cameraY, 40, 15790335, 111);
    }
}
