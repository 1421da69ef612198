// Stand-in declaration of the framework parcelable, so AIDL files here can pass it.
package android.bluetooth;

parcelable BluetoothDevice;
