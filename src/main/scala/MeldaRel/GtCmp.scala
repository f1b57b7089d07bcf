/*
 * Same shape as GeCmp: a case class that pairs left and right Exp operands under CmpOpExp.
 */
package MeldaRel

case class GtCmp(left: Exp, right: Exp) extends CmpOpExp
