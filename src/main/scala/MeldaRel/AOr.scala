/*
 * Same shape as AAnd: an immutable BinaryAssertExp holding two AssertExp operands.
 */
package MeldaRel

case class AOr(left : AssertExp, right : AssertExp) extends BinaryAssertExp
