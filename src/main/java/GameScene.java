/*
 * Runs a side-scrolling stage. It builds enemies and pickups from per-stage tables, moves and
 * draws the player, enemies, projectiles and effects, resolves hits, hands out item drops and ends
 * the stage at the right end of the map. enterState prepares a stage in numbered steps, and update
 * advances the player, enemies and camera. paint draws, then steps both projectile lists with
 * updateEffects and runs updateAll, so combat advances once per painted frame. Projectiles are
 * nine-int records in bullets and items and effects are seven-int records, each with its own frame
 * counter. player, camera, stage, itemSlots, triggered and the lists are static and shared by
 * every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene {

	/**
	 * Shared handle to the running GameScreen, taken by the constructor. It is read for play
	 * state, stage progress flags, the selected stage and drawing helpers.
	 */
	static GameScreen game;

	static GameScene instance;

	/**
	 * While above zero, update skips ticking the enemies and lowers it by one per call.
	 */
	int cooldown;
	/**
	 * Shared by the random helpers, which shift its output right by one to clear the sign bit, so
	 * the remainder they take is never negative.
	 */
	static Random random = new Random();
	public static final byte FLAG_0 = 0, FLAG_1 = 1;
	/**
	 * paused is cleared by enterState(7). While it is set, markFreeSlots does nothing and, on
	 * stage 0 only, paint leaves out the HUD.
	 */
	boolean paused, running = true;
	/**
	 * spawning is reset at the start of each updateEffects call and set only by TYPE_0 entries,
	 * true while one is on its first frame. effectActive is cleared by paintEffects when an effect
	 * on its shared drawing path finishes.
	 */
	static boolean spawning, effectActive;

	/**
	 * Enemies and pickups of the current stage, one per row of loadStage's table and in the same
	 * order, so monsterSpawns can name an actor by row index. It is null until loadStage builds
	 * it, and every per-actor method returns early then.
	 */
	Actor[] actors;
	/**
	 * bullets and items are replaced by enterState(4) and hold nine-int addEntry records; items
	 * are tested against enemies and bullets receive the TYPE_10 enemy shots. drops holds one-int
	 * records, one per collected pickup, and collectItems rebuilds itemSlots from them.
	 */
	static Vector bullets, items, drops;

	/**
	 * Current stage id. It picks the actor table, the sprite groups, the finish rule in
	 * checkTriggers, the scripted drops and the bonus added by healing drops.
	 */
	static byte stage = 0;

	public short bonus;

	/**
	 * These numbers serve two record formats. 1 to 7 select how paintEffects draws an effects
	 * record, while 0, 8 and 10 to 13 are projectile types in updateEffects, so the same value
	 * means different things in the two lists.
	 */
	public static final byte TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3, TYPE_4 = 4,
			TYPE_5 = 5, TYPE_6 = 6, TYPE_7 = 7, TYPE_0 = 0, TYPE_8 = 8, TYPE_10 = 10,
			TYPE_11 = 11, TYPE_12 = 12, TYPE_13 = 13;
	/**
	 * Seven-int records built by addEffect. paintEffects both draws them and removes each one
	 * after its last frame.
	 */
	public static Vector effects = new Vector();
	
	int[][] grid = new int[2][6];
	
	/**
	 * Controlled character, created by the constructor and read directly by the hit, pickup and
	 * HUD code.
	 */
	static Actor player;
	/**
	 * Scrolling map view. cameraX and cameraY are the top-left of the visible area in world
	 * pixels, and paint, the HUD and the culling in updateEffects all build on them.
	 */
	static LevelMap camera;
	
	
	/**
	 * The 176 by 204 view given to LevelMap is the same size that paint fills and that
	 * updateEffects uses for its off-screen bounds.
	 */
	public GameScene() {
		instance = this;
		game = GameScreen.instance;
		camera = new LevelMap(176, 204, this);
		player = new Actor(this);
	}

	/**
	 * Record layout is { x, y, frame, kind, facing, value, damage }. The frame starts at 0 and
	 * paintEffects advances it once per paint; kind picks the drawing, and for TYPE_5 damage is
	 * the number shown.
	 */
	public static void addEffect(int x, int y, byte kind, int facing,
			int value, int damage) {
		effects.addElement(new int[] { x, y, 0, kind, facing, value, damage });
	}

	/* random helpers */
	public int randomRange(int min, int max) {
		// Returns a value in min..max-1 only when both bounds exceed 1. For example,
		// randomRange(3, 7) takes the remainder by 4 and adds 3, giving 3 to 6; randomRange(5, 5)
		// returns 5; randomRange(0, 10) returns 1.
		if (min > 1 && max > 1) {
			if (max <= min)
				return max;
			return ((random.nextInt() >>> 1) % (max - min) + min);
		} else
			return 1;
	}

	/**
	 * Returns 0..bound-1 for a positive bound. A bound of 0 makes the remainder throw
	 * ArithmeticException.
	 */
	public int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Clamps chance to 1..99 before rolling, so rollChance(0) still succeeds 1 time in 100 and
	 * rollChance(100) fails 1 time in 100. rollChance(70) succeeds when the value mod 100 is 0 to
	 * 69.
	 */
	public static boolean rollChance(int chance) {
		if (chance > 99) {
			chance = 99;
		}
		if (chance < 1) {
			chance = 1;
		}
		return (random.nextInt() >>> 1) % 100 < chance;
	}

	/**
	 * Wraps id in a one-element array, which is the record shape collectItems reads at index 0
	 * from drops.
	 */
	public static void addSingleItem(int id, Vector group) {
		int[] entry = new int[1];
		entry[0] = id;
		group.addElement(entry);
	}

	/**
	 * Draws every filled item slot over the view. It then sets game.infoText to the label of the
	 * slot under the cursor, or to an empty string when that slot holds -1.
	 */
	public static void drawSlotLabel(Graphics g) {
		// Rows and columns line up with itemSlots, so the label chosen is the one at the same
		// position as the hovered slot.
		String[][] labels = { { "生命上限+500", "生命上限+500", "生命上限+500", "生命上限+500" },
				{ "能量上限+300", "能量上限+300", "能量上限+300", "能量上限+300" },
				{ "攻击+50", "攻击+50", "攻击+50", "攻击+50" },
				{ "一星龙珠", "二星龙珠", "三星龙珠", "四星龙珠" }, };
		// Row j moves the icon down 30 pixels and column k moves it right 30 pixels. The slot at
		// row 1, column 2 lands at cameraX + 92, cameraY + 76.
		for (int j = 0; j < itemSlots.length; j++) {
			for (int k = 0; k < itemSlots[0].length; k++) {
				// Ids 2 and 3 get their own small x and y nudges. Every other non-negative id uses
				// the base offsets 32 and 46, and -1 draws nothing.
				if (itemSlots[j][k] >= 0 && itemSlots[j][k] != 3
						&& itemSlots[j][k] != 2) {
					game.drawSymbol(itemSlots[j][k], 32 + camera.cameraX + k
							* 30, 46 + camera.cameraY + j * 30);
				} else if (itemSlots[j][k] == 3) {
					game.drawSymbol(itemSlots[j][k], 34 + camera.cameraX + k
							* 30, 47 + camera.cameraY + j * 30);
				} else if (itemSlots[j][k] == 2) {
					game.drawSymbol(itemSlots[j][k], 33 + camera.cameraX + k
							* 30, 47 + camera.cameraY + j * 30);
				}
			}
		}
		// The row is (cursorX - 10) / 30 and the column is (cursorY - 35) / 31, so cursorX 70 and
		// cursorY 97 select itemSlots[2][2]. Both results must stay in 0..3, or the lookup throws
		// ArrayIndexOutOfBoundsException.
		if (itemSlots[(Gfx.cursorX - 10) / 30][(Gfx.cursorY - 35) / 31] >= 0) {
			game.infoText = labels[(Gfx.cursorX - 10) / 30][(Gfx.cursorY - 35) / 31];
		} else
			game.infoText = "";
	}

	/**
	 * A 4 by 4 grid of collected item ids, with -1 meaning empty. collectItems puts ids 0 to 3 at
	 * fixed places in row 3 and fills rows 0, 1 and 2 from the left with ids 4, 5 and 6.
	 */
	static byte[][] itemSlots = { { -1, -1, -1, -1 },
			{ -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, };

	public void reset() {
	}

	/**
	 * Appends to whichever list the caller passes. updateEffectsCheck tests every entry of items
	 * against enemies and adds its TYPE_10 shots to bullets.
	 */
	public static void addEntry(int px, int py, int type, boolean flag,
			int variant, int extra, int w, int h, int frame, Vector group) {
		// Bullet and item record layout: { x, y, type, direction, variant, extra, w, h, frame }.
		// updateEffects reads direction -1 as flipped, a TYPE_10 bullet's variant as its damage,
		// [6] and [7] as the hitbox, and [8] as the frame.
		int[] entry = new int[9];
		entry[0] = px;
		entry[1] = py;
		entry[2] = type;
		entry[3] = flag ? -1 : 1;
		entry[4] = variant;
		entry[5] = extra;
		entry[6] = w;
		entry[7] = h;
		entry[8] = frame;
		group.addElement(entry);
	}

	/**
	 * Performs one step of preparing a stage, chosen by state; values other than 3 to 8 do
	 * nothing. Step 7 reads stage, so stage must be set first, and the per-frame methods need the
	 * lists that step 4 creates.
	 */
	public void enterState(int state) {
		switch (state) {
		case 3:
			Gfx.loadGroup(16);
			// The null check on roleClips guards all four arrays, so the role and skill files are
			// read once and later calls reuse them.
			if (roleClips == null) {
				roleClips = loadClips("roleclip.dat");
				roleFrames = loadFrames("roleframe.dat");
				skillClips = loadClips("skillclip.dat");
				skillFrames = loadFrames("skillframe.dat");
			}
			break;

		case 4:
			// Starting a stage empties the effects and replaces both projectile lists, so nothing
			// from an earlier run keeps drawing or hitting.
			effects.removeAllElements();
			Gfx.clearSprites();
			bullets = new Vector();
			items = new Vector();
			break;

		case 5:
			spawnSceneObjects();
			break;

		case 6:
			player.setupForStage((int) stage);
			break;

		case 7:
			// Rebuilds actors from the current stage's table, then unpauses and clears the
			// player's hit stun.
			loadStage(stage);
			paused = false;
			player.hitStun = false;
			break;

		case 8:
			camera.loadLevel(stage);
			player.jumping = false;
			break;
		}
	}

	/**
	 * Loads sprite groups for the game's current state. States 10 and 11 add groups chosen by
	 * stage, and stages not listed there add none.
	 */
	public void spawnSceneObjects() {
		switch (game.currentState) {
		case 0:
			Gfx.loadGroup(2);
			Gfx.loadGroup(32);
			break;

		case 8:
			Gfx.loadGroup(31);
			break;

		case 10:
			// Stages share groups in three sets: 0, 4, 6 and 11 use group 2; 1, 5, 9, 10 and 23
			// use 13; and 2, 3, 7, 8 and 24 use 14.
			switch(stage){
				case 0:
				case 4:
				case 6:
				case 11:
					Gfx.loadGroup(2);
					break;
					
				case 1:
				case 5:
				case 9:
				case 10:
				case 23:
					Gfx.loadGroup(13);
					break;
					
				case 2:
				case 3:
				case 7:
				case 8:
				case 24:
					Gfx.loadGroup(14);
					break;
			}
			break;

		// Play state loads the common groups first, then the stage groups below. Unlike state 10,
		// stage 3 also loads group 9 and stage 8 also loads group 7.
		case 11:
			Gfx.loadGroup(37);
			Gfx.loadGroup(38);
			Gfx.loadGroup(39);
			Gfx.loadGroup(45);
			Gfx.loadGroup(43);
			Gfx.loadGroup(44);
			Gfx.loadGroup(3);

			// stage-specific sprite groups
			switch (stage) {
				case 0:
				case 4:
				case 6:
				case 11:
					Gfx.loadGroup(2);
					break;
					
				case 1:
				case 5:
				case 9:
				case 10:
				case 23:
					Gfx.loadGroup(13);
					break;

				case 2:
					Gfx.loadGroup(14);
					break;
				case 3:
					Gfx.loadGroup(14);
					Gfx.loadGroup(9);
					break;
				case 7:
					Gfx.loadGroup(14);
					break;
				case 8:
					Gfx.loadGroup(7);
					Gfx.loadGroup(14);
					break;
				case 24:
					Gfx.loadGroup(14);
					break;
			}

			break;

		case 15:
			Gfx.loadGroup(3);
			break;

		}
	}

	/**
	 * One logic step outside drawing. Enemies tick unless cooldown holds them and expired
	 * projectiles are removed; then the player ticks, the camera follows it and the finish line is
	 * checked against the new position.
	 */
	public void update() {
		// Captured before player.tick, so after the tick prevX and prevY hold where the player
		// stood at the start of this step.
		player.prevX = player.posX;
		player.prevY = player.posY;
		// With cooldown at 3, the next three calls skip the enemies while it falls to 0, and the
		// fourth call ticks them.
		if (this.cooldown < 1) {
			resetActors();
		}
		if (cooldown > 0)
			cooldown--;
		removeExpired(bullets);
		removeExpired(items);
		player.tick();
		camera.moveCamera(player.posX, player.posY, player.facingLeft);
		checkTriggers();
	}

	/**
	 * Walks the list from the end so that removing an element does not shift an unvisited one into
	 * the current index. Only TYPE_0 entries are removed here, once their frame counter reaches
	 * 12.
	 */
	public void removeExpired(Vector list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			int[] entry = (int[]) list.elementAt(i);
			switch ((int) entry[2]) {
			case TYPE_0:
				if (entry[8] == 12) {
					list.removeElementAt(i);
				}
			}
		}
	}

	public void clearGrid() {
		grid = new int[0][];
	}

	public void checkGrid(int[][] grid) {
		if (grid == null)
			return;
	}

	/**
	 * One state per monsterSpawns row, 14 in all and in the same order: 0 untouched, 1 drop
	 * assigned by spawnMonsters, 2 collected. Being static, it survives stage changes and new
	 * scenes.
	 */
	static byte[] triggered = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };

	/**
	 * Ends the stage when the player passes the right end of the map. It acts only in play state
	 * 11 and not while camera.atEdge is set.
	 */
	public void checkTriggers() {

		if (game.currentState != 11 || camera.atEdge)
			return;

		// reaching the right end of the map finishes the stage
		switch (stage) {
			// Each ordinary stage opens a fixed next stage and selects it, with pendingSkill set
			// to -1: 0 to 6, 1 to 9, 2 to 0, 3 to 1, 4 to 4, 5 to 7, 6 to 10, 7 to 11, 8 to 8, 9
			// to 5 and 10 to 2.
			case 0:
				// The finish line is 30 pixels short of the map width. With mapSize[0] at 80 and
				// tileWidth at 32, the player must pass x 2530. The cast to short wraps products
				// above 32767.
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[6] = 1;
					// stageCleared is marked through selectedStage before selectedStage is
					// reassigned, so the stage just played is the one marked cleared.
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 6;
				}
				break;

			case 1:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[9] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 9;
				}
				break;

			case 2:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[0] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 0;
				}
				break;

			case 3:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					boolean hasShop = false;
					boolean bossDefeated = false;
					for (int b = 0; b < actors.length; b++) {
						if (actors[0].group == 2) {
							hasShop = true;
							if (actors[0].kind == 105) {
								bossDefeated = true;
							}
						}
					}
					if (hasShop && !bossDefeated) {
					} else {
						game.setScreenState((byte) 12);
						savedStage = stage;
						pendingSkill = -1;
						game.stageUnlocked[1] = 1;
						game.stageCleared[game.selectedStage] = 1;
						game.selectedStage = 1;
					}
				}
				break;

			case 4:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[4] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 4;
				}
				break;
			case 5:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[7] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 7;
				}
				break;
			case 6:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[10] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 10;
				}
				break;
			case 7:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[11] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 11;
				}
				break;
			case 8:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					boolean hasShop = false;
					boolean bossDefeated = false;
					for (int b = 0; b < actors.length; b++) {
						if (actors[0].group == 2) {
							hasShop = true;
							if (actors[0].kind == 105) {
								bossDefeated = true;
							}
						}
					}
					if (hasShop && !bossDefeated) {
					} else {
						game.setScreenState((byte) 12);
						savedStage = stage;
						pendingSkill = -1;
						game.stageUnlocked[8] = 1;
						game.stageCleared[game.selectedStage] = 1;
						game.selectedStage = 8;
					}
				}
				break;
			case 9:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[5] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 5;
				}
				break;
			case 10:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = -1;
					game.stageUnlocked[2] = 1;
					game.stageCleared[game.selectedStage] = 1;
					game.selectedStage = 2;
				}
				break;
			case 11:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					boolean hasShop = false;
					boolean bossDefeated = false;
					for (int b = 0; b < actors.length; b++) {
						if (actors[0].group==1) {
							hasShop = true;
							if (actors[0].kind == 103 || actors[0].kind == 104 || actors[0].kind == 105){
								bossDefeated = true;
							}
						}
					}
					if (hasShop && !bossDefeated) {
					} else {
						game.setScreenState((byte) 12);
						savedStage = stage;
						// Stage 11 opens no stage and keeps the selection, but it marks the
						// selection cleared and sets pendingSkill to 17.
						pendingSkill = 17;
						game.stageCleared[game.selectedStage] = 1;
					}
				}
				break;
			
			// Stages 23, 24 and 25 finish without touching the stage flags. They only record
			// savedStage and set pendingSkill to 3, 8 and 11.
			case 23:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = 3;
				}
				break;	
				
			case 24:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = 8;
				}
				break;	
				
			case 25:
				if (player.posX > (short) (camera.mapSize[0] * camera.tileWidth) - 30) {
					game.setScreenState((byte) 12);
					savedStage = stage;
					pendingSkill = 11;
				}
				break;		
		}
	}

	/**
	 * Gives drop kinds to actors of kind 104. It first applies the scripted drops from
	 * monsterSpawns for this stage, then gives a random chance of a healing drop to each one still
	 * unhandled. It runs every frame from updateAll, but marking an actor spawned means each one
	 * is handled once.
	 */
	public void spawnMonsters() {
		if (actors == null)
			return;

		// worldTier is the index in game.freeFlags that holds this stage. Stages 3, 8 and 11 are
		// forced to 0, 11 and 2, the same stageCleared entries loadStage checks for those stages.
		// With an empty game.freeFlags the loop never runs and worldTier stays 0.
		int worldTier = 0;
		for (int i = 0; i < game.freeFlags.length; i++) {
			if (stage == game.freeFlags[i]) {
				worldTier = i;
			}
			if (stage == 3) {
				worldTier = 0;
			}
			if (stage == 8) {
				worldTier = 11;
			}
			if (stage == 11) {
				worldTier = 2;
			}
		}

		// A row applies when it names this stage, stageCleared[worldTier] is still 0, the named
		// actor is an unhandled kind-104 actor and its triggered state is not 2. For example, row
		// { 0, 4, 4 } gives actors[4] drop kind 4 on stage 0. stageCleared is tested first, so
		// once it is set the actor index is never looked up.
		for (int i = 0; i < monsterSpawns.length; i++) {
			if (stage == monsterSpawns[i][0] && game.stageCleared[worldTier] == 0
					&& actors[monsterSpawns[i][1]].kind == 104
					&& !actors[monsterSpawns[i][1]].spawned
					&& triggered[i] != 2) {
				actors[monsterSpawns[i][1]].spawned = true;
				triggered[i] = 1;
				actors[monsterSpawns[i][1]].dropKind = monsterSpawns[i][2];
			}
		}


		// Runs after the scripted pass, so scripted actors, already marked spawned, are not
		// rerolled. Every other kind-104 actor is marked after a single roll.
		for (int i = 0; i < actors.length; i++) {
			if (!actors[i].spawned && actors[i].kind == 104) {
				// roll is 0 to 19. Only 7, 8 and 9 set a drop, three chances in 20, and any other
				// roll leaves dropKind as it was.
				int roll = Math.abs(new Random().nextInt() % 20);
				if (roll >= 7 && roll <= 9)
					actors[i].dropKind = roll;
				actors[i].spawned = true;
			}
		}
	}

	/**
	 * Order per painted frame: player attacks and enemy shots, body contact, projectile checks
	 * against the player, the free-slot search, drop assignment, and finally pickup collection.
	 */
	public void updateAll() {
		updateEffectsCheck();
		handleCollisions();
		checkBulletHits();
		markFreeSlots();
		spawnMonsters();
		collectItems();
	}

	/**
	 * Collects a kind-104 actor whose dropKind is above -1 when a 20 by 20 box at its position
	 * overlaps one at the player's. The actor is set to state 105, the drop is recorded and the
	 * slot grid rebuilt. The scripted row is then closed and the drop's effect applied to the
	 * player.
	 */
	public void collectItems() {
		if (actors == null)
			return;
		int count = actors.length;
		for (int i = 0; i < count; i++) {
			if (actors[i].kind == 104 && actors[i].dropKind > -1
					&& Gfx.overlaps(actors[i].posX, actors[i].posY, 20, 20,
							player.posX, player.posY, 20, 20)) {
				actors[i].setState((byte) 105);
				addSingleItem(actors[i].dropKind, drops);
				// rebuild the item grid from everything collected so far
				int hpCount = 0;
				int manaCount = 0;
				int attackCount = 0;
				// With drops holding 4, 0, 4 and 6, this sets itemSlots[0][0] and [0][1] to 4,
				// [3][0] to 0 and [2][0] to 6. Slots are only written, never cleared. Each of ids
				// 4, 5 and 6 fits four times before its column index passes the end of the row,
				// and kinds 7 to 9 take no slot.
				for (int j = 0; j < drops.size(); j++) {
					switch (((int[]) drops.elementAt(j))[0]) {
					case 0:
						itemSlots[3][0] = 0;
						break;
					case 1:
						itemSlots[3][1] = 1;
						break;
					case 2:
						itemSlots[3][2] = 2;
						break;
					case 3:
						itemSlots[3][3] = 3;
						break;
					case 4:
						itemSlots[0][hpCount++] = 4;
						break;
					case 5:
						itemSlots[1][manaCount++] = 5;
						break;
					case 6:
						itemSlots[2][attackCount++] = 6;
						break;
					}
				}
				// Marks the matching monsterSpawns row as collected (2), so spawnMonsters never
				// assigns that drop again. 14 is the row count of both monsterSpawns and
				// triggered.
				for (int j = 0; j < 14; j++) {
					if (triggered[j] == 1 && monsterSpawns[j][0] == stage
							&& monsterSpawns[j][1] == i) {
						triggered[j] = 2;
					}
				}
				// Kinds 4 to 6 raise maximum health by 500, maximum mana by 300 or attack by 50.
				// Kinds 7 to 9 heal with a stage bonus and clamp to the maximum.
				switch (actors[i].dropKind) {
				case 4:
					player.maxHp += 500;
					break;
				case 5:
					player.maxMana += 300;
					break;
				case 6:
					player.attack += 50;
					break;
				case 7:
					// The bonus uses stage % 20. On stage 5, kind 7 heals 600 + 250 = 850; on
					// stage 23, kind 8 heals 1000 + 150 = 1150; on stage 10, kind 9 restores 400 +
					// 300 = 700 mana.
					player.hp += 600 + stage % 20 * 50;
					if (player.hp > player.maxHp) {
						player.hp = player.maxHp;
					}
					break;
				case 8:
					player.hp += 1000 + stage % 20 * 50;
					if (player.hp > player.maxHp) {
						player.hp = player.maxHp;
					}
					break;
				case 9:
					player.mana += 400 + stage % 20 * 30;
					if (player.mana > player.maxMana) {
						player.mana = player.maxMana;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * For each living enemy, applies the player attacks in items and may fire an enemy shot. Dead
	 * actors and kinds 44, 101, 103 and 104 are skipped, so they neither take these hits nor
	 * shoot.
	 */
	public void updateEffectsCheck() {
		if (actors == null)
			return;
		int enemyCount = actors.length;
		for (int i = 0; i < enemyCount; i++) {
			if (actors[i].hp <= 0 || actors[i].kind == 44
					|| actors[i].kind == 101 || actors[i].kind == 104
					|| actors[i].kind == 103)
				continue;
			for (int j = 0; j < items.size(); j++) {
				int[] entry = (int[]) items.elementAt(j);
				// Each overlapping entry calls hurt once per frame, using the hitbox stored in [6]
				// and [7].
				if (Gfx.overlaps(entry[0], entry[1], entry[6], entry[7],
						actors[i].posX, actors[i].posY,
						actors[i].boxWidth, actors[i].boxHeight)) {
					actors[i].hurt(true);
				}
				// A TYPE_8 entry also hits 60 pixels to either side, matching the two outer
				// columns updateEffects draws for it, so one entry covers three columns.
				if (entry[2] == TYPE_8) {
					if (Gfx.overlaps(entry[0] - 60, entry[1], entry[6],
							entry[7], actors[i].posX,
							actors[i].posY, actors[i].boxWidth,
							actors[i].boxHeight)) {
						actors[i].hurt(true);
					}
					if (Gfx.overlaps(entry[0] + 60, entry[1], entry[6],
							entry[7], actors[i].posX,
							actors[i].posY, actors[i].boxWidth,
							actors[i].boxHeight)) {
						actors[i].hurt(true);
					}
				}
			}
			// Only group-5 enemies within 20 horizontal pixels of the player shoot.
			if (Math.abs(player.posX - actors[i].posX) >= 20
					|| actors[i].group != 5)
				continue;
			boolean hasFire = false;
			// No shot is added while any TYPE_10 entry is in bullets, and a shot added here is
			// seen by later enemies in this loop, so there is at most one at a time. Otherwise a
			// shot fires with a 70 in 100 chance per frame.
			for (int j = 0; j < bullets.size(); j++) {
				if (((int[]) bullets.elementAt(j))[2] == TYPE_10) {
					hasFire = true;
				}
			}
			if (hasFire || !rollChance(70))
				continue;
			// The shot starts at the enemy's x when it faces left, or 20 pixels to the right
			// otherwise, and 5 pixels down. It carries the enemy's attack as variant, which
			// updateEffects deals as damage.
			addEntry(
					actors[i].facingLeft ? actors[i].posX
							: actors[i].posX + 20,
					actors[i].posY + 5, TYPE_10, actors[i].facingLeft, actors[i].attack, 0, 0, 0, 0,
					bullets);
		}
	}

	/**
	 * Resolves body contact between the player and each living enemy, skipping the same kinds as
	 * updateEffectsCheck.
	 */
	private void handleCollisions() {
		if (actors == null)
			return;
		int enemyCount = actors.length;
		for (int i = 0; i < enemyCount; i++) {
			if (actors[i].hp <= 0 || actors[i].kind == 44
					|| actors[i].kind == 101 || actors[i].kind == 104
					|| actors[i].kind == 103)
				continue;
			if (collidesWith(actors[i]) && actors[i].hitState != 2) {
				player.takeDamage(actors[i].attack, 0);
			} else {
				// Reach boxes extend the hitbox by frontReach ahead and backReach behind. With
				// posX 100, boxWidth 20, backReach 5 and frontReach 15, facing right gives left 95
				// and width 40, covering 95 to 135. Facing left gives left 85, covering 85 to 125.
				int pLeft = player.facingLeft ? player.posX - player.frontReach
						: player.posX - player.backReach;
				int pWidth = player.boxWidth + player.backReach
						+ player.frontReach;
				int aLeft = actors[i].facingLeft ? actors[i].posX
						- actors[i].frontReach : actors[i].posX
						- actors[i].backReach;
				int aWidth = actors[i].boxWidth + actors[i].backReach
						+ actors[i].frontReach;
				if (Gfx.overlaps(pLeft, player.posY, pWidth, player.boxHeight,
						aLeft, actors[i].posY, aWidth, actors[i].boxHeight)) {

					// Player kinds 7 and 8 hurt the enemy, passing true only during action 31;
					// kind 9 always passes true, and both branches set hitFlag. Any other kind
					// leaves the enemy alone and instead takes its attack when isSpecialHit agrees
					// and the enemy's hitState is not 2.
					if (player.kind == 7 || player.kind == 8) {
						actors[i].hurt(player.action == 31);
						actors[i].hitFlag = true;
					} else if (player.kind == 9) {
						actors[i].hurt(true);
						actors[i].hitFlag = true;
					} else if (isSpecialHit(actors[i]) && actors[i].hitState != 2) {
						player.takeDamage(actors[i].attack, 0);
					}

				}
			}
		}
	}

	private void checkBulletHits() {
		for (int i = bullets.size() - 1; i >= 0; i--) {
			int[] b = (int[]) bullets.elementAt(i);
			if (Gfx.overlaps(player.posX, player.posY + 10, player.boxWidth,
					player.boxHeight - 2 + player.jumpHeight
							+ player.crouchHeight, b[0], b[1], b[6], b[7])) {

			}
		}
	}

	public boolean collidesWith(Actor target) {
		int pLeft = player.facingLeft ? player.posX - player.frontReach
				: player.posX - player.backReach;
		int pWidth = player.boxWidth + player.backReach + player.frontReach;
		int aLeft = target.facingLeft ? target.posX - target.backReach
				: target.posX - target.frontReach;
		int aWidth = target.boxWidth + target.backReach + target.frontReach;
		return Gfx.overlaps(pLeft, player.posY, pWidth, player.boxHeight, aLeft,
				target.posY, aWidth, target.boxHeight)
				&& false;
	}

	/**
	 * Repeats the reach-box overlap but mirrors the target's reach the other way, subtracting
	 * backReach when it faces left. It then returns true only for target kind 7; the switch has
	 * only a default branch, so group does not change the result.
	 */
	public boolean isSpecialHit(Actor target) {
		int pLeft = player.facingLeft ? player.posX - player.frontReach
				: player.posX - player.backReach;
		int pWidth = player.boxWidth + player.backReach + player.frontReach;
		int aLeft = target.facingLeft ? target.posX - target.backReach
				: target.posX - target.frontReach;
		int aWidth = target.boxWidth + target.backReach + target.frontReach;
		if (!Gfx.overlaps(pLeft, player.posY, pWidth, player.boxHeight, aLeft,
				target.posY, aWidth, target.boxHeight)) {
			return false;
		}
		switch (target.group) {
		default: {
			if (target.kind == 7)
				return true;
			return false;
		}
		}
	}

	/**
	 * Draws one frame and also runs the per-frame combat logic, so hits, drops and pickups advance
	 * only when paint is called.
	 */
	public void paint(Graphics g, boolean flag) {

		frameCount++;
		// Translating by the camera lets the rest draw in world coordinates. The HUD is therefore
		// placed at cameraX + 2, cameraY + 2 to stay fixed on screen.
		g.translate(-camera.cameraX, -camera.cameraY);
		camera.render(g);
		g.setColor(0);
		g.fillRect(camera.cameraX, camera.cameraY, 176, 204);
		player.draw();
		// The HUD is left out only when the scene is paused and on stage 0 at the same time.
		if (!paused || stage != 0)
			drawHud(g, camera.cameraX + 2, camera.cameraY + 2);
		paintActors(g);
		// Projectiles are moved and drawn before updateAll, so its hit tests use this frame's
		// positions and hitboxes. Effects are painted last, on top.
		updateEffects(bullets);
		updateEffects(items);
		updateAll();
		paintEffects(g);
	}

	private void paintOverlay(Graphics g, int posX, int posY) {
	}



	public void paintActors(Graphics g) {
		if (actors == null)
			return;
		for (int i = 0; i < actors.length; i++) {
			actors[i].draw();
		}
	}

	public void onHit(int hitX, int hitY, int power, byte side, boolean skill) {
	}
	
	/**
	 * Draws each effect at its current frame e[2], advances it and removes it after its last
	 * frame, with facing e[4] choosing mirroring. Kind e[3] must be one of TYPE_1 to TYPE_7,
	 * because the shared draw and the end check below need frames set.
	 */
	public void paintEffects(Graphics g) {
		for (int i = 0; i < effects.size(); i++) {
			int[] e = (int[]) effects.elementAt(i);
			short[][] clips = null;
			byte[] frames = null;
			byte[] offsetsX = null, offsetsXAlt = null, offsetsY = null;
			int sheetIndex = -1;

			switch (e[3]) {
			case TYPE_1:
				clips = new short[][] { { 0, 0, 11, 14 }, { 12, 0, 16, 14 },
						{ 29, 0, 16, 14 } };
				frames = new byte[] { 0, 1, 2 };
				// For TYPE_1, TYPE_3 and TYPE_6, e[4] = 1 draws unmirrored. The shared path below
				// does the opposite and draws unmirrored when e[4] is 0.
				Gfx.drawClip(19, e[0], e[1], clips[frames[e[2]]], 33,
						(byte) (e[4] == 1 ? 0 : 1), 21);
				e[2]++;
				if (e[2] == frames.length) {
					// Removing at i and then decrementing makes the next record, which shifts into
					// index i, get visited rather than skipped.
					effects.removeElementAt(i--);
				}
				continue;

			case TYPE_2:
				clips = new short[][] { { 0, 0, 16, 16 }, { 0, 16, 16, 22 },
						{ 0, 39, 20, 21 }, { 0, 61, 19, 18 }, { 0, 80, 18, 10 } };
				frames = new byte[] { 0, 1, 2, 3, 4 };
				// Per-frame offsets: offsetsX applies when e[4] is 0 and offsetsXAlt otherwise,
				// each paired with offsetsY for the same frame.
				offsetsX = new byte[] { 0, -9, -11, -14, -14 };
				offsetsXAlt = new byte[] { 0, 9, 11, 17, 17 };
				offsetsY = new byte[] { 5, 5, 5, 2, -10 };
				sheetIndex = 18;
				break;

			case TYPE_3:
				clips = new short[][] { { 0, 0, 21, 29 }, { 21, 0, 30, 29 },
						{ 51, 0, 28, 25 }, { 0, 30, 19, 21 }, { 20, 30, 16, 16 },
						{ 38, 30, 12, 12 }, { 51, 30, 7, 7 }, { 59, 30, 20, 20 },
						{ 21, 47, 22, 11 } };
				// Eleven steps are drawn from nine clips through order, so clips 0 and 3 appear
				// twice. The x offsets depend on facing and the y offsets do not.
				byte[] offX, offY;
				if (e[4] == 1)
					offX = new byte[] { 0, -9, -12, -3, 2, -4, 1, 3, 5, -2, 5 };
				else
					offX = new byte[] { 0, 0, -5, 6, 1, 6, 7, 10, 13, 6, 9 };
				offY = new byte[] { 0, 0, -9, -2, 1, -2, -6, -7, -9, -3, -9 };
				byte[] order = { 0, 1, 2, 3, 0, 3, 4, 5, 6, 7, 8 };
				Gfx.drawClip(43, e[0] + offX[e[2]], e[1] + offY[e[2]],
						clips[order[e[2]]], 36, (byte) (e[4] == 1 ? 0 : 1), 20);
				e[2]++;
				if (e[2] == order.length) {
					effects.removeElementAt(i--);
				}
				continue;

			case TYPE_4:
				clips = new short[][] { { 0, 14, 12, 12 }, { 12, 5, 23, 23 },
						{ 35, 0, 28, 28 } };
				frames = new byte[] { 0, 1, 2 };
				offsetsX = new byte[] { 0, 0, 0 };
				offsetsXAlt = new byte[] { 0, 0, 0 };
				offsetsY = new byte[] { 0, 0, 0 };
				sheetIndex = 24;
				break;

			case TYPE_5:
				// Damage numbers rise 6 pixels each frame, show e[6] and last four frames.
				e[1] -= 6;
				game.drawNumber((byte) 34, e[6], e[0], e[1], 15, 20, 30);
				if (++e[2] == 4)
					effects.removeElementAt(i--);
				continue;

			// Drawn here, after which the shared path is skipped and the common counter below
			// retires it after seven frames. These clips are the same rectangles drawMonster uses
			// for its frames 4 to 10.
			case TYPE_6:
				clips = new short[][] { { 0, 0, 19, 21 }, { 20, 0, 30, 32 },
						{ 50, 0, 42, 40 }, { 0, 33, 42, 40 },
						{ 43, 41, 38, 37 }, { 92, 0, 28, 42 },
						{ 83, 42, 28, 45 } };
				frames = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
				Gfx.drawClip(17, e[0], e[1], clips[frames[e[2]]], 33,
						(byte) (e[4] == 1 ? 0 : 1), 21);
				break;

			case TYPE_7:
				// The clip and frame files for this flash are read from resources each time it is
				// drawn.
				byte[][] clips1 = loadClips("shanguangclip.dat");
				byte[][] frames1 = loadFrames("shanguangframe.dat");
				frames = new byte[] { 0, 1, 2, 3, 4 };
				offsetsX = new byte[] { 46, 35, 22, 84, 62 };
				offsetsY = new byte[] { 32, 52, 28, 62, 65 };
				// Facing is forced to 0, so offX1 is always the positive table value and the flash
				// never mirrors.
				e[4] = 0;
				int offX1 = e[4] == 1 ? -offsetsX[e[2]] : offsetsX[e[2]];
				Gfx.fillArea((byte) 1, camera.cameraX, camera.cameraY, 176, 220,
						true, 20, 0x000000, 11);
				Gfx.drawSequence((byte) 41, e[0] - offX1, e[1] + offsetsY[e[2]],
						e[4] == 1, clips1, frames1[frames[e[2]]], 21);
				break;
			}
			// Only TYPE_2 and TYPE_4 reach this shared bottom-left anchored draw, since the other
			// kinds either continued earlier or drew themselves.
			if (e[3] != TYPE_6 && e[3] != TYPE_7) {
				Gfx.drawClip(sheetIndex, e[0]
						+ (e[4] == 0 ? offsetsX[e[2]] : offsetsXAlt[e[2]]), e[1]
						+ offsetsY[e[2]], clips[frames[e[2]]], Graphics.BOTTOM
						| Graphics.LEFT, (byte) (e[4] == 0 ? 0 : 1), 50);
			}
			// Shared end of sequence for TYPE_2, TYPE_4, TYPE_6 and TYPE_7. Once e[2] equals the
			// frame count, effectActive is cleared and the record removed.
			e[2]++;
			if (e[2] == frames.length) {
				effectActive = false;
				effects.removeElementAt(i);
				i--;
			}
		}
	}

	public void resetVector(Vector vec) {

	}

	/**
	 * Moves, draws and hit-tests every projectile record in vec, from last to first, dropping any
	 * that run out of frames or leave the view. q[8] is the frame and q[2] the type.
	 */
	public void updateEffects(Vector vec) {
		int length = vec.size();
		spawning = false;
		for (int i = length - 1; i >= 0; i--) {
			int[] q = (int[]) vec.elementAt(i);
			// Culling keeps a 40-pixel margin around the 176 by 204 view; with cameraX 1000, an
			// entry goes once x passes 1216 or x plus width falls below 960. The top edge is not
			// checked for TYPE_0, and any entry past frame 10 goes too.
			if (q[8] > 10
					|| (q[0] > (camera.cameraX + 176) + 40)
					|| (q[0] + q[6]) < camera.cameraX - 40
					|| (q[1] > (camera.cameraY + 204) + 40)
					|| (q[1] < camera.cameraY - 40 && q[2] != 0)) {
				vec.removeElementAt(i);
			} else {
				if (length == 0) {
					spawning = true;
				}
				// flipped means the record was added with direction -1.
				boolean flipped = q[3] == -1;
				switch (q[2]) {
				// Enemy shot, drawn 20, 40, 60 and then 80 pixels below its start, with its hitbox
				// resized each frame from getBulletSize. At frame 5, sequence value 5 gives 30 by
				// 32, drawn 80 pixels down.
				case 10: {
					byte[] animSeq = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 8, 9, 10 };
					byte[] yOffsets = { 20, 40, 60, 80, 80, 80, 80, 80, 80, 80,
							80 };
					// anchorX is one field shared with TYPE_0 entries, so it holds the value from
					// whichever entry last passed frame 0.
					if (q[8] == 0) {
						anchorX = q[0];
					}
					short[] s = getBulletSize(animSeq[q[8]]);
					q[6] = s[0];
					q[7] = s[1];
					drawMonster(q[0], q[1] + yOffsets[q[8]], animSeq[q[8]],
							flipped);
					if (Gfx.overlaps(q[0], q[1] + yOffsets[q[8]], q[6], q[7],
							player.posX, player.posY, player.boxWidth,
							player.boxHeight)) {
						// Damage is q[4], the attack stored when updateEffectsCheck added the
						// shot.
						player.takeDamage(q[4], 0);
					}
					// After frame 10 the counter reads 11, and the culling test removes the entry
					// on the next pass before yOffsets, which has 11 entries, is read past its
					// end.
					q[8] = (int) (q[8] + 1);
					break;
				}
				// TYPE_11 to TYPE_13 move 10 pixels per frame in their facing direction and loop
				// 2, 5 and 3 frames. The past-frame-10 rule therefore never removes them; only
				// leaving the view or hitting the player does, and a hit also adds a TYPE_6 effect
				// at the player.
				case 11:
					byte[] aniSeq ={ 0, 1};
					q[6] = (int) 38;
					q[7] = (int) 14;
					if(flipped){
						q[0] = (int) (q[0] - 10);
					}else{
						q[0] = (int) (q[0] + 10);
					}
					drawDoor(q[0], q[1]-10, aniSeq[q[8]], flipped);
					if (Gfx.overlaps(q[0], q[1]-10, q[6], q[7],
							player.posX, player.posY, player.boxWidth,
							player.boxHeight)) {
						player.takeDamage(actors[i].attack, 0);
						addEffect(player.posX+(flipped?7:10), player.posY, TYPE_6, flipped?1:0, 0, 0);
						vec.removeElementAt(i);
					}
					q[8] = (int) (q[8] + 1);
					if(q[8] > 1){
						q[8] = (int) 0;
					}
					break;
				case 12:
					byte[] animSeqe = { 0, 1, 2, 3, 4};
					q[6] = 18;
					q[7] = 18;
					if(flipped){
						q[0] = (int) (q[0] - 10);
					}else{
						q[0] = (int) (q[0] + 10);
					}
					drawCoin(q[0], q[1], animSeqe[q[8]], flipped);
					if (Gfx.overlaps(q[0], q[1], q[6], q[7],
							player.posX, player.posY, player.boxWidth,
							player.boxHeight)) {
						player.takeDamage(actors[i].attack, 0);
						addEffect(player.posX+(flipped?7:10), player.posY, TYPE_6, flipped?1:0, 0, 0);
						vec.removeElementAt(i);
					}
					q[8] = (int) (q[8] + 1);
					if(q[8] > 4){
						q[8] = (int) 0;
					}
					break;
				case 13:
					byte[] animSeqa = { 0, 1, 2};
					q[6] = 30;
					q[7] = 30;
					if(flipped){
						q[0] = (int) (q[0] - 10);
					}else{
						q[0] = (int) (q[0] + 10);
					}
					drawBullet(q[0], q[1], animSeqa[q[8]], flipped);
					if (Gfx.overlaps(q[0], q[1], q[6], q[7],
							player.posX, player.posY, player.boxWidth,
							player.boxHeight)) {
						player.takeDamage(actors[i].attack, 0);
						addEffect(player.posX+(flipped?7:10), player.posY, TYPE_6, flipped?1:0, 0, 0);
						vec.removeElementAt(i);
					}
					q[8] = (int) (q[8] + 1);
					if(q[8] > 2){
						q[8] = (int) 0;
					}
					break;
				case 0:
				{
					byte[] animSeq = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 8, 9, 9 };
					// spawning is true only on a beam's first frame, which is also when anchorX is
					// taken.
					if (q[8] == 0) {
						spawning = true;
						anchorX = q[0];
					} else
						spawning = false;
					short[] s = getPanelSize(animSeq[q[8]]);
					q[6] = s[0];
					q[7] = s[1];
					// Flipped beams keep their right edge at anchorX and grow leftward: at frame 4
					// the width is 108, so with anchorX 400 the beam starts at x 292. Unflipped
					// beams keep q[0] and grow rightward.
					if (flipped) {
						q[0] = anchorX - q[6];
						drawSkillEffect(q[0], q[1], animSeq[q[8]], skillClips,
								flipped);
					} else if (!flipped) {
						drawSkillEffect(q[0], q[1], animSeq[q[8]], skillClips,
								flipped);
					}
					s = getPanelSize(animSeq[q[8]]);
					q[8] = (int) (q[8] + 1);

					break;
				}
				// Three columns 60 pixels apart share one 50 by 180 hitbox, which
				// updateEffectsCheck tests at each column. The entry is removed after the eight
				// steps of animSeq2.
				case 8:
					byte[] animSeq2 = { 0, 1, 2, 4, 2, 4, 2, 3 };
					q[6] = 50;
					q[7] = 180;
					drawSpark(q[0] - 60, q[1], animSeq2[q[8]], flipped);
					drawSpark(q[0], q[1], animSeq2[q[8]], flipped);
					drawSpark(q[0] + 60, q[1], animSeq2[q[8]], flipped);
					q[8] = (int) (q[8] + 1);
					if (q[8] >= animSeq2.length) {
						vec.removeElementAt(i);
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns { width, height } for enemy-shot frame q, matching the clip size drawMonster uses
	 * for the same index; for example, 4 gives 19 by 21. Any other index gives 0 by 0.
	 */
	public short[] getBulletSize(int q) {
		short[] s = new short[2];
		int width = 0, height = 0;
		switch (q) {
		case 0:
			width = 13;
			height = 13;
			break;
		case 1:
			width = 16;
			height = 14;
			break;
		case 2:
			width = 15;
			height = 14;
			break;
		case 3:
			width = 13;
			height = 13;
			break;
		case 4:
			width = 19;
			height = 21;
			break;
		case 5:
			width = 30;
			height = 32;
			break;
		case 6:
			width = 42;
			height = 40;
			break;

		case 7:
			width = 42;
			height = 40;
			break;

		case 8:
			width = 38;
			height = 37;
			break;

		case 9:
			width = 28;
			height = 42;
			break;
		case 10:
			width = 28;
			height = 45;
			break;
		}

		s[0] = (short) width;
		s[1] = (short) height;
		return s;
	}

	/**
	 * Returns { width, height } for beam frame q. The width grows from 48 at 0 to 242 at 9, the
	 * height is 40 except 23 at 9, and any other index gives 0 by 0.
	 */
	public short[] getPanelSize(int q) {
		short[] s = new short[2];
		int width = 0, height = 0;
		switch (q) {
		case 0:
			width = 48;
			height = 40;
			break;
		case 1:
			width = 56;
			height = 40;
			break;
		case 2:
			width = 74;
			height = 40;
			break;
		case 3:
			width = 83;
			height = 40;
			break;
		case 4:
			width = 108;
			height = 40;
			break;
		case 5:
			width = 133;
			height = 40;
			break;
		case 6:
			width = 158;
			height = 40;
			break;
		case 7:
			width = 201;
			height = 40;
			break;
		case 8:
			width = 226;
			height = 40;
			break;
		case 9:
			width = 242;
			height = 23;
			break;
		}

		s[0] = (short) width;
		s[1] = (short) height;
		return s;
	}

	/**
	 * Draws enemy-shot frame ani anchored bottom-left at posX, posY, with frames 0 to 3 from Gfx
	 * index 16, frames 4 to 10 from index 17, and flip mirroring it. An ani outside 0..10 leaves
	 * the clip null.
	 */
	public void drawMonster(int posX, int posY, int ani, boolean flip) {
		short[] clipX = null;
		int clipY = 0;
				switch (ani) {
				case 0: {
					clipY = 16;
					clipX = new short[] { 0, 0, 13, 13 };
					break;
				}
				case 1: {
					clipY = 16;
					clipX = new short[] { 14, 0, 16, 14 };
					break;
				}
				case 2: {
					clipY = 16;
					clipX = new short[] { 30, 0, 15, 14 };
					break;
				}
				case 3: {
					clipY = 16;
					clipX = new short[] { 45, 0, 13, 13 };
					break;
				}
				case 4: {
					clipY = 17;
					clipX = new short[] { 0, 0, 19, 21 };
					break;
				}
				case 5: {
					clipY = 17;
					clipX = new short[] { 20, 0, 30, 32 };
					break;
				}
				case 6: {
					clipY = 17;
					clipX = new short[] { 50, 0, 42, 40 };
					break;
				}
				case 7: {
					clipY = 17;
					clipX = new short[] { 0, 33, 42, 40 };
					break;
				}
				case 8: {
					clipY = 17;
					clipX = new short[] { 43, 41, 38, 37 };
					break;
				}
				case 9: {
					clipY = 17;
					clipX = new short[] { 92, 0, 28, 42 };
					break;
				}
				case 10: {
					clipY = 17;
					clipX = new short[] { 83, 42, 28, 45 };
					break;
				}

				}

				Gfx.drawClip(clipY, posX, posY, clipX, Graphics.BOTTOM
						| Graphics.LEFT,(byte) (!flip ? 0 : 1), 20);

			}

	/**
	 * Two-frame loop from Gfx index 6, drawn for TYPE_11 entries and anchored bottom-left.
	 */
	public void drawDoor(int posX, int posY, int ani, boolean flip) {
		short[] clipX = null;
		int clipY = 0;

				switch (ani) {
				case 0: {
					clipY = 6;
					clipX = new short[] { 0, 0, 38, 14 };
					break;
				}
				case 1: {
					clipY = 6;
					clipX = new short[] { 0, 16, 37, 13};
					break;
				}
				
				}

				Gfx.drawClip(clipY, posX, posY, clipX, Graphics.BOTTOM
						| Graphics.LEFT,(byte) (!flip ? 0 : 1), 20);

			}
	/**
	 * Five 18 by 18 frames side by side at Gfx index 8, drawn for TYPE_12 entries.
	 */
	public void drawCoin(int posX, int posY, int ani, boolean flip) {
		short[] clipX = null;
		int clipY = 8;

				switch (ani) {
				case 0: {
					clipX = new short[] { 0, 0, 18, 18 };
					break;
				}
				case 1: {
					clipX = new short[] { 18, 0, 18, 18};
					break;
				}
				case 2: {
					clipX = new short[] { 36, 0, 18, 18 };
					break;
				}
				case 3: {
					clipX = new short[] { 54, 0, 18, 18};
					break;
				}
				case 4: {
					clipX = new short[] { 72, 0, 18, 18};
					break;
				}
				
				}

				Gfx.drawClip(clipY, posX, posY, clipX, Graphics.BOTTOM
						| Graphics.LEFT,(byte) (!flip ? 0 : 1), 20);

			}
	/**
	 * Three frames from Gfx index 10, drawn for TYPE_13 entries.
	 */
	public void drawBullet(int posX, int posY, int ani, boolean flip) {
		short[] clipX = null;
		int clipY = 10;

				switch (ani) {
				case 0: {
					clipX = new short[] { 0, 0, 16, 32};
					break;
				}
				case 1: {
					clipX = new short[] { 16, 0, 33, 32};
					break;
				}
				case 2: {
					clipX = new short[] { 49, 1, 33, 31};
					break;
				}
				
				}

				Gfx.drawClip(clipY, posX, posY, clipX, Graphics.BOTTOM
						| Graphics.LEFT,(byte) (!flip ? 0 : 1), 20);

			}
	/**
	 * Draws one column of a TYPE_8 entry. ani 0 and 1 draw a clip from Gfx index 44, ani 0 to 2
	 * add a filled 45 by 180 column, ani 3 draws an 8-wide column 17 pixels in, and ani 4 draws
	 * nothing. The sequence 0, 1, 2, 4, 2, 4, 2, 3 therefore alternates drawn and empty frames
	 * before the narrow column.
	 */
	public void drawSpark(int posX, int posY, int ani, boolean flip) {
		short[] clipX = null;
		int clipY = 44;
				switch (ani) {
			case 0: {
				clipX = new short[] { 1, 118, 59, 62 };
				break;
			}
			case 1: {
				clipX = new short[] { 0, 0, 57, 118 };
				break;
			}
			}
		if (ani < 2) {
		
		Gfx.drawClip(clipY, posX, posY, clipX, Graphics.BOTTOM | Graphics.LEFT,
				(byte) (!flip ? 0 : 1), 20);

			}
			
		if (ani <= 2) {
			Gfx.fillArea((byte) 1, posX, posY, 45, 180, true, 36, 0xffffff, 11);

		} else if (ani == 3) {
			
			Gfx.fillArea((byte) 1, posX + 17, posY, 8, 180, true, 36, 0x803000, 11);

		}

	}

	/**
	 * Draws beam frame ani as a list of parts taken from clips. ani must be 0..9, the indices
	 * getPanelSize covers, or si stays null.
	 */
	public void drawSkillEffect(int posX, int posY, int ani, byte[][] clips,
			boolean flip) {
		short[] si = null;
		switch (ani) {
		case 0:
			si = new short[] { 0, 0, -20, 24, 0, 0, 0, 0, 24, 2, 0, 24, -20, 0,
					1, 0, 24, 0, 0, 3, 1, 18, -17, 24, 0, 2, 23, -17, 19, 0, 3,
					16, -18, 25, 0, };
			break;
		case 1:
			si = new short[] { 0, 0, -20, 32, 0, 0, 0, 0, 32, 2, 7, 24, -8,
					24, 0, 0, 32, -20, 0, 1, 0, 32, 0, 0, 3, 4, 15, -17, 30, 0,

			};
			break;
		case 2:
			si = new short[] { 8, 0, -20, 50, 0, 8, 0, 0, 50, 2, 14, 24, -9,
					33, 0, 15, 40, -9, 24, 0, 8, 50, -20, 0, 1, 8, 50, 0, 0, 3,
					5, 11, -16, 48, 0, };
			break;
		case 3:
			si = new short[] { 0, 0, -20, 59, 0, 0, 0, 0, 59, 2, 7, 24, -8, 51,
					0, 6, 32, -8, 34, 0, 6, 49, -8, 17, 0, 0, 59, -20, 0, 1, 0,
					59, 0, 0, 3, 2, 60, -17, 17, 0, 1, 17, -18, 60, 0, };
			break;
		case 4:
			si = new short[] { 8, 0, -20, 84, 0, 8, 0, 0, 84, 2, 14, 24, -9, 67,
					0, 14, 41, -9, 50, 0, 14, 58, -9, 33, 0, 15, 74, -9, 24, 0,
					8, 84, -20, 0, 1, 8, 84, 0, 0, 3, 9, 13, -17, 90, 0, };
			break;
		case 5:
			si = new short[] { 8, 0, -20, 109, 0, 8, 0, 0, 109, 2, 14, 24, -9,
					92, 0, 14, 41, -9, 75, 0, 14, 58, -9, 58, 0, 14, 75, -9, 41,
					0, 14, 92, -9, 24, 0, 8, 109, -20, 0, 1, 8, 109, 0, 0, 3,
					12, 7, -14, 114, 0 };
			break;
		case 6:
			si = new short[] { 0, 0, -20, 134, 0, 0, 0, 0, 134, 2, 7, 24, -8,
					126, 0, 6, 32, -8, 109, 0, 6, 49, -8, 92, 0, 6, 66, -8, 75,
					0, 6, 83, -8, 58, 0, 6, 100, -8, 41, 0, 6, 117, -8, 24, 0,
					0, 134, -20, 0, 1, 0, 134, 0, 0, 3, 12, 7, -13, 139, 0, 1,
					19, -18, 133, 0, 2, 137, -17, 15, 0, };
			break;
		case 7:
			si = new short[] { 8, 0, -20, 177, 0, 8, 0, 0, 177, 2, 13, 5, -12,
					181, 0, 14, 24, -9, 160, 0, 14, 41, -9, 143, 0, 14, 58, -9,
					126, 0, 14, 75, -9, 109, 0, 14, 92, -9, 92, 0, 14, 109, -9,
					75, 0, 14, 126, -9, 58, 0, 14, 143, -9, 41, 0, 14, 160, -9,
					24, 0, 8, 177, -20, 0, 1, 8, 177, 0, 0, 3, };
			break;
		case 8:
			si = new short[] { 0, 0, -20, 202, 0, 0, 0, 0, 202, 2, 7, 24, -8,
					194, 0, 6, 32, -8, 177, 0, 6, 49, -8, 160, 0, 6, 66, -8,
					143, 0, 6, 83, -8, 126, 0, 6, 100, -8, 109, 0, 6, 117, -8,
					92, 0, 6, 134, -8, 75, 0, 6, 151, -8, 58, 0, 6, 168, -8, 41,
					0, 6, 185, -8, 24, 0, 0, 202, -20, 0, 1, 0, 202, 0, 0, 3,
					12, 6, -15, 208, 0, 1, 20, -18, 200, 0, 2, 205, -18, 15, 0, };
			break;
		case 9:
			si = new short[] { 10, 0, -12, 226, 0, 10, 0, -1, 226, 2, 11, 16,
					-7, 219, 0, 11, 23, -7, 212, 0, 11, 30, -7, 205, 0, 11, 37,
					-7, 198, 0, 11, 44, -7, 191, 0, 11, 51, -7, 184, 0, 11, 58,
					-7, 177, 0, 11, 65, -7, 170, 0, 11, 72, -7, 163, 0, 11, 79,
					-7, 156, 0, 11, 86, -7, 149, 0, 11, 93, -7, 142, 0, 11, 100,
					-7, 135, 0, 11, 107, -7, 128, 0, 11, 114, -7, 121, 0, 11,
					121, -7, 114, 0, 11, 128, -7, 107, 0, 11, 135, -7, 100, 0,
					11, 142, -7, 93, 0, 11, 149, -7, 86, 0, 11, 156, -7, 79, 0,
					11, 163, -7, 72, 0, 11, 170, -7, 65, 0, 11, 177, -7, 58, 0,
					11, 184, -7, 51, 0, 11, 191, -7, 44, 0, 11, 198, -7, 37, 0,
					11, 205, -7, 30, 0, 11, 212, -7, 23, 0, 11, 219, -7, 16, 0,
					10, 226, 0, 0, 3, 10, 226, -11, 0, 1, };
			break;

		}
		// each part: clip index, x, y, mirrored x, transform
		for (int i = 0; i < si.length; i += 5) {
			// Frame 0's first part { 0, 0, -20, 24, 0 } draws clip 0 at posX, posY - 20 with
			// transform 0, or when flipped at posX + 24, posY - 20 with transform 1. The y value
			// comes from the same slot either way, and flipping toggles the lowest transform bit.
			Gfx.drawPart(45, posX + si[i + (!flip ? 1 : 3)],
					posY + si[i + (!flip ? 2 : 2)], Gfx.toUnsigned(clips[si[i]][0]),
					Gfx.toUnsigned(clips[si[i]][1]), Gfx.toUnsigned(clips[si[i]][2]),
					Gfx.toUnsigned(clips[si[i]][3]), 36, flip ? (byte)( si[i + 4] ^ 1) : (byte)si[i + 4],
					20);

		}

	}

	/**
	 * Draws the portrait, health bar and mana bar in the view's corners, and gives mana back
	 * slowly while health is low.
	 */
	private void drawHud(Graphics g, int xOffset, int yOffset) {
		// Over each 16 frames, the portrait uses spriteTable[1] on three frames and spriteTable[0]
		// on the rest.
		byte[] hpFrameSeq = { 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0 };
		Gfx.drawFrame(26, 1 + xOffset, 1 + yOffset,
				spriteTable[hpFrameSeq[frameCount % hpFrameSeq.length]], 20,
				(byte) 0, 101);
		Gfx.drawFrame(26, 31 + xOffset, 2 + yOffset, spriteTable[5], 20,
				(byte) 0, 101);

		// Bar width is 66 * hp / maxHp in whole pixels: hp 300 of 1000 gives 19, below 20, so the
		// low-health strip is drawn, switching its source row every two frames. maxHp must not be
		// 0.
		int fillRatio = hudHealth = 66 * player.hp / player.maxHp;
		if (fillRatio < 20) {
			Gfx.drawPart(26, 31 + xOffset + 3, 2 + yOffset + 3, 0, (frameCount / 2) % 2 == 0 ? 46 : 53, fillRatio, 7,
					Graphics.TOP | Graphics.LEFT, (byte) 0, 103);

			// frameCount / 10 % 50 is 0 for frameCount 0 to 9, 500 to 509 and so on. Low health
			// therefore restores up to ten mana per 500 painted frames.
			if (frameCount / 10 % 50 == 0 && player.mana < player.maxMana) {
				player.mana++;
			}
		} else {
			Gfx.drawPart(26, 31 + xOffset + 3, 2 + yOffset + 3, 0, 23, fillRatio, 7,
					Graphics.TOP | Graphics.LEFT, (byte) 0, 103);
		}
		
		// Mana bar width is 60 * mana / maxMana. A full bar animates spriteTable 6 to 8, changing
		// every two frames.
		fillRatio = hudMana = 60 * player.mana / player.maxMana;
		
		if (player.mana >= player.maxMana) {
			Gfx.drawFrame(26, 1 + xOffset , 204 - 2 + yOffset,
					spriteTable[6 + (frameCount / 2) % 3], 36, (byte) 0, 103);

		} else {
			Gfx.drawFrame(26, 1 + xOffset , 204 - 2 + yOffset, spriteTable[6],
					36, (byte) 0, 103);
		}
		Gfx.drawPart(26, 35 + xOffset, 204 - 8 + yOffset, 66, 23, fillRatio, 6, Graphics.BOTTOM
				| Graphics.LEFT, (byte) 0, 104);

		Gfx.drawFrame(26, 33 + xOffset, 204 - 6 + yOffset, spriteTable[2], 36,
				(byte) 0, 103);

	}

	private void prepareDraw(int posX, int posY, int ani, boolean flip) {
	}

	

	/**
	 * Ticks every actor once; update calls it only when cooldown is below 1.
	 */
	public void resetActors() {
		if (actors == null)
			return;
		for (int i = 0; i < actors.length; i++) {
			actors[i].tick();
		}
	}

	public void verifyGrid(int[][] grid) {
		if (grid == null)
			return;
	}

	/**
	 * Reads /dat/clipFile as a big-endian short count followed by four signed bytes per clip. A
	 * missing resource makes the first read throw NullPointerException, which the outer handler
	 * catches, so null is returned. A short file prints the IOException and returns the array with
	 * unread clips left at zero.
	 */
	public byte[][] loadClips(String clipFile) {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("/dat/" + clipFile));
		byte[][] data = null;

		try {
			try {
				short count = stream.readShort();
				/* clipCount */
				data = new byte[count][4];

				for (int index = 0; index < count; index++) {
					data[index][0] = stream.readByte();
					data[index][1] = stream.readByte();
					data[index][2] = stream.readByte();
					data[index][3] = stream.readByte();
				}

				stream.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}

		} catch (Exception exception) {
		}
		return data;
	}

	/**
	 * Reads /dat/frameFile as a signed byte frame count, then per frame a byte part count and five
	 * bytes per part, then two bytes per frame. The part arrays are returned. Any exception is
	 * swallowed, giving null if it happens before the array is made and the frames read so far
	 * otherwise.
	 */
	public byte[][] loadFrames(String frameFile) {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("/dat/" + frameFile));
		byte[][] data = null;
		byte[][] d2;

		Object[] result = new Object[2];

		try {
			int index;

			// Counts above 127 read as negative, and the resulting NegativeArraySizeException is
			// caught, giving null.
			byte frameCount = stream.readByte();
			/* frameCount */
			data = new byte[frameCount][];

			for (index = 0; index < data.length; index++) {

				byte partCount = stream.readByte();
				/* partCount */
				data[index] = new byte[partCount * 5];

				for (int part = 0; part < data[index].length; part++) {
					data[index][part] = stream.readByte();
				}
			}

			result[0] = d2 = data;
			d2 = new byte[frameCount][2];

			for (index = 0; index < d2.length; index++) {
				d2[index][0] = stream.readByte();
				d2[index][1] = stream.readByte();
			}

			result[1] = d2;
			stream.close();
		} catch (Exception exception) {
		}
		return data;
	}

	/**
	 * Role clip and frame data, read once by enterState(3).
	 */
	static byte[][] roleFrames, roleClips;

	/**
	 * Loads clip and frame data for the given level once; later calls find the static arrays set
	 * and skip the reading. Levels 1, 2, 3 and 8 also set a hand-written table, levels 6 and 9
	 * load files only, and other values do nothing.
	 */
	public void loadLevelAssets(int levelIndex) {

		switch (levelIndex) {

		case 1:

			if (xiaochouClips == null) {

				xiaochouClips = loadClips("xiaochouclip.dat");
				xiaochouFrames = loadFrames("xiaochouframe.dat");
				xiaochouTable = new byte[][] { { 6, 8, 6, 0 }, { 6, 9, 7, 1 },
						{ 6, 11, 6, -3 }, { 6, 11, 6, 0 }, { 11, 10, 0, 0 },
						{ 14, 7, 3, 0 }, { 10, 7, 0, 0 }, { 15, 2, 0, 0 },
						{ 18, 2, 3, 0 }, { 13, 4, -1, 0 }, { 7, 7, 11, 0 },
						{ 7, 8, 11, 0 }, { 13, 4, 5, 0 }, { 8, 13, 9, 0 },
						{ 8, 21, 11, 0 }, { 17, 34, -13, 0 } };

			}
			break;

		case 2:

			if (zhuyaoClips == null) {

				zhuyaoClips = loadClips("zhuyaoclip.dat");
				zhuyaoFrames = loadFrames("zhuyaoframe.dat");

				zhuyaoTable = new byte[][] { { 11, 11, 0, 0 }, { 10, 7, 0, 0 },
						{ 11, 7, 3, 0 }, { 12, 8, 0, 0 }, { 10, 14, 2, 0 },
						{ 10, 14, 2, 0 }, { -4, 13, 7, 0 }, { 30, 11, 7, 5 },
						{ 10, 11, -4, 4 } };

			}

			break;
		case 3:

			if (dogClips == null) {

				dogClips = loadClips("dogclip.dat");
				dogFrames = loadFrames("dogframe.dat");

				dogTable = new byte[][] { { 4, 6, 9, 0 }, { 4, 5, 14, -1 },
						{ 4, 7, 8, 0 }, { 4, 8, 12, 0 }, { 4, 4, 7, 1 },
						{ 7, 13, 13, 0 }, { 4, 16, 10, -3 }, { 13, 9, 21, 0 },
						{ 7, -3, 24, -9 }, { 8, 12, 13, 0 } };

			}

			break;

		case 6:

			if (bossClips1 == null) {

				bossClips1 = loadClips("boss1Clip.dat");
				bossFrames1 = loadFrames("boss1Frame.dat");

			}

			break;

		case 8:

			if (bossClips2 == null) {

				bossClips2 = loadClips("boss2Clip.dat");
				bossFrames2 = loadFrames("boss2Frame.dat");

				bossTable2 = new byte[][] { { 72, 40 }, { 72, 39 }, { 72, 41 },
						{ 68, 42 }, { 69, 41 }, { 83, 41 }, { 94, 41 },
						{ 103, 41 }, { 111, 41 }, { 113, 41 }, { 56, 59 },
						{ 72, 39 }, { 72, 40 }, { 71, 41 }, { 71, 41 },
						{ 69, 41 }, { 52, 42 } };

			}

			break;
		case 9:

			if (bossClips3 == null) {

				bossClips3 = loadClips("boss3Clip.dat");
				bossFrames3 = loadFrames("boss3Frame.dat");

			}

			break;
		}
	}

	/**
	 * Rebuilds actors from a hand-written table for stageId. For an id with no table, actors stays
	 * null and the per-actor methods do nothing. Row order fixes actor indexes, which
	 * monsterSpawns refers to.
	 */
	public void loadStage(int stageId) {
		/* each row: { x, y, type, flag, hp, count } */

		actors = null;
		stageData = null;
		int i = 0;
		switch (stageId) {
			case 0:
				stageData = new short[][] { 
						{ 150, 287, 1, 1, 100, 1 },
						{ 360, 287, 1, 1, 100, 1 }, 
						{ 794, 210, 4, 1, 100, 1 },
						{ 1249, 263, 1, 0, 100, 1 }, 
						{ 1543, 287, 1, 0, 100, 1 },
						{ 1627, 239, 1, 0, 100, 1 }, 
						{ 1506, 200, 4, 0, 100, 1 },
						{ 2215, 220, 4, 0, 100, 1 },
						{ 2494, 239, 1, 0, 100, 1 }, 
						};
				break;
			case 1:
				stageData = new short[][] { 
						{ 283, 215, 2, 0, 300, 1 },
						{ 157, 189, 4, 0, 100, 1 },
						{ 416, 183, 4, 0, 100, 1 },
						{ 633, 263, 2, 0, 100, 1 }, 
						{ 591, 191, 2, 0, 100, 1 },
						{ 752, 241, 4, 0, 100, 1 },
						{ 934, 183, 4, 0, 100, 1 },
						{ 1088, 215, 2, 0, 50, 1 },
						{ 1312, 263, 2, 0, 100, 1 }, 
						{ 1599, 229, 4, 0, 100, 1 },
						{ 1634, 287, 2, 0, 100, 1 },
						{ 1676, 191, 2, 0, 100, 1 }, };
				break;
			case 2:
				stageData = new short[][] { 
						{ 164, 250, 4, 0, 100, 1 },
						{ 395, 287, 3, 0, 100, 1 }, 
						{ 710, 263, 3, 0, 50, 1 },
						{ 934, 263, 3, 0, 100, 1 }, 
						{ 1172, 250, 4, 0, 100, 1 },
						{ 1837, 287, 3, 0, 100, 1 },
						{ 1921, 267, 4, 0, 100, 1 },
				};
				break;
			case 3:
				// Stage 3 switches to a four-row table once stageCleared[0] is set. spawnMonsters
				// tests that same flag before it uses stage 3's scripted indexes 6, 1 and 0.
				if (game.stageCleared[0] == 0) {
				stageData = new short[][] { 
						{ 2388, 239, 2, 0, 100, 1 },
						{ 140, 257, 4, 0, 100, 1 },
						{ 267, 195, 4, 0, 100, 1 },
						{ 414, 205, 4, 0, 100, 1 },
						{ 540, 257, 4, 0, 100, 1 },
						{ 832, 229, 4, 0, 100, 1 },
						{ 1163, 300, 4, 0, 100, 1 },
						{ 1555, 219, 4, 0, 100, 1 },
						{ 1709, 300, 4, 0, 100, 1 },
						{ 2024, 210, 4, 0, 100, 1 }, };
				} else {
					stageData = new short[][] { 
							{ 267, 195, 4, 0, 100, 1 },
							{ 1163, 300, 4, 0, 100, 1 },
							{ 1709, 300, 4, 0, 100, 1 },
							{ 2024, 210, 4, 0, 100, 1 }, };
				}

				break;
			case 4:
				stageData = new short[][] { 
						{ 424, 270, 4, 0, 100, 1 },
						{ 866, 289, 3, 0, 100, 1 }, 
						{ 1194, 287, 3, 0, 100, 1 },
						{ 1123, 164, 4, 0, 100, 1 }, 
						{ 1390, 191, 3, 0, 100, 1 },
						{ 1662, 191, 3, 0, 100, 1 }, 
						{ 1560, 160, 4, 0, 100, 1 },
						{ 2134, 280, 4, 0, 100, 1 },
						{ 2432, 239, 3, 0, 100, 1 }, };
				break;
			case 5:
				stageData = new short[][] { 
						{ 594, 215, 1, 0, 100, 1 },
						{ 952, 240, 1, 0, 100, 1 },
						{ 1554, 240, 1, 0, 100, 1 },
						{ 2028, 145, 1, 0, 100, 1 },
						{ 2254, 172, 4, 0, 100, 1 }
						};
				break;
			case 6:
				stageData = new short[][] { 
						{ 436, 200, 4, 0, 100, 1 },
						{ 540, 146, 3, 0, 100, 1 }, 
						{ 974, 192, 3, 0, 100, 1 },
						{ 1344, 270, 4, 0, 100, 1 },
						{ 1716, 264, 3, 0, 100, 1 },
						{ 2126, 216, 3, 0, 100, 1 }, 
						{ 2400, 252, 4, 0, 100, 1 },
				};
				break;
			case 7:
				stageData = new short[][] { 
						{ 388, 216, 1, 0, 100, 1 },
						{ 650, 240, 4, 0, 100, 1 },
						{ 1256, 282, 4, 0, 100, 1 },
						{ 1386, 240, 1, 0, 100, 1 },
						{ 1760, 170, 4, 0, 100, 1 },
						{ 2076, 168, 1, 0, 100, 1 },
						{ 2369, 240, 4, 0, 100, 1 }
				};
				break;
			case 8:
				// Once stageCleared[11] is set, the first row is left out, so every other actor's
				// index drops by one.
				if (game.stageCleared[11] == 0) {
					stageData = new short[][] { 
							{ 2350, 314, 2, 1, 200, 1 },
							{ 1810, 336, 2, 0, 100, 1 }, 
							{ 1932, 275, 4, 0, 100, 1 },
							{ 609, 183, 4, 0, 50, 1 },
							{ 2250, 259, 4, 0, 100, 1 },
							{ 196, 313, 2, 0, 100, 1 },
							{ 249, 313, 2, 0, 100, 1 }, 
							{ 206, 220, 4, 0, 50, 1 },
							{ 651, 267, 2, 0, 100, 1 }, 
							{ 1214, 360, 2, 0, 100, 1 },
							{ 1595, 287, 2, 0, 100, 1 },
							{ 1788, 286, 4, 0, 100, 1 },
					};
				} else {
					stageData = new short[][] { 
							{ 1810, 336, 2, 0, 100, 1 },
							{ 1932, 275, 4, 0, 100, 1 },
							{ 609, 183, 4, 0, 50, 1 },
							{ 2250, 259, 4, 0, 100, 1 },
							{ 196, 313, 2, 0, 100, 1 },
							{ 249, 313, 2, 0, 100, 1 }, 
							{ 206, 220, 4, 0, 50, 1 },
							{ 651, 267, 2, 0, 100, 1 }, 
							{ 1214, 360, 2, 0, 100, 1 },
							{ 1595, 287, 2, 0, 100, 1 },
							{ 1788, 286, 4, 0, 100, 1 },
					};
				}
				break;
			case 9:
				stageData = new short[][] { 
						{ 150, 287, 1, 1, 200, 1 },
						{ 300, 287, 1, 1, 100, 1 },
						{ 360, 287, 1, 1, 100, 1 },
						{ 794, 210, 4, 1, 100, 1 },
						{ 871, 287, 1, 0, 100, 1 },
						{ 1249, 263, 1, 0, 100, 1 }, 
						{ 1543, 287, 1, 0, 100, 1 },
						{ 1634, 287, 1, 0, 100, 1 },
						{ 1627, 239, 1, 0, 100, 1 },
						{ 244, 200, 4, 0, 100, 1 },
						{ 672, 220, 4, 0, 100, 1 },
						{ 1506, 200, 4, 0, 100, 1 },
						{ 1749, 210, 4, 0, 100, 1 },
						{ 2215, 220, 4, 0, 100, 1 },
						{ 2383, 150, 4, 0, 100, 1 },
						{ 2494, 239, 1, 0, 100, 1 }, };
				break;
			case 10:
				stageData = new short[][] { 
						{ 283, 215, 1, 0, 300, 1 },
						{ 157, 189, 4, 0, 100, 1 },
						{ 416, 183, 4, 0, 100, 1 },
						{ 633, 263, 1, 0, 100, 1 }, 
						{ 591, 191, 1, 0, 100, 1 },
						{ 752, 241, 4, 0, 100, 1 },
						{ 934, 183, 4, 0, 100, 1 },
						{ 1088, 215, 1, 0, 50, 1 },
						{ 1312, 263, 1, 0, 100, 1 }, 
						{ 1599, 229, 4, 0, 100, 1 },
						{ 1634, 287, 1, 0, 100, 1 },
						{ 1676, 191, 1, 0, 100, 1 },
				};
				break;
			case 11:
				// Same as stage 8, but keyed on stageCleared[2]: the first row is left out and
				// later indexes shift down by one.
				if (game.stageCleared[2] == 0) {
				stageData = new short[][] { 
						{ 2350, 314, 1, 1, 200, 1 },
						{ 1810, 336, 1, 0, 100, 1 }, 
						{ 1932, 275, 4, 0, 100, 1 },
						{ 609, 183, 4, 0, 50, 1 },
						{ 2250, 259, 4, 0, 100, 1 },
						{ 196, 313, 1, 0, 100, 1 },
						{ 249, 313, 1, 0, 100, 1 }, 
						{ 206, 220, 4, 0, 50, 1 },
						{ 631, 263, 1, 0, 100, 1 }, 
						{ 1214, 360, 1, 0, 100, 1 },
						{ 1595, 287, 1, 0, 100, 1 },
						{ 1788, 286, 4, 0, 100, 1 },
				};
				} else {
					stageData = new short[][] {
							{ 1810, 336, 1, 0, 100, 1 },
							{ 1932, 275, 4, 0, 100, 1 },
							{ 609, 183, 4, 0, 50, 1 },
							{ 2250, 259, 4, 0, 100, 1 },
							{ 196, 313, 1, 0, 100, 1 },
							{ 249, 313, 1, 0, 100, 1 }, 
							{ 206, 220, 4, 0, 50, 1 },
							{ 631, 263, 1, 0, 100, 1 }, 
							{ 1214, 360, 1, 0, 100, 1 },
							{ 1595, 287, 1, 0, 100, 1 },
							{ 1788, 286, 4, 0, 100, 1 },
					};
				}
				break;
				
			case 23:
				stageData = new short[][] { 
						{ 332, 239, 2, 1, 100, 1 }, 
						{ 598, 239, 2, 1, 100, 1 }, 
						{ 682, 167, 2, 1, 100, 1 },
						{ 885, 167, 2, 1, 100, 1 },
						{ 1235, 210, 4, 1, 100, 1 },
						{ 1845, 191, 2, 1, 100, 1 }, 
						{ 1999, 119, 2, 1, 100, 1 },
						
						};
				break;
				
			case 24:
				stageData = new short[][] { 
						{ 192, 311, 1, 1, 100, 1 },  
						{ 556, 320, 4, 1, 100, 1 },
						{ 689, 335, 1, 1, 100, 1 },
						{ 983, 335, 1, 1, 100, 1 }, 
						{ 1326, 239, 1, 1, 100, 1 },
						{ 1459, 219, 4, 1, 100, 1 },
						{ 2200, 315, 4, 1, 100, 1 },
				};
				break;
				
			case 25:
				stageData = new short[][] { 
						{ 115, 311, 3, 1, 100, 1 }, 
						{ 269, 305, 4, 1, 100, 1 },
						{ 836, 255, 4, 1, 100, 1 },
						{ 1095, 239, 3, 1, 100, 1 }, 
						{ 1550, 277, 4, 1, 100, 1 },
						{ 1557, 191, 3, 1, 100, 1 },
						{ 2243, 209, 4, 1, 100, 1 },
				};
				break;

		}
		// One Actor per row, initialised from that row in table order.
		if (stageData != null) {
			actors = new Actor[stageData.length];
			for (i = 0; i < stageData.length; i++) {
				actors[i] = new Actor(this);
				actors[i].init(stageData[i]);
			}
		}
		// stageData is cleared after use, so it is non-null only while loadStage runs.
		stageData = null;
	}

	/**
	 * freeSlot is set by markFreeSlots, and level counts calls to resetLevel.
	 */
	int freeSlot, level;

	int idleIndex;

	public void init() {
	}

	public int findFreeSlot() {
		int index = -1;
		switch (stage) {
		case 1:
			break;
		}
		return index;
	}

	/**
	 * Records the first index whose freeFlags value is 0, leaving freeSlot unchanged when there is
	 * none. Nothing happens while paused.
	 */
	public void markFreeSlots() {
		if (paused)
			return;
		for (int i = 0; i < freeFlags.length; i++) {
			if (freeFlags[i] == 0) {
				freeSlot = i;
				break;
			}
		}
	}

	public void checkPaused() {
		if (!paused)
			return;
	}

	short[][] hitBoxes = { new short[0] }, stageData;
	byte[] freeFlags = new byte[0], busy = new byte[0];
	String[] texts = new String[0];

	/**
	 * Records in idleIndex the first index whose busy value is not 1, leaving idleIndex unchanged
	 * when there is none.
	 */
	public boolean findIdleIndex() {
		for (int i = 0; i < busy.length; i++) {
			if (busy[i] != 1) {
				idleIndex = i;
				break;
			}
		}
		return false;
	}

	public boolean isIdle() {
		if (busy[idleIndex] != 0)
			return false;
		return false;
	}

	public boolean isDone() {
		return false;
	}

	/**
	 * Sends the game back to state 10 with dialog set stageId and its dialog and line indexes
	 * rewound. It also resets the player's state and ready flag and the frame counter, and counts
	 * one more level.
	 */
	public void resetLevel(int stageId) {
		player.setState((byte) 0);
		player.ready = false;
		game.frameCounter = 0;
		game.currentState = 10;
		game.dialogSet = (byte) stageId;
		game.dialogIndex = 0;
		game.lineIndex = 0;
		level++;
	}

	/**
	 * Incremented once per paint; drives the HUD animations and the low-health mana trickle.
	 */
	static int frameCount = 0;
	/**
	 * Stage that checkTriggers last finished.
	 */
	byte savedStage;
	/**
	 * Set by checkTriggers: -1 for ordinary stages, 17 for stage 11, and 3, 8 or 11 for stages 23,
	 * 24 and 25.
	 */
	byte pendingSkill;
	/**
	 * hudHealth and hudMana keep the bar widths drawHud last computed, and stay 100 until the
	 * first paint.
	 */
	int hudHealth = 100, hudMana = 100, hudMax = 100;

	/*
	 * { stage, actor index, drop kind }
	 */
	int[][] monsterSpawns = {
			{ 0, 4, 4 }, { 5, 3, 4 }, { 9, 4, 4 }, { 11, 1, 4 }, 
			{ 1, 4, 5 }, { 3, 6, 5 }, { 8, 2, 5 }, 
			{ 6, 4, 5 },{ 3, 1, 6 }, { 24, 5, 6 },
			{ 25, 3, 6 },
			{ 7, 5, 6 }, { 3, 0, 0 }, { 8, 0, 2 } 
	};

	/**
	 * Right edge kept for flipped TYPE_0 beams; TYPE_0 and TYPE_10 entries both set it on their
	 * frame 0.
	 */
	int anchorX;
	
	/**
	 * Four-value entries that drawHud passes to Gfx.drawFrame: 0 and 1 for the portrait, 5 behind
	 * the health bar, 2 over the mana bar, and 6 to 8 for the mana frame.
	 */
	byte[][] spriteTable = {
			{0, 0, 29, 23}, {29, 0, 29, 23},
 
			{ 59, 7, 76, 11 }, { 0, 23, 66, 7 }, { 66, 23, 69, 6 },			
			
			{0, 30, 72, 16}, {72, 30, 31, 21}, {103, 29, 30, 21},
			{20, 46, 31, 21}, {0, 46, 20, 7} 
			
			};

	/**
	 * Level data filled lazily by loadLevelAssets and kept for later visits.
	 */
	static byte[][] xiaochouClips, xiaochouFrames, zhuyaoClips,
			zhuyaoFrames, dogClips, dogFrames;

	static byte[][] bossFrames2, bossClips1, bossClips2, bossClips3,
			bossFrames1, bossFrames3, xiaochouTable, zhuyaoTable, dogTable,
			bossTable2, bossTable1, bossOffsets2, bossTable3, bossOffsets3;

	/**
	 * skillClips supplies the four-value clip named by each part in drawSkillEffect. It and
	 * skillFrames are read by enterState(3).
	 */
	static byte[][] skillClips, skillFrames, menuRects = {
			{ 0, 0, 30, 38 }, { 0, 39, 30, 38 }, };

	static byte[][] panelRects = { 
		{ 0, 0, 33, 29 }, 
		{ 33, 0, 35, 29 },
		{ 68, 0, 37, 21 }, 
		{ 0, 36, 27, 17 }, 
		{ 28, 29, 37, 24 } 
	};

	static byte[][] mapRects = { 
		{ 0, 1, 49, 38 }, 
		{ 50, 0, 49, 38 },
		{ 99, 0, 49, 37 }, 
		{ 0, 39, 50, 38 }, 
		{ 51, 38, 48, 39 },
		{ 100, 38, 48, 40 }, 
		{ 0, 77, 50, 35 }, 
		{ 51, 78, 48, 38 },
		{ 99, 78, 48, 35 }, 
		{ 0, 112, 51, 42 }, 
		{ 51, 116, 42, 24 },
		{ 99, 115, 49, 24 } 
	};

	static byte[][] effectRects ={
			{ 0, 0, 39, 27 }, { 39, 0, 48, 24 }, { 87, 0, 30, 28 }, 
			{0, 27, 37, 47}, {39, 25, 37, 49 } , {76, 28, 31, 40} 

	};

	static byte[][] spriteInfo = { 
			{ 4, 7, 5, 0 }, 
			{ 6, 6, 6, 0 }, 
			{ 5, 7, 7, 0 }, 
			{ 4, 7, 6, 0 },
			{ 5, 4, 3, 0 }, 
			{ 6, 1, 7, 0 }, 
			{ 4, 4, 8, 1 }, 
			{ 4, 4, 3, 0 },
			{ 5, 1, 7, 0 }, 
			{ 5, 4, 9, 0 }, 

			{ 8, 2, 1, 0 }, 
			{ 10, -1, 9, 0 }, 
			{ 4, 6, -5, -4 }, 
			{ 4, 2, 5, -4 },
			{ 4, 5, 5, -13 }, 
			{ 11, -1, 3, 1 }, 
			{ 11, 0, 5, 0 }, 
			{ 6, 1, 12, 0 },
			{ 8, 0, 4, 0 }, 
			{ 9, 1, 0, 0 }, 

			{ 4, 6, 3, 0 }, 
			{ 4, 17, 5, 5 }, 
			{ 4, 13, 5, -5 }, 
			{ 4, 7, 5, -5 },
			{ 6, 4, 5, 0 }, 
			{ 4, 9, 5, 0 }, 
			{ 4, 10, 5, 0 }, 
			{ 6, 4, 5, 0 },
			{ 5, 5, 5, 0 }, 
			{ 3, 6, 5, 0 }, 
			{ 3, 6, 6, 0 }, 
			{ 2, 16, 5, 0 },
			{ 2, 9, 6, 0 }, 
			{ 4, 12, 7, 2 }, 
			{ 2, 13, 5, -2 }, 
			{ 10, 17, 5, 2 },
			{ 3, 13, 7, -1 }, 
			{ 11, 3, 7, 1 }, 
			{ 11, 3, 10, 0 }, 
			{ 10, 4, 17, 0 },
			{ 2, 33, -4, 7 }, 
			{ 2, 25, -4, 12 }, 
			{ 2, 15, -1, 21 }, 
			{ 2, 9, 0, 14 }, 

			{ 3, 8, 5, 0 }, 
			{ 4, 5, 4, 0 }, 
			{ 6, 4, 4, 0 },
			{ 6, 4, 4, 0 }, 
			{ 6, 4, 4, 0 }, 

			{ 1, 8, 5, 0 }, 
			{ 3, 8, 3, 0 }, 
			{ 2, 9, 6, 0 },
			{ 4, 8, 3, 0 }, 
			{ 4, 8, 3, 0 }, 
			{ 2, 8, 7, 0 }, 
			{ 4, 6, 7, 0 },
			{ 4, 9, 5, -10 }, 
			{ 4, 11, 5, -10 }, 
			{ 4, 13, 5, -18 }, 
			{ 4, 3, 5, -22 },
			{ 4, 13, 5, -15 }, 
			{ 8, 3, 5, -15 }, 
			};

}
