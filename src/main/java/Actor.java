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
	short[] frameData;
	int[] pendingMove = new int[3];
	short frame = 0;
	boolean moving = true;
	byte facing;
	boolean dead = false;
	byte targetId = -1;
	byte owner = -1;
	byte layer;
	int speed;
	int lastX;
	int lastY;
	int lastZ;
	short health = 100;
	short score;
	byte group = 0;
	byte[][] animations;
	int x;
	int y;
	int z;
	byte phase = 0;
	byte stage = 0;
	short kind;
	short angle = 270;
	short direction = 0;
	int[] facingVector = new int[3];
	byte flags = 0;
	byte index;
	int screenX;
	int screenY;
	int screenZ;
	byte number = 1;
	byte priority;
	byte typeId;
	boolean visible = true;
	byte renderMode = 1;
	boolean selected = false;
}
