import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// cMIDlet — MIDP lifecycle entry point.
// Holds the singleton refs and starts the GameCanvas thread.

public final class cMIDlet extends MIDlet  {
	public static cMIDlet instance;

	public static GameCanvas game = null;
	public static Display display = null;

	public cMIDlet() {
		instance = this;
	}

	public final void startApp() {
		// startApp is also called on resume, so the display and canvas are created only once.
		if (display == null) display = Display.getDisplay(this);
		if (game == null) {
			game = new GameCanvas();
			display.setCurrent(game);

			// the canvas runs on its own thread
			(new Thread(game)).start();
		}
		else {
			// Later calls resume the existing canvas instead of starting a second thread.
			game.onResume();
		}
	}

	public final void pauseApp() {
		// Pausing is static on GameCanvas; the instance is not needed.
		GameCanvas.onPause();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
