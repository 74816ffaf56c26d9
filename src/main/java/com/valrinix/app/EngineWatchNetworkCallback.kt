package com.valrinix.app

import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.atomic.AtomicReference

class EngineWatchNetworkCallback internal constructor(private val first: AtomicReference<Boolean?>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // اولین onAvailable نادیده گرفته می‌شود
        if (first.get() == true) { first.set(false); return }
        Api.cancelStream()
        Engine.wakeUp()
    }
}
