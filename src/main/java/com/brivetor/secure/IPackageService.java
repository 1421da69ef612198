/*
 * Defines a Binder contract that lets a client ask another process to act on packages and
 * settings: reading a system property, silently installing and uninstalling, enabling or killing
 * packages, managing whitelist permissions and rules, pinning auto-start components, blocking
 * updates and granting notification access. A caller turns an IBinder into an IPackageService with
 * Stub.asInterface, which returns either the in-process implementation or a Proxy. Each Proxy
 * method writes its arguments into a Parcel in a fixed order and sends them under a numbered
 * transaction. Stub.onTransact, on the serving side, reads the same fields in the same order,
 * calls the concrete method and writes the result back. Default returns inert values for code that
 * needs an implementation but has no remote peer.
 */
package com.brivetor.secure;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call made through Proxy crosses a process
 * boundary. A Stub subclass implements the same signatures and does the real work locally.
 */
public interface IPackageService extends IInterface {
    /**
     * Proxy writes this token at the start of every outgoing call, onTransact checks it with
     * enforceInterface, and asInterface uses it as the key for queryLocalInterface. If the value
     * changes on only one side, every call transaction fails the token check.
     */
    String DESCRIPTOR = "com.brivetor.secure.IPackageService";

    /**
     * Proxy sends autoStart as 1 or 0 after the component name. The int result comes back
     * unchanged, so the serving implementation alone decides what each value means.
     */
    int autoLaunchPackage(String componentName, boolean autoStart) throws RemoteException;

    boolean blockPackageUpdate(String packageName) throws RemoteException;

    /**
     * The two flags travel as separate ints, enable first and status second. Swapping the
     * arguments at a call site changes their meaning without raising any error.
     */
    boolean changePackageStatus(String packageName, boolean enable, boolean status) throws RemoteException;

    boolean clearWhitelistAppPermission(String packageName, boolean avoidTauth) throws RemoteException;

    /**
     * This method takes no arguments, so its request parcel carries only the interface token.
     */
    String getAppAutoStartPinnedStatus() throws RemoteException;

    /**
     * The returned int is passed through exactly as read. Default returns 0, which cannot be told
     * apart from a real status of 0.
     */
    int getPackageStatus(String packageName) throws RemoteException;

    boolean grantNotificationAccess(String componentName, boolean grant) throws RemoteException;

    boolean killPackage(String processName) throws RemoteException;

    String readSystemProperty(String key) throws RemoteException;

    boolean removeAppAutostartPinned(String componentName, boolean isFlagSet) throws RemoteException;

    /**
     * All three values travel as strings, versionCode included, in parameter order.
     */
    boolean setAppAutoStartPinned(String componentName, String activity, String versionCode) throws RemoteException;

    boolean setPackageNameAndPermission(String pname, String permission) throws RemoteException;

    boolean setWhitelistAppPermission(String packageName) throws RemoteException;

    boolean setWhitelistRule(String rule, boolean value) throws RemoteException;

    boolean silentInstall(String apkFilePath, String packageName) throws RemoteException;

    boolean silentUninstall(String apkFilePath, String packageName) throws RemoteException;

    boolean unblockPackageUpdate(String packageName) throws RemoteException;

