import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Test helper: starts FlyMeMidlet in MicroEmulator's headless host, in this JVM (each test class
 * runs in a JVM of its own), lets the engine's loop run without its frame wait, and reads or
 * sets the engine's private fields.
 */
final class Game {
	/**
	 * Throws Exception so checks can read fields through reflection.
	 */
	interface Check {
		boolean met() throws Exception;
	}

	static Engine engine;

	static Engine start() throws Exception {
		// Tests reach the MIDlet's own Engine class through the system class loader; memory RMS
		// gives each JVM empty record stores.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--rms", "memory", "FlyMeMidlet" });
		until("the engine starts", () -> Engine.instance != null);
		engine = Engine.instance;
		return engine;
	}

	/**
	 * A private field of one of the game's classes, made accessible.
	 */
	static Field field(Class<?> type, String name) throws Exception {
		// Only fields declared on that class itself; inherited ones are not found.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String name) throws Exception {
		return field(Engine.class, name).get(engine);
	}

	static void set(String name, Object value) throws Exception {
		// The value's wrapper must fit the field (Byte for byte, Short for short), or Field.set
		// throws.
		field(Engine.class, name).set(engine, value);
	}

	static int state() throws Exception {
		return ((Byte) get("state")).intValue();
	}

	static int screen() throws Exception {
		return ((Byte) get("screen")).intValue();
	}

	static boolean at(int state, int screen) throws Exception {
		return state() == state && screen() == screen;
	}

	/**
	 * Waits up to 60 seconds for the check, keeping the loop's frame wait at zero.
	 */
	static void until(String what, Check check) throws Exception {
		// 60-second deadline, polled every 2 ms.
		long end = System.currentTimeMillis() + 60000L;
		while (!check.met()) {
			// Before start() there is no engine to speed up; the frame wait is zeroed again on
			// every poll.
			if (engine != null) {
				set("delayTicks", Long.valueOf(0L));
			}
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting until " + what);
			}
			Thread.sleep(2L);
		}
	}

	static void press(int key) {
		// Press and release together; menu moves happen on release.
		engine.keyPressed(key);
		engine.keyReleased(key);
	}

	static void tap(int x, int y) {
		engine.pointerPressed(x, y);
		engine.pointerReleased(x, y);
	}

	/**
	 * From the start, through the logo with no music, to the story screen.
	 */
	static void toStory() throws Exception {
		start();
		until("the sound prompt", () -> state() == -112 && !(Boolean) get("logoFading"));
		// Right soft at the sound prompt chooses no music.
		press(-7);
		until("the story", () -> at(2, 28));
	}

	/**
	 * On to the main menu, through the video that a tap on the story starts.
	 */
	static void toMenu() throws Exception {
		toStory();
		// The centre of the 240 x 320 screen.
		tap(120, 160);
		until("the main menu", () -> at(2, 23));
	}

	/**
	 * On to chapter 1 in play: a new game, the pilot chosen with the right key, the controls page.
	 */
	static void toChapter(int pilot) throws Exception {
		toMenu();
		press(-5);
		until("pilot select", () -> at(2, 24));
		// Each right press moves to the next pilot.
		for (int i = 0; i < pilot; ++i) {
			press(-4);
		}
		press(-5);
		until("the controls page", () -> at(2, 29));
		// Left soft leaves the controls page.
		press(-6);
		until("the chapter", () -> at(3, 33));
	}

	/**
	 * Chapter 1 skipped to its boss, with the waves and their shots cleared away.
	 */
	static Enemy3 toBoss() throws Exception {
		toChapter(0);
		return skipToBoss();
	}

	/**
	 * The running chapter skipped to its boss, with the waves and their shots cleared away.
	 */
	static Enemy3 skipToBoss() throws Exception {
		set("currentPhase", Short.valueOf((short) -1)); // no more waves
		// Clear the crafts and the shots so nothing on screen interferes.
		for (Bullet craft : (Bullet[]) get("bullets")) {
			craft.active = false;
		}
		for (Enemy shot : (Enemy[]) get("enemyShots")) {
			shot.active = false;
		}
		set("gameTime", Integer.valueOf((int) engine.resourceData.duration));
		until("the boss", () -> at(3, 35));
		return (Enemy3) get("stage");
	}

	/**
	 * The boss's two forms beaten, with the fighter out of harm's way, on to the stage-clear
	 * screen.
	 */
	static void toStageClear() throws Exception {
		toChapter(0);
		clearChapter();
	}

	/**
	 * The running chapter's boss beaten, as in toStageClear.
	 */
	static void clearChapter() throws Exception {
		final Enemy3 boss = skipToBoss();
		// Nothing can end the run while the boss is fought.
		engine.player.invincibleTime = 1 << 30;
		for (int form = 0; form < 2; form++) {
			until("the boss fights", () -> boss.state == 1);
			// 15000 per form; two forms take two rounds.
			boss.damage((short) 15000);
			until("the boss goes down", () -> boss.state != 1);
		}
		until("the stage-clear screen", () -> at(3, 34));
	}

	/** Waits out the shop's lockout, presses OK and checks the message. */
	static void buy(String message) throws Exception {
		shopReady();
		press(-5);
		Assert.assertTrue((String) get("message"), ((String) get("message")).contains(message));
	}

	static void shopReady() throws Exception {
		until("the shop takes keys", () -> ((Number) get("timer")).intValue() <= 0);
	}
}
