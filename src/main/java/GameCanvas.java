/*
 * Shows a splash image first, then runs the game on its own thread, driving a Screen through
 * onEnter, onTick, onSuspend, onResume, onPaint and key events. run repaints the splash every 100
 * ms until a key press or the paint countdown ends it, then makes the canvas current, records its
 * size, calls GameUtil.init and ticks the screen until stop sets state to 1. showNotify and
 * hideNotify only set flags that run reads. Drawing is synchronous: requestRepaint sets a flag and
 * waits, and paint calls onPaint only while that flag is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance = null;
	/**
	 * 0 while running; stop sets 1 and the loop in run ends.
	 */
	private static volatile int state;
	private static Thread gameThread;
	public static int screenWidth;
	public static int screenHeight;
	private volatile boolean resumed;
	private volatile boolean pausing;
	private static Screen game;
	/**
	 * Set on hide only during the splash or in scene 0; while set, run sleeps in 100 ms steps
	 * instead of ticking.
	 */
	private static volatile boolean paused = false;
	private static volatile boolean repaintRequested;
	public static Image splash = null;
	public static volatile boolean showingSplash = true;
	/**
	 * Decremented once per splash paint; starting at 10, the eleventh paint takes it to -1 and
	 * ends the splash, about 1.1 s at one repaint per 100 ms.
	 */
	private static int splashTicks = 10;

	public GameCanvas() {
		instance = this;
	}

	public final void start() {
		state = 0;
		(gameThread = new Thread(this)).start();
	}

	public static void stop() {
		state = 1;
		AudioBase.stopAll();
	}

	public final void showNotify() {
		if (showingSplash) {
			paused = false;
			return;
		}
		if (GameScreen2.sceneId == 0) {
			paused = false;
			GameScreen2.introStartTime = System.currentTimeMillis();
		}
		resumed = true;
	}

	public final void hideNotify() {
		if (showingSplash) {
			paused = true;
			return;
		}
		if (GameScreen2.sceneId == 0) {
			paused = true;
		}
		pausing = true;
		resumed = false;
		AudioBase.stopAll();
	}

	public final void run() {
		while (showingSplash) {
			if (!paused) {
				repaint();
				try {
					Thread.sleep(100L);
				} catch (Exception e1) {
				}
			} else GameUtil.sleep(100);
		}
		try {
			if (GameDisplay.display.getCurrent() != this) {
				GameDisplay.display.setCurrent(this);
			}
			screenWidth = getWidth();
			screenHeight = getHeight();
			GameUtil.init();
			(game = new GameScreen2()).onEnter();
			while (state != 1) {
				if (!paused) {
					// After a hide, onSuspend runs once and the thread waits in 100 ms steps for
					// showNotify. pausing is cleared before each wait, so a hide during the wait
					// repeats it.
					if (pausing) {
						game.onSuspend();
						while (pausing) {
							pausing = false;
							do {
								GameUtil.sleep(100);
							} while (!resumed);
						}
						game.onResume();
					}
					game.onTick();
				} else GameUtil.sleep(100);
			}
		} catch (Exception e1) {
		}
		// Reached when state is 1 or after any exception from the screen, which is swallowed.
		AppHost.exit();
	}

	public final void keyPressed(int keyCode) {
		if (showingSplash) {
			showingSplash = false;
			return;
		}
		// These four codes never reach the screen, on press or release.
		if (keyCode == -10 || keyCode == -12 || keyCode == -50
				|| keyCode == -8) {
			return;
		}
		int key = mapKey(keyCode);
		if (game != null) {
			game.onKeyPressed(key);
		}
	}

	public final void keyReleased(int keyCode) {
		if (showingSplash) {
			return;
		}
		if (keyCode == -10 || keyCode == -12 || keyCode == -50
				|| keyCode == -8) {
			return;
		}
		int key = mapKey(keyCode);
		if (game != null) {
			game.onKeyReleased(key);
		}
	}

	/**
	 * Digits 0 to 9 give 1 to 10, so KEY_NUM5 gives 6; star gives 11, pound 12, and codes -7 to -1
	 * map into 14 to 20. Unknown codes give -1, which is still passed on.
	 */
	private static int mapKey(int code) {
		switch (code) {
		case -8:
			return 13;
		case -7:
			return 15;
		case -6:
			return 14;
		case -5:
			return 16;
		case -4:
			return 20;
		case -3:
			return 19;
		case -2:
			return 18;
		case -1:
			return 17;
		case KEY_POUND:
			return 12;
		case KEY_STAR:
			return 11;
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return 1 + (code - KEY_NUM0);
		default:
			return -1;
		}
	}

	public final synchronized void paint(Graphics graphics) {
		if (showingSplash) {
			if (splash == null) {
				try {
					splash = Image.createImage("/cmcc.png");
				} catch (Exception e1) {
				}
			}
			// 16777215 is 0xFFFFFF, white.
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(splash, getWidth() >> 1, (getHeight() >> 1) - (splash.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			if (--splashTicks < 0) {
				showingSplash = false;
			}
			return;
		}
		// After the splash, a loaded splash image is still drawn as the background of every paint.
		if (splash != null) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(splash, getWidth() >> 1, (getHeight() >> 1) - (splash.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
		}
		// Scene -2 gets only that background.
		if (GameScreen2.sceneId == -2) {
			return;
		}
		if (!repaintRequested) {
			return;
		}
		GameUtil.graphics = graphics;
		GameUtil.painter.graphics = graphics;
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			Graphics gfx;
			(gfx = GameUtil.graphics).translate(-gfx.getTranslateX(),
					-gfx.getTranslateY());
			game.onPaint();
		} catch (Exception e1) {
		}
		// Clearing the flag releases requestRepaint's wait, and this runs even if onPaint throws.
		repaintRequested = false;
	}

	/**
	 * Blocks the calling thread in 10 ms steps until paint has run onPaint.
	 */
	public static void requestRepaint() {
		repaintRequested = true;
		Canvas canvas;
		(canvas = instance).repaint();
		canvas.serviceRepaints();
		// wait until paint() has consumed the request
		while (repaintRequested) {
			GameUtil.sleep(10);
		}
	}

	protected final void sizeChanged(int width, int height) {
	}
}
