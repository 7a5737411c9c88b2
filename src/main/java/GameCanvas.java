/*
 * Runs the game as a full-screen LCDUI canvas driven by a state machine on the static
 * currentState. Each paint call bumps frameTick and dispatches to one per-state routine, most of
 * which queue primitives in SpriteRenderer. flushDrawQueue then sorts that queue by depth and
 * draws it, and the dialog box and bag text are drawn directly on top afterwards. keyPressed
 * dispatches on the same state, and setState records the state being left and zeroes stepCounter,
 * which each state reuses as its frame counter, page index or cursor. Timed screens advance
 * themselves from paint, so their speed follows the frame rate. Map progress, player stats and
 * equip slots are written to and read back from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类 扩展Canvas类，负责各游戏状态的绘制与按键处理
 */
public final class GameCanvas extends Canvas {

	// 默认字体
	protected static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// 240 320
	public static final int screenWidth = 240;
	/**
	 * Layout coordinates throughout the class are fixed to this 240 by 320 size rather than read
	 * from the canvas at run time.
	 */
	public static final int screenHeight = 320;
	// arrow keys
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;

	/**
	 * These raw negative codes are compared directly with keyCode in keyPressed, with no
	 * getGameAction mapping, so they must match the device's own soft key and select codes.
	 */
	public static final int KEY_SOFT_LEFT = -21;
	public static final int KEY_SOFT_RIGHT = -22;
	public static final int KEY_SELECT = -5;

	// 0 - 9
	public static final byte KEY_DIGIT_0 = '0';
	/**
	 * Each digit constant is the character code of its digit, 48 to 57, which is also the MIDP key
	 * code for that keypad key; they widen to int in keyPressed's case labels.
	 */
	public static final byte KEY_DIGIT_1 = '1';
	public static final byte KEY_DIGIT_2 = '2';
	public static final byte KEY_DIGIT_3 = '3';
	public static final byte KEY_DIGIT_4 = '4';
	public static final byte KEY_DIGIT_5 = '5';
	public static final byte KEY_DIGIT_6 = '6';
	public static final byte KEY_DIGIT_7 = '7';
	public static final byte KEY_DIGIT_8 = '8';
	public static final byte KEY_DIGIT_9 = '9';
	// * #
	public static final byte KEY_STAR = '*';
	public static final byte KEY_POUND = '#';

	// 游戏状态常量
	protected static final byte STATE_TITLE_FLASH_A = -5;// 闪烁页面A
	protected static final byte STATE_TITLE_FLASH_B = -4;// 闪烁页面B
	protected static final byte STATE_TITLE_FLASH_C = -3;// 闪烁页面C
	protected static final byte STATE_MUSIC_PROMPT = -2;// 音乐提示
	protected static final byte STATE_LOADING = -1;// 加载状态
	protected static final byte STATE_MAIN_MENU = 0;// 主菜单
	protected static final byte STATE_MAP_SELECT = 1;
	protected static final byte STATE_HELP = 2;// 游戏说明
	protected static final byte STATE_ABOUT = 3;// 关于
	protected static final byte STATE_CREDITS_PAGE = 4;
	protected static final byte STATE_EXIT_THANKS = 5;// 退出前感谢画面
	protected static final byte STATE_STAGE_LOADING = 6;// 关卡加载
	protected static final byte STATE_STORY_TEXT = 7;// 开场/结局滚动文字
	protected static final byte STATE_STAGE_SELECT = 8;// 选择关卡
	protected static final byte STATE_IRIS_OPEN = 9;// 进入关卡动画
	protected static final byte STATE_DIALOG_BOX = 10;// 打开对话框
	protected static final byte STATE_PLAYING = 11;// 游戏进行中
	protected static final byte STATE_WIPE = 12;// 转场
	protected static final byte STATE_CONTINUE_PROMPT = 13;// 是否继续游戏
	protected static final byte STATE_VICTORY = 14;// 胜利
	protected static final byte STATE_BAG = 15;// 查看包裹
	protected static final byte STATE_PAUSE_MENU = 16;// 中途菜单
	protected static final byte STATE_SETTINGS = 17;// 声音切换
	/**
	 * This state is set directly by hideNotify rather than through setState, and keyPressed leaves
	 * it by restoring resumeState.
	 */
	protected static final byte STATE_PAUSED = 21;// 暂停
	// 当前游戏状态
	static byte currentState = STATE_TITLE_FLASH_A;
	// 上个游戏状态
	static byte previousState = STATE_TITLE_FLASH_A;
	// 步长计数变量
	static int stepCounter = 0;
	// 目录光标位置变量
	static int menuCursor = 0;
	// 帧计数变量
	public static int frameTick = 0;
	// 声音开关符号
	boolean soundOn;
	static MidiPlayer musicPlayer = new MidiPlayer();
	// 当前播放的音乐编号
	int currentTrack = 0;
	// cached instance
	static GameCanvas instance;
	/**
	 * Created in the constructor; paint calls its update and render during play and victory,
	 * loadStep during stage loading, and openChapter from enterStage.
	 */
	GameMain game;

	boolean dialogPending = false;
	// 保存返回的状态值
	byte resumeState;
	// 当前是否为暂停状态
	boolean paused;

	// 暂停菜单项
	String[] menuItems = { "返回游戏", "返回菜单", "帮助", "关于", "设置", "退出" };
	int itemCursor = 0;
	// 选择关卡后置位
	boolean stageChosen;
	// 滚动文字是否为结局
	boolean showingEnding;
	// 对话框正在翻行
	boolean dialogScrolling;
	// 对话时行数记录
	static int dialogLine;
	// 对话时章节
	static byte chapterIndex;
	// 对话时段
	static byte dialogSegment;
	static final int MAX_LEVEL = 2;
	static final int MAX_DIALOG_LINES = 10;
	static final byte STATE_RESET = 1;

