/*
 * Prepares the two shared singletons the map data tests need: the app properties instance and the
 * pool of meta and data database converters. Tests call initProperties before anything reads
 * AppProperties.getInstance, then initProConverters before a project database is opened, as
 * ProjectDatabasesTest.setUp does.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.db.MLasProFiveToSevenMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProFourteenToFifteenMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProTenToTwelveMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProThirteenToFourteenMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProTwelveToThirteenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.*;
import pl.com.norveno.android.libs.properties.AppProperties;

/** Set-up shared by the map data tests: app properties and the Pro converter chain. */
final class MapDataTestSupport {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MapDataTestSupport() {
    }

    static void initProperties(Context context) {
        // initInstance must come first, because the next line reads the instance it creates.
        AppProperties.initInstance(context, "mapdata_test");
        AppProperties.getInstance().initProperties(context);
    }

    /** The Pro application's pool, as MLasProDbConverterPool lists it, in the same order. */
    static void initProConverters() {
        // Installs the pool for every database opened later in the test. Each list method builds a
        // new ArrayList per call, so a caller that edits a returned list leaves the next call
        // unaffected.
        DbConverterPoolHelper.initInstance(new DbConverterPoolHelper.DbConverterPool() {
            @Override
            public List<MetaDbConverter> includedMetaDbConverters() {
                // The order is kept as the Pro pool lists it, so a meta database is converted here
                // along the same chain as in the app.
                return new ArrayList<>(Arrays.asList(new OneToTwoMetaDbConverter(), new TwoToThreeMetaDbConverter(),
                        new ThreeToFourMetaDbConverter(), new FourToFiveMetaDbConverter(),
                        new FiveToSixMetaDbConverter(), new SixToSevenMetaDbConverter(),
                        new MLasProFiveToSevenMetaDbConverter(), new SevenToEightMetaDbConverter(),
                        new TenToElevenMetaDbConverter(), new MLasProTenToTwelveMetaDbConverter(),
                        new MLasProTwelveToThirteenMetaDbConverter(), new MLasProThirteenToFourteenMetaDbConverter(),
                        new MLasProFourteenToFifteenMetaDbConverter(), new FifteenToSixteenMetaDbConverter(false),
                        new SixteenToSeventeenMetaDbConverter()));
            }

            @Override
            public List<DataDbConverter> includedDataDbConverters() {
                return new ArrayList<>(Arrays.asList(new OneToThreeDataDbConverter(), new ThreeToSixDataDbConverter(),
                        new SmthToTenDataDbConverter()));
            }

            @Override
            public String[] getDbSeedFiles() {
                // Asset paths of the SQL scripts the pool offers for seeding.
                return new String[]{"sql/database_schema.sql", "sql/nad_epsgs.sql"};
            }
        });
    }
}
