/*
 * Defines a Binder interface for querying and controlling a device's USB peripherals and for
 * reading a named property, along with its cross-process glue. Stub.asInterface hands out either
 * the local Stub or a PeripheralServiceProxy. The proxy writes the interface token and arguments
 * into a Parcel and sends them under a fixed transaction code. Stub.onTransact verifies the token,
 * reads the arguments in the same order, calls the abstract method and writes the result. Booleans
 * travel as ints (1 or 0), string lists and arrays are length-prefixed, and the two void methods
 * reply with only an exception marker. Default answers every call with null, 0 or false.
 */
package com.brivetor.secure;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Return types vary (String, int, boolean, List, void), and each one has its own Parcel encoding
 * that proxy and Stub must agree on.
 */
public interface IPeripheralService extends IInterface {
    /**
     * Both attachInterface and every proxy call use this token, and enforceInterface compares
     * against it, so both processes must carry the same value.
     */
    public final static String DESCRIPTOR = "com.brivetor.secure.IPeripheralService";

    public abstract List<String> getAllUsbAudioDevices() throws RemoteException;

    public abstract String getAttachedPeripheralDetails() throws RemoteException;

    /**
     * The boolean argument is sent as an int; the meaning of the returned count is decided by the
     * implementing Stub subclass.
     */
    public abstract int getMaxUsbPorts(boolean flag) throws RemoteException;

    public abstract int getUsbAudioDevice() throws RemoteException;

    public abstract String getUsbPorts() throws RemoteException;

    public abstract String readSystemProperty(String key) throws RemoteException;

    public abstract boolean setDevicePorts(String ports) throws RemoteException;

    public abstract boolean setUsbAudioDevice(int device) throws RemoteException;

    public abstract void startUsbMonitoring() throws RemoteException;

    public abstract void stopUsbMonitoring() throws RemoteException;

    /**
     * The array and the flag are sent in that order and read back in the same order by onTransact.
     */
    public abstract boolean updateUsbWhiteList(String[] whiteList, boolean flag) throws RemoteException;

    /**
     * Every method is a no-op returning null, 0 or false, and asBinder returns null, so this
     * object cannot be sent to another process.
     */
    public class Default implements IPeripheralService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String readSystemProperty(String key) throws RemoteException {
            return null;
        }

        @Override
        public String getAttachedPeripheralDetails() throws RemoteException {
            return null;
        }

        @Override
        public String getUsbPorts() throws RemoteException {
            return null;
        }

        @Override
        public boolean setDevicePorts(String ports) throws RemoteException {
            return false;
        }

        @Override
        public void startUsbMonitoring() throws RemoteException {
        }

        @Override
        public void stopUsbMonitoring() throws RemoteException {
        }

        @Override
        public int getMaxUsbPorts(boolean flag) throws RemoteException {
            return 0;
        }

        @Override
        public List<String> getAllUsbAudioDevices() throws RemoteException {
            return null;
        }

        @Override
        public int getUsbAudioDevice() throws RemoteException {
            return 0;
        }

        @Override
        public boolean setUsbAudioDevice(int device) throws RemoteException {
            return false;
        }

