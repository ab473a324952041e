import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: one GameCanvas, shown, with its frame loop on a thread of its own.
 */
public final class TS extends MIDlet implements Runnable {
	static TS midlet;
	private GameCanvas canvas;

	protected void startApp() {
		// The host calls startApp again after a pause, when the game is already running
		if (this.canvas == null) {
			TS.midlet = this;
			this.canvas = new GameCanvas();
			final Display display = Display.getDisplay(this);
			display.setCurrent(this.canvas);
			// The frame loop waits for each paint, and a repaint asked for before the canvas is
			// shown is lost, so the loop starts once it is
			display.callSerially(this);
		}
	}

	public void run() {
		new Thread(this.canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		this.notifyDestroyed();
	}
}
