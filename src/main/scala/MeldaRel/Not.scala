/*
 * One-operand BoolOpExp node wrapping a single Exp; case-class equality compares the wrapped
 * expression.
 */
package MeldaRel

case class Not(exp: Exp) extends BoolOpExp
