/*
 * Always answers the limit-ad-tracking call with 0 (off), unlike the real service, which reports
 * the user's setting.
 */
package com.bravovio.stubs;

import android.os.Binder;
import android.os.Parcel;

import java.util.UUID;

/**
 * Stand-in of Google Play services' advertising-ID service, which can't run here: a Binder that
 * answers its two calls (1: the id, 2: whether ad tracking is limited) for a random id it makes
 * once. A test or a run registers it with Robolectric for the service's intent.
 */
public class AdvertisingIdService extends Binder {
    private static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String id = UUID.randomUUID().toString();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(TOKEN);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
        return false;
    }
}
