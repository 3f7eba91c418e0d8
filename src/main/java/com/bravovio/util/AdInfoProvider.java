/*
 * Binds to the advertising-ID service, then waits on a latch until the connection callback
 * delivers its binder. It makes two raw binder calls, one for the id and one for the
 * limit-ad-tracking flag, and unbinds once bound. Connection hands the binder from the main-thread
 * callback to the waiting caller: its volatile binder is written before the latch opens.
 */
package com.bravovio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-ID service over its binder.
 * The connection arrives on the main thread, so getAdInfo must be called off it.
 */
public class AdInfoProvider {
    private static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static class AdInfo {
        private final String id;

        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private static class Connection implements ServiceConnection {
        /**
         * Opened by the first connection only; once open, await returns true at once.
         */
        private final CountDownLatch connected = new CountDownLatch(1);

        private volatile IBinder binder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Throws when the service can't be bound or gives no binder within 10 seconds.
     */
    public static AdInfo getAdInfo(Context context) throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        Connection connection = new Connection();
        // False when the system finds no service for this intent in that package.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services is not available");
        }
        try {
            // A timed-out wait and a null binder both end here, and the finally block still
            // unbinds.
            if (!connection.connected.await(10, TimeUnit.SECONDS) || connection.binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            Parcel reply = transact(connection.binder, 1);
            // Each reply is recycled before the next call, and the id and the flag are read from
            // separate parcels, so their read positions stay independent.
            String id = reply.readString();
            reply.recycle();
            reply = transact(connection.binder, 2);
            // Any non-zero int counts as true.
            boolean limited = reply.readInt() != 0;
            reply.recycle();
            return new AdInfo(id, limited);
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Sends one call (1 the id, 2 the limit flag, asked with true as its default) and hands back
     * the reply past its exception header; the caller recycles it.
     */
    private static Parcel transact(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token has to come first in the parcel, as generated binder stubs
            // expect.
            data.writeInterfaceToken(TOKEN);
            if (code == 2) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Throws the exception the remote side reported, if any, before the caller reads the
            // result.
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }
}
