import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy type of a level file: 26 bytes. 0 the look (an actor of the level), 1 health
 * (unsigned), 2 the effect kind on death, 3 the shot's actor, 4 shot damage, 5 frames between
 * shots (0 never fires), 6 shot speed, 7 aim at the player (1) or fire straight down, 8..21 the
 * path (as Scene reads it), 23 the score, 25 hurts on contact when 0.
 */
public final class Pattern {
	byte[] params = new byte[26];

	final void read(DataInputStream in) throws IOException {
		// readFully waits for all 26 bytes and throws EOFException if the stream ends first.
		in.readFully(this.params);
	}
}
