/*
 * Bound Android service that owns a single BLE GATT connection and turns its events into
 * broadcasts. A client binds and gets the instance through LocalBinder, calls initialize to obtain
 * the adapter, then calls connect with a device address. Only after that do writeCharacteristic,
 * setCharacteristicNotification and getSoftSerialService have a GATT to act on. The GATT callback
 * updates mConnectionState, starts service discovery once connected, reconnects to the last
 * address whenever the link drops, and turns reads and notifications into ACTION_DATA_AVAILABLE
 * broadcasts. Unbinding closes the GATT.
 */
package com.ixvetro.dropometer.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.UUID;

public class BluetoothService extends Service {
    private final static String TAG = BluetoothService.class.getSimpleName();
    /**
     * The UUIDs are parsed once from GattAttributes strings; a malformed string would make
     * UUID.fromString throw while the class is being initialized.
     */
    public final static UUID UUID_SOFT_SERIAL_SERVICE = UUID.fromString(GattAttributes.SOFT_SERIAL_SERVICE);
    public final static UUID UUID_MD_TX = UUID.fromString(GattAttributes.MD_TX);
    public final static UUID UUID_MD_RX = UUID.fromString(GattAttributes.MD_RX);
    static final byte[] DISABLE = new byte[]{0};
    static final byte[] ENABLE = new byte[]{1};
    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last device passed to connect; connect compares against it to decide whether
     * the existing GATT can be reused, and the disconnect callback reconnects to it.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Current GATT client, null before the first connect and after close; every method that talks
     * to the device checks it first.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to connecting by connect and to connected or disconnected only by the GATT callback, so
     * it lags the real link until the callback fires.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Set by initialize and may be null, so both callback branches check it before notifying.
     */
    private BluetoothHelper.UIConnectionListener uiConnectionListener;
    // Implementa los callbacks de eventos de Gatt que vamos a procesar
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Si cambia el estado de la conexión establecemos el valor correspondiente
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // Only the connected and disconnected states are handled; connecting and disconnecting
            // transitions cause no broadcast and no state change, and status is not inspected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "bluetooth.le.ACTION_GATT_CONNECTED";
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                // Discovery must finish before getSoftSerialService can find the service; its
                // completion arrives as ACTION_GATT_SERVICES_DISCOVERED from onServicesDiscovered.
                gatt.discoverServices();
                IxvetroLogger.writeLine(TAG, getString(R.string.bluetooth_connected));
                if (uiConnectionListener != null){
                    uiConnectionListener.onConnected();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = "bluetooth.le.ACTION_GATT_DISCONNECTED";
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(intentAction);
                IxvetroLogger.writeLine(TAG, getString(R.string.bluetooth_disconnected));
                IxvetroLogger.writeLine(TAG, "Trying to reconnect");
                // Runs on every disconnect; because mBluetoothGatt is still set and the address
                // matches, connect takes its reuse path and asks the existing GATT to reconnect.
                connect(mBluetoothDeviceAddress);
                if (uiConnectionListener != null){
                    uiConnectionListener.onDisconnected();
                }
            }
        }

        // Cuando los servicios de GATT son descubiertos
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails nothing is sent, so receivers waiting for the discovered action
            // get no signal at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        // Cuando llega una respuesta de una operación de lectura en una característica
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        // Cuando el dispositivo remoto informa de un cambio en una característica
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications enabled through setCharacteristicNotification arrive here and use the
            // same action as explicit reads, so receivers cannot tell the two apart.
            broadcastUpdate("bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    /**
     * Sends an Intent that carries only the action, which is used for connection and discovery
     * events.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Puts the characteristic value, decoded as a String in the platform default charset, under
     * EXTRA_DATA. For example, bytes 0x4F 0x4B give "OK". A null or empty value still sends the
     * broadcast, but without the extra.
     */
    private void broadcastUpdate(final String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            IxvetroLogger.writeLine(TAG, String.format("BU: %s",new String(data)));
            intent.putExtra("bluetooth.le.EXTRA_DATA",(String.format("%s",new String(data))));
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Si se desconecta el servicio cerramos la conexión GATT
        close();
        return super.onUnbind(intent);
    }

    /**
     * Gives direct access to the service instance, which only works for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * The listener is stored on every call, even when the lookup then fails. The manager is
     * fetched once and cached, while the adapter is read again each time. A false result leaves
     * mBluetoothAdapter unusable, so connect then rejects every address.
     */
    public boolean initialize(BluetoothHelper.UIConnectionListener uiConnectionListener) {
        this.uiConnectionListener=uiConnectionListener;
        // Para utilizar el BluetoothAdapter primero hay que obtener el BluetoothManager
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        // El BluetoothAdapter se obtiene a partir del BluetoothManager
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Returns true when a connection attempt has been started and false when none could be. Either
     * the existing GATT is reused for the same address, or a new GATT is opened after closing the
     * old one.
     */
    public boolean connect(final String address) {
        String err_msg;
        if (mBluetoothAdapter == null || address == null || address.isEmpty()) {
            return false;
        }
        // Reconectando con un dispositivo cuya conexión ya se ha cerrado
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            IxvetroLogger.writeLine(TAG, "TRYING TO USE AN EXISTING GATT FOR CONNECTION");
            // When BluetoothGatt.connect cannot issue the request, the old GATT is closed and
            // replaced by a fresh connectGatt. The method still reports false and leaves
            // mConnectionState unchanged.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                mBluetoothGatt.close();
                // autoConnect false requests a direct connection attempt rather than waiting in
                // the background for the device to appear.
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
                mBluetoothDeviceAddress = address;
                return false;
            }
        }
        // Obtenemos el dispositivo remoto a través de su dirección
        BluetoothDevice device;
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // uppercase colon-separated address; the catch turns that into a null device and a false
        // return.
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        }catch (Exception e){
            device = null;
        }

        if (device == null) {
            err_msg = "DEVICE NOT FOUND UNABLE TO CONNECT";
            IxvetroLogger.writeLine(TAG, err_msg);
            return false;
        }

        // A connection to another device is closed before the new one replaces it
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        err_msg = "TRYING TO CREATE A NEW CONNECTION";
        IxvetroLogger.writeLine(TAG, err_msg);
        // The address is recorded after connectGatt, so from here on the disconnect handler
        // reconnects to this device.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Calling it twice is harmless, because the second call finds null and returns. A closed GATT
     * cannot be reused, which is why the reference is dropped and connect opens a new one.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    /**
     * The caller sets the value on the characteristic beforehand. The platform result, which only
     * says whether the request was queued, is not checked, and completion is not reported because
     * the callback does not override onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            IxvetroLogger.writeLine(TAG, "BLUETOOTH ADAPTER NOT INITIALIZED");
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Both steps are needed: the local flag only routes incoming notifications to
     * onCharacteristicChanged, and the descriptor write tells the remote side to send them. The
     * descriptor looked up is always MD_RX_DESCRIPTOR, whatever characteristic is passed. Android
     * runs one GATT operation at a time, so this is meant to be called while no other write is
     * pending.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "The adapter or gatt is null");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.MD_RX_DESCRIPTOR));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            IxvetroLogger.writeLine(TAG, enabled ? "Activating notification":"Deactivating notification");
        } else {
            IxvetroLogger.writeLine(TAG, "Descriptor for RX is null");
        }
    }

    /**
     * Returns null when there is no GATT or the service is not known, which includes any call made
     * before ACTION_GATT_SERVICES_DISCOVERED has been broadcast.
     */
    public BluetoothGattService getSoftSerialService() {
        if (mBluetoothGatt == null) {
            IxvetroLogger.writeLine(TAG, "getSoftSerialService called with no GATT connection");
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_SOFT_SERIAL_SERVICE);
        if (service == null) {
            IxvetroLogger.writeLine(TAG, "SOFT SERIAL SERVICE NOT FOUND");
            return null;
        }
        return service;
    }

    /**
     * Returns 0, 1 or 2, matching the private STATE_ constants.
     */
    public int getmConnectionState() {
        return mConnectionState;
    }
}
