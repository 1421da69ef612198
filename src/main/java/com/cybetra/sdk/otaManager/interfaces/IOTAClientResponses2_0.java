package com.cybetra.sdk.otaManager.interfaces;

/**
 * Callers get a final result through responseOTAStatus and intermediate updates through
 * responseOTAProgress. Progress arrives as a String, not a number.
 */
public interface IOTAClientResponses2_0 {
    /**
     * Callback function for OTA update status
     *
     * @param success     Boolean indicating success or failure of the OTA operation
     * @param httpStatus  Status code of the operation
     * @param errorCode   Internal error code for the OTA operation
     * @param message     Status message from the operation (success or error description)
     */
    public void responseOTAStatus(boolean success, int httpStatus, String errorCode, String message);

   /**
    * Callback function for OTA operation Progress
    * @param otaState       state of the Ota Operation results
    * @param currentStage   Ota stage which is processing with current Progress
    * @param progress       Progress of Ota operation
    */
    public void responseOTAProgress( int otaState, String currentStage, String progress);

}
