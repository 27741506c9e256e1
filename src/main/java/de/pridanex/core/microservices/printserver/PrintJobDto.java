/*
 * Data holder for a single print job: who requested it and from which client, which document is
 * printed and how, and its progress state. The constructor takes the job description and stamps
 * createTime and changeTime with the same moment. The id, the active and success flags, the last
 * message and the five file ids start at their defaults and are filled only through setters.
 * Fields without a setter stay fixed after construction.
 */
package de.pridanex.core.microservices.printserver;

import de.lanvotix.globals.print.DocumentPart;
import de.lanvotix.globals.print.DocumentType;
import de.lanvotix.globals.print.PrintState;
import de.lanvotix.globals.print.PrintVariation;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class PrintJobDto {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private int firma;
    /**
     * Nullable, unlike firma.
     */
    private Integer mitarbeiterId;
    private String clientUUID;
    private PrintVariation printVariation;
    private PrintOptions printOptions;
    private PostProcessingData postProcessingData;
    private String printerName;
    private boolean automaticPrint;
    private String documentNumber;
    private LocalDate documentDate;
    private DocumentType documentType;
    private DocumentPart documentPart;
    private String customerNumber;
    private String programm;
    private String cobolParams;
    private PrintState status;
    /**
     * False until setActive is called.
     */
    private boolean active;
    /**
     * A Boolean rather than a boolean, so null means "not yet set" and is distinct from false.
     */
    private Boolean success;
    private String lastMessage;
    /**
     * Five independent file slots; each stays null until its own setter is called.
     */
    private Integer file_1_id;
    private Integer file_2_id;
    private Integer file_3_id;
    private Integer file_4_id;
    private Integer file_5_id;
    /**
     * Set once in the constructor; no setter changes it.
     */
    private LocalDateTime createTime;
    /**
     * Changed only by updateChangeTime(); the setters leave it untouched.
     */
    private LocalDateTime changeTime;


    public PrintJobDto(int firma, Integer mitarbeiterId, 
                    String clientUUID, PrintVariation printVariation, 
                    PrintOptions printOptions, PostProcessingData postProcessingData, 
                    String printerName, boolean automaticPrint, String documentNumber, 
                    LocalDate documentDate, DocumentType documentType, 
                    DocumentPart documentPart, String customerNumber, 
                    String programm, String cobolParams, PrintState status)
    {
        this.firma = firma;
        this.mitarbeiterId = mitarbeiterId;
        this.clientUUID = clientUUID;
        this.printVariation = printVariation;
        this.printOptions = printOptions;
        this.postProcessingData = postProcessingData;
        this.printerName = printerName;
        this.automaticPrint = automaticPrint;
        this.documentNumber = documentNumber;
        this.documentDate = documentDate;
        this.documentType = documentType;
        this.documentPart = documentPart;
        this.customerNumber = customerNumber;
        this.programm = programm;
        this.cobolParams = cobolParams;
        this.status = status;

        // Reading the clock once and copying the value makes createTime and changeTime exactly
        // equal for a new job.
        this.createTime = LocalDateTime.now();
        this.changeTime = createTime;
    }

    /**
     * No setter in this class calls this method, so callers have to call it themselves after
     * changing a field.
     */
    public void updateChangeTime() {
        this.changeTime = LocalDateTime.now();
    }

    public int getId() {
        return id;
    }

    public int getFirma() {
        return firma;
    }

    public Integer getMitarbeiterId() {
        return mitarbeiterId;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public PrintVariation getPrintVariation() {
        return printVariation;
    }

    public PrintOptions getPrintOptions() {
        return printOptions;
    }

    public PostProcessingData getPostProcessingData() {
        return postProcessingData;
    }

    public String getPrinterName() {
        return printerName;
    }

    public boolean isAutomaticPrint() {
        return automaticPrint;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public LocalDate getDocumentDate() {
        return documentDate;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public DocumentPart getDocumentPart() {
        return documentPart;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getProgramm() {
        return programm;
    }

    public String getCobolParams() {
        return cobolParams;
    }

    public PrintState getStatus() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Integer getFile_1_id() {
        return file_1_id;
    }

    public Integer getFile_2_id() {
        return file_2_id;
    }

    public Integer getFile_3_id() {
        return file_3_id;
    }

    public Integer getFile_4_id() {
        return file_4_id;
    }

    public Integer getFile_5_id() {
        return file_5_id;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    /**
     * Does not update changeTime.
     */
    public void setStatus(PrintState status) {
        this.status = status;
    }

    public void setFile_1_id(Integer file_1_id) {
        this.file_1_id = file_1_id;
    }

    public void setFile_2_id(Integer file_2_id) {
        this.file_2_id = file_2_id;
    }

    public void setFile_3_id(Integer file_3_id) {
        this.file_3_id = file_3_id;
    }

    public void setFile_4_id(Integer file_4_id) {
        this.file_4_id = file_4_id;
    }

    public void setFile_5_id(Integer file_5_id) {
        this.file_5_id = file_5_id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Sets the id after construction, because the constructor has no id parameter.
     */
    public void setId(int id) {
        this.id = id;
    }
}
