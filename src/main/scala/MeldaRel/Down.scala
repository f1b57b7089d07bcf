/*
 * Defines an Assert node that wraps exactly one other Assert, so these wrappers can nest.
 */
package MeldaRel

case class Down(assert : Assert) extends Assert
