/*
 * Defines an Assert node that wraps one other Assert, and case-class equality keeps Up(a) distinct
 * from Down(a).
 */
package MeldaRel

case class Up(assert : Assert) extends Assert
