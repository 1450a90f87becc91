package com.seldetix.android

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.seldetix.android.data.cache.CacheMaintenance
import com.seldetix.android.data.cache.ExportRenderCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs deferred cache maintenance in the main process only, off the main thread.
 * The whole block is wrapped so a maintenance failure can never crash app startup.
 */
class TheiaApplication : Application() {

    /**
     * SupervisorJob keeps one failed job from cancelling the scope; IO suits the disk work.
     */
    private val maintenance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // getProcessName needs API 28; older versions look up this pid among the running
        // processes.
        val isMainProcess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getProcessName() == packageName
        } else {
            val pid = android.os.Process.myPid()
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName == packageName
        }
        // Secondary processes skip maintenance; a null process list also counts as not the main
        // process.
        if (!isMainProcess) return

        // Keep process birth light; reclaim storage in the background.
        maintenance.launch {
            try {
                CacheMaintenance.pruneStale(cacheDir)
                ExportRenderCache.get(this@TheiaApplication).maintain()
            } catch (err: Throwable) {
                Log.w("TheiaCache", "Deferred cache maintenance", err)
            }
        }
    }
}
