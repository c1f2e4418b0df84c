/*
 * Models the player's craft: pilot data in SaveData supplies its sprite, speed, hit box and weapon
 * tables, update advances it and paint draws it. An int state selects behaviour: reset puts it in
 * 0, rising from below until y reaches 230, then 1 for play, 2 while a bomb effect runs, and 3
 * after launch, climbing off the top. In states 1 and 2 updateBullets moves it by keyHeld, fires
 * main shots and waves through Engine.firePlayerShot and starts bombs. Bomb drawing reads static
 * blast fields that are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fighter {

    Angle x;
    Angle y;
    private Angle speed;
    int hp;
    byte bombs;
    byte lives;
    /**
     * Slot 2 is the main shot level, slot 3 the wave level and slot 4 selects the bomb limit.
     */
    byte[] weaponLevels = new byte[5];
    /**
     * Counts down once per update; while positive, damage is ignored and paint blinks the sprite.
     */
    int invincibleTime;
    /**
     * 0 rising in, 1 playing, 2 bomb running, 3 leaving, as handled in update.
     */
    private int state;
    SaveData saveData;
    /**
     * Updates left until the next main volley; reloaded from params[4].
     */
    private short shootTimer;
    /**
     * Counts down from unsigned params[101]; reaching that value again reloads waveCount and
     * clears waveIndex.
     */
    private short waveTimer;
    private short waveCount;
    /**
     * Wave shots fired since the last reload, checked against waveLimit.
     */
    private short waveIndex;
    private Point shotPattern;
    /**
     * Vertical step used by hasReachedY; negative values move up.
     */
    private short vy;
    /**
     * Direction keys: 0 up, 1 down, 2 left, 3 right, as applied in updateBullets.
     */
    boolean[] keyHeld;
    /**
     * Clamp limits {minX, minY, maxX, maxY} built by reset.
     */
    private Angle[] bounds;
    private short attackPower;
    private short waveDamage;
    /**
     * shotOffsetBase indexes params and shotDirectionBase indexes directions; both hold one (x, y)
     * pair per bullet of the current main level.
     */
    private short shotOffsetBase;
    private short bulletCount;
    private short waveLimit;
    private short shotDirectionBase;
    private Actor bulletSprite;
    private Actor waveSprite;
    /**
     * Up to 10 missiles in flight; activeMissiles counts the filled slots.
     */
    private Enemy[] missiles;
    private short activeMissiles;
    short bombDamage;
    /**
     * Updates to wait before hasReachedY starts moving the fighter.
     */
    private short delay;
    private short weaponDropTimer;
    /**
     * A one-shot bomb request: updateBullets clears it after every check.
     */
    boolean firePressed;
    /**
     * Bomb effect sheets, one per Engine.saveSlot, loaded on first use by paint.
     */
    private Image[] images;
    private static int frameCount;
    private static int scrollY;
    private static int blastCountdown;
    /**
     * Five (x, y, frame) triples for bomb effect 0; a frame of 0 keeps a blast from advancing
     * until the chain starts it.
     */
    private static int[] blastPositions;
    private Image planeImage;

    public Fighter() {
        invincibleTime = -1;
        attackPower = 0;
        waveDamage = 0;
        shotOffsetBase = 0;
        bulletCount = 0;
        waveLimit = 0;
        shotDirectionBase = 0;
        bulletSprite = null;
        waveSprite = null;
        missiles = new Enemy[10];
        activeMissiles = 0;
        delay = 0;
        weaponDropTimer = 0;
        firePressed = false;
        images = new Image[3];
        x = new Angle((short) 0);
        y = new Angle((short) 0);
        speed = new Angle((short) 0);
        shotPattern = new Point();
        keyHeld = new boolean[4];
        bounds = new Angle[4];
    }

    public final void resetFlags() {
        keyHeld[0] = false;
        keyHeld[1] = false;
        keyHeld[2] = false;
        keyHeld[3] = false;
    }

    final boolean isReady() {
        if (invincibleTime <= 0 && state == 1 && hp > 0) {
            return true;
        }
        return false;
    }

    final boolean isActive() {
        return isReady();
    }

    /**
     * Writes the hit box as {left, top, width, height} relative to the fighter position, taken
     * from saveData.params[96..99]; while Engine.specialActive is set the box grows by 20 on every
     * side, so a width of 16 becomes 56.
     */
    final void fillBounds(int[] box) {
        if (Engine.specialActive) {
            box[0] = x.get() + saveData.params[96] - 20;
            box[1] = y.get() + saveData.params[97] - 20;
            box[2] = saveData.params[98] + 40;
            box[3] = saveData.params[99] + 40;
            return;
        }
        box[0] = x.get() + saveData.params[96];
        box[1] = y.get() + saveData.params[97];
        box[2] = saveData.params[98];
        box[3] = saveData.params[99];
    }

    final boolean reportBounds(int[] box) {
        // Only the bomb state has an attack box, filled from part 0 of bombEffect; otherwise box
        // is left untouched and false tells the caller.
        if (state == 2) {
            saveData.bombEffect.getPartBox(box, (byte) 0);
            return true;
        }
        return false;
    }

    /**
     * The player id is derived from the attack power in saveData.params[2]: 8 gives 0, 6 gives 1, 7
     * gives 2, and any other value throws, so reset fails for pilot data with a different power.
     */
    public final int getPlayerId() {
        switch (attackPower) {
            case 6: {
                return 1;
            }
            case 7: {
                return 2;
            }
            default: {
                if (attackPower == 8) {
                    return 0;
                }
                throw new RuntimeException("don't know player id according to attack power:" + attackPower);
            }
        }
    }

    /**
     * Each time weaponDropTimer runs out, the main and side weapon levels (slots 2 and 3) drop by
     * one, never below zero, and the shot tables are recomputed; the timer then blocks the next
     * drop for 50 updates.
     */
    final void dropWeapon() {
        if (weaponDropTimer <= 0) {
            for (int weaponId = 2; weaponId <= 3; ++weaponId) {
                --weaponLevels[weaponId];
                if (this.weaponLevels[weaponId] < 0) {
                    this.weaponLevels[weaponId] = 0;
                }
            }
            // Each main level owns 16 entries: offsets start at params[48 + 16 * level] and
            // directions at 16 * level, so level 2 reads offsets from params[80] and directions
            // from directions[32]; bulletCount and waveLimit come from per-level tables at
            // params[15..] and params[26..].
            shotOffsetBase = (short) (48 + (weaponLevels[2] << 4));
            bulletCount = saveData.params[15 + weaponLevels[2]];
            shotDirectionBase = (short) (weaponLevels[2] << 3 << 1);
            waveLimit = saveData.params[26 + weaponLevels[3]];
            weaponDropTimer = 50;
        }
    }

    final void upgrade(byte powerupId) {
        // Id 0 adds a bomb and id 1 raises the main and wave levels together; other ids do
        // nothing.
        switch (powerupId) {
            case 0: {
                ++bombs;
                // Going past the limit pays 1000 points but keeps the bomb count at the limit.
                if (bombs > saveData.getBombLimit(weaponLevels[4])) {
                    Engine.instance.score += 1000;
                    bombs = saveData.getBombLimit(weaponLevels[4]);
                    break;
                }
                break;
            }
            case 1: {
                ++weaponLevels[2];
                // Only a capped main level pays the 1000 points; the wave level is capped without
                // a bonus.
                if (weaponLevels[2] >= saveData.params[14]) {
                    Engine.instance.score += 1000;
                    weaponLevels[2] = (byte) (saveData.params[14] - 1);
                }
                ++weaponLevels[3];
                if (weaponLevels[3] >= saveData.params[25]) {
                    weaponLevels[3] = (byte) (saveData.params[25] - 1);
                }
                // Same table refresh as in dropWeapon and reset; it has to follow every weapon
                // level change.
                shotOffsetBase = (short) (48 + (weaponLevels[2] << 4));
                bulletCount = saveData.params[15 + weaponLevels[2]];
                shotDirectionBase = (short) (weaponLevels[2] << 3 << 1);
                waveLimit = saveData.params[26 + weaponLevels[3]];
                break;
            }
        }
    }

    /**
     * Frees the first slot holding this exact enemy; an enemy that is not found leaves
     * activeMissiles unchanged.
     */
    final void removeMissile(final Enemy enemy) {
        int i;
        for (i = 0; i < missiles.length && missiles[i] != enemy; ++i) {
        }
        if (i < missiles.length) {
            missiles[i] = null;
            --activeMissiles;
        }
    }

    final int getMaxHp() {
        return saveData.getMaxHp();
    }

    /**
     * Damage applies only while isReady, so it is ignored while invincible, outside state 1, or
     * once hp is gone; with Engine.specialActive set the amount goes to Engine.specialCounter and hp
     * is left alone.
     */
    final void takeDamage(final short amount) {
        if (this.isReady()) {
            if (Engine.specialActive) {
                Engine.specialCounter += amount;
            }
            else {
                hp -= amount;
            }
            if (hp <= 0) {
                Engine.instance.explodePlayer();
                saveData.bombEffect.dirty = true;
                // Post-decrement: with lives 1 the fighter respawns and lives becomes 0; with
                // lives 0 it drops to -1 and resetCooldown runs instead of reset.
                if (lives-- >= 1) {
                    reset(true);
                }
                else {
                    Engine.instance.resetCooldown();
                }
            }
            else {
                // A hit that leaves hp above 0 grants 10 updates of invincibility.
                invincibleTime = 10;
            }
        }
    }

    /**
     * Attaching pilot data starts a fresh game with 2 spare lives; reset then sees lives == 2 and
     * skips the entry delay.
     */
    final void attach(final SaveData saveData) {
        this.saveData = saveData;
        lives = 2;
        reset(true);
    }

    final void launch() {
        // The exit climb starts at once (delay 0) from the current speed; setting bombEffect.dirty
        // stops the effect being drawn or advanced.
        vy = (short) (-speed.get());
        state = 3;
        delay = 0;
        saveData.bombEffect.dirty = true;
    }

    final void setSpawnIndex(final int index) {
        this.saveData.params[0] = (byte) index;
    }

    public final void update() {
        if (invincibleTime > 0) {
            --invincibleTime;
        }
        switch (state) {
            case 3: {
                // State 3 never leaves itself here; it only keeps climbing.
                this.hasReachedY((short) -1, (short) (-10));
                break;
            }
            case 0: {
                // Once the entry climb reaches y 230, play starts and any bomb request made during
                // entry is dropped.
                if (this.hasReachedY((short) -1, (short) 230)) {
                    state = 1;
                    firePressed = false;
                    break;
                }
                break;
            }
            case 1: {
                updateBullets();
                break;
            }
            case 2: {
                // A clear dirty flag means the bomb is still running: the effect advances,
                // following the fighter when params[106] is 1, while the fighter still moves and
                // fires; once dirty is set, play returns to state 1.
                if (!saveData.bombEffect.dirty) {
                    if (saveData.params[106] == 1) {
                        saveData.bombEffect.x = (short) x.get();
                        saveData.bombEffect.y = (short) y.get();
                    }
                    saveData.bombEffect.advance();
                    updateBullets();
                    break;
                }
                state = 1;
                break;
            }
        }
    }

    public final short getX() {
        return (short) x.get();
    }

    public final short getY() {
        // paint anchors the sprite with 17 (TOP|HCENTER), so x is already the centre and half the
        // image height is added to y to reach it.
        return (short) (y.get() + saveData.image.getHeight() / 2);
    }

    /**
     * Draws the bomb animation for the given Engine.saveSlot from the static fields that
     * updateBullets primes; every call advances the animation one step unless Engine.paused.
     */
    private void drawEffect(final Graphics graphics, final int effectId) {
        switch (effectId) {
            case 0: {
                // each blast starts once the previous one has reached frame 6
                if (blastPositions[2] == 6 && blastPositions[5] == 0) {
                    blastPositions[5] = 1;
                }
                if (blastPositions[5] == 6 && blastPositions[8] == 0) {
                    blastPositions[8] = 1;
                }
                if (blastPositions[8] == 6 && blastPositions[11] == 0) {
                    blastPositions[11] = 1;
                }
                if (blastPositions[11] == 6 && blastPositions[14] == 0) {
                    blastPositions[14] = 1;
                }
                // frame / 4 picks the phase, so each of the 8 phases shows for 4 frames; at frame
                // 32 the blast respawns at x 40..199, y 40..279 and restarts at frame 1.
                for (int i = 0; i < blastPositions.length / 3; ++i) {
                    if (blastPositions[i * 3 + 2] / 4 < 8) {
                        final int blastX = blastPositions[i * 3];
                        final int blastY = blastPositions[i * 3 + 1];
                        switch (blastPositions[i * 3 + 2] / 4) {
                            case 0: {
                                drawSprite(graphics, this.images[0], blastX + 8, blastY - 64, 26, 64, 0, 0);
                                break;
                            }
                            case 1: {
                                drawSprite(graphics, this.images[0], blastX, blastY, 32, 16, 208, 112);
                                break;
                            }
                            case 2: {
                                drawSprite(graphics, this.images[0], blastX, blastY - 6, 32, 28, 208, 73);
                                break;
                            }
                            case 3: {
                                drawSprite(graphics, this.images[0], blastX + 2, blastY - 3, 32, 27, 208, 32);
                                break;
                            }
                            case 4: {
                                drawSprite(graphics, this.images[0], blastX - 16, blastY - 32, 64, 64, 48, 0);
                                break;
                            }
                            case 5: {
                                drawSprite(graphics, this.images[0], blastX - 40, blastY - 48, 96, 96, 112, 0);
                                break;
                            }
                            case 6: {
                                drawSprite(graphics, this.images[0], blastX - 38, blastY - 48, 96, 91, 0, 64);
                                break;
                            }
                            case 7: {
                                drawSprite(graphics, this.images[0], blastX - 44, blastY - 48, 104, 96, 0, 157);
                                break;
                            }
                            case 8: {
                                drawSprite(graphics, this.images[0], blastX - 44, blastY - 48, 102, 98, 108, 91);
                                break;
                            }
                        }
                    }
                    else {
                        blastPositions[i * 3 + 2] = 1;
                        blastPositions[i * 3] = Math.abs(Engine.random.nextInt() % 160) + 40;
                        blastPositions[i * 3 + 1] = Math.abs(Engine.random.nextInt() % 240) + 40;
                    }
                    // Only started blasts advance, which keeps the chained ones waiting at 0.
                    if (!Engine.paused && blastPositions[i * 3 + 2] != 0) {
                        ++blastPositions[i * 3 + 2];
                    }
                }
                break;
            }
            case 1: {
                // frameCount walks a 2 by 2 grid of source cells: (0,0), (112,0), (0,45),
                // (112,45), then repeats.
                drawSprite(graphics, this.images[1], x.get() - 60, y.get(), 117, 38, frameCount % 2 * 112, frameCount / 2 % 2 * 45);
                // The first two steps draw one 79 by 98 cell; later steps draw a beam of 10
                // segments stacked 24 px apart upward, with an extra layer only on even steps so
                // it flickers.
                if (frameCount < 2) {
                    drawSprite(graphics, this.images[1], x.get() - 60 + 23, y.get() - 80, 79, 98, 81, 118);
                }
                else {
                    drawSprite(graphics, this.images[1], x.get() - 60 + 23 + 12, y.get() - 80 + 30, 50, 64, 170, 149);
                    for (int j = 1; j < 10; ++j) {
                        drawSprite(graphics, this.images[1], x.get() - 60 + 23 + 12, y.get() - 80 + 30 - j * 24, 50, 30, 170, 149);
                    }
                    if (frameCount % 2 == 0) {
                        for (int k = 0; k < 10; ++k) {
                            drawSprite(graphics, this.images[1], x.get() - 60 + 23 + 12, y.get() - 80 + 45 - k * 24, 49, 33, 170, 222);
                        }
                        drawSprite(graphics, this.images[1], x.get() - 60 + 23 + 12, y.get() - 80 + 30 + 45, 50, 30, 100, 244);
                    }
                }
                ++frameCount;
                break;
            }
            case 2: {
                // The plane image cycles through four 48 px rows by scrollY % 4.
                drawSprite(graphics, this.planeImage, x.get() - 48, y.get() + 18, 96, 48, 0, scrollY % 4 * 48);
                // blastCountdown starts at 15 and falls by 1 per unpaused call, so rows of four
                // sprites appear at y 260, 220 and so on, each 40 px higher, as it drops below 16,
                // 10, 6, 2 and further steps of 4 down to -14.
                if (blastCountdown < 16) {
                    drawSprite(graphics, this.images[2], 4, 260, 56, 64, 147, 0);
                    drawSprite(graphics, this.images[2], 44, 260, 56, 64, 147, 0);
                    drawSprite(graphics, this.images[2], 180, 260, 56, 64, 147, 0);
                    drawSprite(graphics, this.images[2], 140, 260, 56, 64, 147, 0);
                }
                if (blastCountdown < 10) {
                    drawSprite(graphics, this.images[2], 4, 220, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, 220, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, 220, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, 220, 56, 64, 202, 0);
                }
                if (blastCountdown < 6) {
                    drawSprite(graphics, this.images[2], 4, 180, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, 180, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, 180, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, 180, 56, 64, 202, 0);
                }
                if (blastCountdown < 2) {
                    drawSprite(graphics, this.images[2], 4, 140, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, 140, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, 140, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, 140, 56, 64, 202, 0);
                }
                if (blastCountdown < -2) {
                    drawSprite(graphics, this.images[2], 4, 100, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, 100, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, 100, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, 100, 56, 64, 202, 0);
                }
                if (blastCountdown < -6) {
                    drawSprite(graphics, this.images[2], 4, 60, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, 60, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, 60, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, 60, 56, 64, 202, 0);
                }
                if (blastCountdown < -10) {
                    drawSprite(graphics, this.images[2], 4, 20, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, 20, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, 20, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, 20, 56, 64, 202, 0);
                }
                if (blastCountdown < -14) {
                    drawSprite(graphics, this.images[2], 4, -20, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 44, -20, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 180, -20, 56, 64, 202, 0);
                    drawSprite(graphics, this.images[2], 140, -20, 56, 64, 202, 0);
                }
                System.out.println("dazhao_y_index = " + blastCountdown);
                drawSprite(graphics, this.images[2], 46, 320 - scrollY, 147, 255, 0, 0);
                if (!Engine.paused) {
                    // scrollY grows by |blastCountdown|, so the 147 by 255 image drawn at 320 -
                    // scrollY rises fast, slows near 0 and speeds up again; when the countdown
                    // reaches -35 both restart at 15 and 0.
                    scrollY += Math.abs(blastCountdown);
                    if (--blastCountdown < -34) {
                        blastCountdown = 15;
                        scrollY = 0;
                    }
                    break;
                }
                break;
            }
        }
    }

    // Draws a clipped region of an image; -1 for a position centres it, -1 for a size uses the whole image.
    private static void drawSprite(final Graphics g, final Image image, final int left, final int top, int width, int height, final int srcX, final int srcY) {
        int x = left;
        int y = top;
        if (left == -1) {
            x = 120 - image.getWidth() / 2;
        }
        if (top == -1) {
            y = 120 - image.getHeight() / 2;
        }
        if (width == -1) {
            width = image.getWidth();
        }
        if (height == -1) {
            height = image.getHeight();
        }
        // The clip is the destination rectangle and the image is shifted by (srcX, srcY), so only
        // that source region shows; anchor 0 is TOP|LEFT, and the clip stays set on g after
        // return.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0);
    }

    public final void paint(final Graphics g) {
        // While invincibleTime runs, the fighter is drawn only on even engine frames, which
        // makes it blink.
        if (invincibleTime <= 0 || (invincibleTime > 0 && Engine.instance.frameCount % 2 == 0)) {
            // Anchor 17 is TOP|HCENTER, so x is the sprite's centre and y its top.
            g.drawImage(saveData.image, x.get(), y.get(), 17);
        }
        if (state == 2) {
            final byte saveSlot = Engine.saveSlot;
            try {
                // Sheets load on first use: slot n reads "/(n+1)kills.png", so slot 0 reads
                // /1kills.png; a failed load is caught and leaves the entry null.
                if (images[saveSlot] == null) {
                    images[saveSlot] = Image.createImage("/" + (saveSlot + 1) + "kills.png");
                }
                if (saveSlot == 2 && planeImage == null) {
                    planeImage = Image.createImage("/feiji2.png");
                }
            }
            catch (Exception ex) {}
            drawEffect(g, saveSlot);
        }
        // The bomb effect is drawn whenever it is not dirty, whatever the fighter state.
        if (!saveData.bombEffect.dirty) {
            saveData.bombEffect.draw(g);
        }
    }

    final int getStartHp() {
        return saveData.getMaxHp();
    }

    final int getBombLimit() {
        return saveData.getBombLimit(weaponLevels[4]);
    }

    final void reset(final boolean clearWeapons) {
        // Clears the bomb effect, missiles, timers and input; weapon levels are cleared only when
        // clearWeapons is true, but the shot tables below are always rebuilt from the current
        // levels.
        saveData.bombEffect.dirty = true;
        activeMissiles = 0;
        for (int i = 0; i < missiles.length; ++i) {
            missiles[i] = null;
        }
        hp = saveData.getMaxHp();
        bombs = saveData.params[7];
        invincibleTime = 0;
        shootTimer = 0;
        waveTimer = 0;
        for (int j = 0; j < keyHeld.length; ++j) {
            keyHeld[j] = false;
        }
        firePressed = false;
        if (clearWeapons) {
            for (int k = 0; k < weaponLevels.length; ++k) {
                weaponLevels[k] = 0;
            }
        }
        // Horizontal limits keep the centre-anchored sprite inside 240 px: a 32 px wide image
        // gives 16..224; vertical limits start as 0 and 230.
        bounds[0] = new Angle((short) (saveData.image.getWidth() / 2));
        bounds[1] = new Angle((short) 0);
        bounds[2] = new Angle((short) (240 - saveData.image.getWidth() / 2));
        bounds[3] = new Angle((short) 230);
        // params[1] = 2 gives a speed value of 1024.
        speed.value = 768 + 128 * saveData.params[1];
        vy = (short) (-speed.get());
        attackPower = saveData.params[2];
        int inset;
        // getPlayerId must run after attackPower is set above, or it reads the old value or
        // throws.
        if (this.getPlayerId() == 0) {
            inset = 0;
        }
        else {
            inset = 12;
        }
        // Player ids 1 and 2 get their lower limit moved by 12.
        bounds[3].offset((short) inset);
        shotOffsetBase = (short) (48 + (weaponLevels[2] << 4));
        bulletCount = saveData.params[15 + weaponLevels[2]];
        shotDirectionBase = (short) (weaponLevels[2] << 3 << 1);
        waveLimit = saveData.params[26 + weaponLevels[3]];
        final byte spriteId = saveData.params[3];
        bulletSprite = Engine.instance.resourceData.sprites[spriteId];
        final byte waveSpriteId = saveData.params[5];
        waveSprite = Engine.instance.resourceData.sprites[waveSpriteId];
        waveDamage = saveData.params[104];
        // Wave direction: Point.BASE normalized, then rotated by params[47].
        shotPattern.copy(Point.BASE);
        shotPattern.normalize();
        shotPattern.rotate(saveData.params[47]);
        // Masking reads the byte as unsigned, so a stored -56 gives 200.
        bombDamage = (short) (saveData.params[44] & 0xFF);
        // The fighter starts at (120, 352), below the y 230 where state 0 ends, with 80 updates of
        // invincibility; a fresh game (lives 2) starts climbing at once, a respawn waits 20
        // updates.
        x.set((short) 120);
        y.set((short) 352);
        state = 0;
        invincibleTime = 80;
        if (lives == 2) {
            delay = 0;
        }
        else {
            delay = 20;
        }
    }

    /**
     * Handles movement, bombs and both kinds of firing for states 1 and 2; nothing happens once hp
     * is 0 except the weaponDropTimer countdown.
     */
    private void updateBullets() {
        if (hp > 0) {
            if (keyHeld[0]) {
                y.subtract(speed);
            }
            if (keyHeld[1]) {
                y.add(speed);
            }
            if (keyHeld[2]) {
                x.subtract(speed);
            }
            if (keyHeld[3]) {
                x.add(speed);
            }
            // Clamping happens after all four keys are applied, so diagonal moves stop at each
            // limit on their own axis.
            Engine.clampVec(bounds[0], x, bounds[2]);
            Engine.clampVec(bounds[1], y, bounds[3]);
            if (firePressed) {
                // A bomb needs state 1, a bomb in stock and no effect showing (dirty set); the
                // request is cleared either way, so one press gives at most one bomb.
                if (state == 1 && bombs > 0 && saveData.bombEffect.dirty && hp > 0) {
                    // blastCountdown, frameCount and scrollY are shared statics that drawEffect
                    // reads for the current saveSlot.
                    switch (Engine.saveSlot) {
                        case 0: {
                            blastCountdown = 5;
                            frameCount = 0;
                            // All 5 triples are re-rolled, as drawEffect loops over all 5; blast 0
                            // starts at once and the others are chained from it.
                            for (int i = 0; i < blastPositions.length / 3; ++i) {
                                blastPositions[i * 3] = Math.abs(Engine.random.nextInt() % 160) + 40;
                                blastPositions[i * 3 + 1] = Math.abs(Engine.random.nextInt() % 240) + 40;
                                blastPositions[i * 3 + 2] = 0;
                            }
                            blastPositions[2] = 1;
                            break;
                        }
                        case 1: {
                            blastCountdown = 15;
                            frameCount = 0;
                            break;
                        }
                        case 2: {
                            scrollY = 0;
                            blastCountdown = 15;
                            frameCount = 0;
                            break;
                        }
                    }
                    saveData.bombEffect.setSequence((byte) 0);
                    // The effect either follows the fighter or sits at x 120 and y twice the
                    // unsigned params[108], e.g. 100 gives 200.
                    if (saveData.params[106] == 1) {
                        saveData.bombEffect.x = (short) x.get();
                        saveData.bombEffect.y = (short) y.get();
                    }
                    else {
                        saveData.bombEffect.x = 120;
                        saveData.bombEffect.y = (short) ((saveData.params[108] & 0xFF) << 1);
                    }
                    --bombs;
                    state = 2;
                }
                if (bombs < 0) {
                    bombs = 0;
                }
                firePressed = false;
            }
            // During a bomb, main fire and waves go on only when params[107] is 1.
            if (state == 1 || (state == 2 && saveData.params[107] == 1)) {
                // A volley of bulletCount shots fires when the timer reaches 0, then reloads to
                // params[4], so params[4] = 3 fires every third update and 0 or less fires every
                // update.
                if (--shootTimer <= 0) {
                    for (int j = 0; j < bulletCount; ++j) {
                        final Angle dirX = saveData.directions[shotDirectionBase + (j << 1)];
                        final Angle dirY = saveData.directions[shotDirectionBase + (j << 1) + 1];
                        final byte offsetX = saveData.params[shotOffsetBase + (j << 1)];
                        final byte offsetY = saveData.params[shotOffsetBase + (j << 1) + 1];
                        Engine.instance.firePlayerShot(bulletSprite, (short)(x.get() + offsetX), (short)(y.get() + offsetY), attackPower, dirX, dirY);
                    }
                    shootTimer = saveData.params[4];
                }
                // With unsigned params[101] = P, the reload comes every P + 1 updates: waveTimer
                // runs P, P-1, ..., 0, then is set back to P.
                if (waveTimer-- == (short)(saveData.params[101] & 0xFF)) {
                    waveCount = saveData.params[6];
                    waveIndex = 0;
                }
                else {
                    if (waveTimer < 0) {
                        waveTimer = (short)(saveData.params[101] & 0xFF);
                    }
                    // With params[6] = C, the first update after a reload fires and later shots
                    // come every C + 1 updates, as waveCount counts down to -1 and is set back to
                    // C; firing stops once waveIndex reaches waveLimit.
                    if (waveCount-- == saveData.params[6] && waveIndex < waveLimit) {
                        // attributes[9] of the wave sprite selects a straight pair placed
                        // params[102] to each side of the fighter or a burst of missiles.
                        if (waveSprite.attributes[9] == 0) {
                            Engine.instance.firePlayerShot(waveSprite, (short)(x.get() - saveData.params[102]), (short)(y.get() + saveData.params[103]), waveDamage, shotPattern.x, shotPattern.y);
                            Engine.instance.firePlayerShot(waveSprite, (short)(x.get() + saveData.params[102]), (short)(y.get() + saveData.params[103]), waveDamage, shotPattern.x, shotPattern.y);
                            ++waveIndex;
                        }
                        else if (activeMissiles < waveLimit) {
                            // The local count lays missiles out side by side: with waveLimit 4
                            // (half 2) and params[105] = 10, the x offsets added to params[102]
                            // run -20, -10, 0, 10 for counts 0..3.
                            short activeMissiles = this.activeMissiles;
                            final short half = (short)(waveLimit >> 1);
                            Bullet bullet;
                            // Missiles launch only while Engine.findTargetBullet returns an entry
                            // marked available.
                            while (activeMissiles < waveLimit && (bullet = Engine.instance.findTargetBullet()) != null && bullet.available) {
                                final Enemy missile = Engine.instance.firePlayerShot(waveSprite, (short)(x.get() + saveData.params[102] + (activeMissiles - half) * saveData.params[105]), (short)(y.get() + saveData.params[103]), waveDamage, shotPattern.x, shotPattern.y);
                                missile.tracking = true;
                                missile.speed.value = 0;
                                missile.velocity.set((short)0, (short)0);
                                missile.turnDelay = 12;
                                missile.lifeTime = 20;
                                // Stored in the first free slot so removeMissile can find and free
                                // it later.
                                for (int k = 0; k < missiles.length; ++k) {
                                    if (missiles[k] == null) {
                                        missiles[k] = missile;
                                        break;
                                    }
                                }
                                ++this.activeMissiles;
                                ++activeMissiles;
                            }
                            // Adding waveLimit ends wave firing until the next reload, so missiles
                            // launch at most once per reload period.
                            waveIndex += waveLimit;
                        }
                    }
                    else if (waveCount < 0) {
                        waveCount = saveData.params[6];
                    }
                }
            }
        }
        // The drop timer counts down even at 0 hp.
        if (weaponDropTimer > 0) {
            --weaponDropTimer;
        }
    }

    // Moves the fighter upward until it reaches targetY; targetX is not used.
    private boolean hasReachedY(final short targetX, final short targetY) {
        // Once delay runs out, vy grows more negative by 1 every 5 engine frames, so the climb
        // speeds up; the result turns true when y <= targetY.
        if (delay <= 0) {
            if (Engine.instance.frameCount % 5 == 0) {
                --vy;
            }
            y.offset(vy);
        }
        else {
            --delay;
        }
        return y.get() <= targetY;
    }

    static {
        Fighter.frameCount = 0;
        // Five triples of 3 ints, matching the loops that step through blastPositions by 3.
        Fighter.blastPositions = new int[15];
    }
}
