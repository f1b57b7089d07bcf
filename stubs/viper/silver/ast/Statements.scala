// Stand-in for the Viper library (viper.silver), which no package registry serves: the statements
// that the translator builds.
package viper.silver.ast

trait Stmt extends Node

/** A block; scopedDecls are the local variables declared at its top. */
case class Seqn(ss: Seq[Stmt], scopedDecls: Seq[LocalVarDecl])(val pos: Position = NoPosition) extends Stmt
case class LocalVarAssign(lhs: LocalVar, rhs: Exp)(val pos: Position = NoPosition) extends Stmt
case class FieldAssign(lhs: FieldAccess, rhs: Exp)(val pos: Position = NoPosition) extends Stmt
case class Inhale(exp: Exp)(val pos: Position = NoPosition) extends Stmt
case class Exhale(exp: Exp)(val pos: Position = NoPosition) extends Stmt
case class Assert(exp: Exp)(val pos: Position = NoPosition) extends Stmt
case class If(cond: Exp, thn: Seqn, els: Seqn)(val pos: Position = NoPosition) extends Stmt
case class While(cond: Exp, invs: Seq[Exp], body: Seqn)(val pos: Position = NoPosition) extends Stmt
