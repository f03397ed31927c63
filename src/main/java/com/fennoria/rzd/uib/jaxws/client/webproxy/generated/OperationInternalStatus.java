/*
 * Reports the outcome of an operation as a created flag, an integer result code and a free-text
 * description, with constants naming three of the codes.
 */
package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

public class OperationInternalStatus {

    /**
     * The setter accepts any int and does not restrict it to these three constants.
     */
    public static final int OPERATION_RESULT_CODE_SUCCESS = 0;
    public static final int OPERATION_RESULT_CODE_FAILURE_UIB = 1;
    public static final int OPERATION_RESULT_CODE_FAILURE_ESPP = 2;
    private boolean incidentCreated;
    /**
     * Defaults to 0, which equals OPERATION_RESULT_CODE_SUCCESS, so a new instance reads as
     * success until setOperationResultCode is called.
     */
    private int operationResultCode;
    private String operationResultDescription;

    public OperationInternalStatus() {
    }

    /**
     * Defaults to false.
     */
    public boolean isIncidentCreated() {
        return incidentCreated;
    }

    public void setIncidentCreated(boolean incidentCreated) {
        this.incidentCreated = incidentCreated;
    }

    public int getOperationResultCode() {
        return operationResultCode;
    }

    public void setOperationResultCode(int operationResultCode) {
        this.operationResultCode = operationResultCode;
    }

    public String getOperationResultDescription() {
        return operationResultDescription;
    }

    public void setOperationResultDescription(String operationResultDescription) {
        this.operationResultDescription = operationResultDescription;
    }
}
