/*
 * Immutable binary CmpOpExp node pairing a left and right Exp operand.
 */
package MeldaRel

case class EqCmp(left: Exp, right: Exp) extends CmpOpExp
