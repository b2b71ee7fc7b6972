/*
 * Full-screen canvas that reports a fixed 176 by 220 size whatever the real display is, and paints
 * nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	public GameCanvas() {
		setFullScreenMode(true);
    }
	public final int getHeight() {
		return 220;
	}

	public final int getWidth() {
		return 176;
	}

	public void paint(Graphics g) {
	}
}
