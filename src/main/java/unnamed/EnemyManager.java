/*
 * Keeps the moving objects of level group 2 and updates and draws them each frame. loadTables
 * fills static per-type stats and a 73-entry frame script from a stream once. It must run before
 * any instance renders. Each instance copies its starting sprite, frame and position from the
 * level's objects. render is the per-frame driver. For each visible slot whose flag is clear, it
 * advances the script through applyFrame and applyOps, checks contact with the hero and hits by
 * particles, and runs the type-specific behaviour. It then draws the toy frame and completes the
 * item once its toy is 0.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static tables hold per-type data for 7 enemy types and are loaded once. An instance holds one
 * slot per item in group 2 of the level's objects.
 */
public class EnemyManager {
	/**
	 * A value above zero enables the particle-hit scan and the per-type behaviour in render.
	 */
	public static byte[] attackFlags;
	/**
	 * Score per completed item, in hundreds.
	 */
	public static byte[] points;
	public static byte[] sizes;
	public static byte[] delays;
	public static byte[] walkSpeeds;
	public static short[] ranges;
	public static short[] sightRanges;
	/**
	 * Eight entries per type, indexed (type << 3) + sprite state; when positive, it is the modulus
	 * that wraps a state's frame in applyFrame.
	 */
	public static byte[] stateFrameCounts;
	/**
	 * Eight entries per type; getStat returns the first script index of a type's sprite state, and
	 * the frame is added to it.
	 */
	public static short[] stateValues;
	/**
	 * Per script entry: the sheet frame drawn for it; 0 marks the item as completed.
	 */
	public static byte[] toyIds;
	/**
	 * Per script entry: how many ticks idleTimers must count before applyFrame moves on to the
	 * entry's next state.
	 */
	public static byte[] toyThresholds;
	public static byte[] initialX;
	public static byte[] initialY;
	public static byte[] initialState;
	/**
	 * The five script tables share one index: the sprite state to switch to, a frame op, x and y
	 * movement ops, and a direction op.
	 */
	private static byte[] spriteIndices;
	private static byte[] frameOps;
	private static byte[] xOps;
	private static byte[] yOps;
	private static byte[] stateOps;
	public byte count;
	/**
	 * Pixel positions; yPositions + 16 is the base line that the sprite is drawn and tested
	 * against.
	 */
	public int[] xPositions;
	public int[] yPositions;
	public byte[] spriteIds;
	public byte[] frames;
	/**
	 * Holds 0 or 2, so 1 - direction gives a step of +1 or -1 along x, and direction >> 1 picks
	 * the frame set when drawing.
	 */
	public byte[] directions;
	/**
	 * Ticks spent in the current script entry; reset whenever a new entry or sprite is applied.
	 */
	public byte[] idleTimers;
	public byte[] phases;
	/**
	 * Per-slot counter that paces projectile spawning.
	 */
	public byte[] attackTimers;
	public ParticleField world;
	private GameDataTable objects;
	private Creature hero;
	
