/**
 * Loads a text script of commands and runs it against the shared Battle state. loadScript parses
 * each row into a short array whose slot 0 is the opcode. step runs rows from pc until one of them
 * suspends execution. runLoop calls step together with the world updates for as long as running
 * stays true. Execution can be suspended by a repeated wait block (opcode 106) or by a condition
 * (opcode 114). checkCondition polls that condition and sets running again once it holds. reset
 * returns pc, the wait state and mode to their starting values.
 */
public final class ScriptRunner {
	/**
	 * True while a wait block from opcode 106 is repeating; step then replays that block instead
	 * of advancing pc.
	 */
	private static boolean waiting = false;
	static boolean running = false;
	/**
	 * Last row index of the wait block, equal to the opcode 106 row plus its second parameter.
	 */
	private static short waitUntil;
	/**
	 * Remaining repeats of the wait block; it is decremented once per step, and going below zero
	 * ends the wait.
	 */
	private static short waitCount = 0;
	/**
	 * Argument of the pending condition: a unit or trigger index, a coordinate, an angle or a
	 * countdown, depending on mode.
	 */
	private static short param;
	/**
	 * Pending condition set by opcode 114; -1 means none, so checkCondition returns at once.
	 */
	private static byte mode = -1;
	private static short[][] script;
	/**
	 * Index of the next script row; step advances it, and opcodes 106 and 122 read or move it.
	 */
	private static short pc = 0;

	/**
	 * Changes every living unit from index 1 upward, so unit 0 keeps its visibility.
	 */
	private static final void setAllVisible(boolean hidden, boolean visible) {
		for (int i = 1; i < Battle.units.length; i++) {
			if (!Battle.units[i].dead) {
				Battle.units[i].visible = visible;
			}
		}
	}

	private static final void setVisible(int index, boolean hidden, boolean visible) {
		Battle.units[index].visible = visible;
	}

