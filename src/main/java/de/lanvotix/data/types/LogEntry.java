/*
 * Carries one log record as a serializable value: its source and host, the employee, company and
 * client it belongs to, when it happened, which logger, thread and level produced it, the message
 * and stack trace, and a map of extra context values. All fields are protected and are filled only
 * through plain setters, so subclasses can read them directly.
 */
package de.lanvotix.data.types;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * Silences the static-analysis warning about fields that may not be serializable. Because mdc is a
 * Map<String, Object>, serializing an entry throws NotSerializableException if the map or any of
 * its values is not serializable.
 */
@SuppressWarnings("java:S1948")
public class LogEntry implements Serializable {

    /**
     * A fixed value keeps serialized entries readable after recompiling. Changing it makes earlier
     * serialized entries fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -8758996880212447752L;

    /**
     * The primitive id and origin default to 0 when never set, while employeeId and companyCode
     * are Integer, so for them null marks a missing value.
     */
    protected long id;
    protected short origin;
    protected Integer employeeId;
    protected Integer companyCode;
    protected String clientUUID;
    protected String hostname;
    /**
     * LocalDateTime has no zone or offset, so the stored time only makes sense together with
     * knowledge of where it was taken.
     */
    protected LocalDateTime time;
    protected String loggerName;
    protected String threadName;
    protected String levelName;
    protected String message;
    protected String stackTrace;
    /**
     * The setter stores and the getter returns the same map reference, so a caller's later changes
     * to that map show up in this entry.
     */
    protected Map<String, Object> mdc;
    protected String employeeName;
    protected String employeeLogin;

    @Override
    public String toString() {
        // Goes through the getters, so a subclass override of a getter also changes this text. The
        // text includes the full stack trace and the whole mdc map, so it can be long.
        return "LogEntry(id=" + this.getId() + ", origin=" + this.getOrigin() +
               ", employeeId=" + this.getEmployeeId() + ", companyCode=" + this.getCompanyCode() +
               ", clientUUID=" + this.getClientUUID() + ", hostname=" + this.getHostname() + ", time=" +
               this.getTime() + ", loggerName=" + this.getLoggerName() + ", threadName=" +
               this.getThreadName() + ", levelName=" + this.getLevelName() + ", message=" +
               this.getMessage() + ", stackTrace=" + this.getStackTrace() + ", mdc=" +
               this.getMdc() + ", employeeName=" + this.getEmployeeName() + ", employeeLogin=" + this.getEmployeeLogin() + ")";
    }

    public long getId() {
        return this.id;
    }

    public short getOrigin() {
        return this.origin;
    }

    public Integer getEmployeeId() {
        return this.employeeId;
    }

    public Integer getCompanyCode() {
        return this.companyCode;
    }

    public String getClientUUID() {
        return this.clientUUID;
    }

    public String getHostname() {
        return this.hostname;
    }

    public LocalDateTime getTime() {
        return this.time;
    }

    public String getLoggerName() {
        return this.loggerName;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public String getLevelName() {
        return this.levelName;
    }

    public String getMessage() {
        return this.message;
    }

    public String getStackTrace() {
        return this.stackTrace;
    }

    public Map<String, Object> getMdc() {
        return this.mdc;
    }

    public String getEmployeeName() {
        return this.employeeName;
    }

    public String getEmployeeLogin() {
        return this.employeeLogin;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrigin(short origin) {
        this.origin = origin;
    }

    public void setEmployeeId(Integer employeeId) {
        this.employeeId = employeeId;
    }

    public void setCompanyCode(Integer companyCode) {
        this.companyCode = companyCode;
    }

    public void setClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setTime(LocalDateTime time) {
        this.time = time;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setMdc(Map<String, Object> mdc) {
        this.mdc = mdc;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setEmployeeLogin(String employeeLogin) {
        this.employeeLogin = employeeLogin;
    }
}