	/**
	 * The stream holds, per type, four stat bytes, eight frame counts, eight shorts, a speed byte
	 * and two shorts. After that come the thresholds, toy ids, the first 72 script entries, the
	 * three initial bytes and the 73rd script entry.
	 */
	public static void loadTables(DataInputStream stream) {
		attackFlags = new byte[7];
		points = new byte[7];
		sizes = new byte[7];
		delays = new byte[7];
		walkSpeeds = new byte[7];
		ranges = new short[7];
		sightRanges = new short[7];
		stateFrameCounts = new byte[56];
		stateValues = new short[56];
		toyIds = new byte[72];
		toyThresholds = new byte[72];
		initialX = new byte[1];
		initialY = new byte[1];
		initialState = new byte[1];
		spriteIndices = new byte[73];
		frameOps = new byte[73];
		xOps = new byte[73];
		yOps = new byte[73];
		stateOps = new byte[73];
		
		int groupIndex = 0;
		// A read failure is swallowed, and every entry not yet read stays zero in the fresh
		// arrays.
		try {
			for (; groupIndex < 7; groupIndex++) {
				attackFlags[groupIndex] = stream.readByte();
				points[groupIndex] = stream.readByte();
				sizes[groupIndex] = stream.readByte();
				delays[groupIndex] = stream.readByte();
				int col = 0;
				while (col < 8) {
					// Row-major layout: type 2, state 5 lands at 5 + 16 = 21.
					stateFrameCounts[col + (groupIndex << 3)] = stream.readByte();
					col++;
				}
				col = 0;
				while (col < 8) {
					stateValues[col + (groupIndex << 3)] = stream.readShort();
					col++;
				}
				walkSpeeds[groupIndex] = stream.readByte();
				ranges[groupIndex] = stream.readShort();
				sightRanges[groupIndex] = stream.readShort();
			}
			
			stream.readFully(toyThresholds);
			stream.readFully(toyIds);
			// Only 72 entries are read here; index 72 is filled after the initial values at the
			// end of the stream.
			stream.readFully(spriteIndices, 0, 72);
			stream.readFully(frameOps, 0, 72);
			stream.readFully(xOps, 0, 72);
			stream.readFully(yOps, 0, 72);
			stream.readFully(stateOps, 0, 72);
			stream.readFully(initialX);
			stream.readFully(initialY);
			stream.readFully(initialState);
			stream.readFully(spriteIndices, 72, 1);
			stream.readFully(frameOps, 72, 1);
			stream.readFully(xOps, 72, 1);
			stream.readFully(yOps, 72, 1);
			stream.readFully(stateOps, 72, 1);
		} catch (Exception e) {}
	}
	
	/**
	 * For example, type 1, state 3 reads stateValues[11].
	 */
	public static int getStat(int group, int index) {
		return stateValues[(group << 3) + index];
	}
	
	/**
	 * Needs world.tileMap.objects and world.runner to be set already; the slot count is the size
	 * of group 2, and slot i mirrors item i.
	 */
	public EnemyManager(ParticleField world) {
		this.world = world;
		objects = world.tileMap.objects;
		hero = world.runner;
		count = objects.groupSizes[2];
		Log.logValue("MaxNumItem", count);
		spriteIds = new byte[count];
		frames = new byte[count];
		xPositions = new int[count];
		yPositions = new int[count];
		directions = new byte[count];
		idleTimers = new byte[count];
		phases = new byte[count];
		attackTimers = new byte[count];
		copyFromStage();
	}
	
	private void copyFromStage() {
		int i = 0;
		while (i < count) {
			spriteIds[i] = objects.itemSprites[i];
			frames[i] = objects.itemFrames[i];
			// Shifting by 4 multiplies by 16, so column 3 becomes x = 48.
			xPositions[i] = objects.itemCols[i] << 4;
			yPositions[i] = objects.itemRows[i] << 4;
			i++;
		}
	}
	
	/**
	 * Resetting idleTimers makes the new state wait its full threshold before the script advances.
	 */
	public void setSprite(int slot, int sprite, int frame) {
		spriteIds[slot] = (byte) sprite;
		frames[slot] = (byte) frame;
		idleTimers[slot] = 0;
	}
	
	/**
	 * Moves to the script entry's next sprite state and recomputes the frame. Example: op 35 gives
	 * 35 & 96 = 32 (add) and 35 & 31 = 3, so the frame goes up by 3. A frame of 7 in a state with
	 * 4 frames then wraps to 3. The movement ops run last.
	 */
	private void applyFrame(int slot, int frameIndex) {
		spriteIds[slot] = spriteIndices[frameIndex];
		byte op = frameOps[frameIndex];
		// Bits 5-6 select set, add or subtract; the low five bits are the operand
		switch (op & 96) {
			case 0:
				frames[slot] = (byte) (op & 31);
				break;
			case 32:
				frames[slot] = (byte) (frames[slot] + (op & 31));
				break;
			case 64:
				frames[slot] = (byte) (frames[slot] - (op & 31));
				break;
		}
		// The count is read with the new sprite id, so the frame wraps to the size of the state
		// just entered.
		if (stateFrameCounts[(objects.itemTypes[slot] << 3) + spriteIds[slot]] > 0) {
			frames[slot] = (byte) (frames[slot] % stateFrameCounts[(objects.itemTypes[slot] << 3) + spriteIds[slot]]);
		}
		idleTimers[slot] = 0;
		applyOps(slot, frameIndex);
	}
	
