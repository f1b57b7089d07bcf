/*
 * Defines a binary arithmetic-operation node; case-class equality compares both operands
 * structurally.
 */
package MeldaRel

case class Mul(left: Exp, right: Exp) extends ArithOpExp
