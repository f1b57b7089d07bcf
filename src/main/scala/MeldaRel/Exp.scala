/*
 * Expression nodes: arithmetic and comparison kinds expose left and right operand expressions,
 * while boolean operators and values expose none here.
 */
package MeldaRel

trait Exp extends Node
  trait SimpleExp extends Exp
    trait ArithOpExp extends Exp with SimpleExp {
      def left : Exp
      def right : Exp
    }
    trait BoolOpExp extends Exp with SimpleExp

    trait CmpOpExp extends Exp with SimpleExp {
      def left : Exp
      def right : Exp
    }

    trait Value extends Exp with SimpleExp
      trait BoolLiteral extends Value
