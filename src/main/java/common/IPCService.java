package common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The binder interface of the external app's IPC service (the form the AIDL tool gives an
 * interface): the app binds to it and holds the connection.
 */
public interface IPCService extends IInterface {

    abstract class Stub extends Binder implements IPCService {
        public static final String DESCRIPTOR = "common.IPCService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service when it is in this process, else a proxy of the remote binder. */
        public static IPCService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPCService) {
                return (IPCService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IPCService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
