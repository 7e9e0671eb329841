/**
 * A sector (room): its bounding box, vertices, faces, collision planes, the portals that leave it
 * and the range of entities that stand in it.
 */
public final class Tile {
	int minX;
	int minY;
	int minZ;
	int maxX;
	int maxY;
	int maxZ;
	short[] vertices;
	int vertexCount;
	short[] faces;
	int faceCount;
	int[] planes;
	byte[] portals = new byte[64];
	int portalCount;
	short entityStart;
	short entityEnd;
}
