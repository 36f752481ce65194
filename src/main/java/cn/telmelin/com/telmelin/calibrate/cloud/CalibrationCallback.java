package cn.telmelin.com.telmelin.calibrate.cloud;

/** What CalibrationRequestTask reports of its request, on the main thread. */
public interface CalibrationCallback {
    void onQueryError(String number, int code);

    /** success is false when no answer came; response is the server's body, or null. */
    void onCalibrateResponse(boolean success, byte[] response);

    void onCalibrateStatus(int status);
}
