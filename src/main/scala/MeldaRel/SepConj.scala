/*
 * Immutable Assert node nesting two Assert operands, so such nodes can chain.
 */
package MeldaRel

case class SepConj(left : Assert, right : Assert) extends Assert
