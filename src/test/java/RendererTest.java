import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The view transform and the hit tests that the renderer and the shots rest on.
 */
public class RendererTest {
	private static Vertex point(int x, int y, int z) {
		Vertex v = new Vertex();
		v.worldX = x << 16;
		v.worldY = y << 16;
		v.worldZ = z << 16;
		v.x = x;
		v.y = y;
		v.z = z;
		return v;
	}

	@Test
	public void pointAheadLandsMidScreenAndTurningMovesIt() {
		Battle.cameraPosition = new int[3];
		Battle.pitch = 270;
		Battle.camAngleX = 90;
		int[] forward = new int[3];
		Renderer.toVector(forward, 270, 90);
		// a point 100 units along the view direction
		Vertex v = point(forward[0] * 100 >> 16, forward[1] * 100 >> 16, 0);
		Renderer.transform(v);
		Renderer.project(v);
		assertEquals(120, v.screenX);
		assertEquals(126, v.screenY);
		assertTrue(v.z > 0);

		// turning right moves the point left on the screen
		Battle.camAngleX = 100;
		Renderer.transform(v);
		Renderer.project(v);
		assertTrue(v.screenX < 120);
	}

	@Test
	public void sphereIsHitOnlyByASegmentThatPassesIt() {
		Vertex centre = point(50, 0, 0);
		centre.range = 1000;
		assertTrue(Renderer.intersectSphere(centre, 10, point(0, 0, 0), point(100, 0, 0)));
		centre = point(50, 0, 0);
		centre.range = 1000;
		assertFalse(Renderer.intersectSphere(centre, 10, point(0, 40, 0), point(100, 40, 0)));
		assertFalse(Renderer.intersectSphere(centre, 10, point(0, 0, 0), point(30, 0, 0)));
	}

	@Test
	public void spreadStaysInsideTheCircle() {
		for (int i = 0; i < 50; ++i) {
			int a = Renderer.spreadAngle(355, 10);
			assertTrue(a >= 0 && a < 360);
		}
	}
}
