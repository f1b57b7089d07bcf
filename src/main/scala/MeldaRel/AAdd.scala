/*
 * Defines a case-class node that pairs a left and a right AssertExp operand as a BinaryAssertExp.
 */
package MeldaRel

case class AAdd(left : AssertExp, right : AssertExp) extends BinaryAssertExp