	/**
	 * Runs one parsed row, where parameters[0] is the opcode and the arguments start at index 1. A
	 * false result makes step return without advancing pc, so the row runs again on a later step
	 * (opcode 122 advances pc itself first).
	 */
	private static boolean executeCommand(byte opcode, short[] parameters) {
		switch (opcode) {
		case 121:
			Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
			Battle.renderScene(Battle.bounds);
			// serviceRepaints blocks until the repaint is painted, so the frame is shown before
			// the next command runs.
			NET_Lizard.canvas.repaint();
			NET_Lizard.canvas.serviceRepaints();
			break;
		case 97:
			Battle.cameraPosition[0] = parameters[1] << 16;
			Battle.cameraPosition[1] = parameters[2] << 16;
			Battle.cameraPosition[2] = parameters[3] << 16;
			Battle.pitch = parameters[4];
			Battle.camAngleX = parameters[5];
			Renderer.updateView();
			break;
		case 98:
			// Teleports a unit and zeroes both its velocity and its pending move, so no motion
			// from before carries over to the new spot.
			Actor actor = Battle.units[parameters[1]];
			actor.x = parameters[2] << 16;
			actor.y = parameters[3] << 16;
			actor.z = parameters[4] << 16;
			actor.velocity[0] = 0;
			actor.velocity[1] = 0;
			actor.velocity[2] = 0;
			actor.pendingMove[0] = 0;
			actor.pendingMove[1] = 0;
			actor.pendingMove[2] = 0;
			Renderer.placeActor(actor);
			break;
		case 99:
			for (int i = 0; i < Battle.actors.length; i++) {
				if (Battle.actors[i].type != parameters[1]) {
					continue;
				}
				if (parameters[2] == 0) {
					Battle.actors[i].x += parameters[3] << 16;
				}
				if (parameters[2] == 1) {
					Battle.actors[i].y += parameters[3] << 16;
				}
				if (parameters[2] == 2) {
					Battle.actors[i].z += parameters[3] << 16;
				}
			}
			return true;
		case 100:
			// While currentLevel is not 16 this pauses and returns false, so the same command runs
			// again on the next step.
			if (GameScreen.currentLevel != 16) {
				Battle.pause();
				return false;
			} else {
				Battle.resume();
			}
			break;
		case 101:
			actor = Battle.units[parameters[1]];
			actor.dead = false;
			actor.visible = true;
			// Health is restored from the per-type table, indexed by the unit's typeId.
			actor.health = Battle.baseHealth[actor.typeId];
			actor.animState = 0;
			actor.animating = true;
			break;
		case 102:
			if (GameScreen.currentLevel == 16) {
				// Orbits the camera around a trigger: the yaw turns by parameters[1] and wraps
				// back into 0..359, then the camera sits parameters[2] units from trigger
				// parameters[3] along that yaw.
				Battle.camAngleX += parameters[1];
				if (Battle.camAngleX < 0) {
					Battle.camAngleX += 360;
				}
				if (Battle.camAngleX > 359) {
					Battle.camAngleX -= 360;
				}
				Battle.cameraPosition[0] = Battle.actors[parameters[3]].x;
				Battle.cameraPosition[1] = Battle.actors[parameters[3]].y;
				Battle.cameraPosition[2] = Battle.actors[parameters[3]].z;
				Battle.cameraPosition[0] += Renderer.cosTable[Battle.camAngleX]
						* parameters[2];
				Battle.cameraPosition[1] += Renderer.sinTable[Battle.camAngleX]
						* parameters[2];
			} else {
				Battle.renderFaces(Battle.directionKeys, Battle.cameraAngle);
				Battle.renderScene(Battle.bounds);
			}
			break;
		case 103:
			Battle.spawnEffect(parameters[1] << 16, parameters[2] << 16,
					parameters[3] << 16, (byte) parameters[4],
					(byte) parameters[5]);
			break;
		case 104:
			Tile tile;
			// Only triggers in the tile's range, from entityStart up to but not including
			// entityEnd, are disabled.
			for (int i = (tile = Battle.connections[parameters[1]]).entityStart; i < tile.entityEnd; i++) {
				if (Battle.actors[i].type != parameters[2]) {
					continue;
				}
				Battle.actors[i].active = false;
			}
			return true;
		case 105:
			for (int i = 0; i < Battle.actors.length; i++) {
				if (Battle.actors[i].type != parameters[1]) {
					continue;
				}
				Battle.actors[i].active = false;
			}
			return true;
		case 113:
			if (parameters[1] == 0) {
				// parameters[1] of 0 sets the fade outright, and any other value adds to it;
				// either way the result is clamped to 0..255.
				Battle.fadeAlpha = parameters[2];
			} else {
				Battle.fadeAlpha += parameters[2];
			}
			if (Battle.fadeAlpha < 0) {
				Battle.fadeAlpha = 0;
			}
			if (Battle.fadeAlpha > 255) {
				Battle.fadeAlpha = 255;
			}
			break;
		case 108:
			switch (parameters[1]) {
			case 0:
				// Moves along the view direction. The >> 16 scales the product of two table values
				// back to the scale of one table value before it is multiplied by the distance in
				// parameters[2].
				Battle.cameraPosition[0] += (int) ((long) -Renderer.cosTable[Battle.camAngleX]
						* -Renderer.cosTable[Battle.pitch] >> 16)
						* parameters[2];
				Battle.cameraPosition[1] += (int) ((long) -Renderer.sinTable[Battle.camAngleX]
						* -Renderer.cosTable[Battle.pitch] >> 16)
						* parameters[2];
				Battle.cameraPosition[2] += -Renderer.sinTable[Battle.pitch]
						* parameters[2];
				return true;
			case 5:
			case 2:
				Battle.cameraPosition[2] += parameters[2] << 16;
				return true;
			case 1:
				// sideways: (sin, -cos), forward turned a quarter as in Battle.pushRight
				Battle.cameraPosition[0] += Renderer.sinTable[Battle.camAngleX]
						* parameters[2];
				Battle.cameraPosition[1] -= Renderer.cosTable[Battle.camAngleX]
						* parameters[2];
				return true;
			case 3:
				Battle.cameraPosition[0] += parameters[2] << 16;
				return true;
			case 4:
				Battle.cameraPosition[1] += parameters[2] << 16;
				return true;
			}
			return true;
		case 106:
			// Opens a wait block covering the next parameters[2] rows. Example: at pc 10 with
			// arguments 2 and 3, rows 11 to 13 run on three steps while waitCount falls 2, 1, 0,
			// -1. The following step then jumps pc to 10+3+1 = 14.
			waiting = true;
			waitCount = parameters[1];
			waitUntil = (short) (parameters[2] + pc);
			break;
		case 107:
			actor = Battle.units[0];
			if (parameters[1] == 0) {
				// parameters[1] of 0 turns the pitch; any other value turns the yaw. Either angle
				// is wrapped back into 0..359.
				Battle.pitch += parameters[2];
				if (Battle.pitch >= 360) {
					Battle.pitch -= 360;
				}
				if (Battle.pitch < 0) {
					Battle.pitch += 360;
				}
			} else {
				Battle.camAngleX += parameters[2];
				if (Battle.camAngleX >= 360) {
					Battle.camAngleX -= 360;
				}
				if (Battle.camAngleX < 0) {
					Battle.camAngleX += 360;
				}
				// A yaw change also turns unit 0's facing, so that unit keeps pointing along the
				// camera.
				actor.facingVector[0] = -Renderer.cosTable[Battle.camAngleX];
				actor.facingVector[1] = -Renderer.sinTable[Battle.camAngleX];
			}
			break;
		case 119:
			// Records the door state, then moves the tile's type 3 entities up by parameters[2]
			// and all its other entities down by the same amount.
			Battle.doorStates[parameters[1]] = (byte) parameters[3];
			for (int i = Battle.connections[parameters[1]].entityStart;
					i < Battle.connections[parameters[1]].entityEnd; i++) {
				if (Battle.actors[i].type == 3) {
					Battle.actors[i].z += parameters[2] << 16;
				} else {
					Battle.actors[i].z -= parameters[2] << 16;
				}
			}
			return true;
		case 110:
			// The change is clamped to 0..256.
			Rasterizer.unusedShort += parameters[1];
			if (Rasterizer.unusedShort > 256) {
				Rasterizer.unusedShort = 256;
			}
			if (Rasterizer.unusedShort < 0) {
				Rasterizer.unusedShort = 0;
			}
			break;
		case 111:
			Language.moveActor(Battle.units[parameters[1]], parameters[2] << 16,
					parameters[3] << 16, 45, 0);
			// Units of typeId 4 are also deactivated once moved.
			if (Battle.units[parameters[1]].typeId == 4) {
				Battle.units[parameters[1]].active = false;
			}
			break;
		case 112:
			MenuView.showScrollingText = true;
			break;
		case 114:
			// Stores a condition for checkCondition and stops execution; step still advances pc,
			// so execution resumes at the next row once the condition holds.
			mode = (byte) parameters[1];
			param = parameters[2];
			running = false;
			break;
		case 115:
			Battle.saveProgress(true, false);
			break;
		case 116:
			if (parameters[1] > 0) {
				setAllVisible(false, true);
			} else {
				setAllVisible(true, false);
			}
			break;
		case 117:
			if (parameters[2] > 0) {
				setVisible(parameters[1], false, true);
			} else {
				setVisible(parameters[1], true, false);
			}
			break;
		case 120:
			// Negative values of parameters[1] select a sub-command; actors are matched by squad
			// using the absolute value of parameters[2].
			if (parameters[1] == -40) {
				// Only living units from index 1 upward whose squad matches are considered. Each
				// one past the threshold on the axis in parameters[3] (0 x, 1 y, 2 z) turns 9
				// degrees and has its facing recomputed.
				int number = Math.abs(parameters[2]);
				byte sign = 1;
				for (int i = 1; i < Battle.actorCount; i++) {
					if ((actor = Battle.units[i]).dead
							|| actor.squad != number) {
						continue;
					}
					boolean past = false;
					if (parameters[3] == 0 && actor.x > parameters[4] << 16) {
						past = true;
					}
					if (parameters[3] == 1 && actor.y > parameters[4] << 16) {
						past = true;
					}
					if (parameters[3] == 2 && actor.z > parameters[4] << 16) {
						past = true;
					}
					if (past) {
						// sign flips for each matching actor, so successive matches turn by +9
						// and -9 degrees in turn.
						sign = (byte) -sign;
						actor.direction += sign * 9;
						if (actor.direction > 359) {
							actor.direction -= 360;
						}
						if (actor.direction < 0) {
							actor.direction += 360;
						}
						actor.facingVector[0] = -Renderer.cosTable[actor.direction];
						actor.facingVector[1] = -Renderer.sinTable[actor.direction];
					}
				}
				return true;
			}
			if (parameters[1] == -30) {
				int number = Math.abs(parameters[2]);
				for (int i = 1; i < Battle.actorCount; i++) {
					if ((actor = Battle.units[i]).dead
							|| actor.squad != number) {
						continue;
					}
					boolean past = false;
					// Axis codes here pair with a direction: 0 is x greater than the threshold, 1
					// is x less, 2 is y greater and 3 is y less. A unit past it starts moving
					// along its facing.
					if (parameters[3] == 0 && actor.x > parameters[4] << 16) {
						past = true;
					}
					if (parameters[3] == 1 && actor.x < parameters[4] << 16) {
						past = true;
					}
					if (parameters[3] == 2 && actor.y > parameters[4] << 16) {
						past = true;
					}
					if (parameters[3] == 3 && actor.y < parameters[4] << 16) {
						past = true;
					}
					if (past) {
						actor.velocity[0] = -Renderer.cosTable[actor.direction];
						actor.velocity[1] = -Renderer.sinTable[actor.direction];
					}
				}
				return true;
			}
			if (parameters[1] == -20) {
				if (parameters[2] < 0) {
					int number = Math.abs(parameters[2]);
					for (int i = 1; i < Battle.actorCount; i++) {
						if ((actor = Battle.units[i]).dead
								|| actor.squad != number) {
							continue;
						}
						// parameters[4] of 0 drives the squad forward at speed parameters[3];
						// otherwise they move sideways at speed parameters[4].
						if (parameters[4] == 0) {
							actor.velocity[0] = -Renderer.cosTable[actor.direction]
									* parameters[3];
							actor.velocity[1] = -Renderer.sinTable[actor.direction]
									* parameters[3];
						} else {
							actor.velocity[0] = -Renderer.sinTable[actor.direction]
									* parameters[4];
							actor.velocity[1] = Renderer.cosTable[actor.direction]
									* parameters[4];
						}
					}
					return true;
				} else {
					Battle.resetUnit(Battle.units[parameters[2]]);
				}
				break;
			}
			if (parameters[1] == -10) {
				if (parameters[2] < 0) {
					int number = Math.abs(parameters[2]);
					for (int i = 1; i < Battle.actorCount; i++) {
						if ((actor = Battle.units[i]).dead
								|| actor.squad != number) {
							continue;
						}
						// A non-negative parameters[4] arms the whole squad; a negative one arms
						// only units whose kind equals its absolute value. A unit whose delay is
						// still nonzero is armed but not reset, and a reset unit gets a fresh
						// delay from its weapon's cooldown.
						if (parameters[4] >= 0
								|| actor.kind == Math.abs(parameters[4])) {
							actor.armed = true;
							if (actor.delay != 0) {
								continue;
							}
							Battle.resetUnit(actor);
							actor.delay = Battle.cooldownTable[actor.weapon];
						}
					}
					return true;
				} else {
					Battle.resetUnit(Battle.units[parameters[2]]);
				}
				break;
			}
			// Any other negative sub-code applies a mode to every actor with that squad, or to
			// the single actor indexed by parameters[2].
			if (parameters[1] < 0) {
				if (parameters[2] < 0) {
					int number = Math.abs(parameters[2]);
					for (int i = 1; i < Battle.actorCount; i++) {
						// Unlike the branches above, this squad loop does not skip dead units.
						if ((Battle.units[i]).squad != number) {
							continue;
						}
						Battle.applyMode(Battle.units[i], (byte) parameters[3],
								(byte) parameters[4]);
					}
					return true;
				} else {
					Battle.applyMode(Battle.units[parameters[2]], (byte) parameters[3],
							(byte) parameters[4]);
				}
				break;
			}
			// A non-negative parameters[1] is a kind, so a squad loop here changes only units
			// matching both squad and kind.
			if (parameters[2] < 0) {
				int number = Math.abs(parameters[2]);
				for (int i = 1; i < Battle.actorCount; i++) {
					if ((Battle.units[i]).squad != number
							|| (Battle.units[i]).kind != parameters[1]) {
						continue;
					}
					Battle.applyMode(Battle.units[i], (byte) parameters[3],
							(byte) parameters[4]);
				}
				return true;
			}
			Battle.applyMode(Battle.units[parameters[2]], (byte) parameters[3],
					(byte) parameters[4]);
			break;
		case 122:
			// Advances pc itself and returns false, so step stops on the following row and running
			// stays false until something sets it again. A negative argument also opens menu
			// screen 17, which makes step return at once.
			if (parameters[1] < 0) {
				MenuView.menuShown = true;
				MenuView.screenState = 17;
				GameScreen.worldPaused = true;
				MenuView.scrollOffset = 0;
			}
			pc++;
			running = false;
			return false;
		case 109:
			// Unlike the squad loops, this one starts at unit 0.
			for (int i = 0; i < Battle.actorCount; i++) {
				if (Battle.units[i].kind != parameters[1]
						|| Battle.units[i].typeId != parameters[2]) {
					continue;
				}
				Battle.units[i].x += parameters[3] << 16;
			}
			return true;
		case 118:
			for (int i = Battle.connections[parameters[1]].entityStart;
					i < Battle.connections[parameters[1]].entityEnd; i++) {
				// Toggles rather than sets each entity in the tile's range, so running the command
				// twice restores the flags.
				Battle.actors[i].active = !Battle.actors[i].active;
			}
			return true;
		default:
			break;
		}
		return true;
	}

