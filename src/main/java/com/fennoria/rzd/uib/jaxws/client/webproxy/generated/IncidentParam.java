/*
 * Holds one name and one value as two mutable strings, both null until set.
 */
package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

/**
 * One named parameter of an incident step.
 */
public class IncidentParam {

    private String name;
    private String value;

    public IncidentParam() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; for example, name x with no value gives "x = null".
        return name + " = " + value;
    }

}
