/*
 * Immutable Assert node pairing a HeapLoc with an invariant Assert, tagged ContainsInv.
 */
package MeldaRel

case class Acquire(loc: HeapLoc, inv: Assert) extends Assert with ContainsInv
