import org.junit.Assert;
import org.junit.Test;

public class PlayTest {
	@Test
	public void wavesComeAndShotsKillCraftForScoreAndAnExplosion() throws Exception {
		Game.toChapter(0);
		// The craft pool is typed Bullet[] and the fighter's shot pool below is Enemy[]; the
		// lambdas read these same arrays, so slot changes show up in later checks.
		final Bullet[] craft = (Bullet[]) Game.get("bullets");
		Game.until("the first wave", () -> craft[0].active);
		final Bullet first = craft[0];
		final int y0 = first.movement.position.y.get();
		// y grows downward, so a larger y than at spawn means the craft has started flying down.
		Game.until("the craft flies down", () -> first.movement.position.y.get() > y0);

		// The fighter fires on its own, straight up; a craft it shoots down explodes where it
		// was and scores its points.
		final Enemy[] shots = (Enemy[]) Game.get("playerShots");
		Game.until("a shot of the fighter", () -> shots[0].active);
		Assert.assertTrue(shots[0].velocity.y.get() < 0);
		final Effect[] effects = (Effect[]) Game.get("effects");
		final Effect[] blast = new Effect[1];
		final Bullet[] killed = new Bullet[1];
		Game.until("a craft shot down", () -> {
			for (Bullet b : craft) {
				int x = b.movement.position.x.get(), y = b.movement.position.y.get();
				for (Effect effect : effects) {
					// A kill shows as an inactive slot with an effect at exactly its last
					// position; type != null skips slots never spawned, and 0 < y < 320 keeps to
					// on-screen craft.
					if (!b.active && b.type != null && y > 0 && y < 320 && effect.x == x && effect.y == y) {
						killed[0] = b;
						blast[0] = effect;
						return true;
					}
				}
			}
			return false;
		});
		// Pattern byte 23 is the craft's score, so the total is at least that; it uses >= because
		// other kills may have scored too.
		Assert.assertTrue("its points", (Integer) Game.get("score") >= killed[0].type.params[23]);
		Game.until("the explosion plays out", () -> blast[0].idle);

		// The arrows move the fighter; it stays on the screen.
		final Fighter player = Game.engine.player;
		// Keys are sent only once the fighter's state field reads 1, taken here as flown in.
		Game.until("the fighter has flown in", () -> fighter("state").equals(1));
		final int x0 = player.x.get();
		Game.engine.keyPressed(-3);
		Game.until("it moves left", () -> player.x.get() < x0 - 40);
		Game.engine.keyReleased(-3);
		Game.engine.keyPressed(-1);
		// Exactly 0, and waiting for it while the key stays held, shows the top edge clamps.
		Game.until("it moves up to the top and stops there", () -> player.y.get() == 0);
		Game.engine.keyReleased(-1);

		// Craft fire at the fighter once the stage's first 200 frames are over.
		final Enemy[] fire = (Enemy[]) Game.get("enemyShots");
		Game.until("an enemy shot", () -> fire[0].active);

		// A stream may hand over fewer bytes than asked for; the chapter and its stage read the same.
		LevelLoader chapter = new LevelLoader();
		// Every bulk read returns at most one byte, so the loader must keep reading until each
		// block is full.
		chapter.load(byteByByte("/c1.b"));
		LevelLoader loaded = Game.engine.resourceData;
		Assert.assertArrayEquals(loaded.data, chapter.data);
		// The last entry of each table is read last, so any short read earlier would shift it.
		Assert.assertArrayEquals(loaded.entries[loaded.entries.length - 1].params, chapter.entries[chapter.entries.length - 1].params);
		Assert.assertArrayEquals(loaded.tracks[loaded.tracks.length - 1].data, chapter.tracks[chapter.tracks.length - 1].data);
		Assert.assertArrayEquals(loaded.sprites[loaded.sprites.length - 1].attributes, chapter.sprites[chapter.sprites.length - 1].attributes);
		Stage stage = new Stage();
		stage.read(byteByByte(loaded.description));
		Assert.assertArrayEquals(((Stage) Game.get("level")).commands, stage.commands);
	}

	/**
	 * Only read(byte[], int, int) is capped; single-byte read() passes through unchanged.
	 */
	private static java.io.InputStream byteByByte(String name) {
		return new java.io.FilterInputStream(Engine.class.getResourceAsStream(name)) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	private static Object fighter(String name) throws Exception {
		return Game.field(Fighter.class, name).get(Game.engine.player);
	}
}
