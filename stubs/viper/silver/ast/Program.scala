// Stand-in for the Viper library (viper.silver), which no package registry serves: the program, its
// members and types, with only the members that the translator builds.
package viper.silver.ast

trait Node {
  def pos: Position
}

trait Type
case object Int extends Type
case object Bool extends Type
case object Ref extends Type
case class SetType(elementType: Type) extends Type

case class Program(fields: Seq[Field], functions: Seq[Function], methods: Seq[Method])
                  (val pos: Position = NoPosition) extends Node

case class Field(name: String, typ: Type)(val pos: Position = NoPosition) extends Node

/** A function without a body, such as up(r: Ref): Ref. */
case class Function(name: String, formalArgs: Seq[LocalVarDecl], typ: Type)
                   (val pos: Position = NoPosition) extends Node

case class Method(name: String, formalArgs: Seq[LocalVarDecl], formalReturns: Seq[LocalVarDecl],
                  pres: Seq[Exp], posts: Seq[Exp], body: Seqn)
                 (val pos: Position = NoPosition) extends Node

case class LocalVarDecl(name: String, typ: Type)(val pos: Position = NoPosition) extends Node