	/**
	 * Called every tick, so an entry's movement repeats until applyFrame moves on. Direction op 7
	 * faces the hero: an enemy right of the hero gets 2. Other values leave the direction as it
	 * is.
	 */
	private void applyOps(int slot, int frameIndex) {
		switch (stateOps[frameIndex]) {
			case 0:
				directions[slot] = 0;
				break;
			case 2:
				directions[slot] = 2;
				break;
			case 4:
				directions[slot] = (byte) (2 - directions[slot]);
				break;
			case 5:
				directions[slot] = (byte) hero.facing;
				break;
			case 6:
				directions[slot] = (byte) (2 - hero.facing);
				break;
			case 7:
				directions[slot] = xPositions[slot] > hero.posX ? (byte) 2 : (byte) 0;
				break;
		}
		// With bits 5-6 at 0 or 96, it steps by the low five bits along the facing: op 5 with
		// direction 2 moves x by -5. With 32 or 64, it places the slot ahead of or behind the
		// hero, along the hero's facing.
		switch (xOps[frameIndex] & 96) {
			case 0:
			case 96:
				xPositions[slot] += (xOps[frameIndex] & 31) * (1 - directions[slot]);
				break;
			case 32:
				xPositions[slot] = hero.posX + (xOps[frameIndex] & 31) * (1 - hero.facing);
				break;
			case 64:
				xPositions[slot] = hero.posX - (xOps[frameIndex] & 31) * (1 - hero.facing);
				break;
		}
		byte yOp = yOps[frameIndex];
		switch (yOp & 96) {
			case 0:
			case 96:
				// Adds the whole signed byte: -3 has bits 5-6 both set, so it falls here and moves
				// up by 3.
				yPositions[slot] += yOp;
				break;
			case 32:
				yPositions[slot] = hero.posY + (yOp & 31);
				break;
			case 64:
				yPositions[slot] = hero.posY - (yOp & 31);
				break;
		}
	}
	
	/**
	 * The spawn point is size/2 above the base line at y + 16. Example: direction 3, speed 2 gives
	 * vx = vy = 2828, and top-row negation makes vy -2828. Direction 5 spawns with zero velocity.
	 */
	private void spawnProjectile(int slot, int direction, int speed, int particle, int size) {
		// Directions follow the keypad digits 1-9; diagonals are scaled by about 1/sqrt(2)
		int code = direction + 48;
		int vx = 0;
		int vy = 0;
		switch (code) {
			case 49:
			case 51:
			case 55:
			case 57:
				vx = vy = speed * 1414;
				break;
			case 50:
			case 56:
				vy = speed * 2000;
				break;
			case 52:
			case 54:
				vx = speed * 2000;
				break;
		}
		switch (code) {
			case 49:
			case 52:
			case 55:
				vx = -vx;
				break;
		}
		switch (code) {
			case 49:
			case 50:
			case 51:
				vy = -vy;
				break;
		}
		world.spawnParticle(xPositions[slot], yPositions[slot] + 16 - (size >> 1), vx, vy, particle, false);
	}
	
