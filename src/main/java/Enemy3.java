/**
 * Drives one enemy through three states: state 0 plays an entry animation while following a Scene
 * path, state 1 moves it and runs a script of attack commands until its health is gone, and state
 * 2 holds a 40-tick pause with effects. After the pause it either reloads from the next stage row
 * or finishes. load reads one row of stage.commands and the frameData rows it points to,
 * loadCommand prepares one attack, and update is called once per tick. update writes the positions
 * of stage.mainSprites and stage.backgroundSprites and copies its own position into body, which
 * must be set before the first update.
 */
public final class Enemy3 {
	/**
	 * 0 is entering, 1 is active, 2 is dying; only state 1 accepts damage.
	 */
	byte state = 0;

	/**
	 * Row of stage.commands in use; state 2 advances it while stage.isValidIndex allows.
	 */
	private byte stageIndex = 0;

	Scene movement = new Scene();

	/**
	 * Slot in the script that starts at commands column 44: even slots hold attack commands, odd
	 * slots hold the delay that follows each one.
	 */
	private byte commandIndex = 0;

	byte currentCommand = 0;

	/**
	 * Ticks left in an odd slot; the test reads the value before decrementing, so a delay of d
	 * waits d + 1 ticks.
	 */
	private short commandDelay = 0;

	/**
	 * Counts down from repeatInterval; a burst fires when it equals repeatInterval and it is reset
	 * once below zero, so an interval of 3 fires every 4 ticks.
	 */
	private short repeatCounter = 0;

	private short repeatInterval = 0;

	/**
	 * Bursts fired by the current command; reaching 8 ends the command.
	 */
	private short burstCount = 0;

	private short patternType = 0;

	private short bulletCount = 0;

	/**
	 * Passed to fireSpread as the angle between shots.
	 */
	private short speed = 0;

	private short range = 0;

	private short imageIndex = 0;

	/**
	 * When false, aimPoint keeps the (0, range) vector set by loadCommand.
	 */
	private boolean aimed = true;

	/**
	 * Shot origin offset from the movement position, read from the commands row.
	 */
	private short originX = 0;

	private short originY = 0;

	private Point bulletVelocity = new Point();

	/**
	 * Base shot vector; bulletVelocity is a scratch copy rotated for each shot.
	 */
	private Point aimPoint = new Point();

	private Actor bulletFrame = null;

	private short bulletType = 0;

	private int[] hitWidths = null;

	private boolean[] hitEnabled = null;

	private short health = 0;

	private short maxHealth = 0;

	Stage stage = null;

	private Angle aimAngle = new Angle();

	private Angle spreadAngle = new Angle();

	private short pauseTimer = 0;

	boolean finished = false;

	Bullet body = null;

	/**
	 * Only acts in state 1; health goes through Engine.clampShort with bounds 0 and maxHealth, and
	 * reaching 0 marks backgroundSprites dirty, the same flag that ends a command 123 effect.
	 */
	final void damage(short amount) {
		if (this.state == 1) {
			this.health -= amount;
			this.health = Engine.clampShort((short) (0), this.health,
					this.maxHealth);
			if (this.health <= 0) {
				this.stage.backgroundSprites.dirty = true;
			}
		}
	}

	/**
	 * Resets the enemy from row stageIndex: column 25 picks the entry sequence, column 60 the
	 * number of hit entries, column 24 a healthByLevel index, and the whole row feeds movement.
	 * update also calls this to move on to the next row.
	 */
	final void load(Stage stage, byte stageIndex) {
		this.stage = stage;
		this.stageIndex = stageIndex;

		byte commandBase = 25;
		byte spriteIndex = this.stage.commands[this.stageIndex][commandBase];
		this.stage.mainSprites.setSequence(spriteIndex);

		this.commandIndex = 0;
		Thread.yield();
		loadCommand(this.commandIndex);

		Thread.yield();
		this.state = 0;

		byte hitCountIndex = 60;
		byte hitCount = this.stage.commands[this.stageIndex][hitCountIndex];
		this.hitWidths = new int[hitCount];
		this.hitEnabled = new boolean[hitCount];

		byte commandOffset = 0;
		byte hitBase = 3;
		byte enableBase = 2;

		// Entry i takes the frameData row named in commands column i; its column 3 gives the width
		// and a value of 1 in column 2 enables it.
		for (int i = 0; i < hitCount; i++) {
			byte frame = this.stage.commands[this.stageIndex]
					[i + commandOffset];
			this.hitWidths[i] = this.stage.frameData[frame][hitBase];
			this.hitEnabled[i] = this.stage.frameData[frame]
					[enableBase] == 1;
		}

		byte healthIndex = 24;
		this.health = this.stage.commands[this.stageIndex][healthIndex];
		// The index must be 0 to 3 for this table; every entry gives 15000.
		this.health = Stage.healthByLevel[this.health];
		this.maxHealth = this.health;

		byte stride = 28;
		// The path restarts at index 0 with stride 28 and is bounded by the stage size.
		this.movement.load(this.stage.commands[this.stageIndex]);
		this.movement.stride = stride;
		this.movement.reset();
		this.movement.index = 0;
		this.movement.width = this.stage.width;
		this.movement.height = this.stage.height;
		this.commandIndex = 0;
	}

