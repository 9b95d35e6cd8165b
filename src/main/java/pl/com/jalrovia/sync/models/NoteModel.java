/*
 * Holds one note record as a mutable bean: a no-argument constructor with getters and setters in
 * the shape Jackson's default bean binding expects, plus an all-fields constructor for code that
 * fills every value at once. Most accessors read or write one field directly. The exceptions are
 * getNoteText, which turns null into an empty string; the three @JsonIgnore *Text getters, which
 * render a Date as yyyy-MM-dd text; and the getRecommendation/setRecommendation pair, which
 * reaches the same field as getRecommendationNote/setRecommendationNote. equals, hashCode and
 * toString work over field values rather than identity, and noteID is left out of equals and
 * hashCode.
 */
package pl.com.jalrovia.sync.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteModel {
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * No constructor argument or accessor in this class writes forestRangeCd, so code here leaves
     * it null. It still takes part in equals, hashCode and toString, so whatever value it holds
     * affects comparisons and hashing.
     */
    private String forestRangeCd;
    /**
     * noteID is the one field left out of equals and hashCode. Two notes that differ only in
     * noteID compare equal and share a hash, so a HashSet keeps only one of them. toString still
     * prints it.
     */
    private int noteID;
    private String addressForest;
    private String noteText;
    private Date checkDate;
    private Date noteAddDate;
    private Date noteModDate;
    private String noteUserType;
    private int noteType;
    private String planPos;
    private String planTypeCd;
    private String measureCd;
    private String stockNr;
    private String origDocumentNr;
    private String subStockNr;
    /**
     * The six float fields are compared in equals with Float.compare rather than ==. Under that
     * rule NaN matches NaN, and 0.0f does not match -0.0f.
     */
    private float beginQty;
    private float stockQty;
    private float controlQty;
    private float controlLenght;
    private float controlWidth;
    private float controlHeight;
    private String activityCd;
    /**
     * bookingDate is kept as a String, unlike the Date fields, so equals and hashCode treat it as
     * plain text and no *Text formatter applies to it.
     */
    private String bookingDate;
    private String typSzac;
    private String rokSzac;
    private int nrRapt;
    private long nrZlc;
    private long nrZes;
    private String artNr;
    private Date noteSynchroDate;
    private Date noteSaveDate;
    private String noteUuid;
    private Date recommendationDate;
    private Date realizationDate;
    private String realizationStatus;
    private String recommendationNote;
    /**
     * noteOwner is a long, and noteOwnerName is a separate field. Setting one never updates the
     * other.
     */
    private long noteOwner;

    private String noteOwnerName;

    private String noteResponderName;


    /**
     * Leaves every reference field null and every number zero. Callers then fill the note through
     * setters, and getNoteText still returns "" until a text is set.
     */
    public NoteModel() {
    }

    /**
     * Positional arguments do not follow the field order. noteType comes before noteUserType, and
     * noteSaveDate comes before noteSynchroDate, so swapping same-typed arguments compiles but
     * stores values in the wrong fields. forestRangeCd is not a parameter.
     */
    public NoteModel(int noteID, String addressForest, String noteText, Date checkDate, Date noteAddDate, Date noteModDate, int noteType, String noteUserType,
                     String planPos, String planTypeCd, String measureCd, String stockNr, String origDocumentNr, String subStockNr, float beginQty, float stockQty, float controlQty,
                     float controlLenght, float controlWidth, float controlHeight, String activityCd, String bookingDate, String typSzac, String rokSzac, int nrRapt,
                     long nrZlc, long nrZes, String artNr, Date noteSaveDate, Date noteSynchroDate, String noteUuid, Date recommendationDate, Date realizationDate, String realizationStatus, String recommendationNote,
                     long noteOwner, String noteOwnerName, String noteResponderName) {
        this.noteID = noteID;
        this.addressForest = addressForest;
        this.noteText = noteText;
        this.checkDate = checkDate;
        this.noteAddDate = noteAddDate;
        this.noteModDate = noteModDate;
        this.noteUserType = noteUserType;
        this.noteType = noteType;
        this.planPos = planPos;
        this.planTypeCd = planTypeCd;
        this.measureCd = measureCd;
        this.stockNr = stockNr;
        this.origDocumentNr = origDocumentNr;
        this.subStockNr = subStockNr;
        this.beginQty = beginQty;
        this.stockQty = stockQty;
        this.controlQty = controlQty;
        this.controlLenght = controlLenght;
        this.controlWidth = controlWidth;
        this.controlHeight = controlHeight;
        this.activityCd = activityCd;
        this.bookingDate = bookingDate;
        this.typSzac = typSzac;
        this.rokSzac = rokSzac;
        this.nrRapt = nrRapt;
        this.nrZlc = nrZlc;
        this.nrZes = nrZes;
        this.artNr = artNr;
        this.noteSynchroDate = noteSynchroDate;
        this.noteSaveDate = noteSaveDate;
        this.noteUuid = noteUuid;
        this.recommendationDate = recommendationDate;
        this.realizationDate = realizationDate;
        this.realizationStatus = realizationStatus;
        this.recommendationNote = recommendationNote;
        this.noteOwner = noteOwner;
        this.noteOwnerName = noteOwnerName;
        this.noteResponderName = noteResponderName;
    }

    public int getNoteID() {
        return noteID;
    }

    public void setNoteID(int noteID) {
        this.noteID = noteID;
    }


    public String getArtNr() {
        return artNr;
    }

    public void setArtNr(String artNr) {
        this.artNr = artNr;
    }

    public String getRecommendationNote() {
        return recommendationNote;
    }

    /**
     * Writes the same field as setRecommendation, so a value set through either name is returned
     * by both getRecommendationNote and getRecommendation.
     */
    public void setRecommendationNote(String recommendation) {
        this.recommendationNote = recommendation;
    }

    public String getNoteOwnerName() {
        return noteOwnerName;
    }

    public void setNoteOwnerName(String noteOwnerName) {
        this.noteOwnerName = noteOwnerName;
    }

    public String getNoteResponderName() {
        return noteResponderName;
    }

    public void setNoteResponderName(String noteRepsondentName) {
        this.noteResponderName = noteRepsondentName;
    }

    public long getNoteOwner() {
        return noteOwner;
    }

    public void setNoteOwner(long noteOwner) {
        this.noteOwner = noteOwner;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    /**
     * Maps a null field to "" so callers can use the text without a null check. equals and
     * hashCode still read the raw field, where null and "" differ.
     */
    public String getNoteText() {

        return noteText != null ? noteText : "";
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public Date getCheckDate() {
        return checkDate;
    }

    @JsonIgnore
    public String getCheckDateText() {
        return this.checkDate != null ? new SimpleDateFormat("yyyy-MM-dd").format(this.checkDate) : "";
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public Date getNoteAddDate() {
        return noteAddDate;
    }

    public void setNoteAddDate(Date noteAddDate) {
        this.noteAddDate = noteAddDate;
    }

    public Date getNoteModDate() {
        return noteModDate;
    }

    public void setNoteModDate(Date noteModDate) {
        this.noteModDate = noteModDate;
    }

    public String getNoteUserType() {
        return noteUserType;
    }

    public void setNoteUserType(String noteUserType) {
        this.noteUserType = noteUserType;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public String getPlanPos() {
        return planPos;
    }

    public void setPlanPos(String planPos) {
        this.planPos = planPos;
    }

    public String getPlanTypeCd() {
        return planTypeCd;
    }

    public void setPlanTypeCd(String planTypeCd) {
        this.planTypeCd = planTypeCd;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getStockNr() {
        return stockNr;
    }

    public void setStockNr(String stockNr) {
        this.stockNr = stockNr;
    }

    public String getOrigDocumentNr() {
        return origDocumentNr;
    }

    public void setOrigDocumentNr(String origDocumentNr) {
        this.origDocumentNr = origDocumentNr;
    }

    public String getSubStockNr() {
        return subStockNr;
    }

    public void setSubStockNr(String subStockNr) {
        this.subStockNr = subStockNr;
    }

    public float getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(float beginQty) {
        this.beginQty = beginQty;
    }

    public float getStockQty() {
        return stockQty;
    }

    public void setStockQty(float stockQty) {
        this.stockQty = stockQty;
    }

    public float getControlQty() {
        return controlQty;
    }

    public void setControlQty(float controlQty) {
        this.controlQty = controlQty;
    }

    public float getControlLenght() {
        return controlLenght;
    }

    public void setControlLenght(float controlLenght) {
        this.controlLenght = controlLenght;
    }

    public float getControlWidth() {
        return controlWidth;
    }

    public void setControlWidth(float controlWidth) {
        this.controlWidth = controlWidth;
    }

    public float getControlHeight() {
        return controlHeight;
    }

    public void setControlHeight(float controlHeight) {
        this.controlHeight = controlHeight;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(String bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getTypSzac() {
        return typSzac;
    }

    public void setTypSzac(String typSzac) {
        this.typSzac = typSzac;
    }

    public String getRokSzac() {
        return rokSzac;
    }

    public void setRokSzac(String rokSzac) {
        this.rokSzac = rokSzac;
    }

    public int getNrRapt() {
        return nrRapt;
    }

    public void setNrRapt(int nrRapt) {
        this.nrRapt = nrRapt;
    }

    public long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(long nrZlc) {
        this.nrZlc = nrZlc;
    }

    public long getNrZes() {
        return nrZes;
    }

    public void setNrZes(long nrZes) {
        this.nrZes = nrZes;
    }


    public Date getNoteSynchroDate() {
        return noteSynchroDate;
    }

    public void setNoteSynchroDate(Date noteSynchroDate) {
        this.noteSynchroDate = noteSynchroDate;
    }

    public Date getNoteSaveDate() {
        return noteSaveDate;
    }

    public void setNoteSaveDate(Date noteSaveDate) {
        this.noteSaveDate = noteSaveDate;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }


    public Date getRecommendationDate() {
        return recommendationDate;
    }
    /**
     * Same scheme as getCheckDateText: hidden from JSON, a fresh formatter per call, default time
     * zone, and "" when recommendationDate is null.
     */
    @JsonIgnore
    public String getRecommendationDateText() {
        return this.recommendationDate != null ? new SimpleDateFormat("yyyy-MM-dd").format(this.recommendationDate) : "";
    }

    public void setRecommendationDate(Date recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public Date getRealizationDate() {
        return realizationDate;
    }

    /**
     * Same scheme as the other *Text getters, applied to realizationDate.
     */
    @JsonIgnore
    public String getRealizationDateText() {
        return this.realizationDate != null? new SimpleDateFormat("yyyy-MM-dd").format(this.realizationDate) : "";
    }

    public void setRealizationDate(Date realizationDate) {
        this.realizationDate = realizationDate;
    }

    /**
     * A second bean property over recommendationNote. Jackson sees it under the name
     * "recommendation" as well as "recommendationNote", so output can carry the value twice. On
     * input, whichever of the two is applied later wins.
     */
    public String getRecommendation() {
        return recommendationNote;
    }

    public void setRecommendation(String recommendation) {
        this.recommendationNote = recommendation;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a plain NoteModel, even
     * when every field matches. This keeps equals symmetric across the two types.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NoteModel model = (NoteModel) o;

        // Primitive fields are checked first, with ==. They are cheap and reject most mismatches
        // before any reference comparison runs.
        if (noteType != model.noteType) return false;
        // Float.compare compares floats by bit pattern after collapsing NaNs, so a NaN quantity
        // still equals a NaN quantity. With plain != such a note would never equal even itself.
        if (Float.compare(model.beginQty, beginQty) != 0) return false;
        if (Float.compare(model.stockQty, stockQty) != 0) return false;
        if (Float.compare(model.controlQty, controlQty) != 0) return false;
        if (Float.compare(model.controlLenght, controlLenght) != 0) return false;
        if (Float.compare(model.controlWidth, controlWidth) != 0) return false;
        if (Float.compare(model.controlHeight, controlHeight) != 0) return false;
        if (nrRapt != model.nrRapt) return false;
        if (nrZlc != model.nrZlc) return false;
        if (nrZes != model.nrZes) return false;
        if (noteOwner != model.noteOwner) return false;
        // addressForest, noteAddDate, noteUserType and noteUuid are compared null-safely, like
        // the other reference fields, so a null in any of them counts as a plain value.
        if (addressForest != null ? !addressForest.equals(model.addressForest) : model.addressForest != null) return false;
        // Compares the raw field, not getNoteText. A note with null text and one with "" are
        // unequal even though both getters return "".
        if (noteText != null ? !noteText.equals(model.noteText) : model.noteText != null) return false;
        // Date.equals compares the millisecond instant, so two dates on the same day but at
        // different times are unequal here. This holds even though getCheckDateText prints them
        // alike.
        if (checkDate != null ? !checkDate.equals(model.checkDate) : model.checkDate != null) return false;
        if (noteAddDate != null ? !noteAddDate.equals(model.noteAddDate) : model.noteAddDate != null) return false;
        if (noteModDate != null ? !noteModDate.equals(model.noteModDate) : model.noteModDate != null) return false;
        if (noteUserType != null ? !noteUserType.equals(model.noteUserType) : model.noteUserType != null) return false;
        if (planPos != null ? !planPos.equals(model.planPos) : model.planPos != null) return false;
        if (planTypeCd != null ? !planTypeCd.equals(model.planTypeCd) : model.planTypeCd != null) return false;
        if (measureCd != null ? !measureCd.equals(model.measureCd) : model.measureCd != null) return false;
        if (stockNr != null ? !stockNr.equals(model.stockNr) : model.stockNr != null) return false;
        if (origDocumentNr != null ? !origDocumentNr.equals(model.origDocumentNr) : model.origDocumentNr != null)
            return false;
        if (subStockNr != null ? !subStockNr.equals(model.subStockNr) : model.subStockNr != null) return false;
        if (activityCd != null ? !activityCd.equals(model.activityCd) : model.activityCd != null) return false;
        if (bookingDate != null ? !bookingDate.equals(model.bookingDate) : model.bookingDate != null) return false;
        if (typSzac != null ? !typSzac.equals(model.typSzac) : model.typSzac != null) return false;
        if (rokSzac != null ? !rokSzac.equals(model.rokSzac) : model.rokSzac != null) return false;
        if (artNr != null ? !artNr.equals(model.artNr) : model.artNr != null) return false;
        if (noteSaveDate != null ? !noteSaveDate.equals(model.noteSaveDate) : model.noteSaveDate != null)
            return false;
        if (noteSynchroDate != null ? !noteSynchroDate.equals(model.noteSynchroDate) : model.noteSynchroDate != null)
            return false;
        if (forestRangeCd != null ? !forestRangeCd.equals(model.forestRangeCd) : model.forestRangeCd != null)
            return false;
        if (noteUuid != null ? !noteUuid.equals(model.noteUuid) : model.noteUuid != null) return false;
        if (recommendationDate != null ? !recommendationDate.equals(model.recommendationDate) : model.recommendationDate != null)
            return false;
        if (realizationDate != null ? !realizationDate.equals(model.realizationDate) : model.realizationDate != null)
            return false;
        if (realizationStatus != null ? !realizationStatus.equals(model.realizationStatus) : model.realizationStatus != null)
            return false;
        if (recommendationNote != null ? !recommendationNote.equals(model.recommendationNote) : model.recommendationNote != null)
            return false;
        if (noteOwnerName != null ? !noteOwnerName.equals(model.noteOwnerName) : model.noteOwnerName != null)
            return false;
        // The last field decides the result directly, with the same null-safe rule as the checks
        // above: two nulls match, and a null never matches a non-null value.
        return noteResponderName != null ? noteResponderName.equals(model.noteResponderName) : model.noteResponderName == null;
    }

    /**
     * Builds the hash by multiplying the running value by 31 and adding each field's hash, so
     * field order changes the result. It covers exactly the fields equals compares; a field added
     * to one must be added to the other, or equal notes could land in different hash buckets.
     */
    @Override
    public int hashCode() {
        int result = addressForest != null ? addressForest.hashCode() : 0;
        result = 31 * result + (noteText != null ? noteText.hashCode() : 0);
        result = 31 * result + (checkDate != null ? checkDate.hashCode() : 0);
        result = 31 * result + (noteAddDate != null ? noteAddDate.hashCode() : 0);
        result = 31 * result + (noteModDate != null ? noteModDate.hashCode() : 0);
        result = 31 * result + (noteUserType != null ? noteUserType.hashCode() : 0);
        // An int field is added as is. For example, noteType 3 adds 3 after the multiplication by
        // 31.
        result = 31 * result + noteType;
        result = 31 * result + (planPos != null ? planPos.hashCode() : 0);
        result = 31 * result + (planTypeCd != null ? planTypeCd.hashCode() : 0);
        result = 31 * result + (measureCd != null ? measureCd.hashCode() : 0);
        result = 31 * result + (stockNr != null ? stockNr.hashCode() : 0);
        result = 31 * result + (origDocumentNr != null ? origDocumentNr.hashCode() : 0);
        result = 31 * result + (subStockNr != null ? subStockNr.hashCode() : 0);
        // Uses 0 for a zero float and the raw IEEE bits otherwise. Because -0.0f != +0.0f is
        // false, -0.0f also hashes to 0. That is allowed, since equals already treats it as
        // different from 0.0f. NaN goes through floatToIntBits, which maps every NaN to one value,
        // so this matches equals treating NaNs as equal.
        result = 31 * result + (beginQty != +0.0f ? Float.floatToIntBits(beginQty) : 0);
        result = 31 * result + (stockQty != +0.0f ? Float.floatToIntBits(stockQty) : 0);
        result = 31 * result + (controlQty != +0.0f ? Float.floatToIntBits(controlQty) : 0);
        result = 31 * result + (controlLenght != +0.0f ? Float.floatToIntBits(controlLenght) : 0);
        result = 31 * result + (controlWidth != +0.0f ? Float.floatToIntBits(controlWidth) : 0);
        result = 31 * result + (controlHeight != +0.0f ? Float.floatToIntBits(controlHeight) : 0);
        result = 31 * result + (activityCd != null ? activityCd.hashCode() : 0);
        result = 31 * result + (bookingDate != null ? bookingDate.hashCode() : 0);
        result = 31 * result + (typSzac != null ? typSzac.hashCode() : 0);
        result = 31 * result + (rokSzac != null ? rokSzac.hashCode() : 0);
        result = 31 * result + nrRapt;
        // Folds a long into an int by XOR-ing its high 32 bits into its low 32, the same result as
        // Long.hashCode. For example, nrZlc = 4294967297 (2^32 + 1) gives 1 ^ 4294967297 =
        // 4294967296, which truncates to 0. Plain truncation would give 1, so folding keeps the
        // high bits in play.
        result = 31 * result + (int) (nrZlc ^ (nrZlc >>> 32));
        result = 31 * result + (int) (nrZes ^ (nrZes >>> 32));
        result = 31 * result + (artNr != null ? artNr.hashCode() : 0);
        result = 31 * result + (noteSaveDate != null ? noteSaveDate.hashCode() : 0);
        result = 31 * result + (noteSynchroDate != null ? noteSynchroDate.hashCode() : 0);
        result = 31 * result + (forestRangeCd != null ? forestRangeCd.hashCode() : 0);
        result = 31 * result + (noteUuid != null ? noteUuid.hashCode() : 0);
        result = 31 * result + (recommendationDate != null ? recommendationDate.hashCode() : 0);
        result = 31 * result + (realizationDate != null ? realizationDate.hashCode() : 0);
        result = 31 * result + (realizationStatus != null ? realizationStatus.hashCode() : 0);
        result = 31 * result + (recommendationNote != null ? recommendationNote.hashCode() : 0);
        result = 31 * result + (int) (noteOwner ^ (noteOwner >>> 32));
        result = 31 * result + (noteOwnerName != null ? noteOwnerName.hashCode() : 0);
        result = 31 * result + (noteResponderName != null ? noteResponderName.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Lists every field, including noteID and forestRangeCd, which equals treats differently.
        // String values are wrapped in single quotes, so a null string prints as 'null'. Dates
        // print through Date.toString in the default time zone, not in the yyyy-MM-dd form of the
        // *Text getters.
        return "NoteModel{" +
                "noteID=" + noteID +
                ", addressForest='" + addressForest + '\'' +
                ", noteText='" + noteText + '\'' +
                ", checkDate=" + checkDate +
                ", noteAddDate=" + noteAddDate +
                ", noteModDate=" + noteModDate +
                ", noteUserType='" + noteUserType + '\'' +
                ", noteType=" + noteType +
                ", planPos='" + planPos + '\'' +
                ", planTypeCd='" + planTypeCd + '\'' +
                ", measureCd='" + measureCd + '\'' +
                ", stockNr='" + stockNr + '\'' +
                ", origDocumentNr='" + origDocumentNr + '\'' +
                ", subStockNr='" + subStockNr + '\'' +
                ", beginQty=" + beginQty +
                ", stockQty=" + stockQty +
                ", controlQty=" + controlQty +
                ", controlLenght=" + controlLenght +
                ", controlWidth=" + controlWidth +
                ", controlHeight=" + controlHeight +
                ", activityCd='" + activityCd + '\'' +
                ", bookingDate='" + bookingDate + '\'' +
                ", typSzac='" + typSzac + '\'' +
                ", rokSzac='" + rokSzac + '\'' +
                ", nrRapt=" + nrRapt +
                ", nrZlc=" + nrZlc +
                ", nrZes=" + nrZes +
                ", artNr='" + artNr + '\'' +
                ", noteSaveDate=" + noteSaveDate +
                ", noteSynchroDate=" + noteSynchroDate +
                ", forestRangeCd='" + forestRangeCd + '\'' +
                ", noteUuid='" + noteUuid + '\'' +
                ", recommendationDate=" + recommendationDate +
                ", realizationDate=" + realizationDate +
                ", realizationStatus='" + realizationStatus + '\'' +
                ", recommendationNote='" + recommendationNote + '\'' +
                ", noteOwner=" + noteOwner +
                ", noteOwnerName='" + noteOwnerName + '\'' +
                ", noteResponderName='" + noteResponderName + '\'' +
                '}';
    }
}
