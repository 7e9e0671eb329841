import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The polygon clipper that the room and model passes of the renderer draw through (camera space,
 * 16.16).
 */
public class PortalTest {
	private static final int UNIT = 1 << 16;

	private static Vertex[] buffer() {
		Vertex[] v = new Vertex[10];
		for (int i = 0; i < v.length; ++i) {
			v[i] = new Vertex();
		}
		return v;
	}

	private static void set(Vertex v, int x, int y, int z, int u) {
		v.x = x * UNIT;
		v.y = y * UNIT;
		v.z = z * UNIT;
		v.texU = u;
	}

	@Test
	public void keepsInsideCutsAtTheNearDepthAndDropsOutside() {
		int[][] front = {{0, 0, 1}};
		Vertex[] src = buffer();
		Vertex[] dst = buffer();
		set(src[0], 0, 0, 100, 0);
		set(src[1], 10, 0, 100, 0);
		set(src[2], 0, 10, 100, 0);
		assertEquals(3, Portal.clipPolygon(dst, src, front));

		// one corner behind the near depth: two crossings replace it, no nearer than NEAR
		set(src[0], 0, 0, -92, 0);
		set(src[1], 100, 0, 108, 100);
		set(src[2], 0, 100, 108, 100);
		assertEquals(4, Portal.clipPolygon(dst, src, front));
		assertTrue(dst[0].z >= Portal.NEAR && dst[0].z < Portal.NEAR + UNIT);
		assertEquals(50, dst[0].x >> 16, 1);
		assertEquals(50, dst[0].texU, 1);

		// in front of the eye but nearer than NEAR: nothing is left
		set(src[0], 0, 0, 7, 0);
		set(src[1], 1, 0, 7, 0);
		set(src[2], 0, 1, 7, 0);
		assertEquals(0, Portal.clipPolygon(dst, src, front));
	}

	@Test
	public void resultEndsInDestinationAfterEvenPasses() {
		int[][] planes = {{0, 0, 1}, {1, 0, 0}};
		Vertex[] src = buffer();
		Vertex[] dst = buffer();
		set(src[0], 1, 0, 100, 0);
		set(src[1], 5, 0, 100, 0);
		set(src[2], 1, 5, 100, 0);
		assertEquals(3, Portal.clipPolygon(dst, src, planes));
		assertEquals(5 * UNIT, dst[1].x);
	}
}
