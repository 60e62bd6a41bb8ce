package com.ixvelin.lwglbase.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import java.util.Collections;

/**
 * Glide with the app's typed request API. Its requests follow the application's lifecycle, which
 * is always started.
 */
public final class GlideApp {
    private static GlideRequests requests;

    private GlideApp() {
    }

    public static synchronized GlideRequests with(Context context) {
        if (requests == null) {
            Lifecycle applicationLifecycle = new Lifecycle() {
                @Override
                public void addListener(LifecycleListener listener) {
                    listener.onStart();
                }

                @Override
                public void removeListener(LifecycleListener listener) {
                }
            };
            requests = new GlideRequests(Glide.get(context), applicationLifecycle, Collections::emptySet,
                    context.getApplicationContext());
        }
        return requests;
    }
}
