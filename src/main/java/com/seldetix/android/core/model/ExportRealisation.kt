package com.seldetix.android.core.model

/**
 * The deterministic "realisation" behind an export: a *film* seed and a *print*
 * seed. A pure value so it's trivially testable.
 */
data class ExportRealisation(val film: Long, val print: Long) {
  /** Both seeds must fit in 32 bits. */
  init {
    // Both seeds must lie in 0..2^32-1, so print fills only the low word and cannot disturb film's
    // bits in cacheSeed.
    require(film in 0..0xFFFFFFFFL && print in 0..0xFFFFFFFFL)
  }

  /**
   * A 64-bit cache seed for a realisation: film is the high word and print the
   * low, both are themselves values below 2^32.
   */
  val cacheSeed: Long get() = film shl 32 or print

  /**
   * Example: film 1 and print 2 give cacheSeed 0x1_00000002; a film value of 2^31 or more makes it
   * negative.
   */
  companion object {
    /**
     * A fresh realisation for a roll: a fixed film pattern, with the print pattern
     * a distinct constant when grain is active and the film value otherwise.
     */
    fun fresh(params: EditorParams): ExportRealisation =
      ExportRealisation(
        film = 1254007329L,
        print = if (params.grainActive) 588548489L else 1254007329L,
      )
  }
}
