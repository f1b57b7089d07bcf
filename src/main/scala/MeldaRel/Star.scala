/*
 * Assertion expression wrapping a single HeapLoc; case-class equality compares that location
 * structurally.
 */
package MeldaRel

case class Star(heapLoc: HeapLoc) extends AssertExp
