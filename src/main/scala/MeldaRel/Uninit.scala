/*
 * Assertion node carrying only a single heap location, with no invariant.
 */
package MeldaRel

case class Uninit(loc: HeapLoc) extends Assert
