/**
 * Holds the mutable state of one unit, which script commands change in place. Scripts store x, y
 * and z as whole units shifted left by 16, so 16 low bits hold the fraction: a script value of 3
 * becomes 196608.
 */
public final class Actor {
	byte state = 0;
	int[] velocity = new int[3];
	boolean active = true;
	byte size = 20;
	short[][] frames;
	short[] faces;
	int[] pendingMove = new int[3];
	short frame = 0;
	boolean animating = true;
	byte animStep;
	boolean dead = false;
	byte targetId = -1;
	byte partner = -1;
	byte slot;
	int speed;
	int goalX;
	int goalY;
	int lastZ;
	short health = 100;
	short light;
	byte group = 0;
	byte[][] frameNormals;
	int x;
	int y;
	int z;
	byte spread = 0;
	byte delay = 0;
	short kind;
	short pitch = 270;
	short direction = 0;
	int[] facingVector = new int[3];
	byte flags = 0;
	byte index;
	int aimX;
	int aimY;
	int aimZ;
	byte squad = 1;
	byte animState;
	byte typeId;
	boolean visible = true;
	byte weapon = 1;
	boolean armed = false;
}
