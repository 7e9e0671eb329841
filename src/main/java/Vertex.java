/**
 * A point: its world coordinates, its camera-space coordinates, its projected pixel and its
 * texture coordinates, with the perspective terms the rasterizer sets up.
 */
public final class Vertex {
	int worldX;
	int worldY;
	int worldZ;
	int x;
	int y;
	int z;
	short screenX;
	short screenY;
	int texU;
	int texV;
	int recip;
	int uOverZ;
	int vOverZ;
	int range;
}
