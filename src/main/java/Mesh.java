/**
 * An object mesh shared by the entities of one type: its extents, its cull bounds, its vertices
 * and its faces.
 */
public final class Mesh {
	int maxX;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
	int boundX;
	int boundY;
	int vertexCount;
	short[] vertices;
	short[] faces;
}
