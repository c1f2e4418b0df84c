/*
 * Reads one level file from a stream in a fixed order: 4 skipped bytes, six UTF strings of which
 * only the second and third are kept, then duration, header, sixteen offsets and the palette,
 * pattern, raw data, track and sprite sections, each after 4 skipped bytes. Track and sprite
 * images load through Engine.instance.loadImage, so Engine.instance must exist before load runs.
 * An IOException ends reading without notice and leaves the remaining fields as they were.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader {

    String title;
    String description;
    private byte[] header;
    byte[][] palettes;
    byte[] data;
    Pattern[] entries;
    Frame[] tracks;
    Actor[] sprites;
    long duration;
    private short[] offsets;

    public LevelLoader() {
        header = new byte[9];
        offsets = null;
    }

    public final void load(final InputStream inputStream) {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            dataInputStream.skip(4L);
            dataInputStream.readUTF();
            title = dataInputStream.readUTF();
            description = dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            // Stored as 20 times an unsigned byte, so 30 gives 600.
            duration = 20 * (dataInputStream.read() & 0xFF);
            dataInputStream.readFully(header);
            // One byte after the header is read and dropped.
            dataInputStream.readByte();
            offsets = new short[16];
            for (int i = 0; i < 16; ++i) {
                offsets[i] = dataInputStream.readShort();
            }
            dataInputStream.skip(4L);
            // Section counts are single unsigned bytes, so each section holds at most 255 entries;
            // each palette is 16 bytes.
            final short paletteCount = (short)(dataInputStream.read() & 0xFF);
            palettes = new byte[paletteCount][16];
            for (short index = 0; index < paletteCount; ++index) {
                dataInputStream.readFully(palettes[index]);
            }
            dataInputStream.skip(4L);
            final short entryCount = (short)(dataInputStream.read() & 0xFF);
            entries = new Pattern[entryCount];
            for (short index = 0; index < entryCount; ++index) {
                entries[index] = new Pattern();
                entries[index].read(dataInputStream);
            }
            dataInputStream.skip(4L);
            // The length is a signed short read just before the bytes.
            dataInputStream.readFully(data = new byte[dataInputStream.readShort()]);
            dataInputStream.skip(4L);
            final short trackCount = (short)dataInputStream.read();
            tracks = new Frame[trackCount];
            for (int j = 0; j < trackCount; ++j) {
                tracks[j] = new Frame();
                final Frame frame = tracks[j];
                frame.imageName = dataInputStream.readUTF();
                frame.image = Engine.instance.loadImage(frame.imageName);
                // readFully reads exactly frame.data.length bytes, so the array's size sets how
                // much of the stream each track takes; actor.attributes below works the same way.
                dataInputStream.readFully(frame.data);
            }
            dataInputStream.skip(4L);
            final short spriteCount = (short)dataInputStream.read();
            sprites = new Actor[spriteCount];
            for (int k = 0; k < spriteCount; ++k) {
                sprites[k] = new Actor();
                final Actor actor = sprites[k];
                actor.imageName = dataInputStream.readUTF();
                actor.image = Engine.instance.loadImage(actor.imageName);
                actor.animPath = dataInputStream.readUTF();
                // Paths of length 0 or 1 mean no animation; otherwise the animation is loaded as a
                // resource and shares the actor's image.
                if (actor.animPath.length() > 1) {
                    actor.animation = new Sprite();
                    actor.animation.load(actor.getClass().getResourceAsStream(actor.animPath));
                    actor.animation.image = actor.image;
                }
                dataInputStream.readFully(actor.attributes);
            }
        }
        catch (IOException ex) {}
    }

    final short getDataLength() {
        // A data array of 40 bytes gives 32.
        return (short)(data.length - 8);
    }
}
