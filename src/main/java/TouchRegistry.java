/*
 * Keeps a static list of touch areas. press gives a down touch, with one shared timestamp, to each
 * area containing the point, release lifts every area wherever it is, and update latches each area
 * once.
 */
import java.util.Vector;

/* Every registered touch area; BaseCanvas feeds it the pointer events. */
public class TouchRegistry {
	private static Vector areas = new Vector();

	public static void add(TouchArea area) {
		areas.addElement(area);
	}

	public static void press(int x, int y) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < areas.size(); i++) {
			TouchArea area = (TouchArea) areas.elementAt(i);
			if (area.contains(x, y)) {
				area.touch(true, now);
			}
		}
	}

	public static void release() {
		for (int i = 0; i < areas.size(); i++) {
			((TouchArea) areas.elementAt(i)).touch(false, 0);
		}
	}

	public static void update(long now, int repeatDelay) {
		for (int i = 0; i < areas.size(); i++) {
			((TouchArea) areas.elementAt(i)).latch(now, repeatDelay);
		}
	}
}
