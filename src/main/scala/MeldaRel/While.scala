/*
 * A Stm case class holding a condition Exp, a body Stm and an Assert stored as inv.
 */
package MeldaRel
case class While(cond: Exp, body: Stm, inv: Assert) extends Stm
