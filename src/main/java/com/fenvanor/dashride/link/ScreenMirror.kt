package com.fenvanor.dashride.link

/** The screen mirror Bike uses is the app's one in app.bike. */
typealias ScreenMirror = app.bike.ScreenMirror
