/*
 * Builds a multipart/form-data body in memory from addPart calls. run then posts it on this thread
 * with fixed-length streaming and 10 s timeouts, and hands the outcome to the callback on the main
 * thread. Every addPart must come before start, because run fixes the declared length from the
 * buffer size at that moment.
 */
package cn.telmelin.com.telmelin.calibrate.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts its parts as multipart/form-data on a worker thread and hands the answer to the callback
 * on the main thread: onCalibrateResponse(true, body) for HTTP 200, (false, null) otherwise.
 */
class CalibrationRequestTask extends Thread {
    /**
     * Static, so the process uses one boundary for every request. By the multipart rules it must
     * not occur inside any part's data.
     */
    private static final String BOUNDARY = "----calibration" + Long.toHexString(System.nanoTime());

    private final URL url;
    private final CalibrationCallback callback;
    private final Handler mainHandler;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    CalibrationRequestTask(Context context, URL url, CalibrationCallback callback) {
        this.url = url;
        this.callback = callback;
        // The handler is tied to the main looper, so callbacks land on the main thread whatever
        // thread built the task.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    void addPart(String name, String fileName, byte[] data) {
        // Each part is written as a delimiter line, the headers, a blank line and the raw bytes. A
        // closing CRLF separates them from the next delimiter.
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        byte[] h = head.getBytes();
        body.write(h, 0, h.length);
        body.write(data, 0, data.length);
        body.write('\r');
        body.write('\n');
    }

    @Override
    public void run() {
        byte[] answer = null;
        HttpURLConnection conn = null;
        try {
            // The closing delimiter is the boundary with a trailing "--". It is not in body, so it
            // has to be counted separately in the length below.
            byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes();
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The declared length must equal the bytes actually written: the buffered parts plus
            // the closing delimiter. A mismatch makes the write throw, and that ends in the catch
            // as a failed request.
            conn.setFixedLengthStreamingMode(body.size() + end.length);
            OutputStream out = conn.getOutputStream();
            body.writeTo(out);
            out.write(end);
            out.close();
            // Any status other than 200 leaves answer null, so the callback gets (false, null)
            // even when the server sent a body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // Reads until read returns -1 at end of stream. With a 4096-byte buffer it never
                // returns 0 before then.
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                in.close();
                answer = buf.toByteArray();
            }
        } catch (Exception e) {
            answer = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Success is judged only by the answer being non-null, so a 200 with an empty body still
        // counts as success with a zero-length array.
        final byte[] response = answer;
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onCalibrateResponse(response != null, response);
            }
        });
    }
}
