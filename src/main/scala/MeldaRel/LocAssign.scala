/*
 * Defines a statement node that pairs a LocalVar target with the Exp assigned to it.
 */
package MeldaRel

case class LocAssign(lhs : LocalVar, rhs : Exp) extends Stm
