import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMIDlet once per JVM the way MicroEmulator starts it (headless, memory record store,
 * the stand-in handset), lets its frame loop run, then takes the loop over: the tests paint the
 * canvas's frames one by one and press its keys as the host does.
 */
final class GameHarness {
	static GameCanvas canvas;
	private static Graphics screen;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common common = (Common) f.get(new Headless());
			common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "handset/device.xml",
					"--usesystemclassloader", "GameMIDlet")), null, J2SEDevice.class);
			common.initMIDlet(true);
			for (int i = 0; i < 100 && GameCanvas.frameTick < 2; i++) {
				Thread.sleep(50);
			}
			// The frame loop has painted; the tests take it over and paint frame by frame.
			GameMIDlet midlet = GameMIDlet.instance;
			GameMIDlet.instance = null;
			Thread.sleep(4 * GameMIDlet.delay);
			GameMIDlet.instance = midlet;
			canvas = midlet.canvas;
			screen = Image.createImage(240, 320).getGraphics();
		}
		return canvas;
	}

	/** Paints n frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(screen);
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Holds a key down for n frames. */
	static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
	}

	/** Paints frames until the player stands still, as keys in other states are ignored. */
	static void idle(Player2 player) {
		for (int i = 0; i < 40 && player.state != Player2.STATE_IDLE; i++) {
			GameHarness.frames(1);
		}
	}

	/** Paints frames until the state is reached or max frames have passed. */
	static void until(int state, int max) {
		for (int i = 0; i < max && GameCanvas.currentState != state; i++) {
			frames(1);
		}
	}

	/** A new game's progress, then the place with this stage id through its loading screen. */
	static Player2 play(int stage) {
		canvas.resetProgress();
		GameMain.stage = (byte) stage;
		GameCanvas.setState(GameCanvas.STATE_STAGE_LOADING);
		until(11, 40);
		return GameMain.player;
	}

	/** The track whose player was last started and not stopped since, or -1. */
	static int playingTrack() throws Exception {
		Field f = MidiPlayer.class.getDeclaredField("players");
		f.setAccessible(true);
		Player[] players = (Player[]) f.get(null);
		for (int i = 0; i < players.length; i++) {
			if (players[i].getState() == Player.STARTED) {
				return i;
			}
		}
		return -1;
	}
}
