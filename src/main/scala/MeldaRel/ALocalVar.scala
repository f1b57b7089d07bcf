/*
 * Assertion expression referring to a local variable only by its String name.
 */
package MeldaRel

case class ALocalVar(name: String) extends AssertExp
