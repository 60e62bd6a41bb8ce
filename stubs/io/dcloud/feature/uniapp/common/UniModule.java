package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app host: the base of a plug-in module. The host creates the module and
 * gives it the instance of the page that uses it.
 */
public class UniModule {

    /**
     * The page instance; its context is the activity that shows the page.
     */
    public Instance mWXSDKInstance;

    /**
     * The host hands a permission result for the page's activity to every module.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