	/**
	 * Row c gives, for each segment of dialog chapter c, the portrait index passed to
	 * drawPortrait, where 0 draws no portrait and 1 to 5 select frames. drawDialogBox indexes this
	 * with the same chapterIndex and dialogSegment as dialogLines, so each row needs at least as
	 * many entries as the matching text row.
	 */
	byte[][] dialogFaces = {// 对话包含的人物头像
			{ 0, 0, 0, 3, 0, 3, 3, 2, 3, 2, 3, 2, 0, 3, 1, 0 },
			{ 0, 2, 3, 2, 1, 3, 2, 0, 2, 0, 2, 0, 2, 2, 0 }, { 0, 3, 0, 3 },
			{ 3, 0 }, { 0, 3 }, { 0, 2, 3, 1, 3, 0 },
			{ 4, 3, 4, 4, 0 }, { 1 }, { 3, 0 }, { 0, 0, 3, 0 }, { 3 },
			{ 5, 3, 5, 5, 0, 5, 3, 0, 5, 0, 1, 5, 1, 0 } };
	/**
	 * Twelve chapters, indexed 0 to 11 by chapterIndex and then by dialogSegment; drawDialogBox
	 * cuts each entry into 10-character lines with splitText and lets the player scroll through
	 * them. loadDialogs can replace this table and dialogFaces with data read from a resource.
	 */
	String[][] dialogLines = {
			// 对话包含的文字
			{ "\u53ee\u2026\u2026\u53ee\u94c3\u94c3\u2026\u2026",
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
					"\u4e3a\u4e86\u89e3\u51b3\u6751\u5b50\u91cc\u7684\u9ebb\u70e6\uff0c\u5e03\u739b\u4e0e\u609f\u7a7a\u8e0f\u4e0a\u4e86\u53bb\u6d77\u9f9f\u5c9b\u7684\u8def\u9014\u2026\u2026\u2026\u2026" },
			{ "\u609f\u7a7a\u8dd1\u5230\u9f9f\u4ed9\u4eba\u9762\u524d",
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
					"\u5f97\u5230\u56db\u661f\u9f99\u73e0" },
			{ "\u4e4c\u9f99\uff1a\u5f97\u7ed9\u4f60\u70b9\u5389\u5bb3\u770b\u770b\u3002",
					"\u5e03\u739b\uff1a\u6211\u9876\u4f60\u4e2a\u80ba\uff0c\u9ad8\u79d1\u6280\u5566\uff0c\u8fd8\u641e\u65e0\u4eba\u9a7e\u9a76\u3002",
					"\u4e4c\u9f99\uff1a\u5927\u54e5\u9976\u547d\uff0c\u5c0f\u7684\u6709\u773c\u4e0d\u8bc6\u6cf0\u5c71\uff0c\u6211\u613f\u610f\u8ddf\u968f\u4f60\u3002",
					"\u5e03\u739b\uff1a\u6536\u4e2a\u968f\u4ece\u4e5f\u4e0d\u9519\uff0c\u8ddf\u7740\u62ce\u62ce\u5305\uff0c\u6253\u626b\u623f\u95f4\uff0c\u505a\u505a\u996d\u3002" },
			{ "\u5e03\u739b\uff1a\u4ec0\u4e48\u9b3c\u5730\u65b9\uff0c\u4e3a\u4e86\u8fd9\u4e16\u754c\u6211\u53ef\u4ed8\u51fa\u4e86\u5168\u90e8\u7684\u9752\u6625\u3002",
					"\u9b54\u738b\uff1a\u5c45\u7136\u80fd\u6253\u5230\u8fd9\u91cc\uff0c\u770b\u6765\u6211\u4e0d\u51fa\u573a\u662f\u4e0d\u884c\u7684\u4e86\uff01" },
			{ "\u4e4c\u9f99\uff1a\u54c7,\u8fd9\u91cc\u771f\u70ed\u95f9.\u6211\u60f3\u5403\u9999\u80a0\u3002",
					"\u5e03\u739b\uff1aK\u4f60!\u7ed9\u6211\u7ee7\u7eed\u8d76\u8def!" },
			{ "\u624b\u673a\uff1a\u4e3b\u4eba\uff0c\u6765\u7535\u8bdd\u4e86",
					"\u9f9f\u4ed9\u4eba\uff1a\u672c\u4e16\u7eaa\u6700\u5927\u7684\u53d1\u660e\u2014\u2014\u9f99\u73e0\u96f7\u8fbe\u88ab\u6211\u7814\u53d1\u51fa\u6765\uff0c\u5df2\u7ecf\u8ba9\u6211\u7684\u4e0d\u6b7b\u9e1f\u4e8c\u53f7\u7a7a\u6295\u8fc7\u53bb\uff0c\u4f60\u4eec\u5728OOXX\u70b9\u63a5\u624b\u3002",
					"\u5e03\u739b\uff1a\u77e5\u9053\u4e86\uff01", "\u609f\u7a7a\uff1a\u4ec0\u4e48\u53ebOOXX\u70b9\u3002",
					"\u5e03\u739b\uff1a\u54e6\uff0c\u5fd8\u95ee\u4e86\uff0c\u5e94\u8be5\u5c31\u5728\u8fd9\u9644\u8fd1\uff01",
					"\u5173\u5361\u672b\u5f97\u5230\u9f99\u73e0\u96f7\u8fbe\u3002" },
			{ "\u732b\u4ed9\u4eba\uff1a\u5df2\u7ecf\u5f88\u4e45\u6ca1\u6709\u4eba\u6765\u8fd9\u91cc\uff01",
					"\u5e03\u739b\uff1a\u8001\u5934\uff0c\u4ea4\u51fa\u9f99\u73e0\uff0c\u9976\u4f60\u4e0d\u6b7b\uff01",
					"\u732b\u4ed9\u4eba\uff1a\u6211\u5f88\u8001\u5417\uff01",
					"\u732b\u4ed9\u4eba\uff1a\u6211\u662f\u8fd9\u5ea7\u5854\u7684\u4e3b\u4eba\uff0c\u4f5c\u4e3a\u80fd\u5230\u8fd9\u91cc\u6765\u7684\u5ba2\u4eba\uff0c\u6211\u6709\u6743\u5b9e\u73b0\u4ed6\u7684\u4e00\u4e2a\u8981\u6c42\u3002\u8fd9\u662f\u4f60\u4eec\u8981\u7684\u9f99\u73e0\u3002",
					"\u5f97\u5230\u4e8c\u661f\u9f99\u73e0" },
			{ "\u609f\u7a7a\uff1a\u96f7\u8fbe\u653e\u5927\u4e00\u70b9\uff0c\u54c8\uff0c\u5f88\u8fd1\u4e86\uff0c\u5c31\u8fd9\uff01" },
			{ "\u5e03\u739b\uff1a\u8fd9\u4e48\u5927\u7684\u673a\u5668\u4eba\uff0c\u6b7b\u5b9a\u4e86\uff0c\u609f\u7a7a\u6211\u4eec\u8fd8\u662f\u8d76\u5feb\u8dd1\uff01",
					"\u62c9\u592b\u6bd4\uff1a\u4f60\u5f53\u8fd9\u91cc\u7684\u516c\u5171\u5395\u6240\u5417\uff0c\u60f3\u6765\u5c31\u6765\u60f3\u8d70\u5c31\u8d70\u3002\u4ea4\u51fa\u4f60\u4eec\u624b\u4e0a\u7684\u9f99\u73e0\uff01" },
			{ "\u53cc\u5934\u4eba\uff08\u53f3\uff09\uff1a\u6253 \u6253 \u6253 \u6253 \u6253 \u6253\u52ab\uff01 \u8981\u4e3b\u52a8\uff01IC IP IQ\u5361\u901a\u901a\u544a\u8bc9\u6211\u5bc6\u7801\uff01",
					"\u53cc\u5934\u4eba\uff08\u5de6\uff09\uff1a\u8001\u5927\uff0c\u7b49\u7b49\u6211\u5148\u53bb\u52ab\u4e2a\u8272\u3002",
					"\u5e03\u739b\uff1a\u6211\u6700\u8ba8\u538c\u4f60\u4eec\u8fd9\u6837\u80e1\u4e71\u62a2\u94b1\u7684\uff0c\u4e00\u70b9\u6280\u672f\u542b\u91cf\u90fd\u6ca1\u6709\uff01",
					"\u53cc\u5934\u4eba\uff08\u53f3\uff09\uff1a\u4e25\u8083\u70b9\uff0c\u4e25\u8083\u70b9\uff0c\u4e0d\u8bb8\u7b11\uff0c\u6211\u4eec\u8fd9\u513f\u6253\u52ab\u5462\uff01" },
			{ "\u5e03\u739b\uff1a\u597d\u5927\u7684\u6d1e\u7a9f\uff0c\u8bf4\u4e0d\u5b9a\u6709\u8d22\u5b9d\u3002\u609f\u7a7a\u6211\u4eec\u5f00\u59cb\u5bfb\u627e\u5427" },
			{ "\u795e\u9f99\u51fa\u73b0",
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
					"\u7ecf\u8fc7\u5343\u8f9b\u4e07\u82e6\uff0c\u609f\u7a7a\u7b49\u4eba\u7ec8\u4e8e\u6765\u5230\u6700\u7ec8\u76ee\u7684\u5730\uff0c\u5728\u8fd9\u4ed6\u4eec\u5c06\u8981\u9762\u5bf9\u84dd\u519b\u6700\u540e\u7684\u653b\u51fb\u3002" } };
	// 包裹中显示的说明文字
	String bagInfo = null;
	static boolean fromStart;
	byte wipeStyle;
	// 转场方块的列数
	byte wipeColumns = 8;
	// 相邻两行方块开始变大的间隔
	byte wipeDelay = 1;
	byte wipeStep = 3;
	// 转场方块的边长
	int wipeCell = screenWidth / wipeColumns;
	// 转场方块的行数
	int wipeRows = screenHeight / wipeCell + 1;
	// 每行方块当前的大小
	int[] wipeSizes = new int[wipeRows];
	// 转场持续帧数
	int wipeDuration = wipeRows * wipeDelay + wipeCell / 2 + 2;
	/**
	 * endDialog clears this flag once the last line of a chapter has been passed.
	 */
	static boolean dialogActive;
	// 地图名称
	final String[] mapNames = { "\u9b54\u5c9b", "\u8d4c\u6751", "\u84dd\u519b\u57fa\u5730",
			"\u9f9f\u4ed9\u5c9b", "\u5b88\u62a4\u4e1b\u6797", "\u6d77\u5e95\u6d1e\u7a9f", "\u6d77\u9f9f\u6751",
			"\u5723\u5730", "\u72fc\u91ce\u6c99\u6f20", "\u732a\u8001\u5e84", "\u57fa\u5730\u524d\u54e8",
			"\u731b\u864e\u57fa\u5730" };
	// 地图是否已开通
	byte[] mapUnlocked = { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
	// 每个地图对应的关卡编号
	final byte[] stageIds = { 23, 4, 25, 0, 5, 10, 1, 6, 9, 2, 7, 24 };
	/**
	 * Per-map flag kept in the same order as mapNames. While it is 0, choosing the map goes
	 * through enterStage and opens the map's dialog chapter; otherwise selection goes straight to
	 * stage loading. It is written to and read from the save record.
	 */
	byte[] mapVisited = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// 地图上各地点标记的坐标
	static final short[][] markerPositions = { { 31, 58 }, { 122, 59 }, { 215, 58 }, { 46, 176 },
			{ 123, 141 }, { 193, 142 }, { 53, 225 }, { 95, 207 }, { 160, 207 }, { 44, 300 },
			{ 120, 292 }, { 208, 273 } };
	/**
	 * Index shared by mapNames, mapUnlocked, stageIds, markerPositions and mapVisited, all 12
	 * entries long. It starts at 3, the only map unlocked by default, and moves over the markers
	 * as a grid three entries wide.
	 */
	static int selectedMap = 3;
	/**
	 * openStore opens this before each save or load, and saveGame and loadGame close it again on
	 * both success and failure.
	 */
	RecordStore recordStore;
	/**
	 * drawAbout shows these one per row, 30 pixels apart.
	 */
	private static final String[] aboutLines = { "蓝海移动代理发行", "客服电话及邮箱：",
			"010-00000000", "support@publisher.example", "开发:星辰互动工作室" };
	/**
	 * drawHelp pages these eight rows at a time; with 22 entries that gives pages of rows 0-7,
	 * 8-15 and 16-21.
	 */
	static final String[] helpLines = { "\u6e38\u620f\u80cc\u666f",
			"\u5f88\u4e45\u4ee5\u524d,\u5728\u9065\u8fdc\u7684\u5929\u754c,",
			"\u5929\u795e\u4eec\u5229\u7528\u7279\u5236\u7684\u6750\u6599",
			"\u521b\u9020\u51fa\u6570\u4e2a\u795e\u5947\u7684\u9f99\u73e0,",
			"\u8fd9\u4e9b\u9f99\u73e0\u88ab\u67d0\u4e2a\u5929\u795e\u5e26",
			"\u5230\u4e86\u6211\u4eec\u73b0\u5728\u5c45\u4f4f\u7684\u5730\u7403",
			",\u9f99\u73e0\u4ee5\u77f3\u5934\u72b6\u6563\u843d\u5728\u4e16",
			"\u754c\u5404\u5730,\u96c6\u9f50\u8fd9\u4e9b\u9f99\u73e0\u4f1a\u6709",
			"\u4e0d\u53ef\u601d\u8bae\u7684\u4e8b\u60c5\u53d1\u751f\u54e6.\u6ce8",
			"\u610f\u4f60\u811a\u4e0b!\u5b83\u53ef\u4e0d\u662f\u4e00\u822c\u7684", "\u77f3\u5934.",
			"\u6309\u952e\u8bf4\u660e", "\u65b9\u5411\u952e\u5de6\u53f3:\u79fb\u52a8",
			"\u65b9\u5411\u952e\u4e0a:\u8df3", "\u6570\u5b57\u952e1/3:\u5de6/\u53f3\u659c\u8df3",
			"\u6570\u5b57\u952e5:\u653b\u51fb/\u5bf9\u8bdd", "\u6570\u5b57\u952e7:\u5fc5\u67401",
			"\u6570\u5b57\u952e9:\u5fc5\u67402", "\u5de6\u6309\u952e:\u4e2d\u9014\u83dc\u5355",
			"\u53f3\u6309\u952e:\u67e5\u770b\u5305\u88f9", "\u6740\u6b7b\u654c\u4eba\u4f1a\u6389\u843d\u9053\u5177",
			"\u63d0\u9ad8\u81ea\u5df1\u7684\u8840\u548c\u9b54\u6cd5\u503c" };
	// 帮助页总页数
	private int helpPages;

	/**
	 * Switches to full-screen mode, publishes this canvas through the static instance, and only
	 * then constructs GameMain, so instance is already assigned while GameMain is being built.
	 */
	public GameCanvas() {
		setFullScreenMode(true);// 设置全屏模式
		instance = this;
		game = new GameMain();
	}

	/**
	 * Audio is stopped whenever the canvas is shown again; music comes back only when a key is
	 * pressed in the paused state.
	 */
	public void showNotify() {
		MidiPlayer.stopAll();// 停止声音
	}

	/**
	 * Stops audio and parks the game in STATE_PAUSED, remembering the state to return to.
	 */
	public void hideNotify() {
		MidiPlayer.stopAll();// 停止音乐
		// 视图被隐藏时，为防止例如打电话的时候，
		// 游戏继续运行，我们需要让它进入暂停状态
		if (!paused) {
			resumeState = currentState;
		}
		paused = true;
		currentState = STATE_PAUSED;
	}

	/**
	 * Picks the splash image for one of the three title states and shows it centred on white for
	 * 20 frames. Once stepCounter passes 20 it calls keyPressed(100); no title case looks at the
	 * code, so this behaves like any key press and moves A to C, C to B, and B to the music
	 * prompt. stepCounter starts from 0 because setState zeroes it.
	 */
	private void drawFlashFrame(Graphics g, int flashState) {
		Image img = null;
		// 主要体现了游戏初始界面闪烁
		switch (flashState) {
		case STATE_TITLE_FLASH_A:
			img = SpriteRenderer.getImage(40);
			break;
		case STATE_TITLE_FLASH_B:
			img = SpriteRenderer.getImage(19);
			break;
		case STATE_TITLE_FLASH_C:
			img = SpriteRenderer.getImage(50);
			break;
		default:
			break;
		}
		// 定义闪烁时刻帧数
		if (++stepCounter <= 20) {
			fillScreen(g, 0xffffff);
			g.drawImage(img, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		} else {
			// 超时后模拟按键进入下一画面
			keyPressed(100);
		}
	}

	/**
	 * Resets the camera to the origin and queues two centred lines at fixed screen positions 40
	 * pixels apart; after 30 frames it calls GameMIDlet.exitGame.
	 */
	private void drawThanksScreen(Graphics g) {
		TileMap.setCamera(0, 0);
		String thanksMessage[] = { "感谢使用蓝海移动产品", "开发:星辰互动工作室" };
		g.setFont(font);
		for (int i = 0; i < thanksMessage.length; i++) {
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, thanksMessage[i],
					screenWidth / 2, 80 + i * 40, Graphics.TOP
							| Graphics.HCENTER, 0xffffff, 1);
		}
		if (++stepCounter > 30) {
			GameMIDlet.exitGame();
		}
	}

	/**
	 * menuCursor is mapped through {7, 6, 2, 3, 4, 5} to a row of the menu strip, so pause entries
	 * 0 and 1 use rows 7 and 6 while entries 2 to 5 use the same rows as the main menu. x and y
	 * are the scroll offsets, added back because paint has translated g by minus the scroll. With
	 * no scroll the menu sits at (120, 230).
	 */
	private void drawPauseMenu(Graphics g, int x, int y) {
		fillScreen(g, 0);
		drawMenu(120 + x, screenHeight + y - 90, (new byte[] { 7, 6, 2, 3, 4, 5 })[menuCursor], 100);
	}

	/**
	 * Queues the title, the sound label, its current on/off value from soundOn and a back hint,
	 * each offset by the scroll so it lands at a fixed screen spot under paint's translation.
	 */
	private void drawSettings(Graphics g) {
		fillScreen(g, 0);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "游戏设置", 121 + TileMap.scrollX, 130 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER,
				0xf0f0ff, 1);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "声音", 90 + TileMap.scrollX, 190 + TileMap.scrollY,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, soundOn ? "开" : "关", 150 + TileMap.scrollX,
				190 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "返回", 239 + TileMap.scrollX, 319 + TileMap.scrollY, Graphics.BOTTOM | Graphics.RIGHT,
				0xf0f0ff, 111);
	}

	/**
	 * Called once per frame; the timed states below advance inside their draw routines, so one
	 * paint call is one step of their counters.
	 */
	protected void paint(Graphics g) {
		frameTick++;
		g.setFont(font);
		switch (currentState) {
		case STATE_TITLE_FLASH_A:
			drawFlashFrame(g, STATE_TITLE_FLASH_A);
			break;
		case STATE_TITLE_FLASH_B:
			drawFlashFrame(g, STATE_TITLE_FLASH_B);
			break;
		case STATE_TITLE_FLASH_C:
			drawFlashFrame(g, STATE_TITLE_FLASH_C);
			break;
		case STATE_MUSIC_PROMPT:
			drawMusicPrompt(g);
			break;
		case STATE_LOADING:
			drawLoading(g);
			break;
		case STATE_MAIN_MENU:
			drawMainMenu(g);
			break;
		case STATE_HELP:
			// Translating by minus the scroll while the routines add the scroll back to their
			// coordinates keeps full-screen pages at fixed screen positions even when the camera
			// is away from the origin.
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			fillScreen(g, 0);
			drawHelp(g);
			break;
		case STATE_ABOUT:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			fillScreen(g, 0);
			drawAbout(g, TileMap.scrollX, TileMap.scrollY);
			break;
		case STATE_EXIT_THANKS:
			fillScreen(g, 0);
			drawThanksScreen(g);
			break;
		case STATE_STAGE_LOADING:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			drawStageLoading(g);
			break;
		case STATE_STORY_TEXT:
			drawStoryText(g);
			break;
		case STATE_STAGE_SELECT:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			drawStageSelect(TileMap.scrollX, TileMap.scrollY);
			// Each frame the camera is moved toward the selected map marker, so after a cursor
			// move it follows the marker over several frames.
			GameMain.viewport.scrollTowards(markerPositions[selectedMap][0],
					markerPositions[selectedMap][1]);
			break;
		case STATE_IRIS_OPEN:
			// During the iris the player is ticked and the scene drawn, but game.update is not
			// called, so the stage itself holds still while the opening runs.
			GameMain.player.tick();
			game.render(g, false);
			drawIrisOpen(g);
			break;
		case STATE_DIALOG_BOX:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			// Only the world is rendered here; the dialog box itself is drawn after the queue
			// flush further down.
			GameMain.viewport.render(g);
			break;
		case STATE_PLAYING:
			previousState = STATE_PLAYING;
			game.update();
			game.render(g, true);
			break;
		case STATE_WIPE:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			drawWipe(g);
			break;
		case STATE_CONTINUE_PROMPT:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			fillScreen(g, 0);
			drawContinuePrompt(g);
			break;
		case STATE_VICTORY:
			game.update();
			game.render(g, true);
			// The stage keeps updating during victory so the forced run plays out until
			// updateVictory starts the wipe.
			updateVictory();
			break;
		case STATE_BAG:
			drawBag(g);
			break;
		case STATE_PAUSE_MENU:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			drawPauseMenu(g, TileMap.scrollX, TileMap.scrollY);
			break;
		case STATE_SETTINGS:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			fillScreen(g, 0);
			drawSettings(g);
			break;
		case STATE_PAUSED:
			g.translate(-TileMap.scrollX, -TileMap.scrollY);
			fillScreen(g, 0);
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "暂   停", TileMap.scrollX + 120,
					TileMap.scrollY + 160 - 10, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "按任意键继续", TileMap.scrollX + 120,
					TileMap.scrollY + 160 + 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
			break;
		default:
			break;
		}
		// Everything queued this frame is drawn here; the dialog box and bag text below are drawn
		// directly afterwards, so they cover queued primitives whatever their depth. Both checks
		// read currentState after the switch, which may have changed state during this frame.
		flushDrawQueue(g);
		if (currentState == STATE_DIALOG_BOX) {
			drawDialogBox(g, TileMap.scrollX, TileMap.scrollY);
		}
		if (currentState == STATE_BAG) {
			drawBagInfo(g, TileMap.scrollX + 30, TileMap.scrollY + 203);
		}
	}

	// 按深度排序后绘制本帧排队的图元
	private void flushDrawQueue(Graphics g) {
		// drawCount is zeroed after drawing so the next frame's queue starts empty.
		sortDrawQueue();
		for (int i = 0; i < SpriteRenderer.drawCount; i++) {
			SpriteRenderer.drawEntry(g, SpriteRenderer.drawOrder[i]);
		}
		SpriteRenderer.drawCount = 0;
	}

	// 按深度做插入排序
	private void sortDrawQueue() {
		// Stable insertion sort of drawOrder by depth. An entry moves left only past strictly
		// deeper entries, so items queued at equal depth keep their queue order. The do-while body
		// runs at least once because the if has already found drawOrder[i] shallower than its left
		// neighbour. j may end at -1, which puts the entry first.
		for (int i = 1; i < SpriteRenderer.drawCount; i++) {
			// Example: depths 10, 20, 5 in queue order; at i = 2 the 5 shifts both entries right
			// and lands at index 0, giving 5, 10, 20.
			if (SpriteRenderer.depth[SpriteRenderer.drawOrder[i]] < SpriteRenderer.depth[SpriteRenderer.drawOrder[i - 1]]) {
				int entry = SpriteRenderer.drawOrder[i];
				int j = i - 1;
				do {
					SpriteRenderer.drawOrder[j + 1] = SpriteRenderer.drawOrder[j];
				} while (--j >= 0
						&& SpriteRenderer.depth[entry] < SpriteRenderer.depth[SpriteRenderer.drawOrder[j]]);
				SpriteRenderer.drawOrder[j + 1] = entry;
			}
		}
	}

	/**
	 * Dispatches each key on currentState; several states move through setState, which also zeroes
	 * stepCounter and records the state being left.
	 */
	public void keyPressed(int keyCode) {
		switch (currentState) {
		// Any key skips a title splash at once, in the same A, C, B order as the timeout in
		// drawFlashFrame.
		case STATE_TITLE_FLASH_A:
			setState(STATE_TITLE_FLASH_C);
			break;
		case STATE_TITLE_FLASH_B:
			setState(STATE_MUSIC_PROMPT);
			break;
		case STATE_TITLE_FLASH_C:
			setState(STATE_TITLE_FLASH_B);
			break;
		case STATE_MUSIC_PROMPT:
			// Right soft key starts with sound off; left soft key, select or 5 starts with sound
			// on. Both go to the loading bar, and other keys are ignored.
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				soundOn = false;
				setState(STATE_LOADING);
				break;
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_5:
				soundOn = true;
				setState(STATE_LOADING);
				break;
			default:
				break;
			}
			break;
		case STATE_MAIN_MENU:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_5:
				// menuCursor 0 to 5 picks new game, continue, help, about, settings or exit; the
				// same numbering sets the menu strip row in drawMainMenu.
				switch (menuCursor) {
				case 0:// 新游戏
					setState(STATE_STORY_TEXT);
					if (soundOn) {
						MidiPlayer.play(4);
						currentTrack = 4;
					}
					resetProgress();
					break;
				case 1:// 继续游戏
					// resetProgress runs first so that loadGame reads into freshly sized arrays
					// and re-adds equipped items to an empty item list. When no save exists the
					// game stays on the main menu with progress reset.
					resetProgress();
					loadGame();
					break;
				case 2:
					setState(STATE_HELP);
					break;
				case 3:
					setState(STATE_ABOUT);
					break;
				case 4:
					setState(STATE_SETTINGS);
					break;
				case 5:// 退出游戏
					setState(STATE_EXIT_THANKS);
					MidiPlayer.stopAll();
					break;
				default:
					break;
				}
				break;
			case KEY_RIGHT:
			case KEY_DIGIT_6:
				// Right wraps from 5 to 0 and left wraps from 0 to 5.
				if (menuCursor < 5) {
					menuCursor++;
					break;
				}
				menuCursor = 0;
				break;
			case KEY_LEFT:
			case KEY_DIGIT_4:
				if (menuCursor > 0) {
					menuCursor--;
					break;
				}
				menuCursor = 5;
				break;
			default:
				break;
			}
			break;
		case STATE_HELP:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				stepCounter = 0;
				setState(previousState);
				break;
			case KEY_RIGHT:
			case KEY_DIGIT_6:
				// helpPages is set by drawHelp, so it is 0 until the first help frame is drawn,
				// and paging keys do nothing before then.
				if (stepCounter < helpPages - 1) {
					stepCounter++;
				}
				break;
			case KEY_LEFT:
			case KEY_DIGIT_4:
				if (stepCounter > 0) {
					stepCounter--;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_ABOUT:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(previousState);
				break;
			default:
				break;
			}
			break;
		case STATE_STORY_TEXT:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_5:
				// drawStoryText also simulates this key when the scroll ends. After the ending it
				// clears the cache, item list and collected flags and returns to the main menu on
				// track 0; after the opening it empties the 14 collected flags and the item list
				// and opens the map on track 3.
				if (showingEnding) {
					SpriteRenderer.clearCache();
					GameMain.items = new Vector();
					GameMain.collected = new byte[14];
					if (soundOn) {
						MidiPlayer.play(0);
						currentTrack = 0;
					}
					setState(STATE_MAIN_MENU);
					break;
				}
				GameMain.collected = new byte[14];
				GameMain.items = new Vector();
				setState(STATE_STAGE_SELECT);
				if (soundOn) {
					MidiPlayer.play(3);
					currentTrack = 3;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_STAGE_SELECT:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_0:
			case KEY_DIGIT_5:
				// Only unlocked maps can be entered. The stage id comes from stageIds; for example
				// the default map 3 gives stage 0. An unvisited map goes through enterStage, which
				// opens its dialog chapter; a visited one goes straight to loading.
				if (mapUnlocked[selectedMap] == 1) {
					stageChosen = true;
					GameMain.stage = stageIds[selectedMap];
					if (mapVisited[selectedMap] == 0) {
						enterStage(GameMain.stage);
					} else {
						setState(STATE_STAGE_LOADING);
					}
				}
				break;
			case KEY_RIGHT:
			case KEY_DIGIT_6:
				// Left and right step by one within 0 to 11, and up and down step by a row of
				// three. From 8, down gives 11; from 9 it is refused because 9 is not below 9. Up
				// from 2 is refused, while up from 3 gives 0.
				if (selectedMap < markerPositions.length - 1) {
					selectedMap++;
				}
				break;
			case KEY_LEFT:
			case KEY_DIGIT_4:
				if (selectedMap > 0) {
					selectedMap--;
				}
				break;
			case KEY_DOWN:
			case KEY_DIGIT_8:
				if (selectedMap < markerPositions.length - 3) {
					selectedMap += 3;
				}
				break;
			case KEY_UP:
			case KEY_DIGIT_2:
				if (selectedMap > 2) {
					selectedMap -= 3;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_DIALOG_BOX:
			switch (keyCode) {
			case KEY_SELECT:
			case KEY_DIGIT_5:
				// Presses during a scroll are ignored; drawDialogBox clears dialogScrolling when the
				// scroll ends.
				if (!dialogScrolling) {
					dialogScrolling = true;
					stepCounter = 0;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_PLAYING:
			// The player sees every key first, soft keys included; then right soft opens the bag
			// and left soft opens the pause menu.
			GameMain.player.onKeyPressed(keyCode);
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_BAG);
				break;
			case KEY_SOFT_LEFT:
				setState(STATE_PAUSE_MENU);
				break;
			default:
				break;
			}
			break;
		case STATE_CONTINUE_PROMPT:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_5:
				SpriteRenderer.clearCache();
				// Here stepCounter is the prompt cursor: 0 is yes, 1 is no. Yes centres the camera
				// on the selected marker and reloads GameMain.stage, which is unchanged, on track
				// 3. No empties items and collected flags, resets progress and returns to the main
				// menu on track 0.
				switch (stepCounter) {
				case 0:
					GameMain.viewport.centerOn(markerPositions[selectedMap][0],
							markerPositions[selectedMap][1]);
					setState(STATE_STAGE_LOADING);
					if (soundOn) {
						MidiPlayer.play(3);
						currentTrack = 3;
					}
					break;
				case 1:
					GameMain.items = new Vector();
					GameMain.collected = new byte[14];
					resetProgress();
					setState(STATE_MAIN_MENU);
					if (soundOn) {
						MidiPlayer.play(0);
						currentTrack = 0;
					}
					break;
				default:
					break;
				}
				stepCounter = 0;
				break;
			case KEY_DOWN:
			case KEY_DIGIT_8:
				// Down and up both toggle the cursor between 0 and 1.
				if (stepCounter < 1) {
					stepCounter++;
					break;
				}
				stepCounter = 0;
				break;
			case KEY_UP:
			case KEY_DIGIT_2:
				if (stepCounter > 0) {
					stepCounter--;
					break;
				}
				stepCounter = 1;
				break;
			default:
				break;
			}
			break;
		case STATE_BAG:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				// Leaving the bag puts the cursor back on its top-left cell at (50, 15).
				setState(STATE_PLAYING);
				SpriteRenderer.bagCursorX = 50;
				SpriteRenderer.bagCursorY = 15;
				break;
			case KEY_RIGHT:
			case KEY_DIGIT_6:
				// The cursor moves in 42-pixel steps over four columns, x = 50, 92, 134 and 176,
				// and four rows, y = 15, 57, 99 and 141; each bound stops a step past the last
				// cell.
				if (SpriteRenderer.bagCursorX < 176) {
					SpriteRenderer.bagCursorX += 42;
				}
				break;
			case KEY_LEFT:
			case KEY_DIGIT_4:
				if (SpriteRenderer.bagCursorX > 50) {
					SpriteRenderer.bagCursorX -= 42;
				}
				break;
			case KEY_DOWN:
			case KEY_DIGIT_8:
				if (SpriteRenderer.bagCursorY < 141) {
					SpriteRenderer.bagCursorY += 42;
				}
				break;
			case KEY_UP:
			case KEY_DIGIT_2:
				if (SpriteRenderer.bagCursorY > 15) {
					SpriteRenderer.bagCursorY -= 42;
				}
				break;
			default:
				break;
			}
			break;
		case STATE_PAUSE_MENU:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_5:
				// The pause menu shares menuCursor with the main menu and resets it to 0 after any
				// choice, so the next menu opens on its first entry.
				switch (menuCursor) {
				case 0:
					setState(STATE_PLAYING);
					break;
				case 1:
					setState(STATE_MAIN_MENU);
					if (soundOn) {
						MidiPlayer.play(0);
						currentTrack = 0;
					}
					break;
				case 2:
					setState(STATE_HELP);
					break;
				case 3:
					setState(STATE_ABOUT);
					break;
				case 4:
					setState(STATE_SETTINGS);
					break;
				case 5:
					setState(STATE_EXIT_THANKS);
					MidiPlayer.stopAll();
					break;
				default:
					break;
				}
				menuCursor = 0;
				break;
			case KEY_RIGHT:
			case KEY_DIGIT_6:
				// Wraps over the six menuItems entries, like the main menu.
				if (menuCursor < menuItems.length - 1) {
					menuCursor++;
					break;
				}
				menuCursor = 0;
				break;
			case KEY_LEFT:
			case KEY_DIGIT_4:
				if (menuCursor > 0) {
					menuCursor--;
					break;
				}
				menuCursor = menuItems.length - 1;
				break;
			default:
				break;
			}
			break;
		case STATE_SETTINGS:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(previousState);
				break;
			case KEY_SOFT_LEFT:
			case KEY_SELECT:
			case KEY_DIGIT_5:
				// previousState names the screen settings was opened from. Turning sound on plays
				// track 0 when that was the main menu, and otherwise the music for GameMain.stage;
				// turning it off stops every track.
				soundOn = !soundOn;
				if (soundOn) {
					if (previousState == STATE_MAIN_MENU) {
						MidiPlayer.play(0);
						currentTrack = 0;
						break;
					}
					playStageMusic();
					break;
				}
				MidiPlayer.stopAll();
				break;
			default:
				break;
			}
			break;
		case STATE_PAUSED:
			if (soundOn) {
				// currentTrack holds the last track this class started, so resuming restarts that
				// track.
				MidiPlayer.play(currentTrack);
			}
			// The state is restored directly instead of through setState, so stepCounter and
			// previousState keep their values and the interrupted state carries on where it
			// stopped.
			currentState = resumeState;
			paused = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Releases are forwarded only during play; in every other state they are ignored.
	 */
	public void keyReleased(int keyCode) {
		if (currentState == STATE_PLAYING) {
			GameMain.player.onKeyReleased(keyCode);
		}
	}

	public static void drawBox(int x, int y, int width, int height) {
	}

	/**
	 * Fills the 240 by 320 rectangle at (scrollX, scrollY), which covers the visible screen when g
	 * has been translated by minus the scroll, as in most paint cases.
	 */
	public void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(TileMap.scrollX, TileMap.scrollY, screenWidth, screenHeight);
	}

	/**
	 * Every state therefore starts its stepCounter at 0. Calling it with the current state makes
	 * previousState equal to that same state.
	 */
	public static void setState(byte state) {
		stepCounter = 0;
		previousState = currentState;
		if (currentState == STATE_STAGE_SELECT) {
		}
		currentState = state;
	}

	// 按关卡编号载入关卡
	public void enterStage(int stage) {
		// Opens the stage's dialog chapter; stage ids 23, 24 and 25 open chapters 3, 8 and 11. Stages 1
		// and 6 also add an item. An id with no case goes to the loading screen instead.
		switch (stage) {
		case 0:
			game.openChapter(0);
			break;
		case 1:
			game.openChapter(1);
			GameMain.addItem(3, GameMain.items);
			break;
		case 2:
			game.openChapter(2);
			break;
		case 4:
			game.openChapter(4);
			break;
		case 5:
			game.openChapter(5);
			break;
		case 6:
			game.openChapter(6);
			GameMain.addItem(1, GameMain.items);
			break;
		case 7:
			game.openChapter(7);
			break;
		case 9:
			game.openChapter(9);
			break;
		case 10:
			game.openChapter(10);
			break;
		case 23:
			game.openChapter(3);
			break;
		case 24:
			game.openChapter(8);
			break;
		case 25:
			game.openChapter(11);
			break;
		default:
			setState(STATE_STAGE_LOADING);
			break;
		}
	}

	/**
	 * The two choice labels sit at the bottom corners, over the soft keys that keyPressed maps to
	 * yes on the left and no on the right.
	 */
	public void drawMusicPrompt(Graphics g) {
		fillScreen(g, 0);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "是否开启音乐", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "是", 10, 315, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "否", 230, 315, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 50);
	}

	/**
	 * The bar is stepCounter * 240 / 10 pixels wide, 0 on the first frame and 216 on the tenth.
	 * The increment then reaches 10 and switches to the main menu, so a full-width bar is never
	 * drawn; track 0 starts when sound is on.
	 */
	public void drawLoading(Graphics g) {
		fillScreen(g, 0);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "加载中", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xffffff, 10);
		SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT, 0, 170, stepCounter * screenWidth / 10, 2, true, Graphics.TOP | Graphics.LEFT, 0xff0000, 10);
		stepCounter++;
		switch (stepCounter) {
		case 10:
			setState(STATE_MAIN_MENU);
			if (soundOn) {
				currentTrack = 0;
				MidiPlayer.play(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs game.loadStep once per frame for steps 0 to 10, eleven calls in all, with the bar
	 * reaching the full 240 pixels on step 10. It then opens the iris, stops all audio and starts
	 * the stage track, which playStageMusic plays only when sound is on.
	 */
	private void drawStageLoading(Graphics g) {
		fillScreen(g, 0);
		String text = "加载中" + stepCounter;
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, text, 120 + TileMap.scrollX, 160 + TileMap.scrollY - 10, Graphics.TOP | Graphics.HCENTER,
				0xffffff, 10);
		SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT, TileMap.scrollX, 160 + TileMap.scrollY + 10,
				stepCounter * screenWidth / 10, 2, true, Graphics.TOP | Graphics.LEFT, 0xff0000, 10);
		game.loadStep(stepCounter);
		if (++stepCounter >= 11) {
			setState(STATE_IRIS_OPEN);
			MidiPlayer.stopAll();
			playStageMusic();
		}
	}

	/**
	 * Runs every frame: clears showingEnding, sets GameMain.stage to 0 and resets the camera. It
	 * also rewrites previousState, so after coming back from help, about or settings that field
	 * again names the main menu rather than the screen just left.
	 */
	public void drawMainMenu(Graphics g) {
		showingEnding = false;
		fillScreen(g, 0);
		previousState = STATE_MAIN_MENU;
		TileMap.setCamera(0, 0);
		GameMain.stage = 0;
		byte[] items = { 0, 1, 2, 3, 4, 5 };
		TileMap.drawScrollingLayer(5, screenHeight, 4, 10);
		drawMenu(120, 230, items[menuCursor], 10);
	}

	/**
	 * The backdrop is queued at depth 0 and the cursor at depth 22, with GameMain.drawBagItems
	 * adding the items. The bagInfo text is drawn by paint after the flush.
	 */
	public void drawBag(Graphics g) {
		g.translate(-TileMap.scrollX, -TileMap.scrollY);
		SpriteRenderer.addImage(6, TileMap.scrollX, TileMap.scrollY, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 0);
		SpriteRenderer.addImage(4, TileMap.scrollX + SpriteRenderer.bagCursorX,
				TileMap.scrollY + SpriteRenderer.bagCursorY, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 22);
		GameMain.drawBagItems(g);
	}

	/**
	 * Items 0 to 3 are the four 20 by 20 quarters of image 70, and 7 to 9 are frames of image 28.
	 * Items 4 and 5 animate only during play, where frameTick % 8 < 4 shows frame 0 for four ticks
	 * and frame 1 for the next four; in the bag they show frame 0, and in other states nothing.
	 * Unknown numbers draw nothing, and every icon uses depth 21.
	 */
	public void drawItemIcon(int item, int x, int y) {
		int[][] lifeUpFrames = { { 1, 1, 22, 22 }, { 24, 0, 24, 24 } };
		int[][] energyUpFrames = { { 2, 1, 21, 18 }, { 25, 0, 23, 20 } };
		int[][] dragonBallFrames = { { 0, 0, 20, 20 }, { 20, 0, 20, 20 }, { 0, 20, 20, 20 }, { 20, 20, 20, 20 } };
		int[][] badgeFrames = { { 0, 0, 22, 18 }, { 22, 0, 17, 17 }, { 39, 0, 18, 22 } };
		switch (item) {
		case 0:
			SpriteRenderer.addImageRegion(70, x, y, dragonBallFrames[0], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 1:
			SpriteRenderer.addImageRegion(70, x, y, dragonBallFrames[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 2:
			SpriteRenderer.addImageRegion(70, x, y, dragonBallFrames[2], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 3:
			SpriteRenderer.addImageRegion(70, x, y, dragonBallFrames[3], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 4:
			if (currentState == STATE_PLAYING) {
				SpriteRenderer.addImageRegion(68, x, y, frameTick % 8 < 4 ? lifeUpFrames[0]
						: lifeUpFrames[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
				break;
			}
			if (currentState == STATE_BAG) {
				SpriteRenderer.addImageRegion(68, x, y, lifeUpFrames[0], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			}
			break;
		case 5:
			if (currentState == STATE_PLAYING) {
				SpriteRenderer.addImageRegion(67, x, y, frameTick % 8 < 4 ? energyUpFrames[0]
						: energyUpFrames[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
				break;
			}
			if (currentState == STATE_BAG) {
				SpriteRenderer.addImageRegion(67, x, y, energyUpFrames[0], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			}
			break;
		case 6:
			SpriteRenderer.addImage(69, x, y, Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 7:
			SpriteRenderer.addImageRegion(28, x, y, badgeFrames[0], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 8:
			SpriteRenderer.addImageRegion(28, x, y, badgeFrames[1], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		case 9:
			SpriteRenderer.addImageRegion(28, x, y, badgeFrames[2], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 21);
			break;
		default:
			break;
		}
	}

	private void drawBackdrop() {
		SpriteRenderer.addImage(5, TileMap.scrollX, TileMap.scrollY, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 0);
	}

	// 绘制菜单框及当前选中的菜单项
	public void drawMenu(int x, int y, int item, int depth) {
		SpriteRenderer.addImage(36, x, y + 40, Graphics.BOTTOM | Graphics.HCENTER, SpriteRenderer.TRANSFORM_NONE, depth);
		SpriteRenderer.addImage(35, x, y - 90, Graphics.BOTTOM | Graphics.HCENTER, SpriteRenderer.TRANSFORM_NONE, depth);
		SpriteRenderer.addSpriteRegion(39, x, y + 20, 0, item * 13, 49, 13, Graphics.BOTTOM | Graphics.HCENTER, SpriteRenderer.TRANSFORM_NONE, depth);
	}

	// 进入关卡时由黑色扇形逐渐收缩露出画面
	private void drawIrisOpen(Graphics g) {
		if (stepCounter < 10) {
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.addShapeEx(SpriteRenderer.SHAPE_ARC, TileMap.scrollX - 200 + 120, TileMap.scrollY - 200 + 160,
						400, 400, 90 * i, (10 - stepCounter) * 9, true, Graphics.TOP | Graphics.LEFT, 0, 3000);
			}
		} else {
			setState(STATE_PLAYING);
		}
		stepCounter++;
	}

	// 滚动显示开场或结局文字
	public void drawStoryText(Graphics g) {
		fillScreen(g, 0);
		g.setColor(0xffffff);
		String text;
		if (showingEnding) {
			text = "\u5c31\u8fd9\u6837\uff0c\u6211\u4eec\u7684\u65c5\u7a0b\u7ed3\u675f\u4e86.......\u4e00\u8def\u4e0a\u6709\u6b22\u7b11\uff0c\u6709\u773c\u6cea\uff0c\u6709\u559c\u6709\u6012\uff0c\u4e00\u5207\u90fd\u6ca1\u6709\u6539\u53d8\u8fd9\u5c31\u662f \u6211\u7684\u6545\u4e8b\u8fd9\u4e00\u5207\uff0c\u90fd\u4ece\u6620\u51fa\u4f60\u5f71\u54cd\u7684\u9f99\u73e0\u5f00\u59cb........";
		} else {
			text = "\u5f88\u4e45\u4ee5\u524d,\u5728\u9065\u8fdc\u7684\u5929\u754c,\u5929\u795e\u4eec\u5229\u7528\u7279\u5236\u7684\u6750\u6599\u521b\u9020\u51fa\u6570\u4e2a\u795e\u5947\u7684\u9f99\u73e0,\u8fd9\u4e9b\u9f99\u73e0\u88ab\u67d0\u4e2a\u5929\u795e\u5e26\u5230\u4e86\u6211\u4eec\u73b0\u5728\u5c45\u4f4f\u7684\u5730\u7403,\u9f99\u73e0\u4ee5\u77f3\u5934\u72b6\u6563\u843d\u5728\u4e16\u754c\u5404\u5730,\u96c6\u9f50\u8fd9\u4e9b\u9f99\u73e0\u4f1a\u6709\u4e0d\u53ef\u601d\u8bae\u7684\u4e8b\u60c5\u53d1\u751f\u54e6.\u6ce8\u610f\u4f60\u811a\u4e0b!\u5b83\u53ef\u4e0d\u662f\u4e00\u822c\u7684\u77f3\u5934.";
		}
		// Lines are cut at 10 characters, not by pixel width.
		Vector lines = splitText(text, 10);
		// The text scrolls 2 pixels a frame, and lines are drawn 30 pixels apart. Once 300 -
		// stepCounter + lines * 20 drops to 0 or below, a left soft key press is simulated. With 12 lines
		// that happens at stepCounter 540, after 270 frames.
		if (300 - stepCounter + lines.size() * 20 > 0) {
			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), 120, 310 - stepCounter + i * 30,
						Graphics.HCENTER | Graphics.TOP);
			}
			stepCounter += 2;
		} else {
			// In STATE_STORY_TEXT, that key goes to the main menu after the ending and to stage
			// selection after the opening.
			keyPressed(KEY_SOFT_LEFT);
		}
		g.setColor(0);
		// Black bands over the top and bottom 30 pixels hide lines as they scroll in and out.
		g.fillRect(0, 0, screenWidth, 30);
		g.fillRect(0, 290, screenWidth, 30);
	}

	/**
	 * Face 0 draws nothing. Faces 1 to 5 select a source rectangle {x, y, width, height} in image
	 * 54, drawn at once, anchored bottom-left.
	 */
	public void drawPortrait(Graphics g, int x, int y, int face) {
		if (face == 0) {
			return;
		}
		byte[][] frames = { { 0, 0, 0, 0 }, { 33, 0, 42, 39 }, { 75, 0, 39, 39 }, { 0, 0, 34, 44 },
				{ 0, 53, 40, 39 }, { 41, 40, 74, 55 } };
		switch (face) {
		default:
			SpriteRenderer.drawSprite(g, 54, x, y, frames[face][0], frames[face][1], frames[face][2],
					frames[face][3], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE);
			return;
		}
	}

	// 用数字图片逐位绘制一个整数
	public static void drawNumber(byte image, int value, int x, int y, int digitWidth, int anchor,
			int depth) {
		int digitHeight = 19;
		int count = 0;
		int[] digits = new int[10];
		do {
			digits[count] = value % 10;
			value /= 10;
			count++;
		} while (value > 0);
		for (int i = 0; i < count; i++) {
			SpriteRenderer.addSpriteRegion(image, x + i * digitWidth, y, digits[count - 1 - i] * digitWidth, 0,
					digitWidth, digitHeight, anchor, SpriteRenderer.TRANSFORM_NONE, depth);
		}
	}

	public void drawBagInfo(Graphics g, int x, int y) {
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString(bagInfo, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// 绘制对话框，翻行时文字向上滚动
	public void drawDialogBox(Graphics g, int x, int y) {
		g.drawImage(SpriteRenderer.getImage(53), x, y + screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		drawPortrait(g, x + 2, y + screenHeight - 91, dialogFaces[chapterIndex][dialogSegment]);
		// The next-line arrow alternates between source x 14 and 0 every two frames.
		SpriteRenderer.drawSprite(g, 15, x + screenWidth - 5, y + screenHeight, frameTick / 2 % 2 == 0 ? 14 : 0, 0, 14,
				12, Graphics.BOTTOM | Graphics.RIGHT, SpriteRenderer.TRANSFORM_NONE);
		g.setColor(0xffffff);
		g.setFont(font);
		Vector lines = splitText(dialogLines[chapterIndex][dialogSegment], 10);
		int size = lines.size();
		if (dialogScrolling) {
			g.setClip(x, y + screenHeight - 67, screenWidth, 50);
			for (int line = dialogLine; line < dialogLine + 2 + 1; line++) {
				if (line <= size - 1) {
					g.drawString((String) lines.elementAt(line), x + 12,
							y + screenHeight - 66 + (line - dialogLine) * 25 - stepCounter * 5, Graphics.TOP | Graphics.LEFT);
				}
			}
			// These checks run before any scrolling, so when no line follows the current one a
			// press changes segment, or ends the dialog, at once instead of scrolling empty space.
			if (dialogSegment >= dialogLines[chapterIndex].length - 1) {
				if (dialogLine + 1 > size - 1) {
					endDialog();
					dialogScrolling = false;
					return;
				}
			} else if (dialogLine + 1 >= size) {
				dialogSegment++;
				dialogLine = 0;
				stepCounter = 0;
				dialogScrolling = false;
				return;
			}
			stepCounter++;
			if (stepCounter >= 4) {
				dialogScrolling = false;
				if (dialogSegment >= dialogLines[chapterIndex].length - 1) {
					if (dialogLine + 1 > size - 1) {
						endDialog();
						dialogScrolling = false;
						stepCounter = 0;
						return;
					}
					dialogLine++;
				} else {
					if (dialogLine + 1 >= size) {
						dialogSegment++;
						dialogLine = 0;
						stepCounter = 0;
						dialogScrolling = false;
						return;
					}
					dialogLine++;
				}
				dialogScrolling = false;
			}
			return;
		}
		for (int line = dialogLine; line < dialogLine + 2; line++) {
			if (line <= size - 1) {
				g.drawString((String) lines.elementAt(line), x + 12,
						y + screenHeight - 66 + (line - dialogLine) * 25, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// 方块转场，结束后根据关卡结果切换状态
	private void drawWipe(Graphics g) {
		// With the defaults, cells are 240 / 8 = 30 pixels, there are 320 / 30 + 1 = 11 rows, and
		// the wipe lasts 11 * 1 + 15 + 2 = 28 frames. Each row's black squares are centred in
		// their cells with side min(2 * size, 30), so they grow 2 pixels a frame and fill the cell
		// at size 15. Because of the update loop at the end, each row starts one frame after the
		// row above.
		if (wipeSizes[0] < wipeDuration) {
			for (int row = 0; row < wipeRows; row++) {
				for (int col = 0; col < wipeColumns; col++) {
					SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT,
							TileMap.scrollX + wipeCell / 2 + col * wipeCell
									- (wipeSizes[row] > wipeCell / 2 ? wipeCell / 2 : wipeSizes[row]),
							TileMap.scrollY + wipeCell / 2 + row * wipeCell
									- (wipeSizes[row] > wipeCell / 2 ? wipeCell / 2 : wipeSizes[row]),
							wipeSizes[row] * 2 > wipeCell ? wipeCell : wipeSizes[row] * 2,
							wipeSizes[row] * 2 > wipeCell ? wipeCell : wipeSizes[row] * 2, true, Graphics.TOP | Graphics.LEFT, 0,
							500);
				}
			}
		} else {
			for (int row = 0; row < wipeRows; row++) {
				wipeSizes[row] = 0;
			}
			TileMap.setCamera(0, 0);
			// Death is checked first, so a dead player goes to the continue prompt even when
			// nextStage is set. nextStage 17 plays the ending text, -1 saves and returns to the
			// map, and any other value is the stage id loaded next.
			if (GameMain.player.life <= 0) {
				SpriteRenderer.clearCache();
				setState(STATE_CONTINUE_PROMPT);
				if (soundOn) {
					MidiPlayer.play(4);
					currentTrack = 4;
				}
			} else if (game.nextStage == 17) {
				setState(STATE_STORY_TEXT);
				if (soundOn) {
					MidiPlayer.play(4);
					currentTrack = 4;
				}
				showingEnding = true;
			} else if (game.nextStage == -1) {
				// Progress is saved before the map opens, so it survives leaving the game from the
				// map.
				saveGame();
				SpriteRenderer.clearCache();
				setState(STATE_STAGE_SELECT);
				if (soundOn) {
					MidiPlayer.play(3);
					currentTrack = 3;
				}
				GameMain.viewport.centerOn(markerPositions[selectedMap][0], markerPositions[selectedMap][1]);
			} else {
				setState(STATE_STAGE_LOADING);
				GameMain.stage = game.nextStage;
			}
		}
		stepCounter++;
		wipeSizes[0]++;
		// Rows are updated top to bottom, so a row can pass the delay in the same frame as its
		// increment and start the next row then; rows start one frame apart.
		for (int i = 0; i < wipeSizes.length - 1; i++) {
			if (wipeSizes[i] > wipeDelay) {
				wipeSizes[i + 1]++;
			}
		}
	}

	public void drawContinuePrompt(Graphics g) {
		SpriteRenderer.drawText(g, "是否继续游戏", 120 + TileMap.scrollX, 100 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER,
				0xffffff);
		SpriteRenderer.drawText(g, "是", 120 + TileMap.scrollX, 140 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xffffff);
		SpriteRenderer.drawText(g, "否", 120 + TileMap.scrollX, 180 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xffffff);
		byte[][] cursorFrames = { { 0, 0, 10, 12 }, { 10, 0, 10, 12 } };
		// Cursor y is 142 beside the yes label at 140, or 182 beside no at 180. The labels are
		// drawn at once, but the mirrored cursor is queued, alternates its two 10 by 12 frames
		// every frame, and is drawn at the flush.
		int cursorY = 142 + 40 * stepCounter;
		SpriteRenderer.addSpriteBytes(42, 80 + TileMap.scrollX, cursorY + TileMap.scrollY,
				cursorFrames[frameTick % 2], Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_MIRROR, 10);
	}

	/**
	 * Each frame, a running or idle player has directionHeld cleared and is forced to run. On the
	 * twentieth frame the wipe starts, and since setState zeroes stepCounter the equality test
	 * fires once.
	 */
	public void updateVictory() {
		if (GameMain.player.state == Player2.STATE_RUN || GameMain.player.state == Player2.STATE_IDLE) {
			GameMain.player.directionHeld = false;
			GameMain.player.setState(Player2.STATE_RUN);
		}
		if (++stepCounter == 20) {
			setState(STATE_WIPE);
		}
	}

	/**
	 * Chapter indexes 0 to 11 and 23 all lead to stage loading, any other index leaves the state
	 * unchanged, and dialogActive is cleared in every case.
	 */
	public void endDialog() {
		switch (chapterIndex) {
		case 0:
			setState(STATE_STAGE_LOADING);
			break;
		case 1:
			setState(STATE_STAGE_LOADING);
			break;
		case 2:
			setState(STATE_STAGE_LOADING);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 23:
			setState(STATE_STAGE_LOADING);
			break;
		default:
			break;
		}
		dialogActive = false;
	}

	/**
	 * Disables the player, then queues the map image in world coordinates at depth 5 and the
	 * overlay at the scroll position at depth 10. The marker is placed in world coordinates, so it
	 * moves with the map while the overlay follows the camera. It bounces through the 8-step
	 * offset table, one step per frame. Locked maps get a suffix on their name, and the name and
	 * enter label sit at depth 1000, above the rest.
	 */
	public void drawStageSelect(int x, int y) {
		GameMain.player.enabled = false;
		SpriteRenderer.addImage(38, 0, 32, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 5);
		SpriteRenderer.addImage(14, x, y, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 10);
		String name = mapNames[selectedMap];
		if (mapUnlocked[selectedMap] == 0) {
			name = mapNames[selectedMap] + "(未开通)";
		}
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, name, x + 120, y + 5, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1000);
		// 标记上下跳动的偏移
		byte[] bounce = { 0, 0, -1, -2, -3, -4, -5, -2 };
		SpriteRenderer.addImage(4, markerPositions[selectedMap][0],
				markerPositions[selectedMap][1] + bounce[frameTick % bounce.length], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 10);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "进入", x + 2, y + screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 1000);
	}

	// 按固定字数把文字切成多行
	public Vector splitText(String text, int lineLength) {
		Vector lines = new Vector();
		while (!text.equals("")) {
			if (text.length() > lineLength) {
				lines.addElement(text.substring(0, lineLength));
				text = text.substring(lineLength);
				continue;
			}
			lines.addElement(text);
			text = "";
		}
		return lines;
	}

	public void playStageMusic() {
		if (!soundOn) {
			return;
		}
		// Stage ids 3, 8, 11, 23, 24 and 25 use track 2, and all others use track 1. currentTrack
		// follows, so a pause resumes the same track.
		switch (GameMain.stage) {
		case 3:
		case 8:
		case 11:
		case 23:
		case 24:
		case 25:
			MidiPlayer.play(2);
			currentTrack = 2;
			break;
		default:
			MidiPlayer.play(1);
			currentTrack = 1;
			break;
		}
	}

	/**
	 * Restores a new-game state: only map 3 unlocked, no map visited, all 14 collected flags
	 * cleared, an empty item list, a 4 by 4 slot grid of -1, which marks an empty slot to
	 * loadGame, and the base player stats. New arrays replace the old ones rather than clearing
	 * them in place.
	 */
	public void resetProgress() {
		selectedMap = 3;
		mapUnlocked = new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		mapVisited = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		GameMain.collected = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		GameMain.items = new Vector();
		GameMain.slotGrid = new byte[][] { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 },
				{ -1, -1, -1, -1 } };
		GameMain.player.experience = 0;
		GameMain.player.maxLife = 2500;
		GameMain.player.maxEnergy = 1000;
		GameMain.player.attack = 100;
	}

	/**
	 * Reads a short chapter count, then for each chapter a line count byte and, for each line, a
	 * portrait byte, a short byte length and that many UTF-8 bytes. Both tables are nulled first,
	 * so if reading fails they are left null or partly filled, and the exception is only printed.
	 */
	public void loadDialogs() {
		InputStream in = getClass().getResourceAsStream("/dat/dialog.dat");
		DataInputStream stream = new DataInputStream(in);
		dialogFaces = null;
		dialogLines = null;
		try {
			short chapterCount = stream.readShort();
			dialogFaces = new byte[chapterCount][];
			dialogLines = new String[chapterCount][];
			for (int chapter = 0; chapter < chapterCount; chapter++) {
				int lineCount = SpriteRenderer.unsignedByte(stream.readByte());
				dialogFaces[chapter] = new byte[lineCount];
				dialogLines[chapter] = new String[lineCount];
				for (int line = 0; line < lineCount; line++) {
					dialogFaces[chapter][line] = stream.readByte();
					byte[] bytes = new byte[stream.readShort()];
					stream.readFully(bytes);
					dialogLines[chapter][line] = new String(bytes, "UTF-8");
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record layout, read back in the same order by loadGame: 12 bytes mapVisited, 12 bytes
	 * mapUnlocked, int selectedMap, 14 bytes collected, ints life max, energy max and attack, then 4 rows
	 * of 4 equip bytes, 70 bytes in all. Changing any array length or the order makes existing
	 * saves unreadable.
	 */
	public void saveGame() {
		openStore();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(mapVisited);
			out.write(mapUnlocked);
			out.writeInt(selectedMap);
			out.write(GameMain.collected);
			out.writeInt(GameMain.player.maxLife);
			out.writeInt(GameMain.player.maxEnergy);
			out.writeInt(GameMain.player.attack);
			for (int i = 0; i < GameMain.slotGrid.length; i++) {
				out.write(GameMain.slotGrid[i]);
			}
			byte[] data = bytes.toByteArray();
			bytes.close();
			out.close();
			try {
				// setRecord replaces record 1 when it exists; if it fails, as in a store with no
				// record yet, addRecord creates one, which in a new MIDP store receives ID 1, the
				// ID that loadGame reads.
				recordStore.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Opens the store, creating it if needed. Any failure is swallowed and recordStore keeps its
	 * previous value, so the caller's own try block deals with the error.
	 */
	private void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("kbz", true);
		} catch (Exception e) {
		}
	}

	/**
	 * With no record it closes the store and returns to the main menu. On success it opens the map
	 * on track 3. On failure it closes the store, prints the exception and leaves the state
	 * unchanged.
	 */
	public void loadGame() {
		openStore();
		try {
			if (recordStore.getNumRecords() < 1) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
				setState(STATE_MAIN_MENU);
				return;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			// Fields are read in the order saveGame writes them, into arrays filled in place;
			// keyPressed calls resetProgress first, so they already have their full lengths.
			in.read(mapVisited);
			in.read(mapUnlocked);
			selectedMap = in.readInt();
			in.read(GameMain.collected);
			GameMain.player.maxLife = in.readInt();
			GameMain.player.maxEnergy = in.readInt();
			GameMain.player.attack = in.readInt();
			for (int i = 0; i < GameMain.slotGrid.length; i++) {
				in.read(GameMain.slotGrid[i]);
			}
			// 把装备栏中的物品重新放回包裹
			for (int i = 0; i < GameMain.slotGrid.length; i++) {
				for (int j = 0; j < GameMain.slotGrid[0].length; j++) {
					if (GameMain.slotGrid[i][j] >= 0) {
						GameMain.addItem(GameMain.slotGrid[i][j], GameMain.items);
					}
				}
			}
			bytes.close();
			in.close();
			recordStore.closeRecordStore();
			setState(STATE_STAGE_SELECT);
			if (soundOn) {
				MidiPlayer.play(3);
				currentTrack = 3;
			}
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Queues a title, then each aboutLines row 30 pixels apart from y + 60, and a back hint in the
	 * bottom-right corner.
	 */
	private void drawAbout(Graphics g, int x, int y) {
		fillScreen(g, 0);
		g.setFont(font);
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "关      于", x + 120, y + 15, Graphics.TOP | Graphics.HCENTER,
				0xffffff, 1);
		for (int i = 0; i < aboutLines.length; i++) {
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, aboutLines[i], x + 120, y + 60 + i * 30,
					Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
		}
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "返回", 239 + TileMap.scrollX, 319 + TileMap.scrollY, Graphics.BOTTOM | Graphics.RIGHT,
				0xf0f0ff, 111);
	}

	// 分页显示帮助，每页8行
	private void drawHelp(Graphics g) {
		fillScreen(g, 0);
		// With 22 help lines this gives (22 - 1) / 8 + 1 = 3 pages.
		helpPages = (helpLines.length - 1) / 8 + 1;
		// Wraps an out-of-range page back into range: with 3 pages, 3 becomes 0 and -1 becomes 2.
		if (stepCounter >= helpPages || stepCounter < 0) {
			stepCounter = (stepCounter + helpPages) % helpPages;
		}
		int first = stepCounter * 8;
		g.setFont(font);
		// Rows sit 30 pixels apart from y = 20, and the last page simply stops at the final help
		// line.
		for (int row = 0; row < 8 && first + row < helpLines.length; row++) {
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, helpLines[first + row], TileMap.scrollX + 120,
					20 + row * 30 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xf0f0ff, 111);
		}
		// The left and right arrows appear only when there is a page on that side.
		if (stepCounter != 0) {
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "<<", 119 + TileMap.scrollX, 274 + TileMap.scrollY, Graphics.TOP | Graphics.RIGHT,
					0xf0f0ff, 111);
		}
		if (stepCounter != helpPages - 1) {
			SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, ">>", 121 + TileMap.scrollX, 274 + TileMap.scrollY, Graphics.TOP | Graphics.LEFT,
					0xf0f0ff, 111);
		}
		SpriteRenderer.addText(SpriteRenderer.TYPE_TEXT, "返回", 239 + TileMap.scrollX, 319 + TileMap.scrollY, Graphics.BOTTOM | Graphics.RIGHT,
				0xf0f0ff, 111);
	}
}
