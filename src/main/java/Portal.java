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

	/**
	 * The nearest depth drawn, 8 units in 16.16: the rasterizers turn 1/z back into z through
	 * Battle.reciprocals18, whose 33600 entries of 262144 / z reach down to 8 units. A clipped
	 * face's 1/z is at most 262144 / 8 = 32768; a walking unit keeps 16 from walls (Language.step).
	 */
	static final int NEAR = 8 << 16;
	/**
	 * How far inside each plane a kept point must lie. A crossing's coordinates are rounded down,
	 * which moves it by less than the sum of the plane's parts (under 400 for the screen's sides)
	 * and the crossings of the later planes on its edges again; so every point stays on the inner
	 * side of every plane, as the rasterizers, which do not clip, need.
	 */
	static final int MARGIN = 4096;

	/**
	 * Clips the triangle src[0..2] (camera space, with texture coordinates) against each plane in
	 * turn; a point is kept where x * p[0] + y * p[1] + z * p[2] >= MARGIN (z less NEAR for the depth plane). Passes alternate between the
	 * two buffers and the result is left in dst. Returns its vertex count, 0 when nothing is left.
	 */
	static int clipPolygon(Vertex[] dst, Vertex[] src, int[][] planes) {
		int count = 3;
		Vertex[] in = src;
		Vertex[] out = dst;
		for (int p = 0; p < planes.length && count > 0; ++p) {
			int[] plane = planes[p];
			// The depth plane (no x or y part) keeps points NEAR in front of the eye.
			int near = plane[0] == 0 && plane[1] == 0 ? NEAR : 0;
			int outCount = 0;
			for (int i = 0; i < count; ++i) {
				Vertex from = in[i];
				Vertex to = in[i + 1 < count ? i + 1 : 0];
				long dotFrom = (long) from.x * plane[0] + (long) from.y * plane[1] + (long) (from.z - near) * plane[2] - MARGIN;
				long dotTo = (long) to.x * plane[0] + (long) to.y * plane[1] + (long) (to.z - near) * plane[2] - MARGIN;
				if (dotFrom >= 0) {
					copy(out[outCount++], from);
				}
				if (dotFrom >= 0 != dotTo >= 0) {
					// the crossing lies at t = dotIn / (dotIn - dot of the outer end) from the inner end, in 16.16;
					// one step less keeps it at MARGIN or more inside the plane before rounding
					Vertex a = dotFrom >= 0 ? from : to;
					Vertex b = dotFrom >= 0 ? to : from;
					long dotIn = dotFrom >= 0 ? dotFrom : dotTo;
					long t = Math.max(0, (dotIn << 16) / (dotIn - (dotFrom >= 0 ? dotTo : dotFrom)) - 1);
					Vertex v = out[outCount++];
					v.x = a.x + (int) ((b.x - a.x) * t >> 16);
					v.y = a.y + (int) ((b.y - a.y) * t >> 16);
					v.z = a.z + (int) ((b.z - a.z) * t >> 16);
					v.texU = a.texU + (int) ((b.texU - a.texU) * t >> 16);
					v.texV = a.texV + (int) ((b.texV - a.texV) * t >> 16);
				}
			}
			count = outCount;
			Vertex[] swap = in;
			in = out;
			out = swap;
		}
		if (in != dst) {
			for (int i = 0; i < count; ++i) {
				copy(dst[i], in[i]);
			}
		}
		return count;
	}

	private static void copy(Vertex to, Vertex from) {
		to.x = from.x;
		to.y = from.y;
		to.z = from.z;
		to.texU = from.texU;
		to.texV = from.texV;
	}
}
