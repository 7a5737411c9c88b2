/*
 * Checks the menus, the help, about and settings screens, the world map, the pause menu, the
 * hidden-canvas pause and the track each state plays. It sets GameCanvas's static state and
 * cursor, presses keys through GameHarness and reads back currentState, menu fields and the
 * started track. mainMenu puts the shared canvas on the main menu with sound on and the cursor at
 * 0, so each check starts from the same place.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Jobs 2-8, 12, 17 and 18: menus, screens, the world map, the pause menu, interruption, music. */
class MenuTest {

	static GameCanvas mainMenu() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.soundOn = true;
		GameCanvas.menuCursor = 0;
		GameCanvas.setState(GameCanvas.STATE_MAIN_MENU);
		GameHarness.frames(1);
		return canvas;
	}

	@Test
	void mainMenuCyclesSixEntriesAndOpensEach() throws Exception {
		mainMenu();
		// Six presses right wrap the six entries back to 0; left from 0 wraps to 5, and '6', '6',
		// '4' go 5, 0, 1, 0.
		for (int i = 0; i < 6; i++) {
			GameHarness.press(-4);
		}
		assertEquals(0, GameCanvas.menuCursor);
		GameHarness.press(-3);
		assertEquals(5, GameCanvas.menuCursor);
		GameHarness.press('6');
		GameHarness.press('6');
		GameHarness.press('4');
		assertEquals(0, GameCanvas.menuCursor);
		// The state each entry opens and a key that selects it: 7 story, 2 help, 3 about, 17
		// settings, 5 thanks; -5, '5' and -21 all select.
		byte[] opened = { 7, -1, 2, 3, 17, 5 };
		int[] keys = { -5, -5, '5', -21, -5, -5 };
		for (int entry = 0; entry < 6; entry++) {
			if (entry == 1) {
				continue; // continue: see ItemsBossDeathTest
			}
			mainMenu();
			GameCanvas.menuCursor = entry;
			GameHarness.press(keys[entry]);
			assertEquals(opened[entry], GameCanvas.currentState);
		}
	}

	@Test
	void helpAboutAndSettingsGoBackWhereTheyCameFrom() throws Exception {
		GameCanvas canvas = mainMenu();
		GameCanvas.menuCursor = 2;
		GameHarness.press(-5);
		GameHarness.frames(1);
		// Three page turns leave the page at 2, so help stops at the last of its three pages; '4'
		// turns back one.
		GameHarness.press(-4);
		GameHarness.press('6');
		GameHarness.press(-4);
		GameHarness.frames(1);
		assertEquals(2, GameCanvas.stepCounter, "three pages");
		GameHarness.press('4');
		assertEquals(1, GameCanvas.stepCounter);
		GameHarness.press(-22);
		assertEquals(0, GameCanvas.currentState);

		GameCanvas.menuCursor = 3;
		GameHarness.press(-5);
		GameHarness.frames(2);
		assertEquals(3, GameCanvas.currentState);
		GameHarness.press(-22);
		assertEquals(0, GameCanvas.currentState);

		// Settings from the main menu: the menu track; from the pause menu: the stage track.
		GameHarness.frames(1);
		GameCanvas.menuCursor = 4;
		GameHarness.press(-5);
		GameHarness.frames(1);
		// The first select toggles sound off and stops the menu track; '5' turns it on again and
		// restarts track 0.
		GameHarness.press(-5);
		assertFalse(canvas.soundOn);
		assertEquals(-1, GameHarness.playingTrack());
		GameHarness.press('5');
		assertEquals(0, GameHarness.playingTrack());
		GameHarness.press(-22);
		assertEquals(0, GameCanvas.currentState);

		GameHarness.play(3);
		GameCanvas.menuCursor = 0;
		// -21 in play opens the pause menu (16); four rights reach settings, where two toggles
		// restart the stage's own track 2.
		GameHarness.press(-21);
		assertEquals(16, GameCanvas.currentState);
		GameHarness.press(-4);
		GameHarness.press(-4);
		GameHarness.press(-4);
		GameHarness.press(-4);
		GameHarness.press(-5);
		assertEquals(17, GameCanvas.currentState);
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertEquals(2, GameHarness.playingTrack(), "stage 3 plays g2");
		GameHarness.press(-22);
		assertEquals(16, GameCanvas.currentState);
	}

	@Test
	void exitShowsThanksThenEndsTheApplication() throws Exception {
		mainMenu();
		GameMIDlet midlet = GameMIDlet.instance;
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		try {
			GameCanvas.menuCursor = 5;
			GameHarness.press(-5);
			// After 30 frames the thanks screen (5) still shows and instance is still set; the
			// next frame ends the application through exitGame.
			GameHarness.frames(30);
			assertEquals(5, GameCanvas.currentState);
			assertTrue(GameMIDlet.instance == midlet);
			GameHarness.frames(1);
			assertNull(GameMIDlet.instance, "exitGame ended the application");
		} finally {
			// Puts back instance, the emulator's MIDlet context and current MIDlet, and clears
			// paused, undoing what exitGame and notifyDestroyed changed.
			Thread.sleep(200);
			// The other tests go on with the same MIDlet.
			GameMIDlet.instance = midlet;
			MIDletBridge.registerMIDletContext(context);
			MIDletBridge.setCurrentMIDlet(midlet);
			midlet.canvas.paused = false;
		}
	}

	@Test
	void newGameResetsProgressThenTheStoryLeadsToTheWorldMap() throws Exception {
		GameCanvas canvas = mainMenu();
		// Map 5 and a 4000 life max are set beforehand so the new game's reset shows: only map 3
		// stays unlocked and the life max is 2500.
		canvas.mapUnlocked[5] = 1;
		GameMain.player.maxLife = 4000;
		GameHarness.press(-5);
		assertEquals(7, GameCanvas.currentState);
		assertEquals(4, GameHarness.playingTrack());
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, canvas.mapUnlocked);
		assertEquals(2500, GameMain.player.maxLife);
		assertEquals(1000, GameMain.player.maxEnergy);
		assertEquals(100, GameMain.player.attack);
		// Ten frames advance the story's step to 20; select then skips to the world map and its
		// track 3.
		GameHarness.frames(10);
		assertEquals(20, GameCanvas.stepCounter, "the story scrolls");
		GameHarness.press(-5);
		assertEquals(8, GameCanvas.currentState);
		assertEquals(3, GameHarness.playingTrack());
		// Without a key the story ends by itself.
		mainMenu();
		GameHarness.press(-5);
		GameHarness.until(8, 400);
		assertEquals(8, GameCanvas.currentState);
	}

	@Test
	void worldMapMarkerMovesAndLockedPlacesIgnoreSelect() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.resetProgress();
		GameCanvas.setState(GameCanvas.STATE_STAGE_SELECT);
		GameHarness.frames(1);
		// The cursor moves on a grid of 12 places, 3 to a row, and stops at the edges. From 3:
		// right 4, left 3, down 6, '8' 9, up 6, '2' 3, up 0; up and left at 0 keep 0; downs go 3,
		// 6, 9, 9 and '6' goes 10, 11, 11.
		int[] keys = { -4, -3, -2, '8', -1, '2', -1, '2', '4', '4', '4', -3, -2, -2, -2, -2, '6', '6', '6', -4 };
		int[] cursor = { 4, 3, 6, 9, 6, 3, 0, 0, 0, 0, 0, 0, 3, 6, 9, 9, 10, 11, 11, 11 };
		for (int i = 0; i < keys.length; i++) {
			GameHarness.press(keys[i]);
			assertEquals(cursor[i], GameCanvas.selectedMap);
		}
		GameCanvas.selectedMap = 4;
		// drawStageSelect queues its texts in SpriteRenderer; the scan looks for place 4's name
		// with the locked suffix, and drawCount is reset afterwards so the queue is left empty.
		canvas.drawStageSelect(0, 0);
		boolean locked = false;
		for (int i = 0; i < SpriteRenderer.drawCount; i++) {
			String text = SpriteRenderer.text[SpriteRenderer.drawOrder[i]];
			locked |= text != null && text.equals(canvas.mapNames[4] + "(未开通)");
		}
		SpriteRenderer.drawCount = 0;
		assertTrue(locked);
		// -5 and '0' both leave a locked place on the map; place 3 opens the dialog (10) for stage
		// 0.
		GameHarness.press(-5);
		GameHarness.press('0');
		assertEquals(8, GameCanvas.currentState, "a locked place ignores select");
		GameCanvas.selectedMap = 3;
		GameHarness.press('0');
		assertEquals(10, GameCanvas.currentState);
		assertEquals(0, GameMain.stage);
	}

	@Test
	void pauseMenuResumesAndOpensEachEntry() throws Exception {
		GameHarness.start();
		// Pause entries open play (11), the main menu, help, about, settings and thanks; -4 and
		// '6' both move right, so they alternate as single steps.
		byte[] opened = { 11, 0, 2, 3, 17, 5 };
		for (int entry = 0; entry < 6; entry++) {
			GameHarness.play(0);
			GameCanvas.menuCursor = 0;
			GameHarness.press(-21);
			assertEquals(16, GameCanvas.currentState);
			for (int i = 0; i < entry; i++) {
				GameHarness.press(i % 2 == 0 ? -4 : '6');
			}
			GameHarness.press(-5);
			assertEquals(opened[entry], GameCanvas.currentState);
		}
		GameHarness.play(0);
		GameHarness.press(-21);
		// Left wraps 0 to 5, '4' steps back to settings and '5' selects it.
		GameHarness.press(-3);
		assertEquals(5, GameCanvas.menuCursor);
		GameHarness.press('4');
		GameHarness.press('5');
		assertEquals(17, GameCanvas.currentState);
	}

	@Test
	void hiddenCanvasPausesAndAnyKeyResumesWithItsTrack() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.soundOn = true;
		Player2 player = GameHarness.play(5);
		assertEquals(1, GameHarness.playingTrack());
		// hideNotify pauses in state 21 and stops the music; frames then leave the player still,
		// and a key, here '3', resumes play with track 1.
		canvas.hideNotify();
		assertEquals(21, GameCanvas.currentState);
		assertEquals(-1, GameHarness.playingTrack());
		int x = player.x;
		GameHarness.frames(3);
		assertEquals(x, player.x, "the game stands still");
		GameHarness.press('3');
		assertEquals(11, GameCanvas.currentState);
		assertEquals(1, GameHarness.playingTrack());
	}

	@Test
	void eachStateHasItsTrackAndNoneWhileSoundIsOff() throws Exception {
		GameCanvas canvas = GameHarness.start();
		canvas.soundOn = true;
		// Stage ids and the track each must start: 0 and 7 play track 1, the others track 2.
		int[] stages = { 0, 3, 8, 11, 23, 24, 25, 7 };
		int[] tracks = { 1, 2, 2, 2, 2, 2, 2, 1 };
		for (int i = 0; i < stages.length; i++) {
			GameHarness.play(stages[i]);
			assertEquals(tracks[i], GameHarness.playingTrack());
		}
		// With sound off no track starts, both for a place and on the new game path through the
		// story to the world map.
		canvas.soundOn = false;
		MidiPlayer.stopAll();
		GameHarness.play(0);
		assertEquals(-1, GameHarness.playingTrack());
		mainMenu();
		canvas.soundOn = false;
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertEquals(8, GameCanvas.currentState);
		assertEquals(-1, GameHarness.playingTrack());
	}
}
