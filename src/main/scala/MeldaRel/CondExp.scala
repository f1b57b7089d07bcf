/*
 * Conditional expression node holding a condition, a then branch and an else branch.
 */
package MeldaRel

case class CondExp(cond: Exp,thn: Exp,els: Exp) extends Exp
