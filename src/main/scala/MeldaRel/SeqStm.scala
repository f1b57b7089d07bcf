/*
 * A Stm case class wrapping an ordered Seq of Stm values, which may be empty.
 */
package MeldaRel
case class SeqStm(ss: Seq[Stm]) extends Stm
