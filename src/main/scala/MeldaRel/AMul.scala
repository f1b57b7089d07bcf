/*
 * Defines a BinaryAssertExp case class whose generated equality compares both its left and right
 * operands.
 */
package MeldaRel

case class AMul(left : AssertExp, right : AssertExp) extends BinaryAssertExp
