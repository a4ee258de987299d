package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the core service (AKCoreService): the chat screens ask it to end an
 * unstable (burn-after-reading) chat or to send its configuration. Written as the aidl tool would
 * generate it: Stub on the service side, Proxy for a caller in another process.
 */
public interface ConnectionService extends IInterface {
    void unstablechat_destroy(String me, String peer, String chatId) throws RemoteException;

    void unstablechat_config(String me, String peer, String chatId) throws RemoteException;

    abstract class Stub extends Binder implements ConnectionService {
        private static final String DESCRIPTOR = "aidl.ConnectionService";
        static final int TRANSACTION_unstablechat_destroy = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unstablechat_config = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ConnectionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ConnectionService) {
                return (ConnectionService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_unstablechat_destroy || code == TRANSACTION_unstablechat_config) {
                data.enforceInterface(DESCRIPTOR);
                String me = data.readString();
                String peer = data.readString();
                String chatId = data.readString();
                if (code == TRANSACTION_unstablechat_destroy) {
                    unstablechat_destroy(me, peer, chatId);
                } else {
                    unstablechat_config(me, peer, chatId);
                }
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ConnectionService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void unstablechat_destroy(String me, String peer, String chatId) throws RemoteException {
                call(TRANSACTION_unstablechat_destroy, me, peer, chatId);
            }

            @Override
            public void unstablechat_config(String me, String peer, String chatId) throws RemoteException {
                call(TRANSACTION_unstablechat_config, me, peer, chatId);
            }

            private void call(int code, String me, String peer, String chatId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(me);
                    data.writeString(peer);
                    data.writeString(chatId);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
