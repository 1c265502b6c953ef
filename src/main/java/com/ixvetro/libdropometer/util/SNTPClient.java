/*
 * Gets the network time with one SNTP request over UDP and hands it to a listener. getDate runs
 * requestTime on a new thread and reads the server name from the sntp.host system property at each
 * call. It then formats the result in the given zone. Every failure, including a timeout or an
 * unknown host, reaches the listener as ex with both times null. requestTime sends the request,
 * checks the answer and turns the 64-bit NTP transmit time into a Date, reading its big-endian
 * fields with readUnsigned32.
 */
package com.ixvetro.libdropometer.util;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks an NTP server for the network time (a plain SNTP client request).
 */
public class SNTPClient {

    private static final String TAG = "SNTPClient";
    // NTP server, set by the "sntp.host" system property
    private static final String HOST_PROPERTY = "sntp.host";
    private static final String DEFAULT_HOST = "pool.ntp.org";
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 5000;
    // Seconds from 1900-01-01 (NTP era) to 1970-01-01
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Receives the answer of getDate.
     */
    public interface Listener {
        /**
         * @param rawDate The time as "yyyy-MM-dd'T'HH:mm:ssZ" in the asked zone, null on failure
         * @param date The time, null on failure
         * @param ex The failure, null on success
         */
        void onTimeReceived(String rawDate, Date date, Exception ex);
    }

    /**
     * Asks the NTP server on a background thread; the listener is called on that thread.
     * @param timeZone Zone of rawDate
     * @param listener Receives the time or the failure
     */
    public static void getDate(TimeZone timeZone, Listener listener) {
        new Thread(() -> {
            Date date;
            try {
                date = requestTime(System.getProperty(HOST_PROPERTY, DEFAULT_HOST));
            } catch (Exception e) {
                IxvetroLogger.writeLine(TAG, "NTP request failed: " + e.getMessage());
                listener.onTimeReceived(null, null, e);
                return;
            }
            // A new formatter for each call, because SimpleDateFormat is not thread-safe and each
            // request runs on its own thread.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(timeZone);
            listener.onTimeReceived(format.format(date), date, null);
        }).start();
    }

    /**
     * Sends one 48-byte client request and reads the server's transmit time.
     */
    private static Date requestTime(String host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Without a timeout, receive would block forever when no answer comes; with it, a
            // SocketTimeoutException after 5 s reaches the listener through the catch in getDate.
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[48];
            // Leap indicator 0, version 3, mode 3 (client)
            buffer[0] = 0x1B;
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
            // The answer is read into the request buffer, so byte 0 now holds the server's mode
            // and byte 1 its stratum.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // Bytes 40..43 hold whole seconds since 1900 and bytes 44..47 the fraction of a second
            // in units of 2^-32.
            long seconds = readUnsigned32(buffer, 40);
            long fraction = readUnsigned32(buffer, 44);
            // A server answer has mode 4, a non-zero stratum and a transmit time
            if (response.getLength() < 48 || (buffer[0] & 0x7) != 4 || buffer[1] == 0 || seconds == 0) {
                throw new IOException("Invalid NTP answer from " + host);
            }
            // Times with the top bit clear are in the era that starts in 2036
            if ((seconds & 0x80000000L) == 0) {
                seconds += 1L << 32;
            }
            // Example: seconds 2208988801 (top bit set, so no era shift) with fraction 0x80000000
            // give 1 s plus 2^31*1000>>>32 = 500 ms, so the result is Date(1500); the fraction is
            // multiplied before the shift so the milliseconds aren't lost.
            return new Date((seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32));
        }
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking with 0xFFL stops sign extension, so byte 0x80 counts as 128, not -128, and the
        // result stays in 0..2^32-1.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }
}
