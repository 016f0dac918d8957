/*
 * A mutable holder of the study's descriptive strings, which the report maker reads for the
 * patient, study date and physician lines. Setters store whatever they are given, with no check or
 * trimming.
 */
package elbelor.mod;

/**
 * The study a report belongs to.
 */
public class StudyModel {
    /**
     * Each field starts as an empty string rather than null, so the report header can concatenate
     * these values and call isBlank on them before any setter runs. Passing null to a setter
     * removes that guarantee.
     */
    private String patientId = "";
    private String patientName = "";
    private String modality = "";
    private String bodypart = "";
    private String studyDate = "";
    private String studyTime = "";
    private String refPhysicianName = "";
    private String studyInstanceUID = "";

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getBodypart() {
        return bodypart;
    }

    public void setBodypart(String bodypart) {
        this.bodypart = bodypart;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public String getRefPhysicianName() {
        return refPhysicianName;
    }

    public void setRefPhysicianName(String refPhysicianName) {
        this.refPhysicianName = refPhysicianName;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }
}
