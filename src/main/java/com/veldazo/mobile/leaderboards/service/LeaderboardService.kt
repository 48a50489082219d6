package com.veldazo.mobile.leaderboards.service

import android.content.Context
import com.veldazo.mobile.tools.commonutils.ApplicationUtils

// Debug builds use the same application name as release builds.
fun getApplicationName(context: Context, application: String) =
		if (ApplicationUtils.isInDebugMode(context)) {
			// The argument is returned unchanged; the context only feeds the mode check.
			application
		} else {
			application
		}
