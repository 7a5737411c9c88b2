import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows GameCanvas, which has no thread of its own, and runs its frame loop.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

	// Frame delay in ms; Player2 sets 300 during the death frames and 100 after.
	static int delay = 100;
	static GameMIDlet instance;
	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		while (instance == this) {
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
	}

	// Closes the music players and ends the application.
	static void exitGame() {
		GameMIDlet midlet = instance;
		instance = null;
		MidiPlayer.closeAll();
		midlet.notifyDestroyed();
	}
}
