package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

/**
 * Outcome of an operation of the incident service: success flag and the number it concerns
 * (the incident number, or null).
 */
public class OperationStatus {

    private boolean success;
    private String number;

    public OperationStatus() {
    }

    public OperationStatus(boolean success) {
        this.success = success;
    }

    public OperationStatus(boolean success, String number) {
        this.success = success;
        this.number = number;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "success: " + success + ", number: " + number;
    }

}
