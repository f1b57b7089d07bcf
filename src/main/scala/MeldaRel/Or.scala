/*
 * Two-operand BoolOpExp node; being a case class, it can be pattern-matched on left and right.
 */
package MeldaRel

case class Or(left: Exp, right: Exp) extends BoolOpExp
