/**
 * A level object: its position (16.16), orientation, type, owning sector, light, the mesh it
 * shares, its bounding box and its per-type flags.
 */
public final class Entity {
	int x;
	int y;
	int z;
	int yaw;
	int rotationX;
	byte type;
	short tileIndex;
	short brightness;
	boolean active = true;
	short[] vertices;
	short[] faces;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int minZ;
	int maxZ;
	boolean cullBackFaces;
	boolean shaded;
	boolean locked;
}