	static final void clearScript() {
		script = null;
	}

	// Each CR-terminated line is an opcode byte followed by comma-separated signed numbers.
	static final void loadScript(int num) {
		// The file name is the letter s followed by num, e.g. s3 for num 3.
		String prefix = new String();
		final String stem = new StringBuffer().append(prefix).append('s').toString();
		final String filename = new StringBuffer().append(stem).append(num)
				.toString();
		final byte[] data = ResourceLoader.instance.readBytes(filename, -1);
		short rows = 0;
		// Rows are counted by carriage returns (byte 13), so a final line without one is not
		// loaded.
		for (int j = 0; j < data.length; j++) {
			if (data[j] == 13) {
				rows++;
			}
		}
		script = new short[rows][];
		int offset = 0;
		int sign = 1;
		int j = 0;
		while (j < rows) {
			int commandCount = 1;
			// Counts commas up to the row end; the array gets one more slot than commas plus one,
			// and unparsed slots stay 0.
			for (int k = offset; k < data.length && data[k] != 13; k++) {
				if (data[k] == 44) {
					commandCount++;
				}
			}
			script[j] = new short[commandCount + 1];
			// The opcode is the raw value of the row's first byte, e.g. the character a gives 97.
			// The offset then skips it and the separator after it.
			script[j][0] = (short) data[offset];
			offset += 2;
			byte tokenLength = 0;
			int nonDigits = 0;
			commandCount = 1;
			while (true) {
				if (data[offset] == 44 || data[offset] == 13) {
					int place = 1;
					// Gives place 10^(digits-1), where digits is the token length minus its
					// non-digit characters.
					for (int k = Math.abs(tokenLength - nonDigits); --k > 0; place *= 10)
						;
					int value = 0;
					// Walks back over the token. A minus sign (byte 45) makes the value negative,
					// other non-digits are skipped, and each digit is weighted by place. Example:
					// "12" gives place 10 and 1*10+2 = 12, while "-3" has one non-digit, so place
					// is 1 and the value is -3.
					int pos = offset - tokenLength;
					for (int k = 0; k < tokenLength; k++) {
						if (data[pos + k] == 45) {
							k++;
							sign = -1;
						}
						if (data[pos + k] < 48 || data[pos + k] > 57) {
							pos++;
							k--;
						} else {
							value += (data[pos + k] - '0') * place;
							place /= 10;
						}
					}
					script[j][commandCount] = (short) (value * sign);
					sign = 1;
					commandCount++;
					// The counters are reset to -1 because the increments below also count the
					// separator itself, which leaves both at 0 for the next token.
					tokenLength = -1;
					nonDigits = -1;
					if (data[offset] == 13) {
						// Skips the carriage return and the byte after it.
						offset += 2;
						break;
					}
				}
				if (data[offset] < 48 || data[offset] > 57) {
					nonDigits++;
				}
				if (nonDigits == -1) {
					nonDigits = 0;
				}
				tokenLength++;
				offset++;
			}
			j++;
		}
	}

