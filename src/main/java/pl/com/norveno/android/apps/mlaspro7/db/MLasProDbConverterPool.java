/*
 * Supplies this app's migration setup for the map databases: an ordered list of metadata
 * converters, a list of data converters and the paths of the SQL seed files. It extends the
 * library's DbConverterPool, whose code consumes these three methods. The app-specific converters
 * in this package each decide in matches, from the source version alone, whether they apply.
 */
package pl.com.norveno.android.apps.mlaspro7.db;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.FifteenToSixteenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.FiveToSixMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.FourToFiveMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.OneToThreeDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.OneToTwoMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SevenToEightMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SixToSevenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SixteenToSeventeenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SmthToTenDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.TenToElevenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.ThreeToFourMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.ThreeToSixDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.TwoToThreeMetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.db.MLasThreeToSixDataDbConverter;

public class MLasProDbConverterPool extends DbConverterPoolHelper.DbConverterPool {

    /**
     * These are SQL file paths, with the schema listed before the EPSG rows; every getDbSeedFiles
     * call returns this same array instance, so changing one of its elements changes what later
     * callers get.
     */
    private static final String[] DB_SEED_FILES = new String[] {
            "sql/database_schema.sql",
            "sql/nad_epsgs.sql"
    };

    @Override
    public List<MetaDbConverter> includedMetaDbConverters() {
        // Library and app converters are interleaved here: MLasProFiveToSeven follows SixToSeven
        // and MLasProTenToTwelve follows TenToEleven. If the list is applied in sequence,
        // reordering entries changes the order in which their statements reach the database.
        List<MetaDbConverter> converters = new ArrayList<>();
        converters.add(new OneToTwoMetaDbConverter());
        converters.add(new TwoToThreeMetaDbConverter());
        converters.add(new ThreeToFourMetaDbConverter());
        converters.add(new FourToFiveMetaDbConverter());
        converters.add(new FiveToSixMetaDbConverter());
        converters.add(new SixToSevenMetaDbConverter());
        converters.add(new MLasProFiveToSevenMetaDbConverter());
        converters.add(new SevenToEightMetaDbConverter());
        converters.add(new TenToElevenMetaDbConverter());
        converters.add(new MLasProTenToTwelveMetaDbConverter());
        converters.add(new MLasProTwelveToThirteenMetaDbConverter());
        converters.add(new MLasProThirteenToFourteenMetaDbConverter());
        converters.add(new MLasProFourteenToFifteenMetaDbConverter());
        // The constructor argument is passed as given; its meaning lies in the library class.
        converters.add(new FifteenToSixteenMetaDbConverter(false));
        converters.add(new SixteenToSeventeenMetaDbConverter());
        return converters;
    }

    @Override
    public List<DataDbConverter> includedDataDbConverters() {
        // Fresh instances are built on each call, so no converter state carries over between
        // calls.
        List<DataDbConverter> converters = new ArrayList<>();
        converters.add(new OneToThreeDataDbConverter());
        converters.add(new ThreeToSixDataDbConverter());
        converters.add(new MLasThreeToSixDataDbConverter());
        converters.add(new SmthToTenDataDbConverter());
        return converters;
    }

    @Override
    public String[] getDbSeedFiles() {
        return DB_SEED_FILES;
    }

}
