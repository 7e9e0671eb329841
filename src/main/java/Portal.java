/**
 * An opening between two sectors: its four corners, the sectors on either side and the axis of
 * its plane (1 = x, 2 = y, 3 = z).
 */
public final class Portal {
	Vertex[] corners = new Vertex[4];
	short sectorA;
	short sectorB;
	byte axis;
	boolean visited;

	Portal() {
		for (int i = 0; i < 4; ++i) {
			corners[i] = new Vertex();
		}
	}
}
