/*
 * Fetches a small XML update file over HTTP on a worker thread, compares its latestVersion with
 * the installed versionName and reports the result to an UpdaterListener on the main thread.
 * Callers configure it with chained setters and then call start. check runs each step in order and
 * stops at the first failure, which goes through fail and post. fetch pulls the two tags,
 * compareVersions decides numerically, and post drops every result when no listener was set.
 */
package com.ixvetro.dropometer.Util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether a newer version of the app is published.
 *
 * The update file is XML:
 * <pre>
 * &lt;update&gt;
 *     &lt;latestVersion&gt;1.5.2&lt;/latestVersion&gt;
 *     &lt;url&gt;https://example.com/app.apk&lt;/url&gt;
 * &lt;/update&gt;
 * </pre>
 * It is fetched off the UI thread; the listener is called on the UI thread.
 */
public class Updater {
    private static final String TAG = "Updater";
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    /**
     * XML is the only source check accepts; any other value ends in onFailed.
     */
    private UpdateFrom updateFrom = UpdateFrom.XML;
    private String updateXML;
    private UpdaterListener listener;

    public Updater(Context context) {
        this.context = context;
    }

    public Updater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    /** The "dropometer.update.xml" system property, when set, replaces the given address. */
    public Updater setUpdateXML(String url) {
        // With a null url and no property set, updateXML stays null and check reports "No update
        // address".
        this.updateXML = System.getProperty("dropometer.update.xml", url);
        return this;
    }

    public Updater withListener(UpdaterListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the check on a background thread. */
    public void start() {
        // Each call starts a new thread; set everything before calling start, because check reads
        // the fields on that thread.
        new Thread(this::check, "Updater").start();
    }

    private void check() {
        String installed;
        try {
            // A manifest without versionName gives null here and is handled like a missing
            // package.
            installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installed = null;
        }
        if (installed == null) {
            fail("The installed version is unknown");
            return;
        }
        if (updateFrom != UpdateFrom.XML) {
            fail("Unsupported update source: " + updateFrom);
            return;
        }
        if (updateXML == null || updateXML.isEmpty()) {
            fail("No update address");
            return;
        }
        String[] latest;
        try {
            latest = fetch(updateXML);
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Update check failed: " + e.getMessage());
            // Some exceptions carry no message, so the exception's own text is passed on instead
            // of null.
            fail(e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        if (latest[0] == null || latest[0].isEmpty()) {
            fail("The update file has no latestVersion");
            return;
        }
        IxvetroLogger.writeLine(TAG, "Installed " + installed + ", latest " + latest[0]);
        // Only a strictly newer version is offered: with installed 1.5.9 and latest 1.5.10 the
        // result is positive, while an equal or older published version counts as up to date.
        if (compareVersions(latest[0], installed) > 0) {
            final String version = latest[0];
            // Null when the file has no url tag; the dialog then offers no Download button.
            final String url = latest[1];
            post(() -> listener.onUpdateAvailable(version, url));
        } else {
            // installed is assigned in both the try and the catch, so it is not effectively final
            // and needs this copy before the lambda can capture it.
            final String current = installed;
            post(() -> listener.onUpToDate(current));
        }
    }

    /** Downloads and parses the update file: {latestVersion, url}. */
    private static String[] fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // getResponseCode sends the request; any code other than 200 becomes an exception
            // whose message "HTTP <code>" reaches onFailed.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String[] result = new String[2];
                int event = parser.getEventType();
                // Tags are matched by name anywhere in the document; a repeated tag keeps its last
                // value and a missing tag leaves null in its slot.
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("latestVersion".equals(parser.getName())) {
                            // nextText leaves the parser on the element's end tag, so the next()
                            // below continues after it.
                            result[0] = parser.nextText().trim();
                        } else if ("url".equals(parser.getName())) {
                            result[1] = parser.nextText().trim();
                        }
                    }
                    event = parser.next();
                }
                return result;
            }
        } finally {
            // Runs even when the status check throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.5.10" > "1.5.9"); missing parts count
     * as 0 and only the leading digits of a part are used.
     * @return positive when a is newer than b, 0 when equal, negative when older
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        // Trace for "1.5" against "1.5.0": the third part is missing on the left and counts as 0,
        // so the two compare equal.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? leadingNumber(pa[i]) : 0;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) return na > nb ? 1 : -1;
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private void fail(String reason) {
        post(() -> listener.onFailed(reason));
    }

    private void post(Runnable r) {
        if (listener == null) return;
        // A Handler on the main looper is built for each result, so the listener always runs on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
