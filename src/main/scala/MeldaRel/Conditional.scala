/*
 * Immutable Assert node holding an AssertExp condition plus then and else Asserts.
 */
package MeldaRel

case class Conditional(cond: AssertExp, thn: Assert, els: Assert) extends Assert
