/*
 * Immutable Assert node joining a left AssertExp to a right Assert.
 */
package MeldaRel

case class Implication(left: AssertExp, right: Assert) extends Assert
