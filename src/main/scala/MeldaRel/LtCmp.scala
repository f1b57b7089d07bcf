/*
 * Case class pairing two Exp operands as a CmpOpExp, with structural equality.
 */
package MeldaRel

case class LtCmp(left: Exp, right: Exp) extends CmpOpExp
