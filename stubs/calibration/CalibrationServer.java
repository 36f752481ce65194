/*
 * Stands in for the calibration server (http://calibration.example/?version=5), which can't be
 * had. CalibrationManager.requestCalibration posts it a CalibRequest as the multipart part
 * "calibration"; it answers with a CalibResponse worked out from the carrier's SMS text that the
 * request carries: the data figures (number with KB/K, MB/M/兆, GB/G) marked by the words before
 * them as plan total (共/总/套餐/包含), used (已用/使用/用了/消耗) or left (剩/余/可用); amounts in 元
 * are money and not counted. Several replies (joined with "_|--|_") add up. Results: 0 with total,
 * used and balance in bytes (a missing third worked out from the other two); -3 when only one of
 * them is known yet (the app waits for another reply); -1 when no figure can be read.
 *
 * Run: java calibration.CalibrationServer [port] (default 8090), and start the app with
 * -Dcalibration.url=http://127.0.0.1:<port>/ ; tests call CalibrationServer.start(0).
 */
package calibration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.telmelin.com.telmelin.calibrate.cloud.FlowCalibrationFinalEx.CalibRequest;
import cn.telmelin.com.telmelin.calibrate.cloud.FlowCalibrationFinalEx.CalibResponse;

public class CalibrationServer {
    private static final Pattern FIGURE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(GB|G|MB|M|KB|K|兆|元)", Pattern.CASE_INSENSITIVE);
    private static final String[][] WORDS = {
            {"剩", "余", "可用"},            // balance (checked first: 可用 also holds 用)
            {"已用", "使用", "用了", "消耗"}, // used
            {"共", "总", "套餐", "包含"}};    // total

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] part = part(readAll(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Content-Type"), "calibration");
                byte[] out = part == null ? new byte[0] : answer(CalibRequest.parseFrom(part).getSms()).toByteArray();
                exchange.sendResponseHeaders(part == null ? 400 : 200, out.length == 0 ? -1 : out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("calibration server on http://127.0.0.1:" + port + "/");
    }

    /** Works out the plan figures from the reply texts. */
    static CalibResponse answer(String sms) {
        long[] sums = {-1, -1, -1}; // balance, used, total
        for (String reply : sms.split(Pattern.quote("_|--|_"))) {
            Matcher m = FIGURE.matcher(reply);
            int from = 0;
            while (m.find()) {
                String before = reply.substring(from, m.start());
                from = m.end();
                String unit = m.group(2).toUpperCase();
                int kind = kind(before);
                if (unit.equals("元") || kind < 0) {
                    continue;
                }
                long bytes = (long) (Double.parseDouble(m.group(1)) * (unit.startsWith("G") ? 1 << 30 : unit.startsWith("K") ? 1 << 10 : 1 << 20));
                sums[kind] = Math.max(sums[kind], 0) + bytes;
            }
        }
        long balance = sums[0], used = sums[1], total = sums[2];
        int known = (balance >= 0 ? 1 : 0) + (used >= 0 ? 1 : 0) + (total >= 0 ? 1 : 0);
        if (known == 0) {
            return CalibResponse.newBuilder().setResult(-1).build();
        }
        if (known == 1) {
            return CalibResponse.newBuilder().setResult(-3).build();
        }
        if (total < 0) {
            total = used + balance;
        } else if (used < 0) {
            used = total - balance;
        } else if (balance < 0) {
            balance = total - used;
        }
        return CalibResponse.newBuilder().setResult(0).setTotal(total).setUsed(used).setBalance(balance).build();
    }

    /** Which figure the words before it name: 0 balance, 1 used, 2 total, -1 none. */
    private static int kind(String before) {
        for (int k = 0; k < WORDS.length; k++) {
            for (String word : WORDS[k]) {
                if (before.contains(word)) {
                    return k;
                }
            }
        }
        return -1;
    }

    /** The body of the multipart part of this name, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("name=\"" + name + "\"");
        int start = head < 0 ? -1 : text.indexOf("\r\n\r\n", head);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + contentType.substring(b + 9).trim(), start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
