/*
 * Holds one incident record as a mutable bean made mostly of text fields, plus three
 * XMLGregorianCalendar timestamps, one boolean flag and two lists, one of Attachment and one of
 * IncidentCBINode entries. An instance starts empty from the no-arg constructor and is filled
 * through setters that store each value as given, with no checks or conversion. The two list
 * getters create an empty ArrayList on first call, so callers can add to them directly. All other
 * reference getters return null until set. toString reads the fields directly and prints only part
 * of them as one comma-separated line.
 */
package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class IncidentCBI {

    private String number;
    /**
     * Stored and returned as the same XMLGregorianCalendar object, with no copy and no time-zone
     * normalisation; the same holds for deadline and closeDateTime.
     */
    private XMLGregorianCalendar createDate;
    private String shortDescription;
    private String description;
    private String type;
    private String orgunit;
    private String operatorFio;
    private String operatorEmail;
    private String operatorPhone;
    private String source;
    private String initiator;
    private String impactLevel;
    private String currentinfluence;
    private String expectedinfluence;
    private String priority;
    private String status;
    /**
     * Stays null until getAttachments or setAttachments is called, so toString prints "null" for
     * an instance whose list was never touched.
     */
    private List<Attachment> attachments;
    /**
     * A primitive, so a fresh instance reads false and "not set" cannot be told apart from an
     * explicit false.
     */
    private boolean sendToESPP;
    private XMLGregorianCalendar deadline;
    private String category;
    private String influence;
    private String responsibleArea;
    private String solution;
    private String protocol;
    private String closureCode;
    private String griib;
    private String responsibleUser;
    private String uibLog;
    private String esppNumber;
    /**
     * Same lazy rule as attachments: null until getPcNodes or setPcNodes runs, and toString then
     * prints "null".
     */
    private List<IncidentCBINode> pcNodes;
    private XMLGregorianCalendar closeDateTime;
    private String incidentRuleNumber;

    /**
     * Leaves every reference field null and sendToESPP false; all state comes from the setters
     * afterwards.
     */
    public IncidentCBI() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public XMLGregorianCalendar getCreateDate() {
        return createDate;
    }

    public void setCreateDate(XMLGregorianCalendar createDate) {
        this.createDate = createDate;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrgunit() {
        return orgunit;
    }

    public void setOrgunit(String orgunit) {
        this.orgunit = orgunit;
    }

    public String getOperatorFio() {
        return operatorFio;
    }

    public void setOperatorFio(String operatorFio) {
        this.operatorFio = operatorFio;
    }

    public String getOperatorEmail() {
        return operatorEmail;
    }

    public void setOperatorEmail(String operatorEmail) {
        this.operatorEmail = operatorEmail;
    }

    public String getOperatorPhone() {
        return operatorPhone;
    }

    public void setOperatorPhone(String operatorPhone) {
        this.operatorPhone = operatorPhone;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String getImpactLevel() {
        return impactLevel;
    }

    public void setImpactLevel(String impactLevel) {
        this.impactLevel = impactLevel;
    }

    public String getCurrentinfluence() {
        return currentinfluence;
    }

    public void setCurrentinfluence(String currentinfluence) {
        this.currentinfluence = currentinfluence;
    }

    public String getExpectedinfluence() {
        return expectedinfluence;
    }

    public void setExpectedinfluence(String expectedinfluence) {
        this.expectedinfluence = expectedinfluence;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this incident. Example:
     * on a new instance, getAttachments().add(a) followed by getAttachments().size() gives 1,
     * because the second call returns the list created by the first.
     */
    public List<Attachment> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    /**
     * Keeps the caller's list reference, so later changes through either reference are seen by
     * both. Passing null makes the next getAttachments call create a fresh empty list.
     */
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Uses a get prefix rather than is, unlike isSozAgentInstalled in IncidentCBINode, so callers
     * must use this exact name.
     */
    public boolean getSendToESPP() {
        return sendToESPP;
    }

    public void setSendToESPP(boolean sendToESPP) {
        this.sendToESPP = sendToESPP;
    }

    public XMLGregorianCalendar getDeadline() {
        return deadline;
    }

    public void setDeadline(XMLGregorianCalendar deadline) {
        this.deadline = deadline;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getInfluence() {
        return influence;
    }

    public void setInfluence(String influence) {
        this.influence = influence;
    }

    public String getResponsibleArea() {
        return responsibleArea;
    }

    public void setResponsibleArea(String responsibleArea) {
        this.responsibleArea = responsibleArea;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getClosureCode() {
        return closureCode;
    }

    public void setClosureCode(String closureCode) {
        this.closureCode = closureCode;
    }

    public String getGriib() {
        return griib;
    }

    public void setGriib(String griib) {
        this.griib = griib;
    }

    public String getResponsibleUser() {
        return responsibleUser;
    }

    public void setResponsibleUser(String responsibleUser) {
        this.responsibleUser = responsibleUser;
    }

    public String getUibLog() {
        return uibLog;
    }

    public void setUibLog(String uibLog) {
        this.uibLog = uibLog;
    }

    public String getEsppNumber() {
        return esppNumber;
    }

    public void setEsppNumber(String esppNumber) {
        this.esppNumber = esppNumber;
    }

    /**
     * Lazily creates and returns the live list, the same way getAttachments does; entries added to
     * the result belong to this incident.
     */
    public List<IncidentCBINode> getPcNodes() {
        if (pcNodes == null) {
            pcNodes = new ArrayList<>();
        }
        return pcNodes;
    }

    /**
     * Stores the given reference as is; null is allowed and is replaced by an empty list on the
     * next getPcNodes call.
     */
    public void setPcNodes(List<IncidentCBINode> pcNodes) {
        this.pcNodes = pcNodes;
    }

    public XMLGregorianCalendar getCloseDateTime() {
        return closeDateTime;
    }

    public void setCloseDateTime(XMLGregorianCalendar closeDateTime) {
        this.closeDateTime = closeDateTime;
    }

    public String getIncidentRuleNumber() {
        return incidentRuleNumber;
    }

    public void setIncidentRuleNumber(String incidentRuleNumber) {
        this.incidentRuleNumber = incidentRuleNumber;
    }

    /**
     * Prints 21 of the 32 fields. It leaves out currentinfluence, expectedinfluence, priority,
     * influence, responsibleArea, solution, protocol, closureCode, griib, responsibleUser and
     * uibLog, so values set only there do not show up in this output.
     */
    @Override
    public String toString() {
        // The lists are rendered by ArrayList.toString as "[e1, e2]", using each element's own
        // toString. For pcNodes that is the IncidentCBINode form. Calendars appear in
        // XMLGregorianCalendar's XML lexical form, and null fields appear as "null".
        return "number: " + number
                + ", esppNumber: " + esppNumber
                + ", shortDescription: " + shortDescription
                + ", description: " + description
                + ", type: " + type
                + ", orgunit: " + orgunit
                + ", operatorFio: " + operatorFio
                + ", operatorEmail: " + operatorEmail
                + ", operatorPhone: " + operatorPhone
                + ", source: " + source
                + ", initiator: " + initiator
                + ", impactLevel: " + impactLevel
                + ", status: " + status
                + ", category: " + category
                + ", attachments: " + attachments
                + ", createDate: " + createDate
                + ", sendToESPP: " + sendToESPP
                + ", deadline: " + deadline
                + ", closeDateTime: " + closeDateTime
                + ", incidentRuleNumber: " + incidentRuleNumber
                + ", pcNodes: " + pcNodes;
    }

}
