/*
 * Runs start-up from the first splash to the main menu, once with music chosen and once without,
 * and checks that an image which fails to load gives null even with an effect. The shared canvas
 * is put back at the first splash with step 0 and the music stopped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 1: splash screens, the music prompt, the loading bar and the main menu. */
class StartUpTest {

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void startUpReachesTheMainMenu(boolean music) throws Exception {
		GameCanvas canvas = GameHarness.start();
		MidiPlayer.stopAll();
		GameCanvas.currentState = GameCanvas.STATE_TITLE_FLASH_A;
		GameCanvas.stepCounter = 0;
		// The first splash runs its 20 frames, then the next one is skipped by a key.
		GameHarness.frames(21);
		assertEquals(-3, GameCanvas.currentState);
		// Keys skip each splash, the music prompt ignores '1', and -21 chooses music while -22
		// declines it.
		GameHarness.press('1');
		assertEquals(-4, GameCanvas.currentState);
		GameHarness.press('1');
		assertEquals(-2, GameCanvas.currentState);
		GameHarness.press('1');
		assertEquals(-2, GameCanvas.currentState, "the prompt waits for a soft key");
		GameHarness.press(music ? -21 : -22);
		assertEquals(-1, GameCanvas.currentState);
		assertEquals(music, canvas.soundOn);
		// The loading bar (-1) holds for 9 frames and gives the main menu on the 10th, playing
		// track 0 only with music.
		GameHarness.frames(9);
		assertEquals(-1, GameCanvas.currentState);
		GameHarness.frames(1);
		assertEquals(0, GameCanvas.currentState);
		assertEquals(music ? 0 : -1, GameHarness.playingTrack());
		assertTrue(GameMIDlet.instance != null && GameMIDlet.instance.canvas == canvas);
	}

	@Test
	void anImageThatFailsToLoadGivesNullWithAnEffectToo() throws Exception {
		GameHarness.start();
		assertNull(SpriteRenderer.getImageWithEffect(0, SpriteRenderer.TRANSFORM_MIRROR));
	}
}
