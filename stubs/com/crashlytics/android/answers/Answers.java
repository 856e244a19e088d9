// Stand-in for Fabric's Answers (com.crashlytics.android.answers), which no registry here serves.
// It sends nothing: events are written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers
{
    public void logCustom(CustomEvent event)
    {
        Log.i("Answers","logCustom "+event);
    }

    public void logLevelEnd(LevelEndEvent event)
    {
        Log.i("Answers","logLevelEnd "+event);
    }
}
