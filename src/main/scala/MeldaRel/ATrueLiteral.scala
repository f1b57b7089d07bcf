/*
 * Defines an AssertLit case class with no fields, so its instances are equal and share one
 * hashCode.
 */
package MeldaRel

case class ATrueLiteral() extends AssertLit
