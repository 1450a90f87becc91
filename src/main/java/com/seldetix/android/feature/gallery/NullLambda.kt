/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.seldetix.android.feature.gallery

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(key: Any?): Nothing? {
        return null
    }
}
