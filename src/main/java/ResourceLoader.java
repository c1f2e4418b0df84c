import java.io.IOException;

/**
 * Loads the next boss of the boss rush in the background, the way Engine.loadBossRush loads the
 * first: stage file "b<n + 1>.b", its Enemy3 at row 0, then the boss body slot, and only then
 * bossLoaded.
 */
public final class ResourceLoader extends Thread {
	private final Engine engine;

	ResourceLoader(Engine engine) {
		this.engine = engine;
	}

	public final void run() {
		try {
			Stage level = new Stage();
			// Chapter index n loads b<n + 1>.b.
			level.read(getClass().getResourceAsStream("b" + (Engine.getChapterIndex(this.engine) + 1) + ".b"));
			Enemy3 stage = new Enemy3();
			stage.load(level, (byte) 0);
			this.engine.level = level;
			this.engine.stage = stage;
			Engine.prepareStage(this.engine);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set after level and stage are assigned, and also when reading fails.
		this.engine.bossLoaded = true;
	}
}
