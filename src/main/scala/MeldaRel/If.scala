/*
 * A Stm case class holding a condition Exp plus two branch statements, thn and els.
 */
package MeldaRel
case class If(cond: Exp, thn: Stm, els: Stm) extends Stm
