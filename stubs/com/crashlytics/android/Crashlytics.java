// Stand-in for Fabric's Crashlytics kit (com.crashlytics.android:crashlytics), which no registry here serves.
// It sends nothing: exceptions are written to the log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;

public class Crashlytics
{
    private static final Crashlytics instance = new Crashlytics();

    private final Answers answers = new Answers();

    public static Crashlytics getInstance()
    {
        return instance;
    }

    public static void logException(Throwable throwable)
    {
        Log.w("Crashlytics","logException",throwable);
    }

    public Answers getAnswers()
    {
        return answers;
    }
}