	final void update() {
		switch (this.state) {
		case 0:
			// Entry lasts until the main sprite's sequence ends and sets dirty; setFrame then
			// switches to the sequence in column 26.
			if (!this.stage.mainSprites.dirty) {
				this.stage.mainSprites.advance();
				this.movement.update();
				this
						.stage.mainSprites.x = (short) this.movement.position.x.get();
				this
						.stage.mainSprites.y = (short) this.movement.position.y.get();
				break;
			}
			this.state = 1;
			this.stage.setFrame(this.stageIndex, (byte) 1);
			break;

		case 1:
			this.stage.mainSprites.advance();
			if (this.health > 0) {
				this.movement.update();
				this
						.stage.mainSprites.x = (short) this.movement.position.x.get();
				this
						.stage.mainSprites.y = (short) this.movement.position.y.get();

				// Odd slot: count down the delay, then step to the next attack; a -1 entry wraps
				// the script back to slot 0.
				if ((this.commandIndex & 1) != 0) {
					if (this.commandDelay-- == 0) {
						this.commandIndex++;
						this.currentCommand = this.stage.commands[this.stageIndex][44 + this.commandIndex];
						if (this.currentCommand == -1) {
							this.commandIndex = 0;
						}
						this.loadCommand(this.commandIndex);
					}
					break;
				}
				boolean done;
				// Command 123 plays the background sprite at the enemy position shifted by this
				// row's two header bytes, and ends when that sequence finishes.
				if (this.currentCommand == 123) {
					this.stage.backgroundSprites.x = (short) this.movement.position.x.get();
					this.stage.backgroundSprites.y = (short) this.movement.position.y.get();
					this.stage.backgroundSprites.x += this.stage.header[this.stageIndex << 1];
					this.stage.backgroundSprites.y += this.stage.header[(this.stageIndex << 1) + 1];
					this.stage.backgroundSprites.advance();
					done = this.stage.backgroundSprites.dirty;
				} else {
					if (this.repeatCounter-- == this.repeatInterval) {
						// Burst counts sit in frameData columns 10 to 17; a count of -1 ends the
						// list early.
						if (this.burstCount >= 8 || this.bulletCount == -1) {
							done = true;
						} else {
							// Aimed shots are built from the player position and the shot origin,
							// then normalized and scaled to range.
							if (this.aimed) {
								this.aimPoint.set(Engine.instance.player.x, Engine.instance.player.y);
								this.aimPoint.offset((short) (this.originX + this.movement.position.x.get()),
										(short) (this.originY + this.movement.position.y.get()));
								this.aimPoint.normalize();
								this.aimPoint.scale(this.range);
							}
							switch (this.patternType) {
							case 0:
								this.fireSpread(this.bulletCount, this.speed);
								break;

							case 1:
								if (this.bulletCount > 0) {
									for (int i = 0; i < this.bulletCount; i++) {
										this.bulletVelocity.set(this.aimPoint.x, this.aimPoint.y);
										// The masked value is 0..65535, so the angle lies in
										// -45..44.
										short angle = (short) ((Engine.random.nextInt() & 0xffff) % 90 - 45);
										this.bulletVelocity.rotate(angle);
										Engine.instance.fireEnemyShot(this.bulletFrame,
												(short) (this.movement.position.x.get() + this.originX),
												(short) (this.movement.position.y.get() + this.originY),
												this.bulletType,
												this.bulletVelocity.x,
												this.bulletVelocity.y);
									}
								}
								break;

							case 2:
								// Angular step between the bullets of the ring.
								this.aimAngle.set((short) 360);
								this.aimAngle.divide(this.bulletCount);

								// First half of the ring, turning one way.
								this.spreadAngle.set((short) 0);
								// With 8 bullets and a step of 45 this half fires at 0, 45, 90,
								// 135 and the other at -45, -90, -135, -180; half rounds down, so
								// 5 bullets give only four shots.
								short half = (short) (this.bulletCount >> 1);
								if (this.bulletCount > 0) {
									for (int i = 0; i < half; i++) {
										this.bulletVelocity.set(this.aimPoint.x, this.aimPoint.y);
										this.bulletVelocity.rotate((short) this.spreadAngle.get());
										Engine.instance.fireEnemyShot(this.bulletFrame,
												(short) (this.movement.position.x.get() + this.originX),
												(short) (this.movement.position.y.get() + this.originY),
												this.bulletType, this.bulletVelocity.x,
												this.bulletVelocity.y);
										this.spreadAngle.add(this.aimAngle);
									}

									// Second half, turning the other way.
									this.spreadAngle.copy(this.aimAngle);
									this.spreadAngle.negate();

									int i = 0;
									while (i < half) {
										this.bulletVelocity.set(this.aimPoint.x, this.aimPoint.y);
										this.bulletVelocity.rotate((short) this.spreadAngle.get());
										Engine.instance.fireEnemyShot(this.bulletFrame,
												(short) (this.movement.position.x.get() + this.originX),
												(short) (this.movement.position.y.get() + this.originY),
												this.bulletType, this.bulletVelocity.x,
												this.bulletVelocity.y);
										i++;
										this.spreadAngle.subtract(this.aimAngle);
									}
								}
								break;

							case 3:
								this.fireSpread(this.bulletCount, this.speed);
								break;

							default:
								break;
							}
							// The next count is checked against -1 on the next firing tick.
							this.burstCount++;
							this.bulletCount = this.stage.frameData[this.currentCommand][10 + this.burstCount];
							done = false;
						}
					} else {
						// Restarting here puts repeatInterval + 1 ticks between bursts.
						if (this.repeatCounter < 0) {
							this.repeatCounter = this.repeatInterval;
						}
						done = false;
					}
				}
				// The odd slot's delay is read as an unsigned byte, 0..255.
				if (done) {
					this.commandIndex++;
					this.commandDelay = (short) (this.stage.commands[this.stageIndex][44 + this.commandIndex] & 0xff);
				}
				break;
			}
			// Health is gone: start the 40-tick death pause.
			this.state = 2;
			this.pauseTimer = 40;
			break;

		case 2:
			// The main sprite plays on until its sequence ends, and every eighth engine frame adds
			// two effects per hit box.
			if (this.pauseTimer-- > 0) {
				if (!this.stage.mainSprites.dirty) {
					this.stage.mainSprites.advance();
				}
				byte effectCount = 2;
				if (Engine.instance.frameCount % 8 == 0) {
					spawnEffects(this.stage.mode, effectCount);
				}
				break;
			}
			// While another row follows, the enemy reloads from it in state 0; the return skips
			// this tick's body sync.
			if (this.stage.isValidIndex(this.stageIndex)) {
				fireFan();
				this.stageIndex++;
				this.stage.setFrame(this.stageIndex, (byte) 0);
				this.state = 0;
				load(this.stage, this.stageIndex);
				return;
			}
			fireFan();
			Engine.instance.awardBonus();
			this.finished = true;
			break;

		default:
			break;
		}

		this.body.movement.position.copy(this.movement.position);
	}

