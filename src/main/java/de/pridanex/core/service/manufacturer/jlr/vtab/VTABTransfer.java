/*
 * Maps one row of a transfer table through JPA. The mapping annotations sit on the getters, so the
 * provider reads and writes state through these accessors, and each transfer has a lazily loaded
 * set of log entries whose link is stored on the log side.
 */
package de.pridanex.core.service.manufacturer.jlr.vtab;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

/**
 * The non-id columns declared not nullable are firma, communication direction, communication type
 * and start timestamp; the four-argument constructor sets exactly these and leaves the nullable
 * fields null.
 */
@Entity
@Table(name = "service_manufacturer_jlr_vtab_transfer")
public class VTABTransfer {


    /**
     * Remains null until the provider stores the row and takes the key the database generates.
     */
    private Integer id;
    private short firma;
    private String requestId;
    private Integer fileIdRequest;
    private String responseId;
    private Integer fileIdResponse;
    private Integer processId;
    private String apiMethod;
    private short communicationDirection;
    private short communicationType;
    /**
     * Boolean wrappers rather than primitives, so delivered and success can hold null as a third
     * state distinct from false.
     */
    private Boolean delivered;
    private LocalDateTime startTs;
    private LocalDateTime endTs;
    private Boolean success;
    /**
     * Starts as an empty set so a freshly built transfer can be iterated without a null check; the
     * full constructor replaces it with the caller's set reference.
     */
    private Set<VTABTransferLog> VTABTransferLogs = new HashSet<VTABTransferLog>(0);

    /**
     * No-argument constructor that JPA needs to instantiate rows it loads.
     */
    public VTABTransfer() {
    }

    public VTABTransfer(short firma, short communicationDirection, short communicationType, LocalDateTime startTs) {
        this.firma = firma;
        this.communicationDirection = communicationDirection;
        this.communicationType = communicationType;
        this.startTs = startTs;
    }

    /**
     * Takes every column except the id, which the database generates.
     */
    public VTABTransfer(short firma, String requestId, Integer fileIdRequest, String responseId, Integer fileIdResponse, Integer processId, String apiMethod, short communicationDirection, short communicationType, Boolean delivered, LocalDateTime startTs, LocalDateTime endTs, Boolean success, Set<VTABTransferLog> VTABTransferLogs) {
        this.firma = firma;
        this.requestId = requestId;
        this.fileIdRequest = fileIdRequest;
        this.responseId = responseId;
        this.fileIdResponse = fileIdResponse;
        this.processId = processId;
        this.apiMethod = apiMethod;
        this.communicationDirection = communicationDirection;
        this.communicationType = communicationType;
        this.delivered = delivered;
        this.startTs = startTs;
        this.endTs = endTs;
        this.success = success;
        this.VTABTransferLogs = VTABTransferLogs;
    }


    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)

    @Column(name = "id", unique = true, nullable = false)
    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }


    @Column(name = "firma", nullable = false)
    public short getFirma() {
        return this.firma;
    }

    public void setFirma(short firma) {
        this.firma = firma;
    }


    @Column(name = "request_id")
    public String getRequestId() {
        return this.requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    @Column(name = "file_id_request")
    public Integer getFileIdRequest() {
        return this.fileIdRequest;
    }

    public void setFileIdRequest(Integer fileIdRequest) {
        this.fileIdRequest = fileIdRequest;
    }


    @Column(name = "response_id")
    public String getResponseId() {
        return this.responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }


    @Column(name = "file_id_response")
    public Integer getFileIdResponse() {
        return this.fileIdResponse;
    }

    public void setFileIdResponse(Integer fileIdResponse) {
        this.fileIdResponse = fileIdResponse;
    }


    @Column(name = "process_id")
    public Integer getProcessId() {
        return this.processId;
    }

    public void setProcessId(Integer processId) {
        this.processId = processId;
    }


    @Column(name = "api_method", length = 100)
    public String getApiMethod() {
        return this.apiMethod;
    }

    public void setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
    }


    @Column(name = "communication_direction", nullable = false)
    public short getCommunicationDirection() {
        return this.communicationDirection;
    }

    public void setCommunicationDirection(short communicationDirection) {
        this.communicationDirection = communicationDirection;
    }


    @Column(name = "communication_type", nullable = false)
    public short getCommunicationType() {
        return this.communicationType;
    }

    public void setCommunicationType(short communicationType) {
        this.communicationType = communicationType;
    }


    @Column(name = "delivered")
    public Boolean getDelivered() {
        return this.delivered;
    }

    public void setDelivered(Boolean delivered) {
        this.delivered = delivered;
    }


    /**
     * Start and end times are LocalDateTime values, so they carry no zone or offset.
     */
    @Column(name = "start_ts", nullable = false, length = 29)
    public LocalDateTime getStartTs() {
        return this.startTs;
    }

    public void setStartTs(LocalDateTime startTs) {
        this.startTs = startTs;
    }


    @Column(name = "end_ts", length = 29)
    public LocalDateTime getEndTs() {
        return this.endTs;
    }

    public void setEndTs(LocalDateTime endTs) {
        this.endTs = endTs;
    }


    @Column(name = "success")
    public Boolean getSuccess() {
        return this.success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }


    /**
     * mappedBy makes this the inverse side: the link is stored through the log entity's property
     * named "VTABTransfer", so adding to this set alone writes nothing to the database. LAZY loads
     * the set on first access, which needs an open persistence context.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "VTABTransfer")
    public Set<VTABTransferLog> getVTABTransferLogs() {
        return this.VTABTransferLogs;
    }

    public void setVTABTransferLogs(Set<VTABTransferLog> VTABTransferLogs) {
        this.VTABTransferLogs = VTABTransferLogs;
    }
}
