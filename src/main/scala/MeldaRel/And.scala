/*
 * Case class for a boolean conjunction node over left and right expressions.
 */
package MeldaRel

case class And(left: Exp, right: Exp) extends BoolOpExp
