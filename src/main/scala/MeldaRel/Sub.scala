/*
 * Defines a binary arithmetic-operation node whose left and right operands are kept in order.
 */
package MeldaRel

case class Sub(left: Exp, right: Exp) extends ArithOpExp
