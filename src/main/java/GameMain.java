/*
 * Runs one side-scrolling battle stage. loadStep prepares the sprite tables and queues, resets the
 * player, builds the actor array from a per-stage layout and loads the map. After that, update and
 * render are called every frame. update freezes or ticks the actors, expires finished skill shots,
 * ticks the player, moves the camera and checks whether the player has passed the stage's right
 * edge. render draws the scene, advances both shot queues and then calls tick, so hit tests, drop
 * rolls and pickups happen during drawing. The player, the shot vectors, the effect queue, the bag
 * items, the stage number and the collected flags live in static fields, so they outlast a stage
 * load; loadStep steps 6, 7 and 8 read the current stage, so stage must be set before them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle-scene controller holding the stage's actors, shot and effect queues, HUD drawing and
 * stage data. Most state is static and shared, and the constructor stores this object in instance.
 */
public final class GameMain {
	/**
	 * Taken from GameCanvas.instance in the constructor. It is the target for item icons and
	 * bagInfo, it holds the mapUnlocked, mapVisited and selectedMap flags that exits change, and
	 * it holds the stageIds list that assignDrops searches.
	 */
	static GameCanvas canvas;
	/**
	 * Supplies the scroll offsets that the HUD, bag and shot culling add to screen positions. It
	 * also supplies mapSize[0] × tileWidth, the map's pixel width that checkStageExit compares
	 * against, and the bounded flag that turns exits off.
	 */
	static TileMap viewport;
	// === 核心游戏状态 ===
	static Player2 player;       // 主角
	/**
	 * Built by loadStage, one actor per stageLayout row, in row order. It is null when the stage
	 * has no layout, so every loop over it checks for null first. dropTable and the boss checks
	 * depend on these indexes.
	 */
	Player2[] actors;      // 当前关卡的怪物
	/**
	 * Holds a layout only inside loadStage: loadStage fills it from a literal table, hands each
	 * six-value row to loadFromData, then sets it back to null.
	 */
	short[][] stageLayout;  // 怪物出生数据
	/**
	 * Shared by randomRange, randomInt and chance. assignDrops builds its own Random for each roll
	 * instead.
	 */
	static Random random = new Random();
	/**
	 * Kept in a byte. checkStageExit and loadStage know stages 0–11 and 23–25; any other value
	 * spawns nothing and unlocks nothing.
	 */
	static byte stage = 0;      // 关卡编号
	/**
	 * Incremented once per render call, before anything is drawn. It drives the avatar blink, the
	 * low-life flash, the full-energy frame cycle and the slow energy refill in drawHud.
	 */
	static int frameCount = 0;
	/**
	 * While cooldown is 1 or more, update skips tickActors and counts it down by one. For example,
	 * 3 freezes the actors for three updates: 3→2, 2→1, 1→0, and they tick on the fourth.
	 */
	int cooldown;
	/**
	 * Both queues are null until loadStep(4) creates them, and update and render iterate them
	 * without null checks. Entries are the 9-int arrays built by addShot.
	 */
	static Vector enemyShots; // 怪物弹幕列表
	static Vector playerShots;    // 弹幕列表
	// === 系统状态 ===
	static Vector items; // 已收集的道具
	/**
	 * updateShots sets this to false at the start of each call. It becomes true while a kind-0
	 * shot is on its first frame. render calls updateShots for playerShots last, so after render
	 * the flag reflects playerShots only.
	 */
	static boolean atStart = false;
	boolean active = true;
	/**
	 * Only written here, in renderEffects. It is set to false whenever an effect that reaches the
	 * shared frame counter at the end of that method (types 2, 4, 6 and 7) plays its last frame.
	 */
	static boolean skillPlaying = false;
	// === 运行时状态 ===
	boolean paused;
	// === 游戏场景 ===
	public short sceneIndex;
	/**
	 * loadStep switches on plain numbers. The cases 3, 4, 6, 7 and 8 equal SCENE_BATTLE,
	 * SCENE_RESULT, SCENE_PAUSE, SCENE_OVER and SCENE_BOSS.
	 */
	public static final byte SCENE_NONE = 1;
	public static final byte SCENE_STAGE_SELECT = 2;
	public static final byte SCENE_BATTLE = 3;
	public static final byte SCENE_RESULT = 4;
	public static final byte SCENE_SHOP = 5;
	public static final byte SCENE_PAUSE = 6;
	public static final byte SCENE_OVER = 7;
	public static final byte SCENE_MENU = 0;
	public static final byte SCENE_BOSS = 8;
	public static final byte SCENE_VOID = 10;
	public static final byte SCENE_LOAD = 11;
	public static final byte SCENE_CLEAR = 12;
	public static final byte SCENE_INTRO = 13;
	// === 效果管理 ===
	public static Vector effectQueue = new Vector(); // 视觉效果队列
	/**
	 * Two rows of six ints. clearHits replaces the whole array with a zero-length one instead of
	 * zeroing it.
	 */
	int[][] pendingHits = new int[2][6];
	// === 单例引用 ===
	static GameMain instance;
	// === 道具栏 ===
	static byte[][] slotGrid = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
	/**
	 * Set by checkStageExit to the stage the player has just left, at the same moment the canvas
	 * switches to the victory state.
	 */
	byte savedStage;
	/**
	 * checkStageExit sets this to −1 for the ordinary exits and to a stage number (17, 3, 8 or 11)
	 * for stage 11 and the side stages 23–25.
	 */
	byte nextStage;
	/**
	 * One state per dropTable row. 0 means not yet handed out, 1 means given to an actor as its
	 * drop, and 2 means collected; 2 prevents that row from ever being assigned again. The length
	 * must match dropTable, because collectPickups loops a fixed 14 times.
	 */
	static byte[] collected = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	// 每项：{关卡, 怪物索引, 掉落道具}
	int[][] dropTable = {{0, 4, 4}, {5, 3, 4}, {9, 4, 4}, {11, 1, 4}, {1, 4, 5}, {3, 6, 5}, {8, 2, 5}, {6, 4, 5}, {3, 1, 6},
			{24, 5, 6}, {25, 3, 6}, {7, 5, 6}, {3, 0, 0}, {8, 0, 2}};
	/**
	 * One field shared by every shot. On frame 0, kind-0 and kind-10 shots store their x here. A
	 * left-facing kind-0 shot then rebuilds its x from it on every frame, so two such shots alive
	 * at once overwrite each other's anchor.
	 */
	int anchorX;
	/**
	 * Each row is {x, y, w, h} within sprite 33. drawHud uses rows 0 and 1 for the two avatar
	 * blink frames, 5 for the life bar frame, 6–8 for the energy frame (7 and 8 only when energy
	 * is full) and 2 for the cover drawn over the energy bar.
	 */
	byte[][] uiRects = {{0, 0, 29, 23}, {29, 0, 29, 23}, {59, 7, 76, 11}, {0, 23, 66, 7}, {66, 23, 69, 6}, {0, 30, 72, 16},
			{72, 30, 31, 21}, {103, 29, 30, 21}, {20, 46, 31, 21}, {0, 46, 20, 7}}; // HUD 图块
	/**
	 * Recomputed by drawHud on every call from life and maxLife, so the starting value of 100 is
	 * replaced on the first HUD draw; the same holds for energyBarLen.
	 */
	int lifeBarLen = 100;
	int energyBarLen = 100;
	int barWidth = 100;
	// === 精灵数据 ===
	static byte[][] roleFrames;    // 主角帧动画
	static byte[][] roleClips;     // 主角裁剪
	static byte[][] role2Clips;
	static byte[][] role3Clips = {{0, 0, 33, 29}, {33, 0, 35, 29}, {68, 0, 37, 21}, {0, 36, 27, 17}, {28, 29, 37, 24}};
	static byte[][] skillClips;    // 技能裁剪
	static byte[][] skillFrames;   // 技能帧
	static byte[][] roleBoxes = {{4, 7, 5, 0}, {6, 6, 6, 0}, {5, 7, 7, 0}, {4, 7, 6, 0}, {5, 4, 3, 0}, {6, 1, 7, 0},
			{4, 4, 8, 1}, {4, 4, 3, 0}, {5, 1, 7, 0}, {5, 4, 9, 0}, {8, 2, 1, 0}, {10, -1, 9, 0}, {4, 6, -5, -4},
			{4, 2, 5, -4}, {4, 5, 5, -13}, {11, -1, 3, 1}, {11, 0, 5, 0}, {6, 1, 12, 0}, {8, 0, 4, 0}, {9, 1, 0, 0},
			{4, 6, 3, 0}, {4, 17, 5, 5}, {4, 13, 5, -5}, {4, 7, 5, -5}, {6, 4, 5, 0}, {4, 9, 5, 0}, {4, 10, 5, 0},
			{6, 4, 5, 0}, {5, 5, 5, 0}, {3, 6, 5, 0}, {3, 6, 6, 0}, {2, 16, 5, 0}, {2, 9, 6, 0}, {4, 12, 7, 2},
			{2, 13, 5, -2}, {10, 17, 5, 2}, {3, 13, 7, -1}, {11, 3, 7, 1}, {11, 3, 10, 0}, {10, 4, 17, 0},
			{2, 33, -4, 7}, {2, 25, -4, 12}, {2, 15, -1, 21}, {2, 9, 0, 14}, {3, 8, 5, 0}, {4, 5, 4, 0}, {6, 4, 4, 0},
			{6, 4, 4, 0}, {6, 4, 4, 0}, {1, 8, 5, 0}, {3, 8, 3, 0}, {2, 9, 6, 0}, {4, 8, 3, 0}, {4, 8, 3, 0},
			{2, 8, 7, 0}, {4, 6, 7, 0}, {4, 9, 5, -10}, {4, 11, 5, -10}, {4, 13, 5, -18}, {4, 3, 5, -22},
			{4, 13, 5, -15}, {8, 3, 5, -15}};
	// === 怪物资源（按需加载）===
	static byte[][] xiaochouClips;
	/**
	 * Each monster or boss group is read once by loadStageAssets, which checks only the clips
	 * field before loading the frames and boxes that go with it.
	 */
	static byte[][] xiaochouFrames;
	static byte[][] xiaochouBoxes;
	static byte[][] zhuyaoClips;
	static byte[][] zhuyaoFrames;
	static byte[][] zhuyaoBoxes;
	static byte[][] boss1Clips;
	static byte[][] boss1Frames;
	static byte[][] bossStats;
	static byte[][] boss2Clips;
	static byte[][] boss2Frames;
	static byte[][] unusedFrames;
	static byte[][] boss2Sizes;
	static byte[][] boss3Clips;
	static byte[][] boss3Frames;
	static byte[][] stageSlots;
	static byte[][] spareTable;
	static byte[][] dogClips;
	static byte[][] dogFrames;
	static byte[][] dogBoxes;
	static byte[][] dragonClips = {{0, 1, 49, 38}, {50, 0, 49, 38}, {99, 0, 49, 37}, {0, 39, 50, 38}, {51, 38, 48, 39},
			{100, 38, 48, 40}, {0, 77, 50, 35}, {51, 78, 48, 38}, {99, 78, 48, 35}, {0, 112, 51, 42}, {51, 116, 42, 24},
			{99, 115, 49, 24}};
	// === HUD 图标 ===
	static byte[][] batClips = {{0, 0, 39, 27}, {39, 0, 48, 24}, {87, 0, 30, 28}, {0, 27, 37, 47}, {39, 25, 37, 49},
			{76, 28, 31, 40}};
	/**
	 * assignFreeSlot sets this to the first index whose slotFlags entry is 0. When no entry is 0,
	 * including when slotFlags has no elements, it keeps its previous value.
	 */
	int freeSlot;             // 空闲槽位索引
	/**
	 * Counts calls to openChapter.
	 */
	int tickCount;
	public static final byte FACING_LEFT = 0;
	public static final byte FACING_RIGHT = 1;
	short[][] emptyShorts = {new short[0]};
	byte[] slotFlags = new byte[0];
	String[] labels = new String[0];
	/**
	 * findIdleSlot sets this to the first index of flags that is not 1. When there is none, the
	 * old value stays.
	 */
	int firstIdleIndex;
	byte[] flags = new byte[0];
	/**
	 * GameCanvas.instance must already exist, because canvas is taken from it here. The 240×320
	 * given to TileMap is the same viewport size that render fills and updateShots culls
	 * against.
	 */
	public GameMain() {
		// Set first, so instance already refers to this object when TileMap and Player2 receive
		// it.
		instance = this;
		canvas = GameCanvas.instance;
		viewport = new TileMap(GameCanvas.screenWidth, GameCanvas.screenHeight, this);
		player = new Player2(this);
		// Requests image 21, the same image id that drawBombFrame frames 0–3 and effect type 1
		// draw from.
		SpriteRenderer.getImage(21);
	}
	/**
	 * Entry layout: {x, y, frame counter starting at 0, effect type (the case in renderEffects),
	 * facing flag, param2, number}. Type 5 draws number (index 6).
	 */
	public static void queueEffect(int posX, int posY, byte type, int facing, int param2, int number) {
		// renderEffects advances the counter by one per render and removes the entry once it
		// reaches the length of that type's frame sequence. For example, type 5 is removed after 4
		// renders and type 1 after 3.
		effectQueue.addElement(new int[]{posX, posY, 0, type, facing, param2, number});
	}
	/**
	 * Wraps the id in a one-element array, because drawBagItems reads each items entry as
	 * int[] and uses element [0].
	 */
	public static void addItem(int itemId, Vector itemList) {
		int[] entry = new int[1];
		entry[0] = itemId;
		itemList.addElement(entry);
	}
	/**
	 * Ids 0–3 each take a fixed cell in row 3. Ids 4, 5 and 6 fill rows 0, 1 and 2 from left to
	 * right, so each may appear at most four times in items before the row index passes 3.
	 * Cells are 42 px apart. slotGrid is static and never cleared here, so a filled cell stays
	 * filled.
	 */
	public static void drawBagItems(Graphics graphics) {
		// Rows and columns line up with slotGrid, so the label for a cell is itemLabels[row][col].
		// Rows 0–2 repeat one text in all four columns, and row 3 has a different text per column.
		String[][] itemLabels = {{"生命上限+500", "生命上限+500", "生命上限+500", "生命上限+500"}, {"能量上限+300", "能量上限+300", "能量上限+300", "能量上限+300"}, {"攻击+50", "攻击+50", "攻击+50", "攻击+50"}, {"一星龙珠", "二星龙珠", "三星龙珠", "四星龙珠"}};
		// The counters restart at 0 on every call, so repeated calls write the same ids into the
		// same cells of rows 0–2 instead of moving further right.
		int lifeUpCount = 0, energyUpCount = 0, attackUpCount = 0;
		for (int idx = 0; idx < items.size(); idx++) {
			switch (((int[]) items.elementAt(idx))[0]) {
				case 0: {
					slotGrid[3][0] = 0;
					break;
				}
				case 1: {
					slotGrid[3][1] = 1;
					break;
				}
				case 2: {
					slotGrid[3][2] = 2;
					break;
				}
				case 3: {
					slotGrid[3][3] = 3;
					break;
				}
				case 4: {
					slotGrid[0][lifeUpCount++] = 4;
					break;
				}
				case 5: {
					slotGrid[1][energyUpCount++] = 5;
					break;
				}
				case 6: {
					slotGrid[2][attackUpCount++] = 6;
					break;
				}
			}
		}
		// Cells holding −1 match none of the three branches and are left blank. slotGrid[0].length
		// is 4, so every row is treated as four columns.
		for (int row = 0; row < slotGrid.length; row++) {
			for (int col = 0; col < slotGrid[0].length; col++) {
				// render has translated the graphics by the scroll offsets, so adding scrollX and
				// scrollY keeps the bag fixed on screen. For example, id 5 in row 1, column 2 is
				// drawn at scrollX + 131, scrollY + 94.
				if (slotGrid[row][col] >= 0 && slotGrid[row][col] != 3 && slotGrid[row][col] != 2)
					canvas.drawItemIcon(slotGrid[row][col], viewport.scrollX + 47 + col * 42, viewport.scrollY + 52 + row * 42);
				else if (slotGrid[row][col] == 3)    // 道具3的图标位置略有偏移
					canvas.drawItemIcon(slotGrid[row][col], viewport.scrollX + 49 + col * 42, viewport.scrollY + 53 + row * 42);
				else if (slotGrid[row][col] == 2)    // 道具2的图标位置略有偏移
					canvas.drawItemIcon(slotGrid[row][col], viewport.scrollX + 48 + col * 42, viewport.scrollY + 53 + row * 42);
			}
		}
		// Maps the cursor to a cell: row = (bagCursorY − 15) / 42 and column = (bagCursorX − 50) / 42.
		// For example, bagCursorX 134 and bagCursorY 57 give row 1, column 2, which is "能量上限+300". Both
		// results must land in 0–3.
		if (slotGrid[(SpriteRenderer.bagCursorY - 15) / 42][(SpriteRenderer.bagCursorX - 50) / 42] >= 0)
			canvas.bagInfo = itemLabels[(SpriteRenderer.bagCursorY - 15) / 42][(SpriteRenderer.bagCursorX - 50) / 42];
		else
			canvas.bagInfo = "";
	}
	public void reset() {
	}
	/**
	 * Entry layout: {x, y, kind, direction (−1 left, +1 right), p1, p2, p3, p4, p5}. updateShots
	 * treats [4] of the monster shots (kinds 10 to 13) as the damage of the monster that fired it,
	 * [6] and [7] as the hit box width and height and [8] as the frame counter. So width and
	 * height set the first box, and frame is the starting frame, normally 0.
	 */
	public static void addShot(int posX, int posY, int kind, boolean left, int damage, int param2, int width, int height, int frame, Vector shotList) {
		int[] shot = new int[9];
		shot[0] = posX;
		shot[1] = posY;
		shot[2] = kind;
		shot[3] = left ? -1 : 1;
		shot[4] = damage;
		shot[5] = param2;
		shot[6] = width;
		shot[7] = height;
		shot[8] = frame;
		shotList.addElement(shot);
	}
	/**
	 * Case 3 loads all five role and skill tables together, so checking roleClips alone tells
	 * whether the set is present. Case 4 gives enemyShots and playerShots new vectors rather than
	 * clearing them, and it must run before the first update or render.
	 */
	public void loadStep(int step) {
		// Steps other than 3, 4, 6, 7 and 8 do nothing.
		switch (step) {
			case 3: {                   // 加载主角与技能资源
				SpriteRenderer.getImage(21);
				if (roleClips == null) { // 懒加载
					roleClips = loadClips("roleclip.dat");
					role2Clips = loadClips("role2clip.dat");
					roleFrames = loadFrames("roleframe.dat");
					skillClips = loadClips("skillclip.dat");
					skillFrames = loadFrames("skillframe.dat");
				}
				break;
			}
			case 4: {                   // 清空效果队列与图像缓存
				// effectQueue is static and is created only once, so effects left from a previous
				// stage would keep playing without this clear.
				effectQueue.removeAllElements();
				SpriteRenderer.clearCache();
				enemyShots = new Vector();
				playerShots = new Vector();
				break;
			}
			case 6: {
				// Reads the static stage, so the stage number must already be set when step 6
				// runs. Steps 7 and 8 depend on it in the same way.
				player.resetForStage(stage);
				break;
			}
			case 7: {                   // 生成关卡怪物
				// loadStage reads canvas.mapVisited at this moment to decide whether stages 3, 8
				// and 11 get their extra first-visit actor.
				loadStage(stage);
				// Clearing paused lets assignFreeSlot run again and lets render draw the HUD on
				// stage 0.
				paused = false;
				player.dead = false;
				break;
			}
			case 8: {                   // 加载地图
				viewport.loadLevel(stage);
				player.swimming = false;
				break;
			}
		}
	}
	public void update() {
		// Copies the player's position into drawX and drawY on every update.
		player.drawX = player.x;
		player.drawY = player.y;
		if (cooldown < 1) {
			tickActors();
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// Only kind-0 shots are removed here. Every other kind is removed by updateShots during
		// render.
		removeExpiredShots(enemyShots);
		removeExpiredShots(playerShots);
		player.tick();
		viewport.updateCamera(player.x, player.y, player.facingLeft); // 摄像机跟随
		checkStageExit();
	}
	public void removeExpiredShots(Vector shotList) {
		// Walks backwards so that removing an element shifts only entries that have already been
		// checked.
		for (int idx = shotList.size() - 1; idx >= 0; idx--) {
			int[] shot = (int[]) shotList.elementAt(idx);
			switch (shot[2]) {
				case 0: {
					if (shot[8] == 12)
						shotList.removeElementAt(idx);
					break;
				}
			}
		}
	}
	public void validateTable(int[][] table) {
		if (table == null)
			return;
	}
	/**
	 * Leaves pendingHits as an array with no rows.
	 */
	public void clearHits() {
		pendingHits = new int[0][];
	}
	// ====================================================================== 到达地图右端时解锁下一张地图
	public void checkStageExit() {
		// Runs only in canvas state 11 on an unbounded map. Each stage exits once player.x passes
		// the map's pixel width minus 30. For example, 80 tiles × 32 px gives 2560, so the exit is
		// beyond 2530. The (short) cast wraps map widths above 32767 px.
		if (GameCanvas.currentState == GameCanvas.STATE_PLAYING && !viewport.bounded) {
			// Stages that have no case here, such as 12–22, never exit through this method.
			switch (stage) {
				case 0: {
					// An ordinary exit switches to state 14, remembers the stage, marks the
					// current map slot visited, unlocks one map slot and selects it. The slot
					// chain by stage is 0→6, 1→9, 2→0, 3→1, 4→4, 5→7, 6→10, 7→11, 8→8, 9→5 and
					// 10→2.
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[6] = 1;
						// The visited flag is set on the slot selected before this exit, and only
						// then is selectedMap moved to the newly unlocked slot. Swapping these two
						// lines would mark the new slot instead.
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 6;
					}
					break;
				}
				case 1: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[9] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 9;
					}
					break;
				}
				case 2: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[0] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 0;
					}
					break;
				}
				case 3: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						// The exit is blocked while an actor with actorType 9 exists and its kind is
						// not 105. Stage 8 below applies the same rule to actorType 8.
						boolean hasBoss = false;
						boolean bossDead = false;
						for (int idx = 0; idx < actors.length; idx++) {
							if (actors[idx].actorType == 9) {
								hasBoss = true;
								if (actors[idx].state == Player2.STATE_REMOVED)
									bossDead = true;
							}
						}
						// When no actor has actorType 9, for example because the extra first-visit
						// row was left out, the exit opens as soon as the x test passes.
						if (!hasBoss || bossDead) {
							GameCanvas.setState(GameCanvas.STATE_VICTORY);
							savedStage = stage;
							nextStage = -1;
							canvas.mapUnlocked[1] = 1;
							canvas.mapVisited[canvas.selectedMap] = 1;
							canvas.selectedMap = 1;
						}
					}
					break;
				}
				case 4: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[4] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 4;
					}
					break;
				}
				case 5: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[7] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 7;
					}
					break;
				}
				case 6: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[10] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 10;
					}
					break;
				}
				case 7: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[11] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 11;
					}
					break;
				}
				case 8: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						boolean hasBoss = false;
						boolean bossDead = false;
						for (int idx = 0; idx < actors.length; idx++) {
							if (actors[idx].actorType == 8) {
								hasBoss = true;
								if (actors[idx].state == Player2.STATE_REMOVED)
									bossDead = true;
							}
						}
						if (!hasBoss || bossDead) {
							GameCanvas.setState(GameCanvas.STATE_VICTORY);
							savedStage = stage;
							nextStage = -1;
							canvas.mapUnlocked[8] = 1;
							canvas.mapVisited[canvas.selectedMap] = 1;
							canvas.selectedMap = 8;
						}
					}
					break;
				}
				case 9: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[5] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 5;
					}
					break;
				}
				case 10: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = -1;
						canvas.mapUnlocked[2] = 1;
						canvas.mapVisited[canvas.selectedMap] = 1;
						canvas.selectedMap = 2;
					}
					break;
				}
				case 11: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						// Unlike stages 3 and 8, this exit opens when the actorType-6 actor's kind
						// is 103, 104 or 105. It sets nextStage 17 instead of unlocking a slot.
						boolean hasBoss = false;
						boolean bossDefeated = false;
						for (int idx = 0; idx < actors.length; idx++) {
							if (actors[idx].actorType == 6) {
								hasBoss = true;
								if (actors[idx].state == Player2.STATE_DYING || actors[idx].state == Player2.STATE_DEAD || actors[idx].state == Player2.STATE_REMOVED)
									bossDefeated = true;
							}
						}
						if (!hasBoss || bossDefeated) {
							GameCanvas.setState(GameCanvas.STATE_VICTORY);
							savedStage = stage;
							// Stage 11 only marks the current slot visited. It does not unlock a
							// slot or change selectedMap.
							nextStage = 17;
							canvas.mapVisited[canvas.selectedMap] = 1;
						}
					}
					break;
				}
				// Stages 23–25 only leave with a nextStage value of 3, 8 or 11. They unlock and
				// mark nothing.
				case 23: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = 3;
					}
					break;
				}
				case 24: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = 8;
					}
					break;
				}
				case 25: {
					if (player.x > (short) (viewport.mapSize[0] * viewport.tileWidth) - 30) {
						GameCanvas.setState(GameCanvas.STATE_VICTORY);
						savedStage = stage;
						nextStage = 11;
					}
					break;
				}
			}
		}
	}
	/**
	 * Hands out the fixed drops from dropTable, then rolls random drops for the remaining
	 * kind-104 actors. Each actor gets at most one assignment, because dropAssigned stays true
	 * afterwards.
	 */
	public void assignDrops() {
		// 为道具怪物分配掉落物
		if (actors == null)
			return;
		int mapIndex = 0;
		// The last matching stageIds entry wins. Stages 3, 8 and 11 are forced to slots 0, 11 and 2,
		// the same slots loadStage checks before adding their first-visit row. If stageIds is empty,
		// mapIndex stays 0.
		for (int idx = 0; idx < canvas.stageIds.length; idx++) {
			if (stage == canvas.stageIds[idx])
				mapIndex = idx;
			if (stage == 3)
				mapIndex = 0;
			if (stage == 8)
				mapIndex = 11;
			if (stage == 11)
				mapIndex = 2;
		}
		// All five tests must hold. Fixed drops therefore appear only while the stage's map slot
		// is unvisited and only once the listed actor is dead. For example, on stage 0 actor 4
		// dying gives dropItem 4, and collected[0] goes from 0 to 1. dropTable[idx][1] must be a
		// valid index into actors for its stage.
		for (int idx = 0; idx < dropTable.length; idx++) {
			if (stage == dropTable[idx][0]
					&& canvas.mapVisited[mapIndex] == 0
					&& actors[dropTable[idx][1]].state == Player2.STATE_DEAD
					&& actors[dropTable[idx][1]].dropAssigned == false
					&& collected[idx] != 2) {
				actors[dropTable[idx][1]].dropAssigned = true;
				collected[idx] = 1;
				actors[dropTable[idx][1]].dropItem = dropTable[idx][2];
			}
		}
		// Runs after the fixed pass, so an actor that received a fixed drop is skipped because
		// dropAssigned is already true.
		for (int idx = 0; idx < actors.length; idx++) {
			if (!actors[idx].dropAssigned && actors[idx].state == Player2.STATE_DEAD) {
				// Gives a value from 0 to 19. Only 7, 8 or 9 (3 out of 20, 15%) become a recovery
				// drop; any other result leaves dropItem unchanged. dropAssigned is still set, so the
				// roll happens once per actor.
				int rand = Math.abs(new Random().nextInt() % 20);
				if (rand >= 7 && rand <= 9)
					actors[idx].dropItem = rand;  // 随机掉落恢复道具
				actors[idx].dropAssigned = true;
			}
		}
	}
	/**
	 * Called from render, not update. Drops are assigned before collectPickups, so an actor that
	 * dies this frame while the player overlaps it can be picked up on the same tick.
	 */
	public void tick() {
		applyHits();
		checkMonsterCollisions();
		checkEnemyShotHits();
		assignFreeSlot();
		assignDrops();
		collectPickups();
	}
	/**
	 * A pickup needs a kind-104 actor with an assigned drop and 20×20 boxes overlapping. The drop
	 * id goes into items, matching dropTable rows are marked collected, and the stat
	 * change is applied.
	 */
	public void collectPickups() {
		if (actors == null)
			return;
		// Caches the length once. Actors are only marked removed here, never taken out of the
		// array, so the length stays valid.
		int length = actors.length;
		for (int idx = 0; idx < length; idx++) {
			// dropItem must be above −1. An actor whose random roll missed keeps whatever dropItem
			// it already had.
			if (actors[idx].state == Player2.STATE_DEAD
					&& actors[idx].dropItem > -1    // 已分配掉落物
					&& SpriteRenderer.rectsOverlap(actors[idx].x, actors[idx].y, 20, 20, player.x, player.y, 20, 20)) { // 碰撞箱重叠检测
				// Moving the actor out of STATE_DEAD stops it from matching this test again, so
				// each drop is added to items only once.
				actors[idx].setState(Player2.STATE_REMOVED);
				addItem(actors[idx].dropItem, items);    // 添加到道具栏
				// A row in state 1 for this stage and actor index moves to 2. assignDrops then
				// never assigns that row again, even when the stage is replayed.
				for (int trig = 0; trig < 14; trig++) {
					if (collected[trig] == 1 && dropTable[trig][0] == stage && dropTable[trig][1] == idx)
						collected[trig] = 2;
				}
				switch (actors[idx].dropItem) {
					case 4: {    // 生命上限提升
						// maxLife is the life maximum and life the current life, as the HUD
						// life bar computes 66 × life / maxLife. maxEnergy and energy play
						// the same roles for energy.
						player.maxLife += 500;
						// Ids 4, 5 and 6 raise only the maximum or the attack value; current life
						// and energy do not change.
						break;
					}
					case 5: {    // 能量上限提升
						player.maxEnergy += 300;
						break;
					}
					case 6: {    // 攻击提升
						player.attack += 50;
						break;
					}
					case 7: {    // 生命恢复
						// The bonus grows with the stage. For example, stage 5 gives 600 + 5 × 50
						// = 850, and stage 23 uses 23 % 20 = 3, giving 600 + 150 = 750. The result
						// is capped at maxLife.
						player.life += 600 + stage % 20 * 50;
						if (player.life > player.maxLife)
							player.life = player.maxLife;
						break;
					}
					case 8: {    // 生命大量恢复
						// For example, stage 11 gives 1000 + 11 × 50 = 1550, capped at maxLife.
						player.life += 1000 + stage % 20 * 50;
						if (player.life > player.maxLife)
							player.life = player.maxLife;
						break;
					}
					case 9: {    // 能量恢复
						// For example, stage 11 gives 400 + 11 × 30 = 730, capped at maxEnergy.
						player.energy += 400 + stage % 20 * 30;
						if (player.energy > player.maxEnergy)
							player.energy = player.maxEnergy;
						break;
					}
				}
			}
		}
	}
	/**
	 * applyHits — 检查弹幕与怪物的碰撞，命中则调用 hitByPlayer(true)；
	 * 类型5的怪物在主角附近时可能发出技能。
	 */
	public void applyHits() {
		// Actors with life of 0 or less, and kinds 44, 101, 103 and 104, are ignored. Every
		// shot overlapping an actor calls hitByPlayer(true) on every frame of overlap.
		if (actors != null) {
			int length = actors.length;
			for (int idx = 0; idx < length; idx++) {
				if (actors[idx].life > 0 && actors[idx].state != 44 && actors[idx].state != Player2.STATE_HURT && actors[idx].state != Player2.STATE_DEAD && actors[idx].state != Player2.STATE_DYING) {
					// Shots are not removed when they hit. The same shot hits again on every
					// render while it still overlaps.
					for (int idx2 = 0; idx2 < playerShots.size(); idx2++) {    // 遍历弹幕列表
						int[] shot = (int[]) playerShots.elementAt(idx2);
						if (SpriteRenderer.rectsOverlap(shot[0], shot[1], shot[6], shot[7], actors[idx].x, actors[idx].y, actors[idx].width, actors[idx].height)) // 碰撞箱重叠检测
							actors[idx].hitByPlayer(true);
						// Kind 8 also tests two copies of its box shifted 60 px to each side. For
						// example, a shot at x 500 that is 50 wide tests 440–490, 500–550 and
						// 560–610, so one actor can be hit up to three times by one shot in one
						// frame.
						if (shot[2] == 8) {
							if (SpriteRenderer.rectsOverlap(shot[0] - 60, shot[1], shot[6], shot[7], actors[idx].x, actors[idx].y, actors[idx].width, actors[idx].height)) // 碰撞箱重叠检测
								actors[idx].hitByPlayer(true);
							if (SpriteRenderer.rectsOverlap(shot[0] + 60, shot[1], shot[6], shot[7], actors[idx].x, actors[idx].y, actors[idx].width, actors[idx].height)) // 碰撞箱重叠检测
								actors[idx].hitByPlayer(true);
						}
					}
					// An actorType-5 actor within 20 px horizontally of the player fires a kind-10
					// entry, but only when none is already queued, with a 70% chance per frame. It
					// spawns at the actor's x when facing left and 20 px further otherwise.
					if (Math.abs(player.x - actors[idx].x) < 20 && actors[idx].actorType == 5) {
						boolean found = false;
						for (int idx2 = 0; idx2 < enemyShots.size(); idx2++) {
							if (((int[]) enemyShots.elementAt(idx2))[2] == 10)
								found = true;
						}
						if (!found && chance(70))
							addShot(actors[idx].facingLeft ? actors[idx].x : actors[idx].x + 20, actors[idx].y + 5, 10, actors[idx].facingLeft, actors[idx].attack, 0, 0, 0, 0, enemyShots);
					}
				}
			}
		}
	}
	/**
	 * checkMonsterCollisions — 主角与怪物之间的碰撞检测。
	 */
	private void checkMonsterCollisions() {
		if (actors != null) {
			int length = actors.length;
			for (int idx = 0; idx < length; idx++) {
				// Uses the same filter as applyHits, so dead, dying, hurt and state-44 actors
				// neither deal nor take contact damage.
				if (actors[idx].life > 0 && actors[idx].state != 44 && actors[idx].state != Player2.STATE_HURT && actors[idx].state != Player2.STATE_DEAD && actors[idx].state != Player2.STATE_DYING) {
					if (canAttack(actors[idx]) && actors[idx].attackMode != 2) {
						player.takeDamage(actors[idx].attack, 0);
					} else if (SpriteRenderer.rectsOverlap(player.x + (player.facingLeft ? -player.frontReach : -player.backReach), player.y, player.width + player.backReach + player.frontReach, player.height, actors[idx].x + (actors[idx].facingLeft ? -actors[idx].frontReach : -actors[idx].backReach), actors[idx].y, actors[idx].width + actors[idx].backReach + actors[idx].frontReach, actors[idx].height)) {
						// A player attack in progress is checked before the actor's own attack, so
						// the player takes no contact damage in a frame where the player is
						// attacking. hitByPlayer receives true only on animation frame 31.
						if (player.state == Player2.STATE_ATTACK || player.state == Player2.STATE_AIR_ATTACK) {
							actors[idx].hitByPlayer(player.frameIndex == 31);
							actors[idx].pendingReset = true;
						} else if (player.state == Player2.STATE_SKILL) {
							actors[idx].hitByPlayer(true);
							actors[idx].pendingReset = true;
						} else if (isAttackingPlayer(actors[idx]) && actors[idx].attackMode != 2) {
							player.takeDamage(actors[idx].attack, 0);
						}
					}
				}
			}
		}
	}
	private void checkEnemyShotHits() {
		for (int idx = enemyShots.size() - 1; idx >= 0; idx--) {
			int[] shot = (int[]) enemyShots.elementAt(idx);
			// 检测结果未被使用
			if (SpriteRenderer.rectsOverlap(player.x, player.y + 10, player.width, player.height - 2 + player.damage + player.stateTime, shot[0], shot[1], shot[6], shot[7])) {
			}
		}
	}
	public boolean canAttack(Player2 target) {
		if (!SpriteRenderer.rectsOverlap(
				player.x + (player.facingLeft ? -player.frontReach : -player.backReach), player.y,
				player.width + player.backReach + player.frontReach, player.height,
				target.x + (target.facingLeft ? -target.backReach : -target.frontReach), target.y,
				target.width + target.backReach + target.frontReach, target.height)) { // 碰撞箱重叠检测
			return false;
		}
		return false;
	}
	/**
	 * The target's box is offset by backReach when facing left and by frontReach when facing
	 * right, the reverse of the player's box above.
	 */
	public boolean isAttackingPlayer(Player2 target) {
		if (!SpriteRenderer.rectsOverlap(
				player.x + (player.facingLeft ? -player.frontReach : -player.backReach), player.y,
				player.width + player.backReach + player.frontReach, player.height,
				target.x + (target.facingLeft ? -target.backReach : -target.frontReach), target.y,
				target.width + target.backReach + target.frontReach, target.height)) { // 碰撞箱重叠检测
			return false;
		}
		// Only the default branch exists, so for every actorType the result is true exactly when
		// the boxes overlap and the target is in STATE_ATTACK.
		switch (target.actorType) {
			default: {
				if (target.state == Player2.STATE_ATTACK)
					return true;
				return false;
			}
		}
	}
	public void render(Graphics graphics, boolean flag) {
		frameCount++;
		// From here on, drawing uses world coordinates. The HUD and bag add scrollX and scrollY
		// back so that they stay fixed on screen.
		graphics.translate(-viewport.scrollX, -viewport.scrollY);
		viewport.render(graphics);
		graphics.setColor(0);
		graphics.fillRect(viewport.scrollX, viewport.scrollY, GameCanvas.screenWidth, GameCanvas.screenHeight);
		player.draw();
		// The HUD is hidden only when the game is paused on stage 0.
		if (!paused || stage != 0)
			drawHud(graphics, viewport.scrollX + 2, viewport.scrollY + 2);
		renderMonsters(graphics);
		// Enemy shots are advanced first, then player shots. Both must already exist because
		// updateShots does not check for null.
		updateShots(enemyShots);
		updateShots(playerShots);
		// Collision, drop and pickup logic runs here, once per render, after both shot queues have
		// moved.
		tick();
		renderEffects(graphics);
	}
	private void renderBackdrop(Graphics graphics, int posX, int posY) {
	}
	public void renderMonsters(Graphics graphics) {
		if (actors != null) {
			for (int idx = 0; idx < actors.length; idx++) {
				actors[idx].draw();
			}
		}
	}
	public void onHit(int posX, int posY, int damage, byte type, boolean flip) {
	}
	public void renderEffects(Graphics graphics) {
		// After a removal, idx is stepped back so that the entry that slid into this index is not
		// skipped.
		for (int idx = 0; idx < effectQueue.size(); idx++) {
			int[] effect = (int[]) effectQueue.elementAt(idx);
			// Cases 2, 4, 6 and 7 fill these locals and fall through to the shared drawing and
			// counter code at the bottom. Cases 1, 3 and 5 draw, count and remove themselves, then
			// continue.
			int spriteId = -1;
			byte[] frames = null;
			short[][] rects = null;
			byte[] yOffsets = null;
			byte[] xOffsets = null;
			byte[] xOffsetsMirrored = null;
			switch (effect[3]) {
				case 1: {
					// A three-frame dust puff drawn from sprite 24. Facing 1 is drawn unmirrored.
					short[][] dustRects = {{0, 0, 11, 14}, {12, 0, 16, 14}, {29, 0, 16, 14}};
					byte[] order = {0, 1, 2};
					SpriteRenderer.addSpriteShorts(24, effect[0], effect[1], dustRects[order[effect[2]]], Graphics.BOTTOM | Graphics.HCENTER, effect[4] == 1 ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 21);
					if (++effect[2] == order.length) {
						effectQueue.removeElementAt(idx--);
						continue;
					}
					continue;
				}
				case 2: {
					// The shared path below mirrors when facing is not 0 and then uses
					// xOffsetsMirrored. This is the opposite of cases 1, 3 and 6, where facing 1
					// is drawn unmirrored.
					rects = new short[][]{{0, 0, 16, 16}, {0, 16, 16, 22}, {0, 39, 20, 21}, {0, 61, 19, 18}, {0, 80, 18, 10}};
					frames = new byte[]{0, 1, 2, 3, 4};
					xOffsets = new byte[]{0, -9, -11, -14, -14};
					xOffsetsMirrored = new byte[]{0, 9, 11, 17, 17};
					yOffsets = new byte[]{5, 5, 5, 2, -10};
					spriteId = 23;
					break;
				}
				case 3: {
					// Eleven steps. seq picks the rectangle, and dx and dy nudge each step. For
					// example, step 2 with facing 1 draws rectangle {51, 0, 28, 25} at x − 12, y −
					// 9.
					short[][] skillEffectRects = {
							{0, 0, 21, 29}, {21, 0, 30, 29}, {51, 0, 28, 25}, {0, 30, 19, 21},
							{20, 30, 16, 16}, {38, 30, 12, 12}, {51, 30, 7, 7},
							{59, 30, 20, 20}, {21, 47, 22, 11}
					};
					byte[] dx;
					if (effect[4] == 1)
						dx = new byte[]{0, -9, -12, -3, 2, -4, 1, 3, 5, -2, 5};
					else
						dx = new byte[]{0, 0, -5, 6, 1, 6, 7, 10, 13, 6, 9};
					byte[] dy = {0, 0, -9, -2, 1, -2, -6, -7, -9, -3, -9};
					byte[] seq = {0, 1, 2, 3, 0, 3, 4, 5, 6, 7, 8};
					SpriteRenderer.addSpriteShorts(48, effect[0] + dx[effect[2]], effect[1] + dy[effect[2]],
							skillEffectRects[seq[effect[2]]], Graphics.BOTTOM | Graphics.LEFT,
							effect[4] == 1 ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
					if (++effect[2] == seq.length) {
						effectQueue.removeElementAt(idx--);
						continue;
					}
					continue;
				}
				case 4: {
					rects = new short[][]{{0, 14, 12, 12}, {12, 5, 23, 23}, {35, 0, 28, 28}};
					frames = new byte[]{0, 1, 2};
					xOffsets = new byte[]{0, 0, 0};
					xOffsetsMirrored = new byte[]{0, 0, 0};
					yOffsets = new byte[]{0, 0, 0};
					spriteId = 31;
					break;
				}
				case 5: {    // 上飘的数字
					// Rises 6 px per render for four renders, 24 px in all, before it is removed.
					effect[1] -= 6;
					GameCanvas.drawNumber((byte) 41, effect[6], effect[0], effect[1], 15, 20, 30);
					if (++effect[2] == 4) {
						effectQueue.removeElementAt(idx--);
						continue;
					}
					continue;
				}
				case 6: {
					// Draws its own sprite. The check after the switch stops a second draw, and
					// the shared counter removes it after 7 frames.
					rects = new short[][]{{0, 0, 19, 21}, {20, 0, 30, 32}, {50, 0, 42, 40}, {0, 33, 42, 40}, {43, 41, 38, 37}, {92, 0, 28, 42}, {83, 42, 28, 45}};
					frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
					SpriteRenderer.addSpriteShorts(22, effect[0], effect[1], rects[frames[effect[2]]], Graphics.BOTTOM | Graphics.HCENTER, effect[4] == 1 ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 21);
					break;
				}
				case 7: {
					// Both files are read again on every render of this effect.
					byte[][] shanguangClips = loadClips("shanguangclip.dat");
					byte[][] shanguangFrames = loadFrames("shanguangframe.dat");
					frames = new byte[]{0, 1, 2, 3, 4};
					xOffsets = new byte[]{46, 35, 22, 84, 62};
					yOffsets = new byte[]{32, 52, 28, 62, 65};
					// Facing is forced to 0, so shift is always the plain xOffsets value and the
					// flash is never mirrored. For example, frame 0 is drawn at x − 46, y + 32.
					effect[4] = 0;
					int shift = effect[4] == 1 ? -xOffsets[effect[2]] : xOffsets[effect[2]];
					// Adds a filled rectangle in colour 0 covering the whole 240×320 view at the
					// current scroll position, on every frame of this effect.
					SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT, viewport.scrollX, viewport.scrollY, GameCanvas.screenWidth, GameCanvas.screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 11);
					SpriteRenderer.addFrames((byte) 64, effect[0] - shift, effect[1] + yOffsets[effect[2]], effect[4] == 1, shanguangClips, shanguangFrames[frames[effect[2]]], 21);
					break;
				}
			}
			if (effect[3] != 6 && effect[3] != 7)
				SpriteRenderer.addSpriteShorts(spriteId,
						effect[0] + (effect[4] == 0 ? xOffsets[effect[2]] : xOffsetsMirrored[effect[2]]),
						effect[1] + yOffsets[effect[2]], rects[frames[effect[2]]],
						Graphics.BOTTOM | Graphics.LEFT, effect[4] == 0 ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 50);
			// Cases 2, 4, 6 and 7 reach this point with frames set, so they end after 5, 3, 7 and
			// 5 renders.
			if (++effect[2] == frames.length) {
				skillPlaying = false;
				effectQueue.removeElementAt(idx);
				idx--;
			}
		}
	}
	public void clearVector(Vector vector) {
	}
	/**
	 * updateShots — 推进并绘制弹幕，检测与主角的碰撞；
	 * 超出视口或播放完毕的条目从队列移除。
	 */
	public void updateShots(Vector shotList) {
		int size = shotList.size();
		atStart = false;
		for (int idx = size - 1; idx >= 0; idx--) {
			int[] shot = (int[]) shotList.elementAt(idx);
			// A shot stays only while its frame counter is at most 10 and it is within 40 px of
			// the view. Kind 0 is excused from the top-edge test. For example, with scroll (1000,
			// 0) x must be at most 1280, x + width at least 960, and y at most 360.
			if (shot[8] <= 10 && shot[0] <= viewport.scrollX + GameCanvas.screenWidth + 40 && shot[0] + shot[6] >= viewport.scrollX - 40 && shot[1] <= viewport.scrollY + GameCanvas.screenHeight + 40 && (shot[1] >= viewport.scrollY - 40 || shot[2] == 0)) { // 视口范围内
				if (size == 0)
					atStart = true;
				// The sign that addShot stored becomes the facing used to draw and move the shot.
				boolean left = shot[3] == -1;
				switch (shot[2]) {
					case 0: {    // 主角技能动画
						byte[] seq = {0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 8, 9, 9};
						if (shot[8] == 0) {
							atStart = true;
							anchorX = shot[0];
						} else
							atStart = false;
						// The hit box follows the beam's current frame, so the box that applyHits
						// tests grows with it. For example, seq value 4 gives 108×40.
						short[] dims = getSkillFrameSize(seq[shot[8]]);
						shot[6] = dims[0];
						shot[7] = dims[1];
						if (left) {
							// Facing left, the beam grows leftward from the anchor. For example,
							// anchor 500 with a width of 201 puts x at 299, so the right edge
							// stays at 500.
							shot[0] = anchorX - shot[6];
							drawSkillAnimation(shot[0], shot[1], seq[shot[8]], skillClips, left);
						} else
							drawSkillAnimation(shot[0], shot[1], seq[shot[8]], skillClips, left);
						getSkillFrameSize(seq[shot[8]]);
						shot[8]++;
						break;
					}
					case 8: {    // 三列雷电
						byte[] seq = {0, 1, 2, 4, 2, 4, 2, 3};
						// The box is fixed at 50×180 no matter which frame is drawn.
						shot[6] = 50;
						shot[7] = 180;
						// From counter 2 on, a second row of three bolts is drawn 180 px higher,
						// which stacks the columns to 360 px.
						if (shot[8] != 0 && shot[8] != 1) {
							drawBoltFrame(shot[0] - 80, shot[1] - 180, seq[shot[8]], left);
							drawBoltFrame(shot[0], shot[1] - 180, seq[shot[8]], left);
							drawBoltFrame(shot[0] + 80, shot[1] - 180, seq[shot[8]], left);
						}
						drawBoltFrame(shot[0] - 80, shot[1], seq[shot[8]], left);
						drawBoltFrame(shot[0], shot[1], seq[shot[8]], left);
						drawBoltFrame(shot[0] + 80, shot[1], seq[shot[8]], left);
						shot[8]++;
						// Removed once all 8 sequence steps have played. Because the loop runs
						// backwards, removing the current element is safe.
						if (shot[8] >= seq.length)
							shotList.removeElementAt(idx);
						break;
					}
					case 10: { // 类型5怪物的技能
						byte[] seq = {0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 8, 9, 10};
						byte[] offsets = {20, 40, 60, 80, 80, 80, 80, 80, 80, 80, 80};
						if (shot[8] == 0)
							anchorX = shot[0];
						short[] dims = getBombFrameSize(seq[shot[8]]);
						shot[6] = dims[0];
						shot[7] = dims[1];
						// The bomb drops 20 px per frame for the first four frames and then stays
						// 80 px below where it started.
						drawBombFrame(shot[0], shot[1] + offsets[shot[8]], seq[shot[8]], left);
						// Damage is applied on every frame of overlap, and the shot stays in the
						// queue afterwards.
						if (SpriteRenderer.rectsOverlap(shot[0], shot[1] + offsets[shot[8]],
								shot[6], shot[7], player.x, player.y, player.width, player.height)) // 碰撞箱重叠检测
							player.takeDamage(shot[4], 0);
						shot[8]++;
						break;
					}
					case 11: { // 飞行弹幕，命中主角后消失
						byte[] seq = {0, 1};
						shot[6] = 38;
						shot[7] = 14;
						// Kinds 11, 12 and 13 move 10 px per render in their facing direction.
						if (left)
							shot[0] -= 10;
						else
							shot[0] += 10;
						drawBoss1Shot(shot[0], shot[1] - 10, seq[shot[8]], left);
						// The overlap test adds 180 to the 14 px height, so kind 11 tests a box
						// 194 px tall.
						if (SpriteRenderer.rectsOverlap(shot[0], shot[1] - 10, shot[6],
								shot[7] + 180, player.x, player.y, player.width, player.height)) { // 碰撞箱重叠检测
							player.takeDamage(shot[4], 0);
							queueEffect(player.x + (left ? 7 : 10), player.y, (byte) 6, left ? 1 : 0, 0, 0);
							shotList.removeElementAt(idx);
						}
						shot[8]++;
						// The frame counter wraps, so these kinds keep flying until they hit the
						// player or leave the culling box.
						if (shot[8] > 1)
							shot[8] = 0;
						break;
					}
					case 12: { // 飞行弹幕，命中主角后消失
						byte[] seq = {0, 1, 2, 3, 4};
						shot[6] = 18;
						shot[7] = 18;
						if (left)
							shot[0] -= 10;
						else
							shot[0] += 10;
						drawBoss2Shot(shot[0], shot[1], seq[shot[8]], left);
						if (SpriteRenderer.rectsOverlap(shot[0], shot[1], shot[6],
								shot[7], player.x, player.y, player.width, player.height)) { // 碰撞箱重叠检测
							player.takeDamage(shot[4], 0);
							queueEffect(player.x + (left ? 7 : 10), player.y, (byte) 6, left ? 1 : 0, 0, 0);
							shotList.removeElementAt(idx);
						}
						shot[8]++;
						if (shot[8] > 4)
							shot[8] = 0;
						break;
					}
					case 13: { // 飞行弹幕，命中主角后消失
						byte[] seq = {0, 1, 2};
						shot[6] = 30;
						shot[7] = 30;
						if (left)
							shot[0] -= 10;
						else
							shot[0] += 10;
						drawBoss3Shot(shot[0], shot[1], seq[shot[8]], left);
						if (SpriteRenderer.rectsOverlap(shot[0], shot[1], shot[6],
								shot[7], player.x, player.y, player.width, player.height)) { // 碰撞箱重叠检测
							player.takeDamage(shot[4], 0);
							queueEffect(player.x + (left ? 7 : 10), player.y, (byte) 6, left ? 1 : 0, 0, 0);
							shotList.removeElementAt(idx);
						}
						shot[8]++;
						if (shot[8] > 2)
							shot[8] = 0;
						break;
					}
				}
			} else
				shotList.removeElementAt(idx);
		}
	}
	/**
	 * Returns the width and height of each frame drawn by drawBombFrame, and must be kept in
	 * step with its rectangles. Any other frame gives 0×0.
	 */
	public short[] getBombFrameSize(int frame) {
		int width = 0, height = 0;
		short[] dims = new short[2];
		switch (frame) {
			case 0: {
				width = 13;
				height = 13;
				break;
			}
			case 1: {
				width = 16;
				height = 14;
				break;
			}
			case 2: {
				width = 15;
				height = 14;
				break;
			}
			case 3: {
				width = 13;
				height = 13;
				break;
			}
			case 4: {
				width = 19;
				height = 21;
				break;
			}
			case 5: {
				width = 30;
				height = 32;
				break;
			}
			case 6: {
				width = 42;
				height = 40;
				break;
			}
			case 7: {
				width = 42;
				height = 40;
				break;
			}
			case 8: {
				width = 38;
				height = 37;
				break;
			}
			case 9: {
				width = 28;
				height = 42;
				break;
			}
			case 10: {
				width = 28;
				height = 45;
				break;
			}
		}
		dims[0] = (short) width;
		dims[1] = (short) height;
		return dims;
	}
	/**
	 * The width grows from 48 to 242 across frames 0–9. The height is 40 for frames 0–8 and 23 for
	 * frame 9, and any other frame gives 0×0. updateShots copies these numbers into the kind-0 hit
	 * box.
	 */
	public short[] getSkillFrameSize(int frame) {
		int width = 0, height = 0;
		short[] dims = new short[2];
		switch (frame) {
			case 0: {
				width = 48;
				height = 40;
				break;
			}
			case 1: {
				width = 56;
				height = 40;
				break;
			}
			case 2: {
				width = 74;
				height = 40;
				break;
			}
			case 3: {
				width = 83;
				height = 40;
				break;
			}
			case 4: {
				width = 108;
				height = 40;
				break;
			}
			case 5: {
				width = 133;
				height = 40;
				break;
			}
			case 6: {
				width = 158;
				height = 40;
				break;
			}
			case 7: {
				width = 201;
				height = 40;
				break;
			}
			case 8: {
				width = 226;
				height = 40;
				break;
			}
			case 9: {
				width = 242;
				height = 23;
				break;
			}
		}
		dims[0] = (short) width;
		dims[1] = (short) height;
		return dims;
	}
	/**
	 * Frames 0–3 come from sprite 21 and frames 4–10 from sprite 22. Frames 4–10 use the same
	 * rectangles as effect type 6, and their sizes match getBombFrameSize. Unlike the effects,
	 * true here means mirrored.
	 */
	public void drawBombFrame(int posX, int posY, int frame, boolean left) {
		short[] rect = null;
		int spriteId = 0;
		switch (frame) {
			case 0: {
				spriteId = 21;
				rect = new short[]{0, 0, 13, 13};
				break;
			}
			case 1: {
				spriteId = 21;
				rect = new short[]{14, 0, 16, 14};
				break;
			}
			case 2: {
				spriteId = 21;
				rect = new short[]{30, 0, 15, 14};
				break;
			}
			case 3: {
				spriteId = 21;
				rect = new short[]{45, 0, 13, 13};
				break;
			}
			case 4: {
				spriteId = 22;
				rect = new short[]{0, 0, 19, 21};
				break;
			}
			case 5: {
				spriteId = 22;
				rect = new short[]{20, 0, 30, 32};
				break;
			}
			case 6: {
				spriteId = 22;
				rect = new short[]{50, 0, 42, 40};
				break;
			}
			case 7: {
				spriteId = 22;
				rect = new short[]{0, 33, 42, 40};
				break;
			}
			case 8: {
				spriteId = 22;
				rect = new short[]{43, 41, 38, 37};
				break;
			}
			case 9: {
				spriteId = 22;
				rect = new short[]{92, 0, 28, 42};
				break;
			}
			case 10: {
				spriteId = 22;
				rect = new short[]{83, 42, 28, 45};
				break;
			}
		}
		SpriteRenderer.addSpriteShorts(spriteId, posX, posY, rect, Graphics.BOTTOM | Graphics.LEFT, !left ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
	}
	/**
	 * Two frames from sprite 12. Frame 0 is 38×14, the same size updateShots gives the kind-11
	 * box.
	 */
	public void drawBoss1Shot(int posX, int posY, int frame, boolean left) {
		short[] rect = null;
		int spriteId = 0;
		switch (frame) {
			case 0: {
				spriteId = 12;
				rect = new short[]{0, 0, 38, 14};
				break;
			}
			case 1: {
				spriteId = 12;
				rect = new short[]{0, 16, 37, 13};
				break;
			}
		}
		SpriteRenderer.addSpriteShorts(spriteId, posX, posY, rect, Graphics.BOTTOM | Graphics.LEFT, !left ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
	}
	/**
	 * Five 18×18 frames side by side in sprite 60, 18 px apart, matching the 18×18 kind-12 box.
	 */
	public void drawBoss2Shot(int posX, int posY, int frame, boolean left) {
		short[] rect = null;
		int spriteId = 60;
		switch (frame) {
			case 0: {
				rect = new short[]{0, 0, 18, 18};
				break;
			}
			case 1: {
				rect = new short[]{18, 0, 18, 18};
				break;
			}
			case 2: {
				rect = new short[]{36, 0, 18, 18};
				break;
			}
			case 3: {
				rect = new short[]{54, 0, 18, 18};
				break;
			}
			case 4: {
				rect = new short[]{72, 0, 18, 18};
				break;
			}
		}
		SpriteRenderer.addSpriteShorts(spriteId, posX, posY, rect, Graphics.BOTTOM | Graphics.LEFT, !left ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
	}
	/**
	 * Three frames from sprite 63, used by kind-13 shots.
	 */
	public void drawBoss3Shot(int posX, int posY, int frame, boolean left) {
		short[] rect = null;
		int spriteId = 63;
		switch (frame) {
			case 0: {
				rect = new short[]{0, 0, 16, 32};
				break;
			}
			case 1: {
				rect = new short[]{16, 0, 33, 32};
				break;
			}
			case 2: {
				rect = new short[]{49, 1, 33, 31};
				break;
			}
		}
		SpriteRenderer.addSpriteShorts(spriteId, posX, posY, rect, Graphics.BOTTOM | Graphics.LEFT, !left ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
	}
	/**
	 * Frames 0–3 are image regions from sprite 65. Frame 4 is instead a filled 45×180 rectangle in
	 * colour 0x803000. The kind-8 sequence alternates 2 and 4, which switches between the bolt
	 * image and the filled bar. Frames above 4 draw nothing.
	 */
	public void drawBoltFrame(int posX, int posY, int frame, boolean left) {
		short[] rect = null;
		int spriteId = 65;
		switch (frame) {
			case 0: {
				rect = new short[]{1, 118, 59, 62};
				break;
			}
			case 1: {
				rect = new short[]{0, 0, 57, 118};
				break;
			}
			case 2: {
				rect = new short[]{59, 0, 45, 180};
				break;
			}
			case 3: {
				rect = new short[]{103, 0, 8, 180};
				break;
			}
		}
		if (frame < 4)
			SpriteRenderer.addSpriteShorts(spriteId, posX, posY, rect, Graphics.BOTTOM | Graphics.LEFT, !left ? SpriteRenderer.TRANSFORM_NONE : SpriteRenderer.TRANSFORM_MIRROR, 20);
		else if (frame == 4)
			SpriteRenderer.addFilledShape(SpriteRenderer.SHAPE_RECT, posX, posY, 45, 180, true, Graphics.BOTTOM | Graphics.LEFT, 0x803000, 11);
	}
	// drawSkillAnimation — 按帧组合绘制技能图块
	// 每个图块5个值：裁剪索引, 朝右时X偏移, Y偏移, 朝左时X偏移, 翻转标志
	public void drawSkillAnimation(int posX, int posY, int frame, byte[][] clips, boolean left) {
		short[] pieces = null;
		switch (frame) {
			case 0: {
				pieces = new short[]{0, 0, -20, 24, 0, 0, 0, 0, 24, 2, 0, 24, -20, 0, 1, 0, 24, 0, 0, 3, 1, 18, -17, 24, 0, 2, 23, -17, 19, 0, 3, 16, -18, 25, 0};
				break;
			}
			case 1: {
				pieces = new short[]{0, 0, -20, 32, 0, 0, 0, 0, 32, 2, 7, 24, -8, 24, 0, 0, 32, -20, 0, 1, 0, 32, 0, 0, 3, 4, 15, -17, 30, 0};
				break;
			}
			case 2: {
				pieces = new short[]{8, 0, -20, 50, 0, 8, 0, 0, 50, 2, 14, 24, -9, 33, 0, 15, 40, -9, 24, 0, 8, 50, -20, 0, 1, 8, 50, 0, 0, 3, 5, 11, -16, 48, 0};
				break;
			}
			case 3: {
				pieces = new short[]{0, 0, -20, 59, 0, 0, 0, 0, 59, 2, 7, 24, -8, 51, 0, 6, 32, -8, 34, 0, 6, 49, -8, 17, 0, 0, 59, -20, 0, 1, 0, 59, 0, 0, 3, 2, 60, -17, 17, 0, 1, 17, -18, 60, 0};
				break;
			}
			case 4: {
				pieces = new short[]{8, 0, -20, 84, 0, 8, 0, 0, 84, 2, 14, 24, -9, 67, 0, 14, 41, -9, 50, 0, 14, 58, -9, 33, 0, 15, 74, -9, 24, 0, 8, 84, -20, 0, 1, 8, 84, 0, 0, 3, 9, 13, -17, 90, 0};
				break;
			}
			case 5: {
				pieces = new short[]{8, 0, -20, 109, 0, 8, 0, 0, 109, 2, 14, 24, -9, 92, 0, 14, 41, -9, 75, 0, 14, 58, -9, 58, 0, 14, 75, -9, 41, 0, 14, 92, -9, 24, 0, 8, 109, -20, 0, 1, 8, 109, 0, 0, 3, 12, 7, -14, 114, 0};
				break;
			}
			case 6: {
				pieces = new short[]{0, 0, -20, 134, 0, 0, 0, 0, 134, 2, 7, 24, -8, 126, 0, 6, 32, -8, 109, 0, 6, 49, -8, 92, 0, 6, 66, -8, 75, 0, 6, 83, -8, 58, 0, 6, 100, -8, 41, 0, 6, 117, -8, 24, 0, 0, 134, -20, 0, 1, 0, 134, 0, 0, 3, 12, 7, -13, 139, 0, 1, 19, -18, 133, 0, 2, 137, -17, 15, 0};
				break;
			}
			case 7: {
				pieces = new short[]{8, 0, -20, 177, 0, 8, 0, 0, 177, 2, 13, 5, -12, 181, 0, 14, 24, -9, 160, 0, 14, 41, -9, 143, 0, 14, 58, -9, 126, 0, 14, 75, -9, 109, 0, 14, 92, -9, 92, 0, 14, 109, -9, 75, 0, 14, 126, -9, 58, 0, 14, 143, -9, 41, 0, 14, 160, -9, 24, 0, 8, 177, -20, 0, 1, 8, 177, 0, 0, 3};
				break;
			}
			case 8: {
				pieces = new short[]{0, 0, -20, 202, 0, 0, 0, 0, 202, 2, 7, 24, -8, 194, 0, 6, 32, -8, 177, 0, 6, 49, -8, 160, 0, 6, 66, -8, 143, 0, 6, 83, -8, 126, 0, 6, 100, -8, 109, 0, 6, 117, -8, 92, 0, 6, 134, -8, 75, 0, 6, 151, -8, 58, 0, 6, 168, -8, 41, 0, 6, 185, -8, 24, 0, 0, 202, -20, 0, 1, 0, 202, 0, 0, 3, 12, 6, -15, 208, 0, 1, 20, -18, 200, 0, 2, 205, -18, 15, 0};
				break;
			}
			case 9: {
				pieces = new short[]{10, 0, -12, 226, 0, 10, 0, -1, 226, 2, 11, 16, -7, 219, 0, 11, 23, -7, 212, 0, 11, 30, -7, 205, 0, 11, 37, -7, 198, 0, 11, 44, -7, 191, 0, 11, 51, -7, 184, 0, 11, 58, -7, 177, 0, 11, 65, -7, 170, 0, 11, 72, -7, 163, 0, 11, 79, -7, 156, 0, 11, 86, -7, 149, 0, 11, 93, -7, 142, 0, 11, 100, -7, 135, 0, 11, 107, -7, 128, 0, 11, 114, -7, 121, 0, 11, 121, -7, 114, 0, 11, 128, -7, 107, 0, 11, 135, -7, 100, 0, 11, 142, -7, 93, 0, 11, 149, -7, 86, 0, 11, 156, -7, 79, 0, 11, 163, -7, 72, 0, 11, 170, -7, 65, 0, 11, 177, -7, 58, 0, 11, 184, -7, 51, 0, 11, 191, -7, 44, 0, 11, 198, -7, 37, 0, 11, 205, -7, 30, 0, 11, 212, -7, 23, 0, 11, 219, -7, 16, 0, 10, 226, 0, 0, 3, 10, 226, -11, 0, 1};
				break;
			}
		}
		// Steps through the pieces five values at a time. Each clip rectangle is read as unsigned
		// bytes so that values up to 255 work. When facing left, the left offset is used and the
		// flip flag is XORed with 1. For example, the first piece of frame 0 draws clip 0 at (x, y
		// − 20) facing right and at (x + 24, y − 20) with flag 1 facing left.
		for (int idx = 0; idx < pieces.length; idx += 5)
			SpriteRenderer.addSpriteRegion(49, posX + pieces[idx + (left ? 3 : 1)], posY + pieces[idx + 2],
					SpriteRenderer.unsignedByte(clips[pieces[idx]][0]), SpriteRenderer.unsignedByte(clips[pieces[idx]][1]),
					SpriteRenderer.unsignedByte(clips[pieces[idx]][2]), SpriteRenderer.unsignedByte(clips[pieces[idx]][3]),
					Graphics.BOTTOM | Graphics.LEFT, left ? (byte) (pieces[idx + 4] ^ 1) : (byte) pieces[idx + 4], 20);
	}
	private void drawHud(Graphics graphics, int posX, int posY) {
		// Sixteen steps with 1 at positions 0, 7 and 9, so uiRects[1] shows on those three of
		// every 16 renders and uiRects[0] on the rest.
		byte[] blinkSequence = {1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};  // 头像眨眼序列
		SpriteRenderer.addSpriteBytes(33, posX + 1, posY + 1, uiRects[blinkSequence[frameCount % blinkSequence.length]], Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 101);
		SpriteRenderer.addSpriteBytes(33, posX + 31, posY + 2, uiRects[5], Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 101);
		// 生命条
		lifeBarLen = 66 * player.life / player.maxLife;
		// Below 20 px, roughly under 30% life, the bar takes its source row from y 46 or 53,
		// switching every two renders, so it flashes.
		if (lifeBarLen < 20) {
			SpriteRenderer.addSpriteRegion(33, posX + 31 + 3, posY + 2 + 3, 0, frameCount / 2 % 2 == 0 ? 46 : 53, lifeBarLen, 7, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 103);
			// True for renders 0–9 of every 500 while life is low, so energy rises by at most 10
			// in each 500 renders.
			if (frameCount / 10 % 50 == 0 && player.energy < player.maxEnergy)
				player.energy++;
		} else
			SpriteRenderer.addSpriteRegion(33, posX + 31 + 3, posY + 2 + 3, 0, 23, lifeBarLen, 7, Graphics.TOP | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 103);
		// 能量条
		energyBarLen = 60 * player.energy / player.maxEnergy;
		// At full energy the frame cycles through uiRects 6, 7 and 8, changing every two renders.
		// Otherwise it stays on uiRects[6].
		if (player.energy >= player.maxEnergy)
			SpriteRenderer.addSpriteBytes(33, posX + 1, posY + GameCanvas.screenHeight - 2, uiRects[6 + frameCount / 2 % 3], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 103);
		else
			SpriteRenderer.addSpriteBytes(33, posX + 1, posY + GameCanvas.screenHeight - 2, uiRects[6], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 103);
		SpriteRenderer.addSpriteRegion(33, posX + 35, posY + GameCanvas.screenHeight - 8, 66, 23, energyBarLen, 6, Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 104);
		SpriteRenderer.addSpriteBytes(33, posX + 33, posY + GameCanvas.screenHeight - 6, uiRects[2], Graphics.BOTTOM | Graphics.LEFT, SpriteRenderer.TRANSFORM_NONE, 103);
	}
	private void drawBossHud(int posX, int posY, int frame, boolean left) {
	}
	public void tickActors() {
		if (actors != null) {
			for (int idx = 0; idx < actors.length; idx++) {
				actors[idx].tick();
			}
		}
	}
	public void checkSpawnTable(int[][] table) {
		if (table == null)
			return;
	}
	/**
	 * loadClips — 读取裁剪文件，每条目 4 字节。
	 * 错误处理：IOException => printStackTrace
	 */
	public byte[][] loadClips(String fileName) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/dat/" + fileName));
		byte[][] clips = null;
		try {
			try {
				// The format is a big-endian short count followed by four signed bytes per clip.
				// Readers convert them back with unsignedByte. The count is signed, so at most
				// 32767 clips fit.
				short count = stream.readShort();
				clips = new byte[count][4];
				for (int idx = 0; idx < count; idx++) {
					clips[idx][0] = stream.readByte();
					clips[idx][1] = stream.readByte();
					clips[idx][2] = stream.readByte();
					clips[idx][3] = stream.readByte();
				}
				stream.close();
				return clips;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
		}
		return clips;
	}
	/**
	 * loadFrames — 读取帧文件：每帧若干个5字节图块，之后每帧2字节。
	 * 只返回图块数据。
	 */
	public byte[][] loadFrames(String fileName) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/dat/" + fileName));
		byte[][] frames = null;
		try {
			// The frame count is one signed byte, so at most 127 frames. Each frame starts with
			// one byte giving its piece count, followed by five bytes per piece. For example, two
			// frames of 3 and 1 pieces take 1 + 16 + 6 bytes before the offsets.
			byte count = stream.readByte();
			frames = new byte[count][];
			for (int frameIdx = 0; frameIdx < frames.length; frameIdx++) {
				frames[frameIdx] = new byte[stream.readByte() * 5];
				for (int byteIdx = 0; byteIdx < frames[frameIdx].length; byteIdx++) {
					frames[frameIdx][byteIdx] = stream.readByte();
				}
			}
			// Two bytes per frame are read here to move the stream past them and are then dropped;
			// only the piece data is returned.
			byte[][] offsets = new byte[count][2];
			for (int idx = 0; idx < offsets.length; idx++) {
				offsets[idx][0] = stream.readByte();
				offsets[idx][1] = stream.readByte();
			}
			stream.close();
			return frames;
		} catch (Exception ex) {
		}
		return frames;
	}
	public int randomRange(int min, int max) {
		// Returns a value from min to max − 1, for example 3–6 for (3, 7). It returns 1 when
		// either bound is 1 or less, and returns max when max ≤ min.
		if (min > 1 && max > 1) {
			if (max <= min)
				return max;
			return (random.nextInt() >>> 1) % (max - min) + min;
		}
		return 1;
	}
	public int randomInt(int bound) {
		// Shifting right by one clears the sign bit, so the result is 0 to bound − 1. A bound of 0
		// throws ArithmeticException.
		return (random.nextInt() >>> 1) % bound;
	}
	public static boolean chance(int percent) {
		if (percent > 99)
			percent = 99;
		if (percent < 1)
			percent = 1;
		// The percent is clamped to 1–99, so chance(100) still fails 1 time in 100 and chance(0)
		// succeeds 1 time in 100. For example, chance(70) succeeds when the draw is 0–69.
		return (random.nextInt() >>> 1) % 100 < percent;
	}
	public void loadStageAssets(int assetId) {
		// Groups 1, 2, 3, 6, 8 and 9 are each loaded once; their clips field is the only thing
		// checked. Any other id does nothing.
		switch (assetId) {
			case 1: {    // 小丑
				if (xiaochouClips == null) {
					xiaochouClips = loadClips("xiaochouclip.dat");
					xiaochouFrames = loadFrames("xiaochouframe.dat");
					xiaochouBoxes = new byte[][]{{6, 8, 6, 0}, {6, 9, 7, 1}, {6, 11, 6, -3}, {6, 11, 6, 0}, {11, 10, 0, 0}, {14, 7, 3, 0}, {10, 7, 0, 0}, {15, 2, 0, 0}, {18, 2, 3, 0}, {13, 4, -1, 0}, {7, 7, 11, 0}, {7, 8, 11, 0}, {13, 4, 5, 0}, {8, 13, 9, 0}, {8, 21, 11, 0}, {17, 34, -13, 0}};
				}
				break;
			}
			case 2: {
				if (zhuyaoClips == null) {
					zhuyaoClips = loadClips("zhuyaoclip.dat");
					zhuyaoFrames = loadFrames("zhuyaoframe.dat");
					zhuyaoBoxes = new byte[][]{{11, 11, 0, 0}, {10, 7, 0, 0}, {11, 7, 3, 0}, {12, 8, 0, 0}, {10, 14, 2, 0}, {10, 14, 2, 0}, {-4, 13, 7, 0}, {30, 11, 7, 5}, {10, 11, -4, 4}};
				}
				break;
			}
			case 3: {    // 狗
				if (dogClips == null) {
					dogClips = loadClips("dogclip.dat");
					dogFrames = loadFrames("dogframe.dat");
					dogBoxes = new byte[][]{{4, 6, 9, 0}, {4, 5, 14, -1}, {4, 7, 8, 0}, {4, 8, 12, 0}, {4, 4, 7, 1}, {7, 13, 13, 0}, {4, 16, 10, -3}, {13, 9, 21, 0}, {7, -3, 24, -9}, {8, 12, 13, 0}};
				}
				break;
			}
			case 6: {    // Boss 1
				if (boss1Clips == null) {
					boss1Clips = loadClips("boss1Clip.dat");
					boss1Frames = loadFrames("boss1Frame.dat");
				}
				break;
			}
			case 8: {    // Boss 2
				if (boss2Clips == null) {
					boss2Clips = loadClips("boss2Clip.dat");
					boss2Frames = loadFrames("boss2Frame.dat");
					boss2Sizes = new byte[][]{{72, 40}, {72, 39}, {72, 41}, {68, 42}, {69, 41}, {83, 41}, {94, 41}, {103, 41}, {111, 41}, {113, 41}, {56, 59}, {72, 39}, {72, 40}, {71, 41}, {71, 41}, {69, 41}, {52, 42}};
				}
				break;
			}
			case 9: {    // Boss 3
				if (boss3Clips == null) {
					boss3Clips = loadClips("boss3Clip.dat");
					boss3Frames = loadFrames("boss3Frame.dat");
				}
				break;
			}
		}
	}
	/**
	 * Row order becomes the actor index. On the first visit, stages 3, 8 and 11 put an extra row
	 * first, which shifts every other actor by one. The third values of those extra rows, 9, 8 and
	 * 6, are the same numbers checkStageExit looks for in actorType on these stages.
	 */
	public void loadStage(int stageId) {
		// Both fields are cleared first, so a stage with no case leaves actors null, and every
		// loop over actors checks for that.
		actors = null;
		stageLayout = null;
		switch (stageId) {
			case 0: {
				stageLayout = new short[][]{{150, 287, 1, 1, 100, 1}, {360, 287, 2, 1, 100, 1}, {794, 210, 5, 1, 100, 1}, {1249, 263, 1, 0, 100, 1}, {1543, 287, 2, 0, 100, 1}, {1627, 239, 1, 0, 100, 1}, {1506, 200, 4, 0, 100, 1}, {2215, 220, 4, 0, 100, 1}, {2494, 239, 3, 0, 100, 1}};
				break;
			}
			case 1: {
				stageLayout = new short[][]{{283, 215, 1, 0, 300, 1}, {157, 189, 4, 0, 100, 1}, {416, 183, 5, 0, 100, 1}, {633, 263, 2, 0, 100, 1}, {591, 191, 3, 0, 100, 1}, {752, 241, 4, 0, 100, 1}, {934, 183, 5, 0, 100, 1}, {1088, 215, 1, 0, 50, 1}, {1312, 263, 2, 0, 100, 1}, {1599, 229, 4, 0, 100, 1}, {1634, 287, 3, 0, 100, 1}, {1676, 191, 1, 0, 100, 1}};
				break;
			}
			case 2: {
				stageLayout = new short[][]{{164, 250, 4, 0, 100, 1}, {395, 287, 3, 0, 100, 1}, {710, 263, 2, 0, 50, 1}, {934, 263, 1, 0, 100, 1}, {1172, 250, 4, 0, 100, 1}, {1837, 287, 3, 0, 100, 1}, {1921, 267, 4, 0, 100, 1}};
				break;
			}
			case 3: {
				// Stage 3 tests mapVisited[0], the same slot assignDrops uses for stage 3. Its
				// dropTable rows therefore point at indexes in this first-visit layout; for
				// example, row {3, 0, 0} makes the extra first actor drop item 0.
				if (canvas.mapVisited[0] == 0) {
					stageLayout = new short[][]{{2388, 239, 9, 0, 100, 1}, {140, 287, 1, 0, 100, 1}, {267, 195, 4, 0, 100, 1}, {414, 215, 3, 0, 100, 1}, {540, 287, 2, 0, 100, 1}, {832, 239, 1, 0, 100, 1}, {1163, 300, 4, 0, 100, 1}, {1555, 239, 3, 0, 100, 1}, {1709, 300, 4, 0, 100, 1}, {2024, 210, 4, 0, 100, 1}};
				} else
					stageLayout = new short[][]{{140, 287, 1, 0, 100, 1}, {267, 195, 4, 0, 100, 1}, {414, 215, 3, 0, 100, 1}, {540, 287, 2, 0, 100, 1}, {832, 239, 1, 0, 100, 1}, {1163, 300, 4, 0, 100, 1}, {1555, 239, 3, 0, 100, 1}, {1709, 300, 4, 0, 100, 1}, {2024, 210, 4, 0, 100, 1}};
				break;
			}
			case 4: {
				stageLayout = new short[][]{{424, 270, 4, 0, 100, 1}, {866, 289, 3, 0, 100, 1}, {1194, 287, 2, 0, 100, 1}, {1123, 164, 4, 0, 100, 1}, {1390, 191, 1, 0, 100, 1}, {1662, 191, 2, 0, 100, 1}, {1560, 160, 4, 0, 100, 1}, {2134, 280, 4, 0, 100, 1}, {2432, 239, 2, 0, 100, 1}};
				break;
			}
			case 5: {
				stageLayout = new short[][]{{594, 215, 3, 0, 100, 1}, {952, 240, 1, 0, 100, 1}, {1554, 240, 2, 0, 100, 1}, {2028, 145, 3, 0, 100, 1}, {2254, 172, 4, 0, 100, 1}};
				break;
			}
			case 6: {
				stageLayout = new short[][]{{436, 200, 4, 0, 100, 1}, {540, 146, 2, 0, 100, 1}, {974, 192, 1, 0, 100, 1}, {1344, 270, 4, 0, 100, 1}, {1716, 264, 3, 0, 100, 1}, {2126, 216, 1, 0, 100, 1}, {2400, 252, 4, 0, 100, 1}};
				break;
			}
			case 7: {
				stageLayout = new short[][]{{388, 216, 1, 0, 100, 1}, {650, 240, 4, 0, 100, 1}, {1256, 282, 4, 0, 100, 1}, {1386, 240, 3, 0, 100, 1}, {1760, 170, 4, 0, 100, 1}, {2076, 168, 2, 0, 100, 1}, {2369, 240, 4, 0, 100, 1}};
				break;
			}
			case 8: {
				// Tests mapVisited[11], the slot assignDrops uses for stage 8. Row {8, 0, 2} gives
				// the extra first actor item 2.
				if (canvas.mapVisited[11] == 0) {
					stageLayout = new short[][]{{2350, 314, 8, 1, 200, 1}, {1810, 336, 1, 0, 100, 1}, {1932, 275, 4, 0, 100, 1}, {609, 183, 5, 0, 50, 1}, {2250, 259, 4, 0, 100, 1}, {196, 313, 1, 0, 100, 1}, {249, 313, 2, 0, 100, 1}, {206, 220, 5, 0, 50, 1}, {651, 267, 1, 0, 100, 1}, {1214, 360, 3, 0, 100, 1}, {1595, 287, 1, 0, 100, 1}, {1788, 286, 4, 0, 100, 1}};
				} else
					stageLayout = new short[][]{{1810, 336, 1, 0, 100, 1}, {1932, 275, 4, 0, 100, 1}, {609, 183, 5, 0, 50, 1}, {2250, 259, 4, 0, 100, 1}, {196, 313, 1, 0, 100, 1}, {249, 313, 2, 0, 100, 1}, {206, 220, 5, 0, 50, 1}, {651, 267, 1, 0, 100, 1}, {1214, 360, 3, 0, 100, 1}, {1595, 287, 1, 0, 100, 1}, {1788, 286, 4, 0, 100, 1}};
				break;
			}
			case 9: {
				stageLayout = new short[][]{{150, 287, 3, 1, 200, 1}, {300, 287, 1, 1, 100, 1}, {360, 287, 2, 1, 100, 1}, {794, 210, 5, 1, 100, 1}, {871, 287, 3, 0, 100, 1}, {1249, 263, 1, 0, 100, 1}, {1543, 287, 2, 0, 100, 1}, {1634, 287, 1, 0, 100, 1}, {1627, 239, 1, 0, 100, 1}, {244, 200, 5, 0, 100, 1}, {672, 220, 4, 0, 100, 1}, {1506, 200, 4, 0, 100, 1}, {1749, 210, 4, 0, 100, 1}, {2215, 220, 4, 0, 100, 1}, {2383, 150, 4, 0, 100, 1}, {2494, 239, 3, 0, 100, 1}};
				break;
			}
			case 10: {
				stageLayout = new short[][]{{283, 215, 1, 0, 300, 1}, {157, 189, 4, 0, 100, 1}, {416, 183, 5, 0, 100, 1}, {633, 263, 2, 0, 100, 1}, {591, 191, 3, 0, 100, 1}, {752, 241, 4, 0, 100, 1}, {934, 183, 5, 0, 100, 1}, {1088, 215, 1, 0, 50, 1}, {1312, 263, 2, 0, 100, 1}, {1599, 229, 4, 0, 100, 1}, {1634, 287, 3, 0, 100, 1}, {1676, 191, 1, 0, 100, 1}};
				break;
			}
			case 11: {
				// Tests mapVisited[2], the slot assignDrops uses for stage 11.
				if (canvas.mapVisited[2] == 0) {
					stageLayout = new short[][]{{2350, 314, 6, 1, 200, 1}, {1810, 336, 1, 0, 100, 1}, {1932, 275, 4, 0, 100, 1}, {609, 183, 5, 0, 50, 1}, {2250, 259, 4, 0, 100, 1}, {196, 313, 1, 0, 100, 1}, {249, 313, 2, 0, 100, 1}, {206, 220, 5, 0, 50, 1}, {631, 263, 1, 0, 100, 1}, {1214, 360, 3, 0, 100, 1}, {1595, 287, 1, 0, 100, 1}, {1788, 286, 4, 0, 100, 1}};
				} else
					stageLayout = new short[][]{{1810, 336, 1, 0, 100, 1}, {1932, 275, 4, 0, 100, 1}, {609, 183, 5, 0, 50, 1}, {2250, 259, 4, 0, 100, 1}, {196, 313, 1, 0, 100, 1}, {249, 313, 2, 0, 100, 1}, {206, 220, 5, 0, 50, 1}, {631, 263, 1, 0, 100, 1}, {1214, 360, 3, 0, 100, 1}, {1595, 287, 1, 0, 100, 1}, {1788, 286, 4, 0, 100, 1}};
				break;
			}
			case 23: {
				stageLayout = new short[][]{{332, 239, 1, 1, 100, 1}, {598, 239, 3, 1, 100, 1}, {682, 167, 2, 1, 100, 1}, {885, 167, 3, 1, 100, 1}, {1235, 210, 4, 1, 100, 1}, {1845, 191, 3, 1, 100, 1}, {1999, 119, 2, 1, 100, 1}};
				break;
			}
			case 24: {
				stageLayout = new short[][]{{192, 311, 1, 1, 100, 1}, {556, 320, 4, 1, 100, 1}, {689, 335, 2, 1, 100, 1}, {983, 335, 3, 1, 100, 1}, {1326, 239, 1, 1, 100, 1}, {1459, 219, 4, 1, 100, 1}, {2019, 255, 5, 1, 100, 1}, {2200, 315, 4, 1, 100, 1}};
				break;
			}
			case 25: {
				stageLayout = new short[][]{{115, 311, 1, 1, 100, 1}, {269, 305, 4, 1, 100, 1}, {836, 255, 4, 1, 100, 1}, {1095, 239, 3, 1, 100, 1}, {1550, 277, 4, 1, 100, 1}, {1557, 191, 1, 1, 100, 1}, {2243, 209, 4, 1, 100, 1}};
				break;
			}
		}
		if (stageLayout != null) {
			// One Player2 per row, each created here and configured by loadFromData from its row.
			actors = new Player2[stageLayout.length];
			for (int idx = 0; idx < stageLayout.length; idx++) {
				actors[idx] = new Player2(this);
				actors[idx].loadFromData(stageLayout[idx]);
			}
		}
		stageLayout = null;
	}
	public int getIndex() {
		return -1;
	}
	public void assignFreeSlot() {
		// No slot is picked while paused, so freeSlot keeps its last value.
		if (paused)
			return;
		for (int idx = 0; idx < slotFlags.length; idx++) {
			if (slotFlags[idx] == 0) {
				freeSlot = idx;
				break;
			}
		}
	}
	public void checkPaused() {
		if (!paused)
			return;
	}
	public boolean findIdleSlot() {
		for (int idx = 0; idx < flags.length; idx++) {
			if (flags[idx] != 1) {
				firstIdleIndex = idx;
				break;
			}
		}
		return false;
	}
	public boolean isSlotBusy() {
		if (flags[firstIdleIndex] != 0)
			return false;
		return false;
	}
	public void init() {
	}
	public boolean isGameOver() {
		return false;
	}
	public void openChapter(int chapter) {
		// Puts the player in the idle state and clears the held direction before the canvas
		// switches to the dialog box state, with the chapter and the dialog position reset to 0. A
		// chapter above 127 wraps when cast to byte.
		player.setState(Player2.STATE_IDLE);
		player.directionHeld = false;
		GameCanvas.stepCounter = 0;
		GameCanvas.currentState = GameCanvas.STATE_DIALOG_BOX;
		GameCanvas.chapterIndex = (byte) chapter;
		GameCanvas.dialogSegment = 0;
		GameCanvas.dialogLine = 0;
		tickCount++;
	}
}
