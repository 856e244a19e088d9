// Stand-in for Fabric's Answers CustomEvent (com.crashlytics.android.answers), which no registry here serves.
// It holds the event name and attributes for the log.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent
{
    private final String eventName;
    private final Map<String,Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName)
    {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key,Number value)
    {
        attributes.put(key,value);
        return this;
    }

    @Override
    public String toString()
    {
        return eventName+" "+attributes;
    }
}
