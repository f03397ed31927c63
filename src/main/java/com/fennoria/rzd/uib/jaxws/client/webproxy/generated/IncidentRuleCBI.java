/*
 * Holds one incident rule as a flat mutable bean with no behaviour beyond accessors and a summary
 * string. Texts and timestamps are kept exactly as given. The solution period is split into three
 * separate int fields that nothing here normalises, so 90 minutes stays as 0 days, 0 hours and 90
 * minutes unless the caller splits it. toString prints only seven of the fields.
 */
package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Rule of incident occurrence, as sent to refreshIncidentRules. Fields start as null, false or 0,
 * and setters do no checks.
 */
public class IncidentRuleCBI {

    private String number;
    private String name;
    private String description;
    /**
     * A separate string from incidentState; nothing here links the two.
     */
    private String state;
    private String source;
    private String dataSet;
    /**
     * A plain string, not a reference to another rule object; null while unset.
     */
    private String parentNumber;
    /**
     * XMLGregorianCalendar keeps the time-zone offset and fractional seconds exactly as set. This
     * class neither fills nor compares created, updated and lastEvent.
     */
    private XMLGregorianCalendar created;
    /**
     * Free user text, not tied to created, so either one may be set without the other.
     */
    private String createdBy;
    private XMLGregorianCalendar updated;
    private String updatedBy;
    private XMLGregorianCalendar lastEvent;
    private String category;
    private String type;
    private String influence;
    private String shortDescription;
    /**
     * A primitive boolean, so an unset value reads as false and cannot be told apart from an
     * explicit false.
     */
    private boolean incidentSendToESPP;
    private String incidentState;
    /**
     * Day, hour and minute together give the solution period. For example, 1, 2 and 30 mean one
     * day, two hours and thirty minutes, which is 1440 + 120 + 30 = 1590 minutes. No range is
     * checked, so negative or oversized parts are kept as given.
     */
    private int solutionPeriodDay;
    private int solutionPeriodHour;
    private int solutionPeriodMinute;
    /**
     * One of three description texts, alongside description and shortDescription; none has a
     * length limit, and nothing here links them.
     */
    private String fullDescription;

    public IncidentRuleCBI() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDataSet() {
        return dataSet;
    }

    public void setDataSet(String dataSet) {
        this.dataSet = dataSet;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public XMLGregorianCalendar getCreated() {
        return created;
    }

    public void setCreated(XMLGregorianCalendar created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public XMLGregorianCalendar getUpdated() {
        return updated;
    }

    public void setUpdated(XMLGregorianCalendar updated) {
        this.updated = updated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public XMLGregorianCalendar getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(XMLGregorianCalendar lastEvent) {
        this.lastEvent = lastEvent;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInfluence() {
        return influence;
    }

    public void setInfluence(String influence) {
        this.influence = influence;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * The is-prefix is what bean tools expect for the getter of a primitive boolean.
     */
    public boolean isIncidentSendToESPP() {
        return incidentSendToESPP;
    }

    public void setIncidentSendToESPP(boolean incidentSendToESPP) {
        this.incidentSendToESPP = incidentSendToESPP;
    }

    public String getIncidentState() {
        return incidentState;
    }

    public void setIncidentState(String incidentState) {
        this.incidentState = incidentState;
    }

    public int getSolutionPeriodDay() {
        return solutionPeriodDay;
    }

    public void setSolutionPeriodDay(int solutionPeriodDay) {
        this.solutionPeriodDay = solutionPeriodDay;
    }

    public int getSolutionPeriodHour() {
        return solutionPeriodHour;
    }

    public void setSolutionPeriodHour(int solutionPeriodHour) {
        this.solutionPeriodHour = solutionPeriodHour;
    }

    public int getSolutionPeriodMinute() {
        return solutionPeriodMinute;
    }

    public void setSolutionPeriodMinute(int solutionPeriodMinute) {
        this.solutionPeriodMinute = solutionPeriodMinute;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    /**
     * Leaves out the descriptions, dates, user names, source, data set, parent number, the flag
     * and the solution period.
     */
    @Override
    public String toString() {
        return "number: " + number
                + ", name: " + name
                + ", state: " + state
                + ", category: " + category
                + ", type: " + type
                + ", influence: " + influence
                + ", incidentState: " + incidentState;
    }

}
