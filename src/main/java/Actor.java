/**
 * Per-actor state for a battle. Positions are 16.16 fixed point, and angles are in degrees, 0 to
 * 359.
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
	boolean moving = true;
	byte animStep;
	boolean dead = false;
	byte targetId = -1;
	byte owner = -1;
	byte layer;
	int speed;
	int lastX;
	int lastY;
	int lastZ;
	short health = 100;
	short light;
	byte group = 0;
	byte[][] frameNormals;
	int x;
	int y;
	int z;
	byte spread = 0;
	byte stage = 0;
	short kind;
	short angle = 270;
	short direction = 0;
	int[] facingVector = new int[3];
	byte flags = 0;
	byte index;
	int aimX;
	int aimY;
	int aimZ;
	byte number = 1;
	byte animState;
	byte typeId;
	boolean visible = true;
	byte weapon = 1;
	boolean armed = false;
}
