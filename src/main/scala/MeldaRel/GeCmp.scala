/*
 * Immutable expression node that holds two operand expressions and is typed as a CmpOpExp.
 */
package MeldaRel

case class GeCmp(left: Exp, right: Exp) extends CmpOpExp
