/**
 * A unit model: its per-frame vertices, its faces (16 shorts each), its per-frame face normals and
 * their counts.
 */
public final class ScriptData {
	short[][] frames;
	short[] faces;
	byte[][] frameNormals;
	int vertexCount;
	int faceCount;
}
