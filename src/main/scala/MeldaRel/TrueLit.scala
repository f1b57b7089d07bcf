/*
 * Field-free boolean literal, so every TrueLit() instance is equal.
 */
package MeldaRel

case class TrueLit() extends BoolLiteral
