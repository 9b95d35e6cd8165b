/*
 * Carries one note across the sync boundary as a plain Jackson bean. Each property is a private
 * field behind a getter and setter pair. NoteWithKey and NoteWithKeys nest it, so the service's
 * ObjectMapper writes and reads it by those accessor names. Nothing here is validated or derived:
 * whatever text or numbers go in come back out unchanged. The owner, the note type and the two
 * Date fields have non-text types, so they cannot hold Base64 text and travel as they are.
 */
package pl.com.jalrovia.sync.models;

import java.util.Date;

/**
 * A note as sent to the sync server: routing fields in plain text, every other field AES-encrypted (Base64).
 */
public class EncryptedNoteModel {
    /**
     * DisabledRecommendation, InsertedNoteTime and the key-update models name a field the same
     * way, so the JSON key noteUuid is shared across all of them.
     */
    private String noteUuid;
    /**
     * One value per note, whereas UserDetails holds a list of them for each user.
     */
    private String addressForest;
    /**
     * This is a primitive long, so a JSON body without this key leaves it at 0 rather than null.
     * Code reading it cannot tell a missing owner from owner id 0.
     */
    private long noteOwner;
    /**
     * With the mapper's default settings, Jackson writes a java.util.Date as epoch milliseconds
     * and reads such a number back the same way. For example, a Date one second after the epoch
     * becomes 1000.
     */
    private Date noteSynchroDate;
    /**
     * As an object type it stays null when the key is absent, unlike the primitive noteOwner and
     * noteType.
     */
    private Date noteSaveDate;
    private String noteOwnerName;
    private String noteResponderName;
    /**
     * This is a primitive int like noteOwner, so an absent key means 0.
     */
    private int noteType;
    private String noteText;
    /**
     * This and the other date-named fields below are Strings, not Date like the two above. Jackson
     * copies their text verbatim with no date parsing, so a format change on either side passes
     * through unnoticed here.
     */
    private String checkDate;
    private String noteAddDate;
    private String noteModDate;
    private String noteUserType;
    private String planPos;
    private String planTypeCd;
    private String measureCd;
    private String stockNr;
    private String origDocumentNr;
    private String subStockNr;
    /**
     * Quantities and dimensions are text as well. Nothing here parses them as numbers, so both
     * "12,5" and "12.5" pass through untouched.
     */
    private String beginQty;
    private String controlQty;
    /**
     * The JSON property name follows the getter getControlLenght letter for letter. Renaming the
     * field or its accessors changes the key on the wire.
     */
    private String controlLenght;
    private String controlWidth;
    private String controlHeight;
    private String activityCd;
    private String bookingDate;
    /**
     * The fields from typSzac through artNr are plain text, and their names as they stand become
     * the JSON keys.
     */
    private String typSzac;
    private String rokSzac;
    private String nrZlc;
    private String nrZes;
    private String artNr;
    private String recommendationDate;
    private String realizationDate;
    /**
     * This is free text rather than a number or enum, so any value the other side sends is
     * accepted.
     */
    private String realizationStatus;
    private String realizationNote;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public long getNoteOwner() {
        return noteOwner;
    }

    public void setNoteOwner(long noteOwner) {
        this.noteOwner = noteOwner;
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

    public String getNoteOwnerName() {
        return noteOwnerName;
    }

    public void setNoteOwnerName(String noteOwnerName) {
        this.noteOwnerName = noteOwnerName;
    }

    public String getNoteResponderName() {
        return noteResponderName;
    }

    public void setNoteResponderName(String noteResponderName) {
        this.noteResponderName = noteResponderName;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(String checkDate) {
        this.checkDate = checkDate;
    }

    public String getNoteAddDate() {
        return noteAddDate;
    }

    public void setNoteAddDate(String noteAddDate) {
        this.noteAddDate = noteAddDate;
    }

    public String getNoteModDate() {
        return noteModDate;
    }

    public void setNoteModDate(String noteModDate) {
        this.noteModDate = noteModDate;
    }

    public String getNoteUserType() {
        return noteUserType;
    }

    public void setNoteUserType(String noteUserType) {
        this.noteUserType = noteUserType;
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

    public String getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(String beginQty) {
        this.beginQty = beginQty;
    }

    public String getControlQty() {
        return controlQty;
    }

    public void setControlQty(String controlQty) {
        this.controlQty = controlQty;
    }

    public String getControlLenght() {
        return controlLenght;
    }

    public void setControlLenght(String controlLenght) {
        this.controlLenght = controlLenght;
    }

    public String getControlWidth() {
        return controlWidth;
    }

    public void setControlWidth(String controlWidth) {
        this.controlWidth = controlWidth;
    }

    public String getControlHeight() {
        return controlHeight;
    }

    public void setControlHeight(String controlHeight) {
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

    public String getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(String nrZlc) {
        this.nrZlc = nrZlc;
    }

    public String getNrZes() {
        return nrZes;
    }

    public void setNrZes(String nrZes) {
        this.nrZes = nrZes;
    }

    public String getArtNr() {
        return artNr;
    }

    public void setArtNr(String artNr) {
        this.artNr = artNr;
    }

    public String getRecommendationDate() {
        return recommendationDate;
    }

    public void setRecommendationDate(String recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public String getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(String realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    public String getRealizationNote() {
        return realizationNote;
    }

    public void setRealizationNote(String realizationNote) {
        this.realizationNote = realizationNote;
    }
}
