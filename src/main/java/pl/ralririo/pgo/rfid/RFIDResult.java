/*
 * Outcome codes returned by RFIDScanner's prepare, startReader, stopReader and destroy, grouped by
 * operation, each group with failure reasons and one success value.
 */
package pl.ralririo.pgo.rfid;

public enum RFIDResult {
    // Prepare
    Prepare_LibsLoadFail,
    Prepare_OpenSerialFail,
    Prepare_OpenDevFileFail,
    Prepare_HandlerInitFail,
    Prepare_Successful,
    // Start Reader
    StartReader_NotPrepared,
    StartReader_ManipulateFail,
    StartReader_Successful,
    // Stop Reader
    StopReader_NotPrepared,
    StopReader_ManipulateFail,
    StopReader_Successful
}