    /**
     * Stub is the serving base class. A subclass supplies the seventeen interface methods, and the
     * Binder framework calls onTransact, which unpacks each incoming parcel into one of those
     * calls and packs the result into the reply.
     */
    public static abstract class Stub extends Binder implements IPackageService {
        /**
         * These codes identify each method on the wire: Proxy sends them and onTransact switches
         * on them. Together they cover 1 to 17 with no gaps or duplicates, so all of them fall
         * inside the call-transaction range checked in onTransact. Renumbering one side alone
         * sends a call to the wrong method, whose argument reads then misalign.
         */
        static final int TRANSACTION_autoLaunchPackage = 17;
        static final int TRANSACTION_blockPackageUpdate = 14;
        static final int TRANSACTION_changePackageStatus = 4;
        static final int TRANSACTION_clearWhitelistAppPermission = 7;
        static final int TRANSACTION_getAppAutoStartPinnedStatus = 13;
        static final int TRANSACTION_getPackageStatus = 9;
        static final int TRANSACTION_grantNotificationAccess = 16;
        static final int TRANSACTION_killPackage = 5;
        static final int TRANSACTION_readSystemProperty = 1;
        static final int TRANSACTION_removeAppAutostartPinned = 12;
        static final int TRANSACTION_setAppAutoStartPinned = 10;
        static final int TRANSACTION_setPackageNameAndPermission = 11;
        static final int TRANSACTION_setWhitelistAppPermission = 6;
        static final int TRANSACTION_setWhitelistRule = 8;
        static final int TRANSACTION_silentInstall = 2;
        static final int TRANSACTION_silentUninstall = 3;
        static final int TRANSACTION_unblockPackageUpdate = 15;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when the caller is in the same process. A direct object reference is then
            // used and no parcels are built.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Client side, used when the binder belongs to another process. Each interface call
         * becomes a synchronous transact on the held binder, followed by reading the reply.
         */
        private static class Proxy implements IPackageService {
            /**
             * Holds the binder handed to asInterface. It is assigned once in the constructor and
             * returned by asBinder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * The returned string is whatever the reply carries. The finally block recycles both
             * parcels whether the call returns normally or throws.
             */
            public String readSystemProperty(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first because enforceInterface on the serving side reads
                    // it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Flags of 0 make this a two-way call: transact blocks until the remote
                    // onTransact has filled _reply.
                    this.mRemote.transact(Stub.TRANSACTION_readSystemProperty, _data, _reply, 0);
                    // If the serving side recorded an exception in the reply, this rethrows it
                    // before any result is read. On success it consumes the marker written by
                    // writeNoException, leaving the result next in the parcel.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Boolean results follow one pattern: _result starts true and becomes false only when
             * the reply int is exactly 0, so any nonzero value reads as true. This matches the 1
             * or 0 that onTransact writes.
             */
            public boolean silentInstall(String apkFilePath, String packageName) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The APK path goes before the package name. onTransact's two readString calls
                    // consume them in that same order.
                    _data.writeString(apkFilePath);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_silentInstall, _data, _reply, 0);
                    _reply.readException();
                    // For example, a reply int of 1 yields true and a reply int of 0 yields false.
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Uses the same wire layout as silentInstall, with two strings in parameter order, and
             * differs only in the transaction code it sends.
             */
            public boolean silentUninstall(String apkFilePath, String packageName) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(apkFilePath);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_silentUninstall, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean changePackageStatus(String packageName, boolean enable, boolean status) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Each boolean is encoded as an int of 1 or 0. The serving side decodes it by
                    // testing for nonzero.
                    _data.writeInt(enable ? 1 : 0);
                    _data.writeInt(status ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_changePackageStatus, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Sends a single string, the process name, and converts the reply int into a boolean.
             */
            public boolean killPackage(String processName) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processName);
                    this.mRemote.transact(Stub.TRANSACTION_killPackage, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Sends only the package name. A nonzero reply means the serving side reported
             * success.
             */
            public boolean setWhitelistAppPermission(String packageName) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_setWhitelistAppPermission, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean clearWhitelistAppPermission(String packageName, boolean avoidTauth) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // The avoidTauth flag follows the package name as 1 or 0, the order in which
                    // onTransact reads it.
                    _data.writeInt(avoidTauth ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_clearWhitelistAppPermission, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean setWhitelistRule(String rule, boolean value) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(rule);
                    // The rule string comes first and its boolean value second, both read back in
                    // this order by onTransact.
                    _data.writeInt(value ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_setWhitelistRule, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Unlike the boolean methods, this one has no default value. The int read from the
             * reply is returned as is.
             */
            public int getPackageStatus(String packageName) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_getPackageStatus, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has returned, so an exception from the serving
                    // side never reaches this line.
                    _result = _reply.readInt();
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean setAppAutoStartPinned(String componentName, String activity, String versionCode) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(componentName);
                    _data.writeString(activity);
                    // versionCode is sent as a string even though it names a version, so no
                    // numeric conversion happens on either side.
                    _data.writeString(versionCode);
                    this.mRemote.transact(Stub.TRANSACTION_setAppAutoStartPinned, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Sends the package name and then the permission as two strings. The serving side
             * decides what success means.
             */
            public boolean setPackageNameAndPermission(String pname, String permission) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pname);
                    _data.writeString(permission);
                    this.mRemote.transact(Stub.TRANSACTION_setPackageNameAndPermission, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean removeAppAutostartPinned(String componentName, boolean isFlagSet) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(componentName);
                    // isFlagSet goes after the component name as 1 or 0.
                    _data.writeInt(isFlagSet ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_removeAppAutostartPinned, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Sends only the interface token and returns the string from the reply. The finally
             * block recycles both parcels.
             */
            public String getAppAutoStartPinnedStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getAppAutoStartPinnedStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This method and unblockPackageUpdate share the same one-string layout and differ
             * only in the transaction code.
             */
            public boolean blockPackageUpdate(String packageName) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_blockPackageUpdate, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean unblockPackageUpdate(String packageName) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_unblockPackageUpdate, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean grantNotificationAccess(String componentName, boolean grant) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(componentName);
                    // grant is encoded as 1 or 0 after the component name, matching the read order
                    // in onTransact.
                    _data.writeInt(grant ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_grantNotificationAccess, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            /**
             * Returns the raw int from the reply rather than a boolean. Like readSystemProperty,
             * it recycles both parcels in a finally block.
             */
            public int autoLaunchPackage(String componentName, boolean autoStart) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(componentName);
                    _data.writeInt(autoStart ? 1 : 0);
                    this.mRemote.transact(Stub.TRANSACTION_autoLaunchPackage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * A null binder yields null. A binder from this process whose local interface implements
         * IPackageService is returned directly, so calls run without parceling. Any other binder,
         * typically one from another process where queryLocalInterface returns null, is wrapped in
         * a new Proxy.
         */
        public static IPackageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also covers a local interface registered under this descriptor
            // by a type that does not implement IPackageService. That case falls through to Proxy
            // instead of failing the cast.
            if (iin == null || !(iin instanceof IPackageService)) {
                return new Proxy(obj);
            }
            return (IPackageService) iin;
        }

        @Override
        public IBinder asBinder() {
            // Stub is itself the Binder, so it returns this rather than a wrapped handle.
            return this;
        }

        /**
         * Returns true once a known code has been handled. Each case reads arguments in exactly
         * the order Proxy wrote them, calls the subclass method, writes the no-exception marker,
         * then writes the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only regular call transactions (FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION) carry the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it reaches here without a
            // token check. The reply carries DESCRIPTOR so a peer can learn which interface this
            // binder implements.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // This variable is shared by every case that returns a boolean. Cases that return a
            // String or an int use their own locals.
            boolean _result;
            switch (code) {
                case TRANSACTION_readSystemProperty /*1*/:
                    // Reads exactly one string, matching the single argument that
                    // Proxy.readSystemProperty writes.
                    String _result2 = readSystemProperty(data.readString());
                    // The no-exception marker must come before the result because Proxy calls
                    // readException first and reads the value afterwards. Reversing them would
                    // misalign the reply.
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                case TRANSACTION_silentInstall /*2*/:
                    // Java evaluates method arguments left to right, so the first readString
                    // yields apkFilePath and the second yields packageName.
                    _result = silentInstall(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_silentUninstall /*3*/:
                    _result = silentUninstall(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_changePackageStatus /*4*/:
                    // Two booleans follow the package name: enable, then status.
                    boolean _arg1;
                    boolean _arg2;
                    String _arg0 = data.readString();
                    // Any nonzero int decodes to true. For example, 1 gives true and 0 gives
                    // false, mirroring the 1 or 0 that Proxy writes.
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    } else {
                        _arg1 = false;
                    }
                    if (data.readInt() != 0) {
                        _arg2 = true;
                    } else {
                        _arg2 = false;
                    }
                    _result = changePackageStatus(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_killPackage /*5*/:
                    _result = killPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_setWhitelistAppPermission /*6*/:
                    _result = setWhitelistAppPermission(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_clearWhitelistAppPermission /*7*/:
                    boolean avoidTauth;
                    // The package name is read first, then the avoidTauth flag from the next int.
                    String _arg02 = data.readString();
                    if (data.readInt() != 0) {
                        avoidTauth = true;
                    } else {
                        avoidTauth = false;
                    }
                    _result = clearWhitelistAppPermission(_arg02, avoidTauth);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_setWhitelistRule /*8*/:
                    boolean _arg12;
                    // The rule string is read before its boolean, matching setWhitelistRule in
                    // Proxy.
                    String _arg03 = data.readString();
                    if (data.readInt() != 0) {
                        _arg12 = true;
                    } else {
                        _arg12 = false;
                    }
                    _result = setWhitelistRule(_arg03, _arg12);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_getPackageStatus /*9*/:
                    // The int status is written back unchanged. Proxy returns it without
                    // interpreting it.
                    int _result4 = getPackageStatus(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result4);
                    return true;
                case TRANSACTION_setAppAutoStartPinned /*10*/:
                    // The three strings are read left to right as componentName, activity and
                    // versionCode.
                    _result = setAppAutoStartPinned(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_setPackageNameAndPermission /*11*/:
                    _result = setPackageNameAndPermission(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_removeAppAutostartPinned /*12*/:
                    boolean isFlagSet;
                    // The component name is read first, then isFlagSet from the following int.
                    String _arg04 = data.readString();
                    if (data.readInt() != 0) {
                        isFlagSet = true;
                    } else {
                        isFlagSet = false;
                    }
                    _result = removeAppAutostartPinned(_arg04, isFlagSet);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_getAppAutoStartPinnedStatus /*13*/:
                    // No arguments are read because the request holds only the token that was
                    // already checked.
                    String _result5 = getAppAutoStartPinnedStatus();
                    reply.writeNoException();
                    reply.writeString(_result5);
                    return true;
                case TRANSACTION_blockPackageUpdate /*14*/:
                    _result = blockPackageUpdate(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_unblockPackageUpdate /*15*/:
                    _result = unblockPackageUpdate(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_grantNotificationAccess /*16*/:
                    boolean grant;
                    // The component name is read first, then the grant flag.
                    String _arg05 = data.readString();
                    if (data.readInt() != 0) {
                        grant = true;
                    } else {
                        grant = false;
                    }
                    _result = grantNotificationAccess(_arg05, grant);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_autoLaunchPackage /*17*/:
                    boolean autoStart;
                    String _arg06 = data.readString();
                    if (data.readInt() != 0) {
                        autoStart = true;
                    } else {
                        autoStart = false;
                    }
                    // The int result is written as is, unlike the boolean cases, which collapse
                    // their result to 1 or 0.
                    int _result6 = autoLaunchPackage(_arg06, autoStart);
                    reply.writeNoException();
                    reply.writeInt(_result6);
                    return true;
                default:
                    // Any code outside 1 to 17 other than INTERFACE_TRANSACTION is handed to
                    // Binder's default handling, whose return value tells the caller whether the
                    // code was recognised.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Every method returns null, false or 0 without acting, and asBinder returns null, so this
     * implementation has no binder to expose across processes. It fits wherever an IPackageService
     * is required but no service is bound.
     */
    public static class Default implements IPackageService {
        public IBinder asBinder() {
            return null;
        }

        /**
         * Returns null, as getAppAutoStartPinnedStatus does.
         */
        public String readSystemProperty(String key) throws RemoteException {
            return null;
        }

        public boolean silentInstall(String apkFilePath, String packageName) throws RemoteException {
            return false;
        }

        public boolean silentUninstall(String apkFilePath, String packageName) throws RemoteException {
            return false;
        }

        public boolean changePackageStatus(String packageName, boolean enable, boolean status) throws RemoteException {
            return false;
        }

        public boolean killPackage(String processName) throws RemoteException {
            return false;
        }

        public boolean setWhitelistAppPermission(String packageName) throws RemoteException {
            return false;
        }

        public boolean clearWhitelistAppPermission(String packageName, boolean avoidTauth) throws RemoteException {
            return false;
        }

        public boolean setWhitelistRule(String rule, boolean value) throws RemoteException {
            return false;
        }

        /**
         * Returns 0, as autoLaunchPackage does, which matches a genuine zero from a real service.
         */
        public int getPackageStatus(String packageName) throws RemoteException {
            return 0;
        }

        public boolean setAppAutoStartPinned(String componentName, String activity, String versionCode) throws RemoteException {
            return false;
        }

        public boolean setPackageNameAndPermission(String pname, String permission) throws RemoteException {
            return false;
        }

        public boolean removeAppAutostartPinned(String componentName, boolean isFlagSet) throws RemoteException {
            return false;
        }

        public String getAppAutoStartPinnedStatus() throws RemoteException {
            return null;
        }

        public boolean blockPackageUpdate(String packageName) throws RemoteException {
            return false;
        }

        public boolean unblockPackageUpdate(String packageName) throws RemoteException {
            return false;
        }

        public boolean grantNotificationAccess(String componentName, boolean grant) throws RemoteException {
            return false;
        }

        public int autoLaunchPackage(String componentName, boolean autoStart) throws RemoteException {
            return 0;
        }
    }
}
