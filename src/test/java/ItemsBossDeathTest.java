/*
 * Drives the running game through items, bosses, death and continue by painting single frames and
 * pressing keys with GameHarness, then checks states, player fields and the record store. beat
 * leaves a killed monster in state 104 with its drop lying, pickUp walks onto the drop and expects
 * 105, and walkOut leaves a place by its right end. Each test begins a place with
 * GameHarness.play, which resets progress, so mainly the record store and the music players carry
 * over between tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Jobs 11 (items and bag), 14 (bosses and ending), 15 (death) and 16 (continue). */
class ItemsBossDeathTest {

	/** Beats the monster with the attack key from beside it, then waits for its drop. */
	static void beat(Player2 player, Player2 monster) {
		// Life 1 makes one hit kill. Each frame the player is put 25 px left of the monster's
		// centre, facing it, and attacks only from idle, until the monster reaches the dying
		// states from 103.
		monster.life = 1;
		for (int i = 0; i < 100 && monster.state < 103; i++) {
			player.x = monster.x + monster.width / 2 - 25;
			player.y = monster.y;
			player.facingLeft = false;
			if (player.state == Player2.STATE_IDLE) {
				GameHarness.press('5');
			}
			GameHarness.frames(1);
		}
		// Standing 80 px away keeps the player off the drop, so the monster can settle in 104
		// without it being taken.
		player.x = monster.x - 80;
		for (int i = 0; i < 10 && monster.state != Player2.STATE_DEAD; i++) {
			GameHarness.frames(1);
		}
		GameHarness.frames(1);
		assertEquals(104, monster.state);
	}

	/** Walks onto the drop. */
	static void pickUp(Player2 player, Player2 monster) {
		player.x = monster.x - 15;
		player.y = monster.y;
		GameHarness.hold(-4, 3);
		assertEquals(105, monster.state);
	}

	/** Walks past the right end from standing still, as a press during an attack is ignored. */
	static void walkOut(Player2 player, int state) {
		// From x 2800, right is held until the victory pose (14) and then released, and the wipe
		// runs on to the awaited state.
		player.x = 2800;
		GameHarness.idle(player);
		GameHarness.canvas.keyPressed(-4);
		GameHarness.until(14, 40);
		GameHarness.canvas.keyReleased(-4);
		GameHarness.until(state, 60);
	}

