/*
 * Defines a parameterless boolean literal node, so all its instances compare equal.
 */
package MeldaRel

case class FalseLit() extends BoolLiteral
