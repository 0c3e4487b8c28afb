/*
 * Stands in for the AIDL interface of the phone maker's MDM policy service ("mdm_policy"),
 * written by hand as the AIDL compiler would generate it; only the method MdmPolicyManager calls.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdmPolicyManager extends IInterface {

    boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, int userId) throws RemoteException;

    abstract class Stub extends Binder implements IMdmPolicyManager {

        private static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";

        static final int TRANSACTION_setAssignePttApp = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmPolicyManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMdmPolicyManager) {
                return (IMdmPolicyManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setAssignePttApp: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName admin = (data.readInt() != 0) ? ComponentName.CREATOR.createFromParcel(data) : null;
                    String packageName = data.readString();
                    String intentName = data.readString();
                    int userId = data.readInt();
                    boolean result = setAssignePttApp(admin, packageName, intentName, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMdmPolicyManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (admin != null) {
                        data.writeInt(1);
                        admin.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(packageName);
                    data.writeString(intentName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_setAssignePttApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
