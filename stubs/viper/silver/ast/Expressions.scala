// Stand-in for the Viper library (viper.silver), which no package registry serves: the expressions
// that the translator builds.
package viper.silver.ast

trait Exp extends Node

/** An expression with two operands, printed between them as op. */
trait BinExp extends Exp {
  def left: Exp
  def right: Exp
  def op: String
}

/**
 * Each node here takes only a position in its second parameter list. In Viper's own AST that list
 * also holds node info and an error transformer.
 */
case class LocalVar(name: String, typ: Type)(val pos: Position = NoPosition) extends Exp
case class IntLit(i: BigInt)(val pos: Position = NoPosition) extends Exp
case class TrueLit()(val pos: Position = NoPosition) extends Exp
case class FalseLit()(val pos: Position = NoPosition) extends Exp

case class Add(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "+" }
case class Sub(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "-" }
case class Mul(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "*" }
case class EqCmp(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "==" }
case class NeCmp(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "!=" }
case class LtCmp(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "<" }
case class LeCmp(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "<=" }
case class GtCmp(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = ">" }
case class GeCmp(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = ">=" }
case class And(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "&&" }
case class Or(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "||" }
case class Implies(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "==>" }
case class Not(exp: Exp)(val pos: Position = NoPosition) extends Exp
case class CondExp(cond: Exp, thn: Exp, els: Exp)(val pos: Position = NoPosition) extends Exp

case class FieldAccess(rcv: Exp, field: Field)(val pos: Position = NoPosition) extends Exp
case class FuncApp(funcname: String, args: Seq[Exp])(val pos: Position = NoPosition) extends Exp

case class FieldAccessPredicate(loc: FieldAccess, perm: Exp)(val pos: Position = NoPosition) extends Exp
case class FullPerm()(val pos: Position = NoPosition) extends Exp
case class WildcardPerm()(val pos: Position = NoPosition) extends Exp
case class CurrentPerm(loc: FieldAccess)(val pos: Position = NoPosition) extends Exp

case class EmptySet(elemTyp: Type)(val pos: Position = NoPosition) extends Exp
case class ExplicitSet(elems: Seq[Exp])(val pos: Position = NoPosition) extends Exp
case class AnySetUnion(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "union" }
case class AnySetContains(left: Exp, right: Exp)(val pos: Position = NoPosition) extends BinExp { val op = "in" }
