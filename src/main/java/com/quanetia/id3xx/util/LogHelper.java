/*
 * Wraps android.util.Log with a fixed tag and a settable threshold: each level-checked method logs
 * only when its priority is at least level, so the default DEBUG drops v() and keeps d(), i(), w()
 * and e().
 */
package com.quanetia.id3xx.util;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "id300";  
    private static int level = Log.DEBUG;  //这里可以设置
    
    public static void v(String msg) {  
        if (level < Log.DEBUG) {  
            Log.v(TAG, msg);  
        }
    }  
      
    public static void d(String msg) {  
        if (level < Log.INFO) {  
            Log.d(TAG, msg);  
        }
    }  
      
    public static void e(String msg) {  
        if (level < Log.ASSERT) {  
            Log.e(TAG, msg);  
        }
    }  
      
    public static int getLevel() {  
        return level;  
    }  
      
    /**
     * Log.ASSERT silences every method except printStackTrace().
     */
    public static void setLevel(int lev) {  
        level = lev;
    }  
   
  
    public static void i(String msg) {  
  
        if (level < Log.WARN) {  
            Log.i(TAG, msg);  
        }  
    }  
      
    public static void w(String msg) {  
        if (level < Log.ERROR) {  
            Log.w(TAG, msg);  
        }  
    }  
      
    /**
     * Logs at error priority regardless of level.
     */
    public static void printStackTrace(Throwable e) {  
        Log.e(TAG, Log.getStackTraceString(e));  
    }  
 
}