	/**
	 * Polled while a condition from opcode 114 is pending. Once the condition holds, it sets
	 * running again and clears mode. Mode 7 fires only if param is 0, and mode 1 fires when unit
	 * param is dead.
	 */
	public static final void checkCondition() {
		if (mode < 0) {
			return;
		}
		Entity[] triggers = Battle.actors;
		Actor[] actors = Battle.units;
		switch (mode) {
		case 7:
			if (0 != param) {
				break;
			}
			running = true;
			mode = -1;
			break;
		case 1:
			if (!actors[param].dead) {
				break;
			}
			running = true;
			mode = -1;
			// Moves the first trigger of type 120 or above to the dead unit's position and sets
			// its tileIndex from the unit's kind.
			for (int i = 0; i < triggers.length; i++) {
				if (triggers[i].type < 120) {
					continue;
				}
				triggers[i].x = actors[param].x;
				triggers[i].y = actors[param].y;
				triggers[i].z = actors[param].z;
				triggers[i].tileIndex = actors[param].kind;
				break;
			}
			break;
		case 4:
			// Modes 4, 5, 8 and 6 compare one coordinate of unit 0 with param shifted into fixed
			// point.
			if (Battle.units[0].y < param << 16) {
				running = true;
				mode = -1;
			}
			break;
		case 5:
			if (Battle.units[0].y > param << 16) {
				running = true;
				mode = -1;
			}
			break;
		case 8:
			if (Battle.units[0].x > param << 16) {
				running = true;
				mode = -1;
			}
			break;
		case 6:
			if (Battle.units[0].z > param << 16) {
				running = true;
				mode = -1;
			}
			break;
		case 3:
			if (triggers[param].active) {
				break;
			}
			running = true;
			mode = -1;
			break;
		case 2:
			// A countdown: each poll decrements param. Example: starting at 3, polls leave 2, 1
			// and 0, so the condition fires on the third poll.
			param--;
			if (param > 0) {
				break;
			}
			running = true;
			mode = -1;
			break;
		case 0:
			if (Battle.cameraAngle != param) {
				break;
			}
			running = true;
			mode = -1;
			break;
		}
	}

