// Stand-in for the background-fetch scheduler, not served here (see README.md).
package com.transistorsoft.tsbackgroundfetch;

import android.content.Context;
import android.util.Log;

/** Stand-in for the background-fetch scheduler: finish is logged, where a run can see it. */
public class BackgroundFetch {
    public static final String TAG = "BackgroundFetch";
    private static BackgroundFetch instance;

    public static synchronized BackgroundFetch getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundFetch();
        }
        return instance;
    }

    public void finish(String taskId) {
        // Only logs; the scheduler also ends the task.
        Log.i(TAG, "finish " + taskId);
    }
}
