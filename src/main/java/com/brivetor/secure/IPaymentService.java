/*
 * Defines a Binder interface for a payment service and the glue that carries its calls between
 * processes. A client gets an IPaymentService from Stub.asInterface. That is the Stub object
 * itself when it lives in the same process, otherwise a PaymentServiceProxy that packs the
 * arguments into a Parcel and sends them under a transaction code. On the receiving side
 * Stub.onTransact checks the interface token, unpacks the arguments in the same order, calls the
 * matching abstract method and writes its String result back. Default is a do-nothing
 * implementation that answers every call with null.
 */
package com.brivetor.secure;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPaymentService extends IInterface {
    /**
     * Serves both as the key that attachInterface registers and as the token each proxy call
     * writes first; both sides must use the identical string or enforceInterface rejects the call.
     */
    public final static String DESCRIPTOR = "com.brivetor.secure.IPaymentService";

    /**
     * Every method returns a String, which crosses the process boundary through
     * writeString/readString, so a null result reaches the caller as null.
     */
    public abstract String writeSignedFileToStorage(byte[] bytes) throws RemoteException;

    public abstract String verifyFileSignature(String filePath, String signature) throws RemoteException;

    public abstract String verifyFileSignatureByBytes(byte[] bytes) throws RemoteException;

    public abstract String enableSecureWhiteListMode() throws RemoteException;

    public abstract String getSecureWhiteListMode() throws RemoteException;

    public abstract String installEAPFile(String path) throws RemoteException;

    /**
     * Each method returns null, including asBinder, so a Default instance has no Binder to hand to
     * another process.
     */
    public class Default implements IPaymentService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String writeSignedFileToStorage(byte[] bytes) throws RemoteException {
            return null;
        }

        @Override
        public String verifyFileSignature(String filePath, String signature) throws RemoteException {
            return null;
        }

        @Override
        public String verifyFileSignatureByBytes(byte[] bytes) throws RemoteException {
            return null;
        }

        @Override
        public String enableSecureWhiteListMode() throws RemoteException {
            return null;
        }

        @Override
        public String getSecureWhiteListMode() throws RemoteException {
            return null;
        }

        @Override
        public String installEAPFile(String path) throws RemoteException {
            return null;
        }
    }

    /**
     * Subclasses supply the six methods; the Stub turns incoming transactions into calls on them
     * and hands back the result.
     */
    public abstract class Stub extends Binder implements IPaymentService {
        /**
         * The codes are matched by name in both onTransact and the proxy, so declaration order
         * does not matter, but the numbers themselves are the wire protocol: renumbering one
         * breaks any caller that still sends the old value. IBinder.FIRST_CALL_TRANSACTION is 1,
         * so these lie at its start.
         */
        static final int TRANSACTION_enableSecureWhiteListMode = 4;
        static final int TRANSACTION_getSecureWhiteListMode = 5;
        static final int TRANSACTION_installEAPFile = 6;
        static final int TRANSACTION_verifyFileSignature = 2;
        static final int TRANSACTION_verifyFileSignatureByBytes = 3;
        static final int TRANSACTION_writeSignedFileToStorage = 1;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
            // later, so same-process callers skip marshalling.
            attachInterface(this, IPaymentService.DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that resolves locally to an IPaymentService is
         * returned as-is, so calls run directly. Anything else, such as a binder from another
         * process, is wrapped in a new proxy on each call.
         */
        public static IPaymentService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IPaymentService.DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof IPaymentService)) {
                return (IPaymentService) queryLocalInterface;
            }
            return new PaymentServiceProxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies outside this range, so the descriptor query below is
            // answered without a token check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IPaymentService.DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_writeSignedFileToStorage /*1*/:
                    // createByteArray reads the length-prefixed array that the proxy wrote with
                    // writeByteArray; a null array sent by the caller arrives here as null.
                    String writeSignedFileToStorage = writeSignedFileToStorage(data.createByteArray());
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException first and only then readString.
                    reply.writeNoException();
                    reply.writeString(writeSignedFileToStorage);
                    return true;
                case TRANSACTION_verifyFileSignature /*2*/:
                    // Java evaluates arguments left to right, so the first readString is filePath
                    // and the second is signature, matching the order the proxy writes them.
                    String verifyFileSignature = verifyFileSignature(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(verifyFileSignature);
                    return true;
                case TRANSACTION_verifyFileSignatureByBytes /*3*/:
                    String verifyFileSignatureByBytes = verifyFileSignatureByBytes(data.createByteArray());
                    reply.writeNoException();
                    reply.writeString(verifyFileSignatureByBytes);
                    return true;
                case TRANSACTION_enableSecureWhiteListMode /*4*/:
                    String enableSecureWhiteListMode = enableSecureWhiteListMode();
                    reply.writeNoException();
                    reply.writeString(enableSecureWhiteListMode);
                    return true;
                case TRANSACTION_getSecureWhiteListMode /*5*/:
                    String secureWhiteListMode = getSecureWhiteListMode();
                    reply.writeNoException();
                    reply.writeString(secureWhiteListMode);
                    return true;
                case TRANSACTION_installEAPFile /*6*/:
                    String installEAPFile = installEAPFile(data.readString());
                    reply.writeNoException();
                    reply.writeString(installEAPFile);
                    return true;
                // Reports the descriptor so that a remote peer can learn which interface this
                // binder implements.
                case IBinder.INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString(IPaymentService.DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling rather than being
                    // treated as errors here.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class PaymentServiceProxy implements IPaymentService {
            private IBinder remote;

            PaymentServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Example: passing a 3-byte array writes the token, then length 3 and the bytes, sends
             * code 1, then reads the exception marker and the String that onTransact wrote.
             */
            public String writeSignedFileToStorage(byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPaymentService.DESCRIPTOR);
                    data.writeByteArray(bytes);
                    // Flag 0 makes the call synchronous, so this thread waits until onTransact on
                    // the other side has filled the reply.
                    this.remote.transact(TRANSACTION_writeSignedFileToStorage, data, reply, 0);
                    // Rethrows an exception the remote side reported instead of returning a
                    // result; readString is reached only on success.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both pooled Parcels go back to the pool even when transact or readException
                    // throws, so a failed call does not hold them.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String verifyFileSignature(String filePath, String signature) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPaymentService.DESCRIPTOR);
                    // The write order here, filePath then signature, must stay aligned with the
                    // two readString calls in onTransact.
                    data.writeString(filePath);
                    data.writeString(signature);
                    this.remote.transact(TRANSACTION_verifyFileSignature, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String verifyFileSignatureByBytes(byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPaymentService.DESCRIPTOR);
                    data.writeByteArray(bytes);
                    this.remote.transact(TRANSACTION_verifyFileSignatureByBytes, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String enableSecureWhiteListMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPaymentService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_enableSecureWhiteListMode, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getSecureWhiteListMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPaymentService.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getSecureWhiteListMode, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String installEAPFile(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IPaymentService.DESCRIPTOR);
                    // A single string argument; the reply is read back the same way as in every
                    // other method of this proxy.
                    data.writeString(path);
                    this.remote.transact(TRANSACTION_installEAPFile, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
