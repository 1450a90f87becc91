/*
 * Callers run check before a full-size render. When memory is short it throws SpkException with
 * the message from reason; otherwise it returns normally.
 */
package com.seldetix.android.engine

import android.app.ActivityManager
import android.content.Context

/**
 * 昂贵渲染准入控制：系统内存不足时拒绝开始全尺寸处理。
 * reason 为纯决策函数，check 读取 ActivityManager 的内存信息。
 */
object RenderAdmission {
    data class Memory(val available: Long, val threshold: Long, val low: Boolean)

    /**
     * Null means admitted. Available memory must exceed the threshold strictly: 500 MB available
     * against a 500 MB threshold is rejected.
     */
    fun reason(memory: Memory): String? =
        if (!memory.low && memory.available > memory.threshold) null
        else "系统内存紧张，暂未开始全尺寸处理。请关闭其他应用后重试，原图尺寸和画质设置已保留。"

    fun check(context: Context) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        reason(Memory(info.availMem, info.threshold, info.lowMemory))?.let {
            throw SpkException(it)
        }
    }
}