	/**
	 * Spawns ten effects of kind stage.difficulty 40 units from the enemy: five at angles 0, 36,
	 * 72, 108, 144 (step 180/5) and five at -36 down to -180. offset is reset only between the two
	 * loops.
	 */
	private void fireFan() {
		// Effects in a fan around the enemy, first one way, then mirrored.
		Angle step = new Angle((short) 180);
		step.divide((short) 5);

		Angle angle = new Angle((short) 0);
		int i = 0;
		Point offset = new Point((short) 0, (short) 40);
		while (i < 5) {
			offset.rotate((short) angle.get());
			Engine.instance.spawnEffect(this.stage.difficulty,
					(short) (this.movement.position.x.get() + offset.x.get()),
					(short) (this.movement.position.y.get() + offset.y.get()));
			i++;
			angle.add(step);
		}

		offset.set((short) 0, (short) 40);
		angle.copy(step);
		angle.negate();
		i = 0;
		while (i < 5) {
			offset.rotate((short) angle.get());
			Engine.instance.spawnEffect(this.stage.difficulty,
					(short) (this.movement.position.x.get() + offset.x.get()),
					(short) (this.movement.position.y.get() + offset.y.get()));
			i++;
			angle.subtract(step);
		}
	}

	/**
	 * For each hit box of the main sprite's current frame, spawns count effects at random points
	 * inside it. Engine.touchRectA is overwritten as scratch, and box width and height must be
	 * positive for the modulo.
	 */
	final void spawnEffects(byte kind, byte count) {
		short boxes = this.stage.mainSprites.getBoxCount();

		int[] box = Engine.touchRectA;
		for (byte part = 0; part < boxes; part++) {
			this.stage.mainSprites.getPartBox(box, part);
			for (int k = 0; k < count; k++) {
				// Random point inside the part's box.
				short x = (short) (box[0] + (Engine.random.nextInt() & 0xffff)
						% box[2]);
				short y = (short) (box[1] + (Engine.random.nextInt() & 0xffff)
						% box[3]);
				Engine.instance.spawnEffect(kind, x, y);
			}
		}
	}

