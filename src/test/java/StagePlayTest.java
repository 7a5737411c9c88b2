/*
 * Plays single places through GameHarness: the first-visit dialog and the loading steps, walking,
 * jumping and skills, fights with monsters, and clearing a place by walking past its right end,
 * which saves progress in the record store "kbz". Most tests enter a place with GameHarness.play
 * and then set the player's or a monster's fields by hand, so the wanted contact happens within a
 * bounded number of frames.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Jobs 9 (entering a place), 10 (play) and 13 (stage clear). */
class StagePlayTest {

	@Test
	void firstVisitPlaysTheDialogThenLoadsThePlace() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.resetProgress();
		GameCanvas.setState(GameCanvas.STATE_STAGE_SELECT);
		// After a reset the unvisited place 3 opens the dialog (10) of chapter 0 instead of
		// loading.
		GameHarness.press(-5);
		assertEquals(10, GameCanvas.currentState);
		assertEquals(0, GameCanvas.chapterIndex);
		// Each select scrolls to the next line; the last line of the last segment ends the chapter.
		for (int i = 0; i < 100 && GameCanvas.currentState == GameCanvas.STATE_DIALOG_BOX; i++) {
			// The loop is capped at 100 lines; once it leaves state 10, loading (6) must follow.
			GameHarness.frames(4);
			GameHarness.press(-5);
		}
		assertTrue(GameCanvas.dialogSegment > 0);
		assertEquals(6, GameCanvas.currentState);
		// After 11 frames the loaded place has its clips, 9 actors, a map 120 tiles wide and the
		// player at y 287; 11 more finish the iris.
		GameHarness.frames(11);
		assertEquals(9, GameCanvas.currentState, "loading steps 0-10, then the iris");
		assertNotNull(GameMain.roleClips);
		assertEquals(9, canvas.game.actors.length);
		assertEquals(120, TileMap.mapSize[0]);
		assertEquals(287, GameMain.player.y);
		GameHarness.frames(11);
		assertEquals(11, GameCanvas.currentState);

