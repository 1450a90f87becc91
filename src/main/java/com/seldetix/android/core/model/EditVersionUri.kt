package com.seldetix.android.core.model

import android.content.ContentResolver
import android.net.Uri
import java.util.UUID

/**
 * Internal content URIs for non-default edit versions, keyed by the version's
 * UUID.
 */
object EditVersionUri {
  const val AUTHORITY = "com.seldetix.android.editversions"

  fun owns(uri: Uri): Boolean = uri.authority == AUTHORITY

  fun forId(id: String): Uri {
    // Round-tripping through UUID rejects ids that are not in canonical form, e.g. an uppercase
    // UUID, since toString yields lowercase.
    require(UUID.fromString(id).toString() == id)
    return Uri.Builder()
      .scheme(ContentResolver.SCHEME_CONTENT)
      .authority(AUTHORITY)
      .appendPath("copies")
      .appendPath(id)
      .build()
  }

  fun id(uri: Uri): String {
    require(uri.scheme == ContentResolver.SCHEME_CONTENT &&
      owns(uri) &&
      uri.pathSegments.size == 2 &&
      uri.pathSegments[0] == "copies" &&
      uri.query == null &&
      uri.fragment == null) { "INVALID_EDIT_REFERENCE" }
    val id = uri.pathSegments[1]
    require(forId(id) == uri) { "INVALID_EDIT_REFERENCE" }
    return id
  }
}
