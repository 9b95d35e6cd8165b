package pl.com.norveno.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The offline-map screen's tile progress ("map:offlineMapProgressTile"): the tiles done so far at
 * the running scale and the tile count of one layer at that scale, both as longs.
 */
final class OfflineMapTileProgress {

	/** A latch's full count, taken by its first worker, which is made before any of them runs. */
	private static final Map<CountDownLatch, Long> TOTALS = new WeakHashMap<CountDownLatch, Long>();

	private OfflineMapTileProgress() {
	}

	static long totalOf(CountDownLatch latch) {
		synchronized (TOTALS) {
			Long total = TOTALS.get(latch);
			if (total == null) {
				total = latch.getCount();
				TOTALS.put(latch, total);
			}
			return total;
		}
	}

	static void publish(Context context, long currentTile, long totalTiles) {
		Intent intent = new Intent("map:offlineMapProgressTile");
		intent.putExtra("currentTile", currentTile);
		intent.putExtra("totalTiles", totalTiles);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