	static void reset() {
		mode = -1;
		running = true;
		pc = 0;
		waitCount = 0;
		waitUntil = 0;
		waiting = false;
	}

	public static final void step() {
		// Script execution is frozen while menu screens 10 or 17 are shown.
		if (MenuView.screenState == 10 || MenuView.screenState == 17) {
			return;
		}
		if (!running || script == null) {
			return;
		}
		int length = script.length;
		// A wait that has run out jumps pc past its block, using the second argument of the opcode
		// 106 row.
		if (waitCount < 0) {
			waitCount = 0;
			pc = (short) (pc + script[pc][2] + 1);
			waiting = false;
		}
		if (!waiting) {
			while (pc < length) {
				if (!executeCommand((byte) script[pc][0], script[pc])) {
					return;
				}
				if (waiting) {
					break;
				}
				// A condition was just set, so pc moves past the 114 row and execution stops for
				// this step.
				if (mode >= 0) {
					pc++;
					break;
				}
				pc++;
			}
		} else {
			// Replays the block after the 106 row, from pc+1 through waitUntil, without moving pc.
			// The results of these commands are ignored.
			for (int i = pc + 1; i <= waitUntil; i++) {
				executeCommand((byte) script[i][0], script[i]);
			}
			waitCount -= 1;
		}
		// Execution stops once pc reaches the last row index.
		if (pc >= length - 1) {
			running = false;
		}
		Renderer.updateView();
	}

	/**
	 * Runs script steps and a full world update each pass, blocking until running turns false,
	 * e.g. at the script's end or after opcode 114 or 122. checkCondition is not called here, so a
	 * pending condition ends the loop.
	 */
	public static final void runLoop() {
		while (running) {
			step();
			for (int i = 0; i < Battle.actorCount; i++) {
				// Units of typeId 5 are not moved by the script movement.
				if (Battle.units[i].typeId != 5) {
					Renderer.moveScriptedActor(Battle.units[i]);
				}
			}
			for (int i = 0; i < Battle.actorCount; i++) {
				UnitDrawer.step(Battle.units[i]);
			}
			Renderer.update();
			Battle.updateWorld();
			Battle.updatePhysics();
			Battle.updateDoors();
			Battle.updateLifts();
			Battle.checkTriggers();
			Battle.tickTimers();
			Battle.decayShake();
			Language.update();
			Battle.respawnUnit();
			Battle.finishUpdate();
		}
	}

}
