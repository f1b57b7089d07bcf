/*
 * Defines a statement node with no fields, so case-class equality makes every Skip() equal.
 */
package MeldaRel

case class Skip() extends Stm
