// Stand-in for Crashlytics (com.crashlytics.android), a crash reporting service: a kit that
// reports nothing.
package com.crashlytics.android

class Crashlytics
