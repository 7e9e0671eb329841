/**
 * An object mesh shared by the entities of one type: its extents, its cull bounds, its vertices
 * and its faces.
 */
public final class Mesh {
	int rotX;
	int rotY;
	int rotZ;
	int posX;
	int posY;
	int posZ;
	int boundX;
	int boundY;
	int vertexCount;
	short[] vertices;
	short[] faces;
}
