package com.cybetra.sdk.otaManager.interfaces;

/**
 * Callers get a final result through responseOTAStatus and intermediate updates through
 * responseOTAProgress. Progress arrives as a percentage, the stage as a String.
 */
public interface IOTAClientResponses2_0 {
    /**
     * Callback function for OTA update status
     *
     * @param failed      Boolean indicating failure (true) or success of the OTA operation
     * @param status      Status code of the operation
     * @param message     Status message from the operation (success or error description)
     * @param clientMessage  Status message translated for the client
     */
    public void responseOTAStatus(boolean failed, int status, String message, String clientMessage);

   /**
    * Callback function for OTA operation Progress
    * @param percent        Progress of Ota operation in percent
    * @param currentStage   Ota stage which is processing with current Progress
    * @param description    Description of the current stage
    */
    public void responseOTAProgress( int percent, String currentStage, String description);

}
