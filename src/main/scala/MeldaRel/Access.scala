/*
 * Immutable Assert node wrapping a single HeapLoc, compared structurally as a case class.
 */
package MeldaRel

case class Access(loc : HeapLoc) extends Assert
