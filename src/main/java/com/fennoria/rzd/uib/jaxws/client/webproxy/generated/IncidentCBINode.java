/*
 * Describes one entry in an incident's pcNodes list through six plain fields, each set and read
 * through its own setter and getter, with a toString that prints all six in declaration order.
 */
package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

import javax.xml.datatype.XMLGregorianCalendar;

public class IncidentCBINode {

    private String ipAddress;
    private String pcName;
    private String osVersion;
    /**
     * A primitive flag that defaults to false; its getter uses the is prefix.
     */
    private boolean sozAgentInstalled;
    /**
     * Held as free text rather than a boolean, so callers compare string values; null means it was
     * never set.
     */
    private String poKAVInstalled;
    /**
     * Stored as the same XMLGregorianCalendar object that was passed in, with no copy made.
     */
    private XMLGregorianCalendar antivirusUpdateDate;

    public IncidentCBINode() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPcName() {
        return pcName;
    }

    public void setPcName(String pcName) {
        this.pcName = pcName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public boolean isSozAgentInstalled() {
        return sozAgentInstalled;
    }

    public void setSozAgentInstalled(boolean sozAgentInstalled) {
        this.sozAgentInstalled = sozAgentInstalled;
    }

    public String getPoKAVInstalled() {
        return poKAVInstalled;
    }

    public void setPoKAVInstalled(String poKAVInstalled) {
        this.poKAVInstalled = poKAVInstalled;
    }

    public XMLGregorianCalendar getAntivirusUpdateDate() {
        return antivirusUpdateDate;
    }

    public void setAntivirusUpdateDate(XMLGregorianCalendar antivirusUpdateDate) {
        this.antivirusUpdateDate = antivirusUpdateDate;
    }

    @Override
    public String toString() {
        // Unlike IncidentCBI.toString, includes every field of this class; unset references print
        // as "null".
        return "ipAddress: " + ipAddress
                + ", pcName: " + pcName
                + ", osVersion: " + osVersion
                + ", sozAgentInstalled: " + sozAgentInstalled
                + ", poKAVInstalled: " + poKAVInstalled
                + ", antivirusUpdateDate: " + antivirusUpdateDate;
    }

}
