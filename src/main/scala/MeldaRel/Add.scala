/*
 * Defines a binary arithmetic-operation node that holds a left and a right operand expression.
 */
package MeldaRel

case class Add(left: Exp, right: Exp) extends ArithOpExp
