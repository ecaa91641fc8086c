/*
 * Tests BitmapTools' sampled decoding of a file or resource against a requested size, and checks
 * that Class_UID returns the same non-empty installation id on a second call.
 */
package fendania.btcontrollereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperClassesTest {

	@Test
	public void sampledDecodeHalvesOnlyWhileBothSidesStayAtLeastTheRequestedSize() throws Exception {
		File dir = TestSupport.mountStorage();
		File big = new File(dir, "big.png");
		TestSupport.writePng(big, 1700, 1000, 0xFF00FF00);
		// 1700x1000 is halved once to 850x500, because both sides still reach 800x480; a second
		// halving to 425x250 would fall below.
		Bitmap bm = BitmapTools.decodeSampledBitmap(big.getPath(), 800, 480);
		assertEquals(850, bm.getWidth());
		assertEquals(500, bm.getHeight());

		File small = new File(dir, "small.png");
		TestSupport.writePng(small, 400, 240, 0xFF0000FF);
		// An image already smaller than the request is decoded at full size.
		assertEquals(400, BitmapTools.decodeSampledBitmap(small.getPath(), 800, 480).getWidth());

		// A missing file gives null rather than an exception.
		assertNull(BitmapTools.decodeSampledBitmap(new File(dir, "missing.png").getPath(), 800, 480));
		// A resource bitmap decodes to a non-zero width.
		Bitmap fallback = BitmapTools.decodeSampledResourceBitmap(RuntimeEnvironment.getApplication().getResources(), R.drawable.errorcontroller, 800, 480);
		assertFalse(fallback.getWidth() == 0);
	}

	@Test
	public void installationIdIsMadeOnceAndKept() {
		Context app = RuntimeEnvironment.getApplication();
		String sFirst = Class_UID.id(app);
		assertFalse(sFirst.isEmpty());
		assertEquals(sFirst, Class_UID.id(app));
	}
}
