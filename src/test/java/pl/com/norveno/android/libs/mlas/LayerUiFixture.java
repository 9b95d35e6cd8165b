/*
 * Test helpers that set up the application singletons a layer screen needs without a full app
 * start. openProject initializes the properties, a converter pool with no converters and two seed
 * scripts, switches to project "main" in CRS 2180, creates the meta database from assets, stores
 * one map and marks it selected; the returned helper belongs to the caller, who closes it.
 * startMapComponent puts view settings in CRS 2180 into the map component by writing its private
 * field. idleUntil runs the main looper until a Condition holds or 10 s pass.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

import static org.robolectric.Shadows.shadowOf;

/**
 * A project "main" in PL-1992 whose meta database has one map "Mapa", selected.
 */
public final class LayerUiFixture {

	/**
	 * No instances: only static helpers.
	 */
	private LayerUiFixture() {
	}

	public static MetaDatabaseHelper openProject(Context context) throws Exception {
		// initInstance comes first because every AppProperties call below goes through
		// getInstance.
		AppProperties.initInstance(context, "layerui_test");
		AppProperties.getInstance().initProperties(context);
		// The pool lists no meta or data converters, so none are applied; only the two seed
		// scripts are given, in this order.
		DbConverterPoolHelper.initInstance(new DbConverterPoolHelper.DbConverterPool() {
			@Override
			public List<MetaDbConverter> includedMetaDbConverters() {
				return new ArrayList<MetaDbConverter>();
			}

			@Override
			public List<DataDbConverter> includedDataDbConverters() {
				return new ArrayList<DataDbConverter>();
			}

			@Override
			public String[] getDbSeedFiles() {
				return new String[] { "sql/database_schema.sql", "sql/nad_epsgs.sql" };
			}
		});
		// The project is switched to "main" with CRS 2180 before the database singletons are
		// initialized and the meta database is created.
		AppProperties.getInstance().changeProject(context, "main", 2180);
		AMLDatabase.initInstance(context);
		AppFeatures.initInstance(context);
		MetaDatabaseHelper.createFromAssets(context);
		MetaDatabaseHelper helper = new MetaDatabaseHelper(context);
		Map map = new Map();
		map.setName("Mapa");
		map.setCrs(2180);
		map.setOrderKey(100);
		// create gives the map row its id, so setSelectedMapId is called only after it. The
		// selected CRS is set to the same 2180 as the map.
		helper.getDaoFor(Map.class).create(map);
		AppProperties.getInstance().setSelectedMapId(map.getId());
		AppProperties.getInstance().setSelectedMapCrs(2180);
		return helper;
	}

	/**
	 * What the application and the main screen's map view set up: the map component with view
	 * settings in PL-1992.
	 */
	public static MapViewSettings startMapComponent(Context context) throws Exception {
		DeviceMemoryClass.initInstance(context);
		// The bitmap pool and map component are created only when absent, so repeated calls in one
		// run reuse the existing instances.
		if (TemporaryBitmapPool.getInstance() == null)
			TemporaryBitmapPool.initInstance();
		if (MapComponent.getInstance() == null)
			MapComponent.initInstance(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The inner settings come from the display's xdpi and metrics with 256 by 256 tiles; the
		// outer ones add the reference system for CRS 2180.
		MapViewSettings settings = new MapViewSettings(new MapViewSettings(metrics.xdpi, metrics, 256, 256),
				MapViewSettings.getMapReferenceSystem(2180));
		// The private field mapViewSettings is written through reflection. Renaming it makes this
		// throw NoSuchFieldException at run time.
		Field field = MapComponent.class.getDeclaredField("mapViewSettings");
		field.setAccessible(true);
		field.set(MapComponent.getInstance(), settings);
		return settings;
	}

	/**
	 * Runs the main looper until the condition holds or 10 s pass.
	 */
	public static void idleUntil(Condition condition) throws Exception {
		// The deadline is 10000 ms of wall-clock time. Each round idles the looper and sleeps 10
		// ms, so work on other threads can post back. On timeout nothing is thrown, and the
		// caller's own assertions fail instead.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs whatever was posted in the same pass in which the condition became
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * holds may throw; idleUntil passes the exception on to the test.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}
}
