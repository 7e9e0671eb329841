import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The polygon clipper that the room and model passes of the renderer draw through.
 */
public class PortalTest {
	private static Vertex[] buffer() {
		Vertex[] v = new Vertex[10];
		for (int i = 0; i < v.length; ++i) {
			v[i] = new Vertex();
		}
		return v;
	}

	private static void set(Vertex v, int x, int y, int z, int u) {
		v.x = x;
		v.y = y;
		v.z = z;
		v.texU = u;
	}

	@Test
	public void keepsInsideCutsAcrossAndDropsOutside() {
		int[][] front = {{0, 0, 1}};
		Vertex[] src = buffer();
		Vertex[] dst = buffer();
		set(src[0], 0, 0, 10, 0);
		set(src[1], 10, 0, 10, 0);
		set(src[2], 0, 10, 10, 0);
		assertEquals(3, Portal.clipPolygon(dst, src, front));

		// one corner behind the plane z >= 0: two crossings replace it
		set(src[0], 0, 0, -10, 0);
		set(src[1], 10, 0, 10, 100);
		set(src[2], 0, 10, 10, 100);
		assertEquals(4, Portal.clipPolygon(dst, src, front));
		assertEquals(0, dst[0].z);
		assertEquals(5, dst[0].x);
		assertEquals(50, dst[0].texU);

		set(src[0], 0, 0, -1, 0);
		set(src[1], 1, 0, -1, 0);
		set(src[2], 0, 1, -1, 0);
		assertEquals(0, Portal.clipPolygon(dst, src, front));
	}

	@Test
	public void resultEndsInDestinationAfterEvenPasses() {
		int[][] planes = {{0, 0, 1}, {1, 0, 0}};
		Vertex[] src = buffer();
		Vertex[] dst = buffer();
		set(src[0], 1, 0, 1, 0);
		set(src[1], 5, 0, 1, 0);
		set(src[2], 1, 5, 1, 0);
		assertEquals(3, Portal.clipPolygon(dst, src, planes));
		assertEquals(5, dst[1].x);
	}
}