		// A visited place goes straight to the loading screen.
		canvas.mapVisited[3] = 1;
		GameCanvas.setState(GameCanvas.STATE_STAGE_SELECT);
		GameHarness.press(-5);
		assertEquals(6, GameCanvas.currentState);
	}

	@Test
	void playerWalksJumpsAndUsesSkills() throws Exception {
		GameHarness.start();
		// Stage 5's first monster stands far from the start.
		Player2 player = GameHarness.play(5);
		Player2 dog = GameHarness.canvas.game.actors[0];
		int dogX = dog.x;
		GameHarness.hold(-4, 10);
		assertTrue(player.x > 50, "walks right");
		assertTrue(dog.x != dogX, "the monster walks");
		GameHarness.idle(player);
		int x = player.x;
		GameHarness.hold(-3, 3);
		assertTrue(player.x < x, "walks left");

		GameHarness.idle(player);
		// y 383 is the ground in this place; a jump lowers y and the player lands back on 383.
		GameHarness.hold(-1, 3);
		assertTrue(player.y < 383, "jumps");
		GameHarness.idle(player);
		assertEquals(383, player.y, "lands");
		x = player.x;
		// '3' and '1' jump diagonally: y must drop while x grows or shrinks.
		GameHarness.hold('3', 3);
		assertTrue(player.y < 383 && player.x > x, "jumps diagonally right");
		GameHarness.idle(player);
		x = player.x;
		GameHarness.hold('1', 3);
		assertTrue(player.y < 383 && player.x < x, "jumps diagonally left");
		GameHarness.idle(player);

		// Skills cost energy: 100 for 7, 200 for 9.
		GameHarness.press('7');
		// '7' leaves 900 of 1000 energy and queues state 9; after 30 frames and idle, '9' leaves
		// 700, and at 150 energy '9' is refused with nothing spent.
		assertEquals(9, player.pendingState);
		assertEquals(900, player.energy);
		GameHarness.frames(30);
		GameHarness.idle(player);
		GameHarness.press('9');
		assertEquals(700, player.energy);
		GameHarness.frames(30);
		GameHarness.idle(player);
		player.energy = 150;
		GameHarness.press('9');
		assertEquals(0, player.pendingState, "not enough energy");
		assertEquals(150, player.energy);
	}

	@Test
	void attacksLowerAMonstersLifeAndItHitsBack() throws Exception {
		GameHarness.start();
		Player2 player = GameHarness.play(0);
		Player2 clown = GameHarness.canvas.game.actors[0];
		player.x = clown.x - 25;
		player.facingLeft = false;
		clown.spawnX = (short) clown.x;
		int life = player.life;
		boolean number = false;
		// Attacks from 25 px left repeat for up to 60 frames; each frame the effect queue is
		// scanned for an entry whose fourth value is 5, the damage number.
		for (int i = 0; i < 60 && clown.life == clown.maxLife; i++) {
			GameHarness.press('5');
			GameHarness.frames(1);
			for (int j = 0; j < GameMain.effectQueue.size(); j++) {
				number |= ((int[]) GameMain.effectQueue.elementAt(j))[3] == 5;
			}
		}
		assertTrue(clown.life < clown.maxLife, "the monster's life is lowered");
		assertTrue(number, "a damage number is shown");
		// Up to 200 frames are given for the monster's counterattack.
		for (int i = 0; i < 200 && player.life == life; i++) {
			GameHarness.frames(1);
		}
		assertTrue(player.life < life, "the monster hits back");
	}

	@Test
	void aFloatingMonstersShotTakesItsOwnAttackAndTheComboDoesNotStopIt() throws Exception {
		GameHarness.start();
		Player2 player = GameHarness.play(0);
		Player2 floater = GameHarness.canvas.game.actors[2];
		assertEquals(5, floater.actorType);
		floater.attack = 333;
		int life = player.life;
		// The player is kept under the floater while no shot is in flight, so the shot lands; life
		// must drop by exactly the 333 set as the floater's attack.
		for (int i = 0; i < 100 && player.life == life; i++) {
			if (GameMain.enemyShots.isEmpty()) {
				player.x = floater.x;
			}
			GameHarness.frames(1);
		}
		assertEquals(life - 333, player.life, "the shot falls on the player with its monster's attack");

		// A hit on the last frames of the melee combo: it flinches, then patrols on.
		player.x = floater.x - 200;
		// frameIndex 31 puts the player on the combo's last frames when the hit lands; 12 frames
		// later the floater must move within 2.
		player.frameIndex = 31;
		floater.hitByPlayer(false);
		GameHarness.frames(12);
		int x = floater.x;
		GameHarness.frames(2);
		assertTrue(floater.x != x, "it moves again");
	}

	@Test
	void walkingPastTheRightEndClearsTheStageAndSaves() throws Exception {
		GameCanvas canvas = GameHarness.start();
		Player2 player = GameHarness.play(0);
		// After the pose (14), 20 frames reach the wipe (12) and then the world map with cursor 6
		// and map 6 unlocked.
		player.x = 2800;
		canvas.keyPressed(-4);
		GameHarness.until(14, 20);
		canvas.keyReleased(-4);
		assertEquals(14, GameCanvas.currentState, "the victory pose");
		GameHarness.frames(20);
		assertEquals(12, GameCanvas.currentState, "the wipe");
		GameHarness.until(8, 40);
		assertEquals(8, GameCanvas.currentState);
		assertEquals(6, GameCanvas.selectedMap);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 }, canvas.mapUnlocked);
		assertEquals(1, canvas.mapVisited[3]);
		RecordStore store = RecordStore.openRecordStore("kbz", false);
		// The save is one 70-byte record whose unlock flags start at byte 12, so byte 18 holds map
		// 6.
		assertEquals(70, store.getRecord(1).length);
		assertEquals(1, store.getRecord(1)[12 + 6], "the saved map 6 is unlocked");
		store.closeRecordStore();
	}
}
