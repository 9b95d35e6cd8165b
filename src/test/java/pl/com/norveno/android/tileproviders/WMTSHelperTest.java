/*
 * Tests WMTSHelper.pick, which takes a semicolon-separated list of resolution=path entries, a bare
 * path allowed, and gives the path for a map resolution.
 */
package pl.com.norveno.android.tileproviders;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A scale-dependent WMTS layer asks the service set up for the map's resolution.
 */
public class WMTSHelperTest {

	@Test
	public void entryWithTheSmallestCoveringResolutionWins() {
		// 600 is within 1000 but above 50, so it gets small. 50 equals its bound and takes medium.
		// 0.5 is under every bound, so it gets the finest, big.
		String services = "1000=/ortho/small;50=/ortho/medium;5=/ortho/big";
		assertEquals("/ortho/small", WMTSHelper.pick(services, 600));
		assertEquals("/ortho/medium", WMTSHelper.pick(services, 50));
		assertEquals("/ortho/big", WMTSHelper.pick(services, 0.5));
	}

	@Test
	public void plainEntryServesResolutionsNoEntryCovers() {
		assertEquals("/any", WMTSHelper.pick("/any", 3));
		assertEquals("/all", WMTSHelper.pick("10=/fine;/all", 200));
		assertEquals("", WMTSHelper.pick(null, 3));
	}
}