	/**
	 * Reads slot index from commands column 44 onward. Any value but 123 names a frameData row
	 * giving image (4), type (9), spacing (19), range (20), interval (18), pattern (26), aimed
	 * flag (27) and burst counts (10 on). For 123, only background sequence 0 restarts, clearing
	 * its dirty flag, and the other fields keep their values.
	 */
	private void loadCommand(byte index) {
		int commandBase = 44;
		this.currentCommand = this.stage.commands[this.stageIndex][index
				+ commandBase];
		if (this.currentCommand != 123) {
			byte commandImageBase = 8;
			this.imageIndex = this.stage.frameData[this.currentCommand][4];
			this.bulletFrame = Engine.instance.resourceData.sprites[this.imageIndex];
			this.bulletType = this.stage.frameData[this.currentCommand][9];
			this.bulletCount = this.stage.frameData[this.currentCommand][1];
			this.speed = this.stage.frameData[this.currentCommand][19];
			this.range = this.stage.frameData[this.currentCommand][20];
			this.aimPoint.set((short) 0, this.range);
			this.patternType = this.stage.frameData[this.currentCommand][26];
			this.repeatInterval = this.stage.frameData[this.currentCommand][18];
			this.repeatCounter = this.repeatInterval;
			this.burstCount = 0;
			this.bulletCount = this.stage.frameData[this.currentCommand][10
					+ this.burstCount];
			this.aimed = this.stage.frameData[this.currentCommand][27] == 1;
			// Column 8 + 2 × command holds the position in this row of the two origin bytes.
			byte tableBase = this.stage.commands[this.stageIndex][commandImageBase
					+ (this.currentCommand << 1)];
			this.originX = (short) this.stage.commands[this.stageIndex][tableBase];
			this.originY = (short) this.stage.commands[this.stageIndex][tableBase
					+ 1];
			return;
		}
		this.stage.backgroundSprites.setSequence((byte) 0);
	}

	/**
	 * Fires count shots fanned evenly around aimPoint: pairs at ±(i × spacing + offset), where
	 * offset is spacing / 2 for an even count and spacing for an odd one, which also adds a centre
	 * shot. Count 4 with spacing 10 gives ±5 and ±15; count 3 gives ±10 and 0; zero or less fires
	 * nothing.
	 */
	private void fireSpread(short count, short spacing) {
		if (count > 0) {
			int half = (short) (count >> 1);
			short offset = (short) (((count % 2) == 0) ? spacing >> 1 : spacing);
			for (int i = 0; i < half; i++) {
				this.bulletVelocity.set(this.aimPoint.x, this.aimPoint.y);
				this.bulletVelocity.rotate((short) (-i * spacing - offset));
				Engine.instance.fireEnemyShot(this.bulletFrame,
						(short) (this.movement.position.x.get() + this.originX),
						(short) (this.movement.position.y.get() + this.originY),
						this.bulletType, this.bulletVelocity.x,
						this.bulletVelocity.y);
				this.bulletVelocity.set(this.aimPoint.x, this.aimPoint.y);
				this.bulletVelocity.rotate((short) (i * spacing + offset));
				Engine.instance.fireEnemyShot(this.bulletFrame,
						(short) (this.movement.position.x.get() + this.originX),
						(short) (this.movement.position.y.get() + this.originY),
						this.bulletType, this.bulletVelocity.x,
						this.bulletVelocity.y);
			}
			if ((count % 2) == 1) {
				Engine.instance.fireEnemyShot(this.bulletFrame,
						(short) (this.movement.position.x.get() + this.originX),
						(short) (this.movement.position.y.get() + this.originY),
						this.bulletType, this.aimPoint.x, this.aimPoint.y);
			}
		}
	}
}
