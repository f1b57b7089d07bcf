/*
 * Assertion nodes: literal assertions, and binary ones with two assertion operands.
 */
package MeldaRel

trait Assert extends Node
  trait AssertExp extends Assert
    trait AssertLit extends AssertExp
    trait BinaryAssertExp extends AssertExp {
      def left : AssertExp
      def right : AssertExp
    }
