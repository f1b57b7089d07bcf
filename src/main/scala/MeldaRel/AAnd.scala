/*
 * Immutable case-class node pairing two AssertExp operands as a BinaryAssertExp.
 */
package MeldaRel

case class AAnd(left : AssertExp, right : AssertExp) extends BinaryAssertExp
