/*
 * Declares the six drag kinds the crop code can switch on, NONE among them.
 */
package com.seldetix.android.feature.editor.crop

internal enum class CropDrag { NONE, MOVE, TL, TR, BL, BR }