        @Override
        public boolean updateUsbWhiteList(String[] whiteList, boolean flag) throws RemoteException {
            return false;
        }
    }

    public abstract class Stub extends Binder implements IPeripheralService {
        /**
         * The numbers 1 to 11 form the wire protocol; they are declared alphabetically rather than
         * numerically, which is harmless because both sides refer to them by name. Renumbering one
         * breaks callers still built with the old value.
         */
        static final int TRANSACTION_getAllUsbAudioDevices = 8;
        static final int TRANSACTION_getAttachedPeripheralDetails = 2;
        static final int TRANSACTION_getMaxUsbPorts = 7;
        static final int TRANSACTION_getUsbAudioDevice = 9;
        static final int TRANSACTION_getUsbPorts = 3;
        static final int TRANSACTION_readSystemProperty = 1;
        static final int TRANSACTION_setDevicePorts = 4;
        static final int TRANSACTION_setUsbAudioDevice = 10;
        static final int TRANSACTION_startUsbMonitoring = 5;
        static final int TRANSACTION_stopUsbMonitoring = 6;
        static final int TRANSACTION_updateUsbWhiteList = 11;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface return this object to
            // callers in the same process.
            attachInterface(this, IPeripheralService.DESCRIPTOR);
        }

        /**
         * Null gives null. A local IPeripheralService is returned directly; anything else gets a
         * new proxy wrapper each time this is called.
         */
        public static IPeripheralService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IPeripheralService.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IPeripheralService)) {
                return new PeripheralServiceProxy(iBinder);
            }
            return (IPeripheralService) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Token checking covers only user-defined codes; INTERFACE_TRANSACTION is outside this
            // range and is answered without it.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IPeripheralService.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_readSystemProperty /*1*/:
                    // The key is read as a nullable String, so a null key from the proxy arrives
                    // here as null.
                    String readSystemProperty = readSystemProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(readSystemProperty);
                    return true;
                case TRANSACTION_getAttachedPeripheralDetails /*2*/:
                    String attachedPeripheralDetails = getAttachedPeripheralDetails();
                    reply.writeNoException();
                    reply.writeString(attachedPeripheralDetails);
                    return true;
                case TRANSACTION_getUsbPorts /*3*/:
                    String usbPorts = getUsbPorts();
                    reply.writeNoException();
                    reply.writeString(usbPorts);
                    return true;
                case TRANSACTION_setDevicePorts /*4*/:
                    // The boolean result is sent as an int, 1 for true and 0 for false, and the
                    // proxy turns any nonzero value back into true.
                    int devicePortsSet = setDevicePorts(data.readString()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(devicePortsSet);
                    return true;
                // Void calls still write the no-exception marker, because the proxy always calls
                // readException and needs that header in the reply.
                case TRANSACTION_startUsbMonitoring /*5*/:
                    startUsbMonitoring();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopUsbMonitoring /*6*/:
                    stopUsbMonitoring();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getMaxUsbPorts /*7*/:
                    // Any nonzero int means true. Example: the proxy sends 1 for
                    // getMaxUsbPorts(true), so 1 != 0 passes true to the implementation.
                    int maxUsbPorts = getMaxUsbPorts(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(maxUsbPorts);
                    return true;
                case TRANSACTION_getAllUsbAudioDevices /*8*/:
                    List<String> allUsbAudioDevices = getAllUsbAudioDevices();
                    reply.writeNoException();
                    // writeStringList writes a count and then each string; the proxy rebuilds it
                    // with createStringArrayList, and a null list comes back as null.
                    reply.writeStringList(allUsbAudioDevices);
                    return true;
                case TRANSACTION_getUsbAudioDevice /*9*/:
                    int usbAudioDevice = getUsbAudioDevice();
                    reply.writeNoException();
                    reply.writeInt(usbAudioDevice);
                    return true;
                case TRANSACTION_setUsbAudioDevice /*10*/:
                    int usbAudioDeviceSet = setUsbAudioDevice(data.readInt()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(usbAudioDeviceSet);
                    return true;
                case TRANSACTION_updateUsbWhiteList /*11*/:
                    boolean flag;
                    // The string array must be read before the flag int, because the proxy writes
                    // the array first.
                    String[] whiteList = data.createStringArray();
                    if (data.readInt() != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    int whiteListUpdated = updateUsbWhiteList(whiteList, flag) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(whiteListUpdated);
                    return true;
                // Answers the descriptor query so a peer can find out which interface this binder
                // serves.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString(IPeripheralService.DESCRIPTOR);
                    return true;
                default:
                    // Unrecognised codes are passed to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class PeripheralServiceProxy implements IPeripheralService {
            private IBinder remote;

            PeripheralServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String readSystemProperty(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    data.writeString(key);
                    // Flag 0 makes the call synchronous, so the caller waits for the remote reply.
                    this.remote.transact(Stub.TRANSACTION_readSystemProperty, data, reply, 0);
                    // Rethrows a remote exception before any result is read, so readString runs
                    // only on success.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both pooled Parcels go back to the pool even if transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getAttachedPeripheralDetails() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getAttachedPeripheralDetails, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getUsbPorts() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getUsbPorts, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setDevicePorts(String ports) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The result starts false and becomes true only when the reply int is nonzero.
                // Example: a reply of 0 returns false, and a reply of 1 returns true.
                boolean result = false;
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    data.writeString(ports);
                    this.remote.transact(Stub.TRANSACTION_setDevicePorts, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void startUsbMonitoring() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_startUsbMonitoring, data, reply, 0);
                    // Nothing is read after readException because the Stub writes no value for
                    // this call; the read is still needed so that remote exceptions reach the
                    // caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopUsbMonitoring() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_stopUsbMonitoring, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getMaxUsbPorts(boolean flag) throws RemoteException {
                // The local starts as the wire form of true (1) and drops to 0 when flag is false.
                // It is then reused to hold the int returned in the reply.
                int value = 1;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    if (!flag) {
                        value = 0;
                    }
                    data.writeInt(value);
                    this.remote.transact(Stub.TRANSACTION_getMaxUsbPorts, data, reply, 0);
                    reply.readException();
                    // The value written before the transaction is replaced by the count the remote
                    // side returned.
                    value = reply.readInt();
                    return value;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public List<String> getAllUsbAudioDevices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getAllUsbAudioDevices, data, reply, 0);
                    reply.readException();
                    // Rebuilds the list from the count and strings that writeStringList put in the
                    // reply; a null list sent by the Stub comes back as null.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getUsbAudioDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    this.remote.transact(Stub.TRANSACTION_getUsbAudioDevice, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setUsbAudioDevice(int device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    // The device number is passed unchanged as an int; its meaning is up to the
                    // implementing Stub.
                    data.writeInt(device);
                    this.remote.transact(Stub.TRANSACTION_setUsbAudioDevice, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean updateUsbWhiteList(String[] whiteList, boolean flag) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPeripheralService.DESCRIPTOR);
                    // writeStringArray puts a count before the elements, and a null array is
                    // written so that createStringArray on the Stub side yields null.
                    data.writeStringArray(whiteList);
                    // The flag follows the array, matching the order in which onTransact reads
                    // them; true goes as 1 and false as 0.
                    data.writeInt(flag ? 1 : 0);
                    this.remote.transact(Stub.TRANSACTION_updateUsbWhiteList, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply means the implementation returned true; 0 leaves the
                    // result false.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
