// DataGen: writes the game's placeholder resources (chapter, stage, pilot, menu and video data,
// one-colour PNGs of the sizes the code cuts, silent MIDIs) into the folder given as argument.
// Formats follow the readers Sprite.load, Stage.read, LevelLoader.load, SaveData.readHeader and
// VideoPlayer.load. Run from the project root: java tools/DataGen.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

public class DataGen {
    static File root;

    /**
     * file() opens and closes the stream around a Body, so writers never handle files.
     */
    interface Body { void write(DataOutputStream o) throws IOException; }

    public static void main(String[] args) throws IOException {
        // Without an argument, output goes to src/main/resources.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        // An ACTORS row's fifth value is not used here; chapter() writes it into the actor record.
        for (Object[] a : ACTORS) png((String) a[0], (int) a[1], (int) a[2], (int) a[3]);
        // Effect strips are frames × size wide: kind 3 is 8 × 48 = 384 by 48.
        for (int i = 0; i < EFFECTS.length; i++) png("/boom" + i + ".png", EFFECTS[i][0] * EFFECTS[i][1], EFFECTS[i][1], EFFECTS[i][2]);
        for (int c = 1; c <= 4; c++) {
            chapter(c);
            bossArt(c);
            stage("s" + c + ".b", c);          // the chapter's boss
            stage("b" + c + ".b", c);          // the same boss for the boss rush
        }
        pilots();
        menusAndVideo();
        codeImages();
        // A minimal MIDI: header length 6, format 0, one track, 96 ticks per quarter; the 4-byte
        // track holds only delta 0 and the end-of-track event FF 2F 00.
        for (String m : new String[] {"0.mid", "sound1.mid"})
            file(m, o -> { o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1);
                o.writeShort(96); o.writeBytes("MTrk"); o.writeInt(4); o.write(new byte[] {0, -1, 0x2F, 0}); });
    }

    // ---- helpers ----
    static void file(String name, Body body) throws IOException {
        File f = new File(root, name);
        // Names like "/logo/x.png" need parent folders; a leading slash still resolves under root.
        f.getParentFile().mkdirs();
        // try-with-resources flushes the buffer and closes the file even when body throws.
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            body.write(o);
        }
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every image is an opaque single colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    /**
     * A 4-byte int 0 put before each block.
     */
    static void gap(DataOutputStream o) throws IOException { o.writeInt(0); }

    /**
     * Pads to n with zeros and keeps the low 8 bits of each value, so -1 is written as 0xFF; more
     * than n values throws. For example, bytes(o, 35, 4, 2) writes 4, 2 and 33 zeros.
     */
    static void bytes(DataOutputStream o, int n, int... v) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        o.write(b);
    }

    // rects: source {x,y,w,h}; layers: {rect, dx, dy} or {rect, dx, dy, bx, by, bw, bh} (one hit
    // box); seqs: {loops 0/1, layer, layer, ...}. Each frame shows for 5 ticks.
    static void sprite(String name, int[][] rects, int[][] layers, int[][] seqs) throws IOException {
        file(name, o -> {
            gap(o);
            // Counts are single bytes, so at most 255 of each.
            o.write(rects.length); o.write(layers.length); o.write(seqs.length);
            gap(o);
            for (int[] r : rects) for (int v : r) o.writeShort(v);
            gap(o);
            for (int[] l : layers) {
                // A layer: a 1, then rect, dx, dy and a 0 as shorts, a hit-box flag, and four
                // shorts when the flag is 1.
                o.write(1);
                o.writeShort(l[0]); o.writeShort(l[1]); o.writeShort(l[2]); o.writeShort(0);
                o.write(l.length > 3 ? 1 : 0);
                for (int i = 3; i < l.length; i++) o.writeShort(l[i]);
            }
            gap(o);
            for (int[] s : seqs) {
                // Frame count is the row length minus the loop flag.
                o.write(s.length - 1); o.write(5); o.writeBoolean(s[0] == 1);
                for (int i = 1; i < s.length; i++) o.write(s[i]);
            }
        });
    }

    /**
     * repeat(1, 0, 4) gives {1, 0, 0, 0, 0}: a looping sequence showing layer 0 for four frames.
     */
    static int[] repeat(int loops, int layer, int n) {
        int[] s = new int[n + 1];
        s[0] = loops;
        for (int i = 1; i <= n; i++) s[i] = layer;
        return s;
    }

    // ---- chapters /c1.b../c4.b ----
    // Actors (LevelLoader.sprites): 0 player shot, 1 player wave shot, 2 homing missile (16-frame
    // strip), 3 small enemy shot, 4 big enemy shot, 5..7 craft looks, 8 item carrier look.
    static final Object[][] ACTORS = {
        {"/shot_p.png", 6, 14, 0xFFFF60, 0}, {"/wave_p.png", 8, 12, 0x60FFFF, 0},
        {"/missile.png", 128, 12, 0xFF9020, 1}, {"/shot_e1.png", 6, 6, 0xFF4040, 0},
        {"/shot_e2.png", 10, 10, 0xFF40FF, 0}, {"/enemy1.png", 24, 24, 0xC03030, 0},
        {"/enemy2.png", 28, 28, 0x30A030, 0}, {"/enemy3.png", 32, 32, 0x8060C0, 0},
        {"/enemy0.png", 20, 20, 0xE0C020, 0}};
    // Effects (LevelLoader.tracks, images /boom<i>.png): frames, square frame size, colour. Kind 2 is the player death.
    static final int[][] EFFECTS = {{4, 16, 0xFFA000}, {5, 24, 0xFF6000}, {6, 32, 0xFFFFFF}, {8, 48, 0xFF2000}};
    // Patterns (26 bytes): look, hp, effect, shot, damage, interval, speed, aim, path (x, y, then
    // 4 steps vx, vy, frames), unused, score, unused, harmless.
    static final int[][] PATTERNS = {
        {8, 20, 1, 3, 1, 90, 3, 1, 0, 0, 0, 24, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0},
        {5, 12, 0, 3, 1, 110, 3, 0, 0, 0, 0, 32, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0},
        {6, 24, 1, 4, 2, 100, 2, 1, 0, 0, 16, 24, 30, -16, 24, 30, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0},
        {7, 40, 3, 4, 2, 80, 3, 1, 0, 0, 8, 32, 40, 0, 8, 60, -8, 40, 255, 0, 0, 0, 0, 30, 0, 0}};
    // Waves in play order: delay (x20 frames, absolute), type, count, step x, step y, mirror, x, y.
    static final int[][] WAVES = {
        {1, 0, 1, 0, 0, 0, 120, -30}, {2, 1, 4, 48, 0, 0, 48, -30}, {4, 2, 3, 60, -10, 0, 60, -30},
        {6, 3, 2, 100, 0, 0, 70, -36}, {8, 1, 5, 40, -6, 0, 40, -24}, {10, 2, 3, -60, -10, 1, 180, -30},
        {12, 0, 1, 0, 0, 0, 60, -30}, {14, 3, 3, 60, 0, 1, 60, -36}, {17, 1, 4, 48, 0, 0, 48, -30},
        {20, 2, 4, 50, -8, 0, 45, -30}, {23, 0, 1, 0, 0, 0, 180, -30}, {25, 3, 2, 100, 0, 1, 70, -36}};

    static void chapter(int c) throws IOException {
        // Colours are picked by c - 1, so c must be 1..4.
        png("/bg" + c + ".png", 240, 320, new int[] {0x102040, 0x203018, 0x301828, 0x181830}[c - 1]);
        file("c" + c + ".b", o -> {
            gap(o);
            // The second and third strings point the chapter at its background and its boss stage.
            for (String s : new String[] {"", "/bg" + c + ".png", "/s" + c + ".b", "", "", ""}) o.writeUTF(s);
            o.write(30);                       // 30 x 20 = 600 frames of waves before the boss
            o.write(new byte[9 + 1 + 32]);     // header, one byte, 16 offsets
            gap(o); o.write(0);                // no palettes
            gap(o); o.write(PATTERNS.length);
            for (int[] p : PATTERNS) {
                int[] q = p.clone();
                // Craft health rises by 6 per chapter: type 0 in chapter 3 has 20 + 12 = 32.
                q[1] += 6 * (c - 1);           // later chapters: tougher craft
                bytes(o, 26, q);
            }
            // A length in bytes: 12 waves × 8 = 96.
            gap(o); o.writeShort(WAVES.length * 8);
            for (int i = WAVES.length - 1; i >= 0; i--) {   // read from the end backwards
                int[] w = WAVES[i];
                // Positions are halved with truncation toward zero: 120, -30 becomes 60, -15.
                bytes(o, 8, w[0], w[1], w[2], w[3], w[4], w[5], w[6] / 2, w[7] / 2);
            }
            gap(o); o.write(EFFECTS.length);
            // 35 bytes per effect: frame count, then 2, then zeros.
            for (int i = 0; i < EFFECTS.length; i++) { o.writeUTF("/boom" + i + ".png"); bytes(o, 35, EFFECTS[i][0], 2); }
            gap(o); o.write(ACTORS.length);
            // Byte 9 takes the ACTORS flag, 1 only for the missile strip; byte 11 is always 1.
            for (Object[] a : ACTORS) { o.writeUTF((String) a[0]); o.writeUTF("-"); bytes(o, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, (int) a[4], 0, 1); }
        });
    }

    // ---- boss stage files /s1.b../s4.b and b1.b..b4.b (same layout) ----
    // frameData rows (28 bytes), one per pattern type 0..3: hittable, hit width, shot actor,
    // damage, bullets per burst ([10..17], -1 ends), interval, spacing, speed, type, aim.
    static int[] frameRow(int actor, int damage, int[] bursts, int interval, int spacing, int speed, int type, int aim) {
        int[] r = new int[28];
        // r[2] and r[3] are the hittable flag and hit width from the row layout.
        r[2] = 1; r[3] = 40; r[4] = actor; r[9] = damage;
        // At most 8 burst sizes; a shorter list ends with -1, and entries past 8 are dropped.
        for (int i = 0; i < 8; i++) r[10 + i] = i < bursts.length ? bursts[i] : -1;
        r[18] = interval; r[19] = spacing; r[20] = speed; r[26] = type; r[27] = aim;
        return r;
    }

    static final int[][] FRAME_ROWS = {
        frameRow(3, 1, new int[] {4, 5, 4, 5}, 8, 15, 3, 0, 1),
        frameRow(3, 1, new int[] {3, 3, 3, 3, 3, 3}, 4, 0, 3, 1, 1),
        frameRow(4, 2, new int[] {12, 12}, 20, 0, 2, 2, 0),
        frameRow(4, 1, new int[] {3, 5, 7, 5, 3}, 6, 20, 4, 3, 0)};

    // One command row (61 bytes): hit parts 0 and 1, shot origins, health level, entry and fight
    // sequences, path (start 120,-40, come down, then sway), command list.
    static int[] commandRow(int entrySeq, int[] commands) {
        int[] r = new int[61];
        r[0] = 0; r[1] = 1; r[60] = 2;
        // r[8 + 2c] holds the index of origin c's pair: origin 1 is at r[18..19] = (-20, 10).
        for (int c = 0; c < 4; c++) r[8 + 2 * c] = 16 + 2 * c;                 // where origin c lies
        int[] origins = {0, 20, -20, 10, 0, 0, 20, 10};
        System.arraycopy(origins, 0, r, 16, 8);
        r[24] = 0; r[25] = entrySeq; r[26] = entrySeq + 1;
        int[] path = {120, -40, 0, 32, 60, 24, 0, 40, -24, 0, 80, 24, 0, 40};
        // Start 120, -40, then four steps of vx, vy, frames: down 32 for 60 frames, then sway ±24.
        System.arraycopy(path, 0, r, 28, 14);
        // 16 command bytes; a shorter list is padded with -1.
        for (int i = 0; i < 16; i++) r[44 + i] = i < commands.length ? commands[i] : -1;
        return r;
    }

    // Boss: sequences 0 entry (8 frames, once), 1 fight (loops), 2 and 3 the same for the second
    // form. Armour: sequence 0 plays once. Every layer carries a hit box.
    static void bossArt(int c) throws IOException {
        // Both 80 × 56 rects sit side by side, which is why the boss image is 160 wide.
        sprite("/boss" + c + ".b", new int[][] {{0, 0, 80, 56}, {80, 0, 80, 56}},
            new int[][] {{0, -40, -28, -36, -24, 72, 48}, {1, -40, -28, -36, -24, 72, 48}},
            new int[][] {repeat(0, 0, 8), repeat(1, 0, 4), repeat(0, 1, 8), repeat(1, 1, 4)});
        png("/boss" + c + ".png", 160, 56, new int[] {0xA02020, 0x2080A0, 0xA08020, 0x802080}[c - 1]);
        sprite("/armor" + c + ".b", new int[][] {{0, 0, 64, 24}},
            new int[][] {{0, -32, -12, -32, -12, 64, 24}}, new int[][] {repeat(0, 0, 6)});
        png("/armor" + c + ".png", 64, 24, 0x909090);
    }

    static void stage(String name, int c) throws IOException {
        // Row 0 uses sequences 0 and 1, and row 1 uses sequences 2 and 3 for the second form.
        int[][] rows = {commandRow(0, new int[] {0, 30, 1, 30, 123, 40, 2, 30, 3, 30}),
                        commandRow(2, new int[] {3, 20, 2, 20, 123, 30, 1, 20, 0, 20})};
        file(name, o -> {
            gap(o);
            for (String s : new String[] {"/boss" + c + ".b", "/boss" + c + ".png", "/armor" + c + ".b", "/armor" + c + ".png"}) o.writeUTF(s);
            o.write(rows.length); o.write(FRAME_ROWS.length);
            o.write(240); o.write(70);         // boss clamp: x 0..240, y <= 70
            bytes(o, 4, 0, 36, 0, 36);         // armour offset for row 0, row 1
            o.write(3); o.write(1); o.write(0); o.write(2);  // mode (effect), armour damage, kind, difficulty (effect)
            // Chapter 4 gives 20000, which fits a short; from c = 7 on (35000) it would not.
            o.writeShort(5000 * c);            // bonus score
            gap(o);
            for (int[] r : FRAME_ROWS) bytes(o, 28, r);
            gap(o);
            for (int[] r : rows) bytes(o, 61, r);
        });
    }

    // ---- /g.b: three pilots ----
    static void pilots() throws IOException {
        int[][] counts = {{1, 3, 5}, {1, 2, 3}, {1, 3, 5}};  // bullets per volley, levels 0..2
        int[] vxStep = {64, 0, 32};                          // spread per bullet (raw, 256 = 1 px)
        file("g.b", o -> {
            for (int p = 0; p < 3; p++) {
                gap(o);
                String[] s = {"/plane" + (p + 1) + ".png", "pilot" + (p + 1), "/bomb" + (p + 1) + ".b", "/bomb" + (p + 1) + ".png", "", "", "", "", "", ""};
                for (String t : s) o.writeUTF(t);
                int[] h = new int[112];
                // Byte 1 to 2 differ by pilot; index p picks that pilot's value.
                h[0] = 5; h[1] = new int[] {2, 3, 1}[p]; h[2] = new int[] {8, 6, 7}[p];
                h[3] = 0; h[4] = 1; h[5] = p == 1 ? 2 : 1; h[6] = 4; h[7] = 3;
                h[14] = 3; h[15] = counts[p][0]; h[16] = counts[p][1]; h[17] = counts[p][2];
                h[25] = 2; h[26] = 2; h[27] = 4; h[37] = 5; h[44] = 40; h[47] = 0;
                int[] cells = new int[48];
                for (int l = 0; l < 3; l++)
                    for (int j = 0; j < counts[p][l]; j++) {
                        // k steps by 2 around 0: 3 bullets give -2, 0, 2; 5 give -4 .. 4.
                        int k = 2 * j - (counts[p][l] - 1);      // -n+1 .. n-1, centred
                        // 16 slots per level hold x, y pairs for at most 8 bullets; outer bullets
                        // sit lower (y = 2|k|).
                        h[48 + 16 * l + 2 * j] = 5 * k;
                        h[48 + 16 * l + 2 * j + 1] = 2 * Math.abs(k);
                        cells[16 * l + 2 * j] = vxStep[p] * k;
                        // Raw units are 256 per pixel, so -2560 is 10 px per frame up. Pilot 0's
                        // outer shot at level 2 gets vx 64 × 4 = 256, 1 px per frame.
                        cells[16 * l + 2 * j + 1] = -2560;       // 10 px/frame up
                    }
                // -4, 12, 8, 8 matches the 8 × 8 box at (x - 4, y + 12) that the shield test aims
                // at.
                h[96] = -4; h[97] = 12; h[98] = 8; h[99] = 8;
                h[101] = 20; h[102] = 10; h[103] = 8; h[104] = 4; h[105] = 10;
                h[106] = p == 1 ? 1 : 0; h[107] = 1; h[108] = 80; h[109] = p == 0 ? 1 : 0; h[110] = 10;
                // Each pilot is 112 bytes followed by 48 ints (192 bytes).
                bytes(o, 112, h);
                for (int v : cells) o.writeInt(v);
            }
        });
        int[] size = {96, 120, 144};
        for (int p = 0; p < 3; p++) {
            png("/plane" + (p + 1) + ".png", 24, 32, new int[] {0x40A0FF, 0xFF80C0, 0x80FF80}[p]);
            int n = size[p];
            // The bomb's hit box is always 200 × 200 centred on it, whatever the image size.
            sprite("/bomb" + (p + 1) + ".b", new int[][] {{0, 0, n, n}},
                new int[][] {{0, -n / 2, -n / 2, -100, -100, 200, 200}}, new int[][] {repeat(0, 0, 10)});
            png("/bomb" + (p + 1) + ".png", n, n, new int[] {0xFFFFA0, 0xA0FFFF, 0xFFA0FF}[p]);
        }
    }

    // ---- menus and the opening video ----
    static void menusAndVideo() throws IOException {
        // mainmenu.png (104 x 135): title 104x59 at 0,0, menu rows 104x15 from y 60
        sprite("/mainmenu.b", new int[][] {{0, 60, 104, 15}, {0, 75, 104, 15}},
            new int[][] {{0, -52, -7}, {1, -52, -7}}, new int[][] {repeat(1, 0, 1), repeat(1, 1, 1)});
        sprite("/p_sel.b", new int[][] {{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64}},
            new int[][] {{0, -32, -32}, {1, -32, -32}, {2, -32, -32}},
            new int[][] {repeat(1, 0, 4), repeat(1, 1, 4), repeat(1, 2, 4)});
        // SPRX: one 240x320 region, 4 cells of one part placed at the screen's top left (the
        // player draws around 144,191), one animation of 4 frames, mode 0, draw mode 0.
        file("video.sprite", o -> {
            // The magic int spells "SPRX" in ASCII.
            o.writeInt(0x53505258); o.write(33); o.write(1);
            o.writeInt(1); for (int v : new int[] {0, 0, 240, 320}) o.writeInt(v);
            o.writeInt(4);
            // Each cell is 11 ints; the -144, -191 offsets cancel the player's draw point so the
            // frame covers the screen from 0, 0.
            for (int c = 0; c < 4; c++)
                for (int v : new int[] {1, 0, 0, -144, -191, 240, 320, 0, -144, -191, 0}) o.writeInt(v);
            o.writeInt(1);
            o.writeInt(4); o.write(0); o.writeInt(0);
            // The four frames show cells 0..3 in order.
            for (int f = 0; f < 4; f++) o.writeInt(f);
        });
        png("/video.png", 240, 320, 0x000040);
    }

    // ---- images the code names, sized from where it cuts or places them ----
    // num.png: "0123456789=" at 8x8 plus the 32-pixel cell the HUD cuts at x 80 (so 112 wide);
    // num_big: "0123456789/" at up to 16x25; kaichang: 240x320 plus a 40-pixel strip at y 320.
    static void codeImages() throws IOException {
        Object[][] list = {
            {"/logo/gameLogo.png", 200, 80}, {"/logo/d_bg.png", 240, 320}, {"/logo/d_soundAsk.png", 240, 30},
            {"/logo/logo0.png", 60, 60}, {"/logo/logo1.png", 60, 60}, {"/logo/logo2.png", 60, 60},
            {"/logo/logo3.png", 60, 60}, {"/logo/logo4.png", 60, 60}, {"/logo/logo5.png", 60, 60},
            {"/logo/logo51.png", 60, 60}, {"/logo/logo52.png", 60, 60},
            {"/logo/last.png", 240, 320}, {"/logo/more.png", 240, 102},
            {"/mainmenu.png", 104, 135}, {"/m_lr.png", 64, 22}, {"/m.png", 240, 320}, {"/gd.png", 16, 16},
            {"/psel.png", 240, 320}, {"/tiao.png", 83, 18}, {"/jieshao.png", 510, 52},
            {"/1pt.png", 130, 100}, {"/2pt.png", 130, 100}, {"/3pt.png", 130, 100},
            {"/1p.png", 64, 64}, {"/2p.png", 64, 64}, {"/3p.png", 64, 64},
            {"/green1.png", 64, 64}, {"/green2.png", 64, 64}, {"/green3.png", 64, 64},
            {"/head1.png", 240, 114}, {"/head2.png", 240, 114}, {"/head3.png", 240, 114},
            {"/greenkuang.png", 390, 130}, {"/green_back.png", 220, 80}, {"/green_wait.png", 108, 18},
            {"/green_item_1.png", 220, 80},
            {"/hud_b.png", 52, 27}, {"/num.png", 112, 8}, {"/num_big.png", 176, 25},
            {"/hud_health.png", 100, 30}, {"/hud_pts.png", 69, 20}, {"/ball_false.png", 6, 6},
            {"/ball_true.png", 6, 6}, {"/b1.png", 16, 16}, {"/p1.png", 16, 16}, {"/life.png", 7, 7},
            {"/loli_1_l.png", 28, 28}, {"/loli_2_l.png", 28, 28}, {"/loli_3_l.png", 28, 28},
            {"/1kills.png", 240, 253}, {"/2kills.png", 229, 274}, {"/3kills.png", 258, 255},
            {"/feiji2.png", 96, 192}};
        // 360 = 320 screen + 40 strip; the grey lightens 0x101010 per image, so image 1 is
        // 0x303030.
        for (int i = 1; i <= 6; i++) png("/kaichang_" + i + ".png", 240, 360, 0x202020 + 0x101010 * i);
        for (Object[] e : list) {
            String n = (String) e[0];
            // The mask clears bit 6 of each channel and the OR sets it, so every channel is at
            // least 0x40. String.hashCode is fixed, so colours repeat from run to run.
            png(n, (int) e[1], (int) e[2], 0x404040 | (n.hashCode() & 0xBFBFBF));
        }
    }
}
