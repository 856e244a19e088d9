/*
 * Turns a set of tracer ids into pairs of id and a new Poison entry. Elements that are not
 * TracerId are dropped, and an empty set gives an empty list.
 */
package com.github.aldano.touchpad.app.android.service

internal object RemoveAllExistingTracers
    :(Set<*>)->List<Pair<Cursor.TracerId,TracerLayoutDrawer.TracerData.Poison>> {
    override fun invoke(tracerIds:Set<*>):List<Pair<Cursor.TracerId,TracerLayoutDrawer.TracerData.Poison>> {
        return tracerIds.filterIsInstance<Cursor.TracerId>().map {it to TracerLayoutDrawer.TracerData.Poison()}
    }
}
