/*
 * Exception carrying an ExportFailureCode alongside its message.
 */
package com.seldetix.android.engine

class ExportFailure(val code: ExportFailureCode, message: String) : SpkException(message)
