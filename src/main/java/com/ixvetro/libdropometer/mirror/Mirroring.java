/*
 * Captures the device screen through MediaProjection and streams it to one TCP client as
 * Base64-encoded JPEG frames. The constructor starts ServerThread, which binds a socket to the
 * Wi-Fi address, waits for a client and then asks the activity to show the screen-capture
 * permission dialog. The activity must pass that result to onResult, which builds the ImageReader
 * and the mirroring virtual display. Each new frame reaches ImageAvailableListener, which
 * throttles by time and by the sending flag, and hands at most one frame at a time to the
 * single-thread pool, where ImageSender encodes it and sendBitmap writes it. The fields client,
 * out, sending and closing are shared by the server thread, the image callback and the pool
 * thread; stop() tears all of it down.
 */
package com.ixvetro.libdropometer.mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.ixvetro.libdropometer.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Mirroring
{
    private static final String TAG = "Mirror"; // Tag to use in log
    // Screen configuration
    private static final int DISPLAY_WIDTH = 1080;
    /**
     * The reader and virtual display always use this fixed 1080x1920 size, whatever the real
     * screen size is.
     */
    private static final int DISPLAY_HEIGHT = 1920;
    /**
     * Passed to startActivityForResult; the activity should match it before forwarding the result
     * to onResult.
     */
    public static final int REQUEST_CODE = 999;

    Activity activity;

    /**
     * Written by the server thread and read by the listener and pool threads; null means no client
     * is connected and no frames are queued.
     */
    private volatile Socket client;
    private ServerSocket serverSocket;

    private VirtualDisplay mVirtualDisplay;

    private ImageReader reader;
    private MediaProjectionManager mpm;
    private MediaProjection mp;

    private int mScreenDensity;
    
    /**
     * Created lazily from the client stream by sendBitmap or stop, and reset to null whenever the
     * client is dropped, so each new client gets a fresh writer.
     */
    volatile BufferedWriter out = null;

    private Thread serverThread = null;

    /**
     * Sets the minimum gap between sent frames: 1000 / 15 = 66 ms with integer division.
     */
    private int maxFPS = 15;
    private long timer;
    /**
     * sending stays true while an ImageSender is queued or running, so at most one frame is in
     * flight; closing makes the server loop exit.
     */
    private volatile boolean sending, closing;
    /**
     * A single worker, so frames are encoded and written strictly one after another.
     */
    private ExecutorService pool;
    private MirrorCallback callback;

    /**
     * Class constructor, it starts a server socket in a new Thread.
     * @param activity
     */
    public Mirroring(Activity activity)
    {
        this.activity = activity;
        // Getting screen density
        DisplayMetrics metrics = new DisplayMetrics();
        // The density comes from the real default display and is halved when the virtual display
        // is created.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        mpm = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Start server
        serverThread = new Thread(new ServerThread());
        serverThread.start();

        pool = Executors.newFixedThreadPool(1);
        sending = false;
        closing = false;

        // Starting the timer here means the first frame can be sent once more than 66 ms have
        // passed.
        timer = System.currentTimeMillis();
    }

    public void setA(Activity a) {
        this.activity = a;
    }

    public void setCallback(MirrorCallback callback) {
        this.callback = callback;
    }

    /**
     * Stop the server thread and finish any ongoing connection
     */
    public void stop()
    {
        IxvetroLogger.writeLine(TAG, "Stopping");
        // Set first so the server loop leaves on its next check even if the interrupt below is
        // swallowed during a sleep.
        closing = true;
        if (client != null) {
            try {
                // No frame may have been sent yet, so the writer may still be missing.
                if (out == null)
                    out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
                // The client reads this line as the end of the stream; it is written and flushed
                // before the socket closes.
                out.write("#Disconnect#\n");
                out.flush();
                client.close();
            }catch(Exception e){
                IxvetroLogger.writeLine(TAG,"Error sending disconnection");
            }
        }

        if (serverSocket != null)
        {
            IxvetroLogger.writeLine(TAG, "closing server");
            // Stop thread and socket
            try
            {
                // If the thread is blocked in accept, closing the socket makes accept throw, and
                // the loop then interrupts itself and ends.
                serverThread.interrupt();
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e)
            {
                IxvetroLogger.writeLine(TAG, "Error stopping and closing the socket");
            }
        }

        // Clearing client makes the image listener drop every further frame.
        client = null;
        out = null;
        sending = false;
        if (mVirtualDisplay != null)
            mVirtualDisplay.release();
        if (reader != null)
            reader.close();
        destroyMediaProjection();
        // The pool is created only in the constructor, so after stop this instance cannot stream
        // again.
        pool.shutdown();
    }

    /**
     * Must be called from activity, start the mirroring process
     * @param resultCode
     * @param data
     */
    public void onResult(int resultCode, Intent data)
    {
        IxvetroLogger.writeLine(TAG, "Calling on result");
        // A missing projection manager or a refused permission both take the error branch.
        if (mpm != null && resultCode == Activity.RESULT_OK) {
            mp = mpm.getMediaProjection(resultCode, data);
            // Registered here so destroyMediaProjection can unregister it before stopping the
            // projection.
            mp.registerCallback(mpCallback, null);
            // A new client gets a new reader and display; the previous client's are released
            if (mVirtualDisplay != null)
                mVirtualDisplay.release();
            if (reader != null)
                reader.close();
            // Up to 50 images can be held; every frame has to be acquired and closed, or the
            // reader's queue fills up.
            reader = ImageReader.newInstance(DISPLAY_WIDTH, DISPLAY_HEIGHT, PixelFormat.RGBA_8888, 50);
            // With a null handler the listener runs on the calling thread's Looper.
            reader.setOnImageAvailableListener(new ImageAvailableListener(), null);
            // AUTO_MIRROR makes the virtual display show the default display's content, drawn into
            // the reader's surface at half density.
            mVirtualDisplay = mp.createVirtualDisplay("screen", DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity / 2,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
            IxvetroLogger.writeLine(TAG, "Mirror is working!!!");
        } else {
            if(callback != null){
                // The callback is optional; the message is a localized resource string.
                callback.onError(activity.getString(R.string.err_creating_mirror_permission));
            }
            IxvetroLogger.writeLine(TAG, "Error creating mirror");
        }
    }

    /**
     * Destroy MediaProjection instance
     */
    private void destroyMediaProjection()
    {
        if (mp != null)
        {
            // Unregistered before stop so the callback is not kept after the projection ends.
            mp.unregisterCallback(mpCallback);
            mp.stop();
            mp = null;
        }
    }

    /**
     * Sends a bitmap trough the socket to the client
     * @param data
     */
    private void sendBitmap(ByteArrayOutputStream data)
    {
        if (client != null)
        {
            try
            {
                // Send the image as Base64 lines, terminated by "!"
                if(out == null)
                    out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
                // Base64.DEFAULT breaks lines every 76 characters and ends with a newline; for
                // example, 100 bytes give 136 characters, sent as lines of 76 and 60.
                String raw = Base64.encodeToString(data.toByteArray(), Base64.DEFAULT);
                // Removing trailing new line char
                raw = raw.substring(0,raw.length()-1);
                String[] lines = raw.split("\n");
                for(String l:lines){ out.write(l+"\n");}
                // A line holding only "!" marks the end of one frame for the client.
                out.write("!\n");
                out.flush();
            } catch (IOException e)
            {
                // Any write failure counts as a disconnect: with client null again, the server
                // loop accepts a new client within about 500 ms.
                try{
                    IxvetroLogger.writeLine(TAG, "Client disconnected");
                    client.close();

                }catch (Exception ex){
                    IxvetroLogger.writeLine(TAG, "Friendly client disconnection went wrong");
                }finally {
                    // The projection is dropped, so the next client triggers a new permission
                    // request.
                    destroyMediaProjection();
                    client = null;
                    out = null;
                }
            }
        }
    }

    /**
     * This method estimates if there is time to send the next frame
     * @return
     */
    private synchronized boolean shouldSendNewFrame()
    {
        // Synchronized because timer is shared with getFPS, and the listener can call this while
        // another thread reads it.
        long nowTimer = System.currentTimeMillis();
        long delta = nowTimer - timer;
        // Only a gap strictly over 66 ms passes; a gap of 67 ms passes and logs 1000/67 = 14 fps.
        if (delta  > (1000 / maxFPS))
        {
            IxvetroLogger.writeLine(TAG, "Real fps: " + (1000/delta) );
            // timer moves only when a frame is accepted, so refused calls do not push the next
            // slot later.
            timer = nowTimer;
            return true;
        }
        return false;
    }

    /**
     * This method calculates the actual FPS of the mirror
     */
    synchronized void getFPS(){
        long nowTimer = System.currentTimeMillis();
        long delta = nowTimer - timer;
        // Reports the rate implied by the time since the last accepted frame, without resetting
        // timer.
        IxvetroLogger.writeLine(TAG, "FPS: " + (1000/delta) );
    }

    /**
     * Does nothing beyond the base class; it exists so onResult can register it and
     * destroyMediaProjection can unregister it.
     */
    private MediaProjection.Callback mpCallback = new MediaProjection.Callback()
    {
        @Override
        public void onStop()
        {
            super.onStop();
        }
    };

    /**
     * Binds the server socket once, then polls every 500 ms, accepting a client whenever none is
     * connected, until closing is set or accept fails.
     */
    class ServerThread implements Runnable
    {
        @Override
        public void run()
        {
            // Create a server and wait for a connection
            client = null;
            try
            {
                // Listens on the phone's Wi-Fi address only, where the computer reaches it
                int ip = ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                // WifiManager gives the IPv4 address with its first octet in the low byte, so the
                // shifts take the octets in order: 0x0101A8C0 becomes 192.168.1.1. The port is
                // 8080 and the backlog is 50.
                serverSocket = new ServerSocket(8080, 50, InetAddress.getByAddress(
                        new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}));
            } catch (IOException e1)
            {
                IxvetroLogger.writeLine(TAG, "Error creating socket");
                if(callback!=null)
                    callback.onError(activity.getString(R.string.err_creating_mirror));
                // A bind failure ends the thread for good; there is no retry.
                return;
            }

            // While thread is not interrupted and the server is running
            while (!Thread.currentThread().isInterrupted())
            {
                if(closing){
                    Thread.currentThread().interrupt();
                    break;
                }
                try{
                    // An interrupt that arrives during this sleep is caught and clears the flag,
                    // so the loop relies on closing or on the socket closing to finish.
                    Thread.sleep(500);
                }catch (InterruptedException ex){
                    IxvetroLogger.writeLine(TAG, "Error sleeping");
                }

                if (client == null && serverSocket != null)
                {
                    try
                    {
                        if (!serverSocket.isClosed())
                        {
                            IxvetroLogger.writeLine(TAG, "Waiting for client");
                            // accept blocks until a client connects; it is reached only while
                            // client is null, so there is never more than one client.
                            client = serverSocket.accept();
                            if(mpm != null){
                                // Each new client triggers the capture permission dialog; the
                                // result comes back through the activity, which must call
                                // onResult.
                                activity.startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_CODE);
                            }
                            IxvetroLogger.writeLine(TAG, "Client connected");
                        }
                    }catch (Exception ex){
                        IxvetroLogger.writeLine(TAG,"Exception connecting: "+ex.getMessage());
                        // Any accept failure, including the socket being closed by stop, ends the
                        // loop.
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }else if (client == null){
                    if(callback != null){
                        callback.onError(activity.getString(R.string.err_connecting_client));
                    }
                    try{
                        Thread.sleep(1000);
                    }catch (InterruptedException ex){
                        IxvetroLogger.writeLine(TAG, "Error sleeping");
                    }
                }
            }
        }
    }

    /**
     * Receives user-facing error messages from the server thread and from onResult.
     */
    interface MirrorCallback
    {
        void onError(String message);
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Frames are only handled while the pool still accepts work.
            if(pool != null && !pool.isShutdown() && !pool.isTerminated()) {
                // sending is set before execute so that frames arriving before the sender runs are
                // dropped.
                if (client != null && !sending && shouldSendNewFrame() ) {
                    sending = true;
                    pool.execute(new ImageSender(reader));
                }else{
                    // Dropped frames are still acquired and closed, which frees their slot in the
                    // reader.
                    Image image = reader.acquireNextImage();
                    if(image != null){
                        image.close();
                    }
                }
            }
        }
    }

    class ImageSender implements Runnable
    {
        ImageReader reader;

        ImageSender(ImageReader reader)
        {
            this.reader = reader;
        }

        @Override
        public void run()
        {
            if (client != null)
            {
                Image image = null;
                try{
                    // The image taken is the next one in the reader's queue, which may be newer
                    // than the one that triggered the listener.
                    image = reader.acquireNextImage();
                    if (image != null)
                    {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // rowPadding is the extra bytes at the end of each row. For example, a row
                        // stride of 4352 with 4-byte pixels gives 4352 - 4320 = 32 bytes, so the
                        // bitmap is 1088 pixels wide.
                        int rowPadding = rowStride - pixelStride * DISPLAY_WIDTH;

                        // Create bitmap
                        Bitmap bitmap = Bitmap.createBitmap(DISPLAY_WIDTH + rowPadding / pixelStride, DISPLAY_HEIGHT, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        // The image is closed right after the copy, which frees the reader slot
                        // before the slower compression and network write; setting it to null
                        // stops the finally block from closing it twice.
                        image.close();
                        image = null;
                        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
                        // JPEG at quality 100; the bytes are written on this pool thread.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageBytes);
                        sendBitmap(imageBytes);
                    }
                }catch (Exception ex){
                    IxvetroLogger.writeLine(TAG,"Error adquiring image "+ex.getMessage());
                }finally {
                    if(image != null) {
                        try {
                            image.close();
                        }catch (Exception ex){}
                    }
                    // Reset in finally so that a failed frame does not block every later frame.
                    sending = false;
                }
            }
        }
    }
}
