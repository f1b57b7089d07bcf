/*
 * Same fields as Acquire, but as a distinct case class it never equals an Acquire.
 */
package MeldaRel

case class Release(loc: HeapLoc, inv: Assert) extends Assert with ContainsInv
