import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* The start: shows GameScreen and hands it the MIDlet's life cycle. */
public class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			screen.onStateChange(0);
			Display.getDisplay(this).setCurrent(screen);
		} else {
			screen.onStateChange(5);
		}
	}

	protected void pauseApp() {
		screen.onStateChange(1);
	}

	protected void destroyApp(boolean unconditional) {
		screen.onStateChange(3);
	}
}
