/*
 * Ties an activity to BluetoothService. onCreate binds the service, and once the binder arrives
 * the service is initialized with the connection listener. onResume and onPause register and
 * unregister a receiver for the service's GATT broadcasts, and onDestroy unbinds. connect asks the
 * service to reach the project's device address, and the services-discovered broadcast turns on
 * notifications of the RX characteristic. service is null before the binding completes and after
 * onDestroy, so every use checks it.
 */
package com.ixvetro.dropometer.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * Binds an activity to BluetoothService, listens to its "bluetooth.le.ACTION_*" broadcasts and
 * connects to the project's injector. The activity forwards its lifecycle calls.
 */
public class BluetoothHelper {
    private static final String TAG = "BluetoothHelper";
    /**
     * The filter in onResume matches these exact strings, so broadcasts sent under any other
     * action name never reach the receiver.
     */
    public static final String ACTION_GATT_CONNECTED = "bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "bluetooth.le.EXTRA_DATA";

    /** Told by BluetoothService when the injector connects or disconnects. */
    public interface UIConnectionListener {
        void onConnected();
        void onDisconnected();
    }

    private final Activity activity;
    private final Project project;
    private final UIConnectionListener listener;
    /**
     * Null until onServiceConnected runs, and again after onDestroy or a lost connection.
     */
    private BluetoothService service;
    /**
     * These flags keep unbindService and unregisterReceiver from running without a matching bind
     * or register, which Android rejects with IllegalArgumentException.
     */
    private boolean bound = false;
    private boolean receiverRegistered = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothService.LocalBinder) binder).getService();
            // A failed initialize still leaves service set, so connect will still call it later.
            if (!service.initialize(listener)) {
                IxvetroLogger.writeLine(TAG, "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost, not on unbindService; the binding itself
            // stays active.
            service = null;
        }
    };

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {
                IxvetroLogger.writeLine(TAG, "GATT connected");
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                IxvetroLogger.writeLine(TAG, "GATT disconnected");
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Notifications can only be set once the GATT services are known, so this waits
                // for the discovery broadcast rather than the connected one.
                enableRxNotifications();
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                IxvetroLogger.writeLine(TAG, "Data: " + intent.getStringExtra(EXTRA_DATA));
            }
        }
    };

    public BluetoothHelper(Activity activity, Project project, UIConnectionListener listener) {
        this.activity = activity;
        this.project = project;
        this.listener = listener;
    }

    /** Binds BluetoothService; once bound it is initialized with the listener. */
    public void onCreate() {
        Intent intent = new Intent(activity, BluetoothService.class);
        // bindService returns false when the service cannot be bound; bound then stays false and
        // onDestroy skips unbindService.
        bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) IxvetroLogger.writeLine(TAG, "Cannot bind BluetoothService");
    }

    public void onResume() {
        // onResume can run many times in one activity life; a second registration is skipped.
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        // The broadcasts come from this app's own service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(gattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(gattUpdateReceiver, filter);
        }
        receiverRegistered = true;
    }

    public void onPause() {
        if (!receiverRegistered) return;
        activity.unregisterReceiver(gattUpdateReceiver);
        receiverRegistered = false;
    }

    public void onDestroy() {
        if (bound) {
            // unbindService does not trigger onServiceDisconnected, so service is cleared by hand
            // below.
            activity.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
    }

    /** Connects to the project's device (nothing when not bound yet or it has no address). */
    public void connect() {
        if (service == null) {
            IxvetroLogger.writeLine(TAG, "Bluetooth service not bound yet");
            return;
        }
        try {
            // A missing Bluetooth permission surfaces as SecurityException from this call; it is
            // logged and the attempt is dropped.
            if (!service.connect(project.getDeviceAddress())) {
                IxvetroLogger.writeLine(TAG, "Not connecting to " + project.getDeviceAddress());
            }
        } catch (SecurityException e) {
            IxvetroLogger.writeLine(TAG, "No Bluetooth permission: " + e.getMessage());
        }
    }

    /** Turns on notifications of the injector's RX characteristic. */
    private void enableRxNotifications() {
        if (service == null) return;
        BluetoothGattService serial = service.getSoftSerialService();
        // When no serial service is returned, nothing is enabled and nothing is logged, unlike a
        // missing RX characteristic.
        if (serial == null) return;
        BluetoothGattCharacteristic rx = serial.getCharacteristic(BluetoothService.UUID_MD_RX);
        if (rx == null) {
            IxvetroLogger.writeLine(TAG, "RX characteristic not found");
            return;
        }
        try {
            service.setCharacteristicNotification(rx, true);
        } catch (SecurityException e) {
            IxvetroLogger.writeLine(TAG, "No Bluetooth permission: " + e.getMessage());
        }
    }
}
