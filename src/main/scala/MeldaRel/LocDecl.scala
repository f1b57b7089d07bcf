/*
 * Defines a statement node that carries only the declared LocalVar and no initial expression.
 */
package MeldaRel

case class LocDecl(variable : LocalVar) extends Stm
