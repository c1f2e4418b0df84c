import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.Test;

public class ExtrasTest {
	/**
	 * From the main menu: more games (2, screen 121), sound (3), help (5, 21), about (6, 25) each
	 * show and come back with right soft; exit (7) asks (30), can go back, then the quit screen
	 * (122) ends the engine loop and the MIDlet, in this JVM.
	 */
	@Test
	public void theMenuExtrasShowAndReturnAndExitEndsTheGame() throws Exception {
		Game.toMenu();
		// Found while the loop still runs, so its end can be awaited after the quit screen.
		final Thread loop = engineThread();

		choose(2, 121);
		back();

		// Off, because toStory declined music at the sound prompt.
		Assert.assertFalse((Boolean) Game.get("soundOn"));
		choose(3, 23);
		Assert.assertTrue("sound on", (Boolean) Game.get("soundOn"));
		Player music = (Player) Game.get("currentPlayer");
		Assert.assertNotNull("the menu music plays", music);
		Assert.assertEquals(Player.STARTED, music.getState());
		// OK on the sound screen toggles sound back off and stops and drops the player.
		Game.press(-5);
		Assert.assertFalse("sound off", (Boolean) Game.get("soundOn"));
		Assert.assertNull("the music is stopped", Game.get("currentPlayer"));

		choose(5, 21);
		back();
		choose(6, 25);
		back();
		choose(7, 30);
		back();

		choose(7, 30);
		Game.press(-6);
		Assert.assertEquals("the quit screen", 122, Game.screen());
		// The loop keeps running on the quit screen; only its right soft ends it.
		frames(2);
		Assert.assertTrue(loop.isAlive());
		Game.press(-6);
		Game.until("the engine loop ends", () -> !loop.isAlive());
		Assert.assertFalse((Boolean) Game.get("running"));
		// notifyDestroyed: the host drops the MIDlet for its launcher (and leaves this JVM running).
		Game.until("the host ends the MIDlet",
				() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FlyMeMidlet));
	}

	/** Moves the menu to the entry with left/right and chooses it with OK; waits for its paint. */
	private static void choose(int entry, int screen) throws Exception {
		// Right (-4) steps and wraps; keys also stop on entry 1, so every entry is reachable.
		while (((Byte) Game.get("menuIndex")).intValue() != entry) {
			Game.press(-4);
		}
		Game.press(-5);
		Assert.assertEquals("entry " + entry, screen, Game.screen());
		frames(2);
	}

	private static void back() throws Exception {
		Game.press(-7);
		Assert.assertEquals("back on the main menu", 23, Game.screen());
		frames(2);
	}

	/** Waits until the loop has run (and painted) n more frames. */
	private static void frames(int n) throws Exception {
		final int start = ((Short) Game.get("frameCount")).intValue();
		// The count wraps from 32767 to 0, and the masked difference survives that: start 32766,
		// now 1 gives 3.
		Game.until(n + " frames", () -> (((Short) Game.get("frameCount")).intValue() - start & 0x7fff) >= n);
	}

	private static Thread engineThread() {
		// The engine loop is the thread with Engine.run on its stack.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement element : entry.getValue()) {
				if (element.getClassName().equals("Engine") && element.getMethodName().equals("run")) {
					return entry.getKey();
				}
			}
		}
		throw new AssertionError("no engine loop thread");
	}
}
