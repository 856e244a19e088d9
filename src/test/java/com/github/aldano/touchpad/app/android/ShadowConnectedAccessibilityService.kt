package com.github.aldano.touchpad.app.android

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

/**
 * The system's part: a connected accessibility service has its service info, which Robolectric
 * does not give. Gesture and global-action recording stay as ShadowAccessibilityService has them.
 */
@Implements(AccessibilityService::class)
class ShadowConnectedAccessibilityService:ShadowAccessibilityService()
{
    @Implementation
    protected fun getServiceInfo():AccessibilityServiceInfo? = serviceInfo

    companion object
    {
        /** set while the system has the service connected; null otherwise */
        var serviceInfo:AccessibilityServiceInfo? = null
    }
}
