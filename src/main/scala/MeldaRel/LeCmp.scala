/*
 * Binary CmpOpExp node holding left and right Exp operands, matched structurally.
 */
package MeldaRel

case class LeCmp(left: Exp, right: Exp) extends CmpOpExp
