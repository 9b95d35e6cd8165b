/*
 * Tests OfflineMapTilePreview.findTile against a folder of files named by scale index.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * The offline-map preview shows the sample tile of the nearest scale index not above the picked
 * end scale.
 */
public class OfflineMapTilePreviewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nearestLowerScaleIndexIsShown() throws Exception {
		File dir = tmp.newFolder("2180");
		// notes.txt and x.png have no numeric .png name, so findTile has to skip them.
		for (String name : new String[]{"8.png", "12.png", "16.png", "notes.txt", "x.png"})
			new File(dir, name).createNewFile();
		// 15 gives 12, the highest index not above it; 16 matches exactly; 30 gives the top index,
		// 16.
		assertEquals("12.png", OfflineMapTilePreview.findTile(dir, 15).getName());
		assertEquals("16.png", OfflineMapTilePreview.findTile(dir, 16).getName());
		assertEquals("16.png", OfflineMapTilePreview.findTile(dir, 30).getName());
		// Below the lowest index, or with no folder at all, the result is null.
		assertNull(OfflineMapTilePreview.findTile(dir, 7));
		assertNull(OfflineMapTilePreview.findTile(new File(tmp.getRoot(), "3857"), 15));
	}
}