	@Test
	void beatenMonstersDropItemsThatGoIntoTheBag() throws Exception {
		GameCanvas canvas = GameHarness.start();
		Player2 player = GameHarness.play(0);
		Player2 monster = canvas.game.actors[4];
		beat(player, monster);
		assertEquals(4, monster.dropItem, "the fixed drop of stage 0");
		pickUp(player, monster);
		// 3000 is the new game's 2500 plus the drop's 500.
		assertEquals(3000, player.maxLife, "life max +500");
		assertEquals(4, ((int[]) GameMain.items.elementAt(0))[0]);

		// -22 opens the bag (15). After a frame its text names the picked-up item, and after a
		// move right the text is empty.
		GameHarness.press(-22);
		assertEquals(15, GameCanvas.currentState);
		GameHarness.frames(1);
		assertEquals("生命上限+500", canvas.bagInfo);
		GameHarness.press(-4);
		GameHarness.frames(1);
		assertEquals("", canvas.bagInfo);
		// Four downs and two lefts leave the cursor at pixel (50, 141); closing the bag with -22
		// returns to play and puts its Y back to 15.
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-3);
		GameHarness.press(-3);
		assertEquals(50, SpriteRenderer.bagCursorX);
		assertEquals(141, SpriteRenderer.bagCursorY);
		GameHarness.press(-22);
		assertEquals(11, GameCanvas.currentState);
		assertEquals(15, SpriteRenderer.bagCursorY);
	}

	/**
	 * Skips the fight by forcing a death with a chosen drop and then picking it up, so one monster
	 * hands out several items in turn.
	 */
	static void drop(Player2 player, Player2 monster, int item) {
		monster.setState(Player2.STATE_DEAD);
		monster.dropAssigned = true;
		monster.dropItem = item;
		GameHarness.frames(1);
		pickUp(player, monster);
	}

	@Test
	void eachDropHasItsEffect() throws Exception {
		GameCanvas canvas = GameHarness.start();
		Player2 player = GameHarness.play(5);
		Player2 monster = canvas.game.actors[0];
		// From life 100 and energy 0: food 7 gives 100 + 600 + 5 * 50 = 950, two of item 8 stop at
		// the 2500 life max, and item 9 leaves at least 550 energy.
		player.life = 100;
		player.energy = 0;
		drop(player, monster, 5);
		assertEquals(1300, player.maxEnergy, "energy max +300");
		drop(player, monster, 6);
		assertEquals(150, player.attack, "attack +50");
		drop(player, monster, 7);
		assertEquals(100 + 600 + 5 * 50, player.life, "food heals");
		drop(player, monster, 8);
		drop(player, monster, 8);
		assertEquals(2500, player.life, "up to the life max");
		drop(player, monster, 9);
		assertTrue(player.energy >= 400 + 5 * 30, "energy");
		drop(player, monster, 1);
		GameHarness.press(-22);
		GameHarness.frames(1);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press(-4);
		GameHarness.frames(1);
		assertEquals("二星龙珠", canvas.bagInfo);
	}

	@Test
	void bossPlacesEndOnlyOnceTheBossIsBeatenAndStage11EndsTheGame() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.soundOn = true;
		Player2 player = GameHarness.play(3);
		Player2 boss = canvas.game.actors[0];
		assertEquals(9, boss.actorType);
		// Walking right from x 2850 is refused while the boss lives and again while its drop lies;
		// only after pickUp does walkOut reach the world map and unlock map 1.
		player.x = 2850;
		GameHarness.hold(-4, 5);
		assertEquals(11, GameCanvas.currentState, "the boss is alive");
		beat(player, boss);
		player.x = 2850;
		GameHarness.hold(-4, 5);
		assertEquals(11, GameCanvas.currentState, "its drop is not taken yet");
		pickUp(player, boss);
		walkOut(player, 8);
		assertEquals(8, GameCanvas.currentState);
		assertEquals(1, canvas.mapUnlocked[1]);

		// Stage 11's boss needs no pickup: leaving shows the ending (7) with track 4, and select
		// then returns to the main menu with track 0.
		player = GameHarness.play(11);
		boss = canvas.game.actors[0];
		assertEquals(6, boss.actorType);
		player.x = 2850;
		GameHarness.hold(-4, 5);
		assertEquals(11, GameCanvas.currentState);
		beat(player, boss);
		walkOut(player, 7);
		assertEquals(7, GameCanvas.currentState, "the ending text");
		assertTrue(canvas.showingEnding);
		assertEquals(4, GameHarness.playingTrack());
		GameHarness.frames(5);
		GameHarness.press(-5);
		assertEquals(0, GameCanvas.currentState);
		assertEquals(0, GameHarness.playingTrack());
	}

	@Test
	void stage11KeepsItsBossAfterADeathAndItsBossLungesOnlyWhereItLooked() throws Exception {
		GameCanvas canvas = GameHarness.start();
		Player2 player = GameHarness.play(11);
		GameCanvas.selectedMap = 2;
		GameHarness.frames(2);
		// Death leads to the prompt (13); up then select answers yes, and the reloaded place must
		// hold the type 6 boss in slot 0 again.
		player.life = 0;
		GameHarness.until(13, 60);
		GameHarness.press(-1);
		GameHarness.press(-5);
		GameHarness.until(11, 40);
		assertEquals(11, GameCanvas.currentState);
		assertEquals(6, canvas.game.actors[0].actorType, "the boss is back");

		// The player 100 px to the boss's left, a pit in its floor there, solid floor to its right.
		Player2 boss = canvas.game.actors[0];
		player.y = boss.y;
		player.x = boss.x + boss.width / 2 - 100 - player.width / 2;
		// mapData is indexed column * mapSize[1] + row with 24 px tiles, so this marks -1 the tile
		// 100 px left of the boss's centre at the boss's y.
		GameMain.viewport.mapData[(boss.x + boss.width / 2 - 100) / 24 * TileMap.mapSize[1] + boss.y / 24] = -1;
		// With the boss running and armed at tick 0, one direct boss1Ai call makes the lunge
		// choice on exactly this layout.
		boss.state = Player2.STATE_RUN;
		boss.stateTicks = 0;
		boss.armed = true;
		boss.boss1Ai(boss, player, 10);
		assertTrue(boss.attackMode != 1, "no lunge over the pit");
	}

	@Test
	void deathLeadsToTheContinuePromptAndEachAnswer() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.soundOn = true;
		Player2 player = GameHarness.play(4);
		// Two frames after life 0 the player is in 103; the wipe (12) must follow within 10 frames
		// and the prompt (13), with track 4, within 40.
		player.life = 0;
		GameHarness.frames(2);
		assertEquals(103, player.state);
		assertEquals(300, GameMIDlet.delay);
		GameHarness.until(12, 10);
		assertEquals(12, GameCanvas.currentState);
		assertEquals(100, GameMIDlet.delay);
		GameHarness.until(13, 40);
		assertEquals(13, GameCanvas.currentState);
		assertEquals(4, GameHarness.playingTrack());
		GameHarness.press(-1);
		GameHarness.press(-5);
		assertEquals(6, GameCanvas.currentState, "yes reloads the place");
		GameHarness.until(11, 40);
		assertEquals(2500, player.life);
		assertEquals(4, GameMain.stage);

		// Map 5 is unlocked by hand so the reset can be seen: two downs and '5' answer no, go to
		// the main menu with track 0 and clear that unlock.
		canvas.mapUnlocked[5] = 1;
		player.life = 0;
		GameHarness.until(13, 60);
		GameHarness.press(-2);
		GameHarness.press(-2);
		GameHarness.press('5');
		assertEquals(0, GameCanvas.currentState, "no returns to the main menu");
		assertEquals(0, canvas.mapUnlocked[5]);
		assertEquals(0, GameHarness.playingTrack());
	}

	@Test
	void continueReadsTheSaveOrStaysOnTheMainMenu() throws Exception {
		GameCanvas canvas = GameHarness.start();
		// Deleting "kbz", with the error ignored when it is absent, leaves continue no save, so
		// the menu stays at state 0.
		try {
			RecordStore.deleteRecordStore("kbz");
		} catch (Exception e) {
		}
		GameCanvas.setState(GameCanvas.STATE_MAIN_MENU);
		GameCanvas.menuCursor = 1;
		GameHarness.press(-5);
		assertEquals(0, GameCanvas.currentState, "no save");

		Player2 player = GameHarness.play(0);
		Player2 monster = canvas.game.actors[4];
		beat(player, monster);
		pickUp(player, monster);
		GameHarness.press(-22);
		GameHarness.frames(1);
		GameHarness.press(-22);
		walkOut(player, 8);

		// Resetting progress and setting maxLife 1 first means every value checked after continue,
		// from the unlocks to collected[0], had to come back from the save written when the place
		// was cleared.
		canvas.resetProgress();
		GameMain.player.maxLife = 1;
		GameCanvas.setState(GameCanvas.STATE_MAIN_MENU);
		GameCanvas.menuCursor = 1;
		GameHarness.press(-5);
		assertEquals(8, GameCanvas.currentState);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 }, canvas.mapUnlocked);
		assertEquals(1, canvas.mapVisited[3]);
		assertEquals(6, GameCanvas.selectedMap);
		assertEquals(3000, GameMain.player.maxLife);
		assertEquals(4, ((int[]) GameMain.items.elementAt(0))[0]);
		assertEquals(2, GameMain.collected[0]);
	}
}
