/*
 * Defines an AssertLit case class with no fields, so all its instances compare equal.
 */
package MeldaRel

case class AFalseLiteral() extends AssertLit
