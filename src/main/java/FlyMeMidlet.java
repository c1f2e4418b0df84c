import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, shows it and runs its loop on a thread. The loop notifies
 * the end when it stops.
 */
public final class FlyMeMidlet extends MIDlet {
	static FlyMeMidlet instance = null;

	private Engine engine = null;

	public FlyMeMidlet() {
		instance = this;
	}

	protected final void startApp() {
		// startApp runs again after a pause, so the engine and its thread are made only once.
		if (this.engine == null) {
			this.engine = new Engine();
			new Thread(this.engine).start();
		}
		// The canvas is shown again each time the MIDlet starts or resumes.
		Display.getDisplay(this).setCurrent(this.engine);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		if (this.engine != null) {
			this.engine.stopGame();
		}
	}

	/**
	 * Ends the game loop, which then notifies the host that the MIDlet is done.
	 */
	static void requestExit() {
		// Going through destroyApp stops the loop the same way the host does.
		instance.destroyApp(true);
	}
}
