/*
 * Holds the general attributes of one survey object (guid, creation and modification dates, user,
 * survey type, hash) as public final fields set once in the constructor; the Date objects
 * themselves remain mutable.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.Date;

/**
 * Atrybuty ogólne jednego obiektu pomiarowego.
 */
public class SurveyMetaAttributes {
    public final String uuid;
    public final Date addDate;
    public final Date modDate;
    public final String user;
    public final String surveyType;
    public final String hash;

    public SurveyMetaAttributes(String uuid, Date addDate, Date modDate, String user, String surveyType, String hash) {
        this.uuid = uuid;
        this.addDate = addDate;
        this.modDate = modDate;
        this.user = user;
        this.surveyType = surveyType;
        this.hash = hash;
    }
}