	/**
	 * Both updates and draws: each slot is stepped once per call, so enemy speed is tied to the
	 * paint rate.
	 */
	public void render(Graphics graphics) {
		int heroX = hero.posX;
		int heroY = hero.posY;
		int rangeX = 29;
		int rangeY = 34;
		int heroHeight = world.toySheet.readFrameHeight(hero.getFrame());
		int viewLeft = world.tileMap.viewCol << 4;
		int viewTop = world.tileMap.viewRow << 4;
		int originX = world.tileMap.toScreenX(0);
		int originY = world.tileMap.toScreenY(0);
		
		int index = 0;
		while (index < count) {
			if (objects.isFlagClear(objects.getGroupValue(2, index))) {
				int x = xPositions[index];
				int y = yPositions[index] + 16;
				// The window starts at viewCol and viewRow times 16 and spans the tile map's
				// buffer size in pixels.
				if (x >= viewLeft && y >= viewTop && x <= viewLeft + TileMap.bufferWidth && y <= viewTop + TileMap.bufferHeight) {
					byte type = objects.itemTypes[index];
					int base = getStat(type, spriteIds[index]);
					// Types 5 and 6 are only updated and drawn while cameraY is 0.
					if (type < 5 || world.tileMap.cameraY == 0) {
						int stateIndex = base + frames[index];
						idleTimers[index]++;
						// The entry is left once its threshold is reached; until then only its
						// movement repeats.
						if (idleTimers[index] >= toyThresholds[stateIndex]) {
							applyFrame(index, stateIndex);
						} else {
							applyOps(index, stateIndex);
						}
						int enemyX = xPositions[index];
						int enemyY = yPositions[index] + 16;
						// Recomputed because applyFrame may have changed the sprite state.
						int base2 = getStat(type, spriteIds[index]);
						byte toy = toyIds[base2 + frames[index]];
						int toyHeight = world.toySheet.readFrameHeight(toy);
						int toyWidth = world.toySheet.readFrameWidth(toy);
						// The + binds before >>, so the horizontal limit is (toyWidth + 14) /
						// 2: a width of 20 allows 17 px.
						if (hero.state != 11 && hero.state != 10 && heroY - enemyY <= heroHeight && enemyY - heroY <= toyHeight && Math.abs(enemyX - heroX) <= toyWidth + 14 >> 1) {
							switch (type) {
								case 0:
									// Sprite 4 marks a slot already collected, so the weapon is
									// set from this slot only once.
									if (spriteIds[index] != 4) {
										world.weapon = spriteIds[index];
										world.combo = 1000;
										setSprite(index, 4, 0);
									}
									break;
								case 1:
								case 6:
									// Skipped while hero.pauseFrames is positive or the slot is in
									// sprite 1, so a defeated slot can't hit the hero.
									if (hero.pauseFrames <= 0 && spriteIds[index] != 1) {
										hero.setState(11, 0);
										hero.posY -= 4;
									}
									break;
							}
						}
						if (attackFlags[type] > 0) {
							int slot = 0;
							// Scans particles until the first hit; slots in sprite 1 are not
							// scanned at all.
							while (slot < ParticleField.capacity && spriteIds[index] != 1) {
								// >> 10 drops the fixed-point fraction. The box is toyWidth
								// wide, centred on enemyX, and toyHeight tall above the base.
								if (world.kind[slot] > 0 && !ParticleField.isFlagClear(world.flags, slot) && TileMap.isInsideRect(world.xFixed[slot] >> 10, world.yFixed[slot] >> 10, enemyX - (toyWidth >> 1), enemyY - toyHeight, toyWidth, toyHeight)) {
									switch (type) {
										case 4:
											setSprite(index, 1, 0);
											break;
										case 5:
											switch (spriteIds[index]) {
												case 0:
												case 3:
													setSprite(index, 2, 0);
													// Example: weapon 2 with bossHealth 5 leaves 2; going
													// below zero switches to sprite 1.
													world.bossHealth -= world.weapon + 1;
													if (world.bossHealth < 0) {
														setSprite(index, 1, 0);
													}
													break;
											}
											break;
										case 6:
											switch (spriteIds[index]) {
												case 0:
												case 2:
												case 3:
													Log.log("hurt");
													setSprite(index, 2, 0);
													world.bossHealth -= world.weapon + 1;
													if (world.bossHealth < 0) {
														setSprite(index, 1, 0);
													}
													Log.log("hurt end");
													break;
											}
											break;
									}
									// Clearing kind consumes the particle, and the break limits
									// each slot to one hit per tick.
									world.kind[slot] = 0;
									break;
								}
								slot++;
							}
							switch (type) {
								case 4:
									if (spriteIds[index] == 0) {
										// Keypad-style zone (1-9) of the hero relative to this enemy
										int zone;
										if (heroX < enemyX - rangeX) {
											zone = 1;
										} else if (heroX < enemyX + rangeX) {
											zone = 2;
										} else {
											zone = 3;
										}
										if (heroY >= enemyY - rangeY) {
											if (heroY < enemyY + rangeY) {
												zone += 3;
											} else {
												zone += 6;
											}
										}
										// Zone 5 would give a projectile no velocity, so an
										// overlapping hero is mapped to 4 or 6 by side.
										if (zone == 5) {
											if (heroX > enemyX) {
												zone = 6;
											} else {
												zone = 4;
											}
										}
										if (zone > 0) {
											attackTimers[index] = (byte) (attackTimers[index] + 1);
											// Fires once every 30 ticks, and frame zone - 1 shows
											// the pose that aims at the hero.
											if (attackTimers[index] == 30) {
												attackTimers[index] = 0;
												spawnProjectile(index, zone, 2, 2, toyHeight);
											}
											frames[index] = (byte) (zone - 1);
										}
									}
									break;
								case 5:
									switch (spriteIds[index]) {
										case 0:
											if (frames[index] == 1) {
												int roll = GameController.randomInt(0, 1);
												// Above y 63 the random choice is between sprites 4
												// and 5, otherwise between 4 and 6.
												if (yPositions[index] < 63) {
													if (roll == 0) {
														setSprite(index, 4, 0);
													} else {
														setSprite(index, 5, 0);
													}
												} else if (roll == 0) {
													setSprite(index, 4, 0);
												} else {
													setSprite(index, 6, 0);
												}
											}
											break;
										case 1:
											// Once the slot in sprite 1 is below y 188, its frame
											// jumps to 6, and the check no longer matches.
											if (frames[index] < 6 && enemyY > 188) {
												setSprite(index, 1, 6);
												System.out.println("Boss die");
											}
											break;
										case 3:
											// Direction 0 gives pose 6 and direction 2 gives pose
											// 4, so shots go along the facing.
											int pose = 6 - directions[index];
											attackTimers[index] = (byte) (attackTimers[index] + 1);
											attackTimers[index] = (byte) (attackTimers[index] & 3);
											// The masked counter cycles 1, 2, 3, 0, so the size
											// term is toyHeight plus 0, 8, -8 or -8. This moves
											// the spawn height from shot to shot.
											spawnProjectile(index, pose, 6, 3, toyHeight + ((attackTimers[index] % 3) << 3) - 8);
											break;
									}
									break;
								case 6:
									switch (spriteIds[index]) {
										case 0:
											if (GameController.randomInt(0, 8) == 0) {
												setSprite(index, 3, 0);
											}
											/* fall through */
										case 2:
										case 3:
											// Within one tile of either map edge the direction is
											// forced inward.
											if (enemyX < TileMap.tileWidth) {
												directions[index] = 0;
											}
											if (enemyX > world.tileMap.mapPixelWidth - TileMap.tileWidth) {
												directions[index] = 2;
											}
											if (spriteIds[index] == 3) {
												attackTimers[index] = (byte) (attackTimers[index] + 1);
												attackTimers[index] = (byte) (attackTimers[index] & 3);
												// The counter is masked to 0-3, so this fires in
												// direction 8 every fourth tick.
												if (attackTimers[index] == 0) {
													spawnProjectile(index, 8, 6, 4, 0);
												}
											}
											break;
										case 1:
											if (frames[index] < 6 && enemyY > 188) {
												setSprite(index, 1, 6);
											}
											break;
									}
									break;
							}
						}
						// Direction 0 draws frame toy and direction 2 draws toy + 102; if that
						// frame has no image, it falls back to toy.
						world.toySheet.loadFrame(toy + 102 * (directions[index] >> 1));
						if (world.toySheet.currentImage == null) {
							world.toySheet.loadFrame(toy);
						}
						if (world.toySheet.currentImage != null) {
							// Anchored bottom-centre at the base line, offset into screen space by
							// the tile map's screen origin.
							graphics.drawImage(world.toySheet.currentImage, enemyX + originX, enemyY + originY, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							Log.logValue("Empty toy", toy);
						}
						// Toy 0 completes the item: it sets the flag and adds points * 100 to the
						// score (points 5 give 500). It also calls onGoalCleared when the item is the
						// first goal.
						if (toy == 0) {
							objects.setFlag(objects.getGroupValue(2, index));
							world.score += points[type] * 100;
							if (objects.goals[0] == objects.getGroupValue(2, index)) {
								world.onGoalCleared();
							}
						}
					}
				}
			}
			index++;
		}
	}
}
