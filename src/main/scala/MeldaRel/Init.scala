/*
 * Assertion node carrying only a single heap location.
 */
package MeldaRel

case class Init(loc: HeapLoc) extends Assert
