/*
 * Zips the app's external files folder into the public Downloads folder and reports the state
 * through one notification with id 6598. Each start intent carries an int "action" extra: 1 starts
 * zipping on a new thread, 2 hands the zip's path to AccountsActivity for upload, and 3 interrupts
 * the zip and stops the service. The notification buttons are PendingIntents back into this
 * service with actions 3 and 2. backupPath and zipThread are shared between the zip thread and the
 * main thread, and createNotification reads backupPath when it builds the upload button.
 */
package com.ixvetro.dropometer.Util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ixvetro.dropometer.UI.AccountsActivity;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupService extends Service {
    /**
     * Set by the zip thread before zipping starts. It stays null until the first action 1, and
     * each new backup replaces it.
     */
    private String backupPath = null;

    /**
     * Only the latest zip thread is kept, so cancel interrupts only the most recent one.
     */
    private Thread zipThread;

    /**
     * Has no members, so binding gives a client only a token and no calls into the service.
     */
    static class MyBinder extends Binder {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Posts the in-progress state as soon as the service is created, before any action is
        // read.
        createNotification(1);
    }

    /**
     * Called for every notification. Creating a channel whose id already exists does not add a
     * second channel.
     */
    private String createNotificationChannel() {
        String channelID = "ixvetro_backupService";
        NotificationChannel chan = new NotificationChannel(
                channelID,
                "Backup Service",
                NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);

        return channelID;
    }

    @Override
    public int onStartCommand(Intent receivedIntent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (receivedIntent != null) {
            // A missing extra gives 0, which matches no case. The notification's content intent
            // sends no action, so tapping its body changes nothing here.
            int action = receivedIntent.getIntExtra("action", 0);
            switch (action) {
                case 1:
                    //zip files
                    zipThread = new Thread(() -> {
                        String date =
                                DateFormat.format("yyyy-MM-dd-HH-mm-ss",
                                                        new Date()).toString();
                        // The name carries the start time down to the second, so two backups
                        // started in the same second share one path.
                        backupPath = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getAbsolutePath() +
                                "/tiltedBackup" +
                                date + ".zip";

                        try {
                            // getExternalFilesDir can return null when external storage is
                            // unavailable. requireNonNull turns that into an exception that leads
                            // to the error notification.
                            File fileToZip = getExternalFilesDir(null);
                            Objects.requireNonNull(fileToZip);

                            // false covers both errors and cancellation, because zipFileAtPath
                            // catches the InterruptedIOException from zipSubFolder. The interrupt
                            // flag stays set, so the catch below can tell the two apart.
                            if (!zipFileAtPath(fileToZip.getAbsolutePath(), backupPath))
                                throw new Exception("Error zipping file");
                            IxvetroLogger.writeLine("BackupUploader", "File zipped at " + backupPath);
                            createNotification(2);
                        } catch (Exception e) {
                            // Cancelled (action 3): the partial zip goes and no final state is posted.
                            if (Thread.currentThread().isInterrupted()) {
                                new File(backupPath).delete();
                                return;
                            }
                            IxvetroLogger.writeLine("BackupUploader", "Error zipping file");
                            IxvetroLogger.writeLine("BackupUploader", e.getMessage());
                            createNotification(4);
                        }

                    });

                    // Posted before the thread starts, so it cannot replace the thread's final
                    // state; this state carries only the cancel action.
                    createNotification(1);
                    zipThread.start();
                    break;
                case 2:
                    //upload
                    Intent intent = new Intent(this, AccountsActivity.class);
                    // The name comes from the upload button's intent, which createNotification
                    // filled with backupPath.
                    intent.putExtra("file_name", receivedIntent.getStringExtra("file_name"));
                    intent.putExtra("show_upload", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Removes the completion notification before the accounts screen opens.
                    notificationManager.cancel(6598);
                    startActivity(intent);
                    break;

                case 3:
                    //cancel
                    if(zipThread != null)
                        zipThread.interrupt();
                    notificationManager.cancel(6598);
                    // The service stops while the interrupted thread may still be unwinding and
                    // deleting its partial file.
                    stopSelf();
                    break;
            }

        }
        // START_STICKY lets the system recreate a killed service with a null intent, which the
        // null check above skips.
        return START_STICKY;
    }

    /**
     * Returns true once the zip has been written and closed, and false on any exception; the
     * partial file is left in place on failure. A directory is walked recursively, while a single
     * file becomes one entry named by its last path component.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFFER = 2048;

        File sourceFile = new File(sourcePath);
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(toLocation)));
            if (sourceFile.isDirectory()) {
                // Passing the parent's path length keeps the folder's own name in each entry. For
                // source /a/files, the parent /a has length 2, so /a/files/x.txt is cut to
                // /files/x.txt and then becomes files/x.txt after the slash strip.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                entry.setTime(sourceFile.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (origin != null) {
                try {
                    origin.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    // Closing the zip stream writes the archive's central directory, so this close
                    // also runs after a failure.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     * Adds every regular file below folder as an entry named by its path after the first
     * basePathLength characters. A folder that cannot be listed is logged and skipped, not treated
     * as an error.
     */
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        if (fileList == null) {
            IxvetroLogger.writeLine("BackupUploader", "Cannot list folder " + folder.getPath());
            return;
        }
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);

                // Strips the separators left at the cut point so entry names are relative.
                while (relativePath.startsWith("/") || relativePath.startsWith(File.separator))
                    relativePath = relativePath.substring(1);


                byte data[] = new byte[BUFFER];
                origin = new BufferedInputStream(new FileInputStream(
                        unmodifiedFilePath), BUFFER);
                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified()); // to keep modification time after unzipping
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        // Cancel interrupts the zip thread; the copy stops at the next block.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        out.write(data, 0, count);
                    }
                }
                finally {
                    // Closed for each file in finally, so an interrupt or IO error does not leave
                    // the current input open.
                    origin.close();
                }
            }
        }
    }

    /**
     * Returns the text after the last slash: a/b/c.txt gives c.txt. "/" splits into an empty array
     * because trailing empty strings are dropped, which gives "".
     */
    public String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * Builds and posts the notification with the fixed id 6598, so each call replaces the previous
     * state. Type 1 is in progress with a cancel button, 2 is finished with an upload button and 4
     * is failed; any other type posts only the base content.
     */
    private void createNotification(int type) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, BackupService.class);
        // FLAG_CANCEL_CURRENT with a fixed request code replaces the earlier PendingIntent instead
        // of reusing it.
        PendingIntent resultPendingIntent = PendingIntent.getService(this, 6598, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cancelIntent = new Intent(this, BackupService.class);
        cancelIntent.putExtra("action", 3);

        Intent uploadIntent = new Intent(this, BackupService.class);
        uploadIntent.putExtra("action", 2);
        uploadIntent.putExtra("file_name", backupPath);

        // The distinct request codes 3 and 2 keep the cancel and upload PendingIntents apart,
        // because PendingIntent matching ignores extras. FLAG_CANCEL_CURRENT on upload makes the
        // button carry the current backupPath.
        PendingIntent pendingCancelIntent = PendingIntent.getService(this, 3, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingUploadIntent = PendingIntent.getService(this, 2, uploadIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action uploadAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_upload, "Upload", pendingUploadIntent).build();

        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
                R.drawable.cancel, getString(R.string.btn_cancel), pendingCancelIntent).build();

        String channelID = createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.backing_up_data))
                .setSmallIcon(R.drawable.ic_stat_status_icon_white_07)
                .setOngoing(false)
                .setChannelId(channelID)
                .setContentIntent(resultPendingIntent);

        switch (type) {
            case 1:
                // The notification is ongoing with an indeterminate bar, so it cannot be swiped
                // away while the zip runs.
                builder
                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.backing_up_data))
                        .addAction(cancelAction)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setProgress(0, 0, true);

                break;
            case 2:
                builder.setAutoCancel(true);
                builder.addAction(uploadAction);
                // Shows the zip's full path, which is still null if no backup has set it.
                builder.setContentText("Back up complete at " + backupPath);
                builder.setContentTitle(getString(R.string.app_name));
                break;

            case 4:
                builder.setAutoCancel(true);
                builder.setContentText("Error backing up data, null path received");
                builder.setOngoing(false);
                break;

            default:
                break;
        }

        notificationManager.notify(6598, builder.build());
    }
}
