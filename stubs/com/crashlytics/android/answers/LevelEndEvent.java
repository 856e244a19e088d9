// Stand-in for Fabric's Answers LevelEndEvent (com.crashlytics.android.answers), which no registry here serves.
// It holds the level name and outcome for the log.
package com.crashlytics.android.answers;

public class LevelEndEvent
{
    private String levelName;
    private boolean success;

    public LevelEndEvent putLevelName(String levelName)
    {
        this.levelName = levelName;
        return this;
    }

    public LevelEndEvent putSuccess(boolean success)
    {
        this.success = success;
        return this;
    }

    @Override
    public String toString()
    {
        return "level "+levelName+" success "+success;
    }
}
