/*
 * Stm case class with no fields, so all its instances compare equal.
 */
package MeldaRel

case class FenceAcq() extends Stm
