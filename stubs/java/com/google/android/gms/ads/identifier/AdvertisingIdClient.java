// Stand-in for Google Play services' advertising id (an ad service that is not available here):
// there is no ad id, so the lookup fails as it does without the services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
