// Stand-in for Fabric (io.fabric.sdk:fabric), which no registry here serves.
// It starts nothing: the kits it is given are written to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Fabric
{
    public static void with(Context context,Crashlytics... kits)
    {
        Log.i("Fabric","with "+Arrays.toString(kits));
    }
}
