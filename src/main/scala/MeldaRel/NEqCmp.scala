/*
 * Binary CmpOpExp node; equal instances share equal left and right operands.
 */
package MeldaRel

case class NEqCmp(left: Exp, right: Exp) extends CmpOpExp
