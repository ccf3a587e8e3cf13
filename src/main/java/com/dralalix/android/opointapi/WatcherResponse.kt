/*
 * Is just a mutable list of WatcherSource entries and adds no members.
 */
package com.dralalix.android.opointapi

class WatcherResponse : ArrayList<WatcherSource>()
