/*
 * Application class extending MultiDexApplication, so the app can use multidex.
 */
package com.ixvivo.net

import androidx.multidex.MultiDexApplication

class VeboApplication: MultiDexApplication()
