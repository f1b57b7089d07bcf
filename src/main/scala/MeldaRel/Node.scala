package MeldaRel

import scala.util.parsing.input

trait Node extends input.Positional {
  /** A string that provides some information about the input (for debugging and error reporting).
    * The default value is "unknown"
    */
  var inputStatement = "unknown"

  /** Sets inputStatement with newInputStatement.
    *
    * @param newInputStatement the new inputStatement
    * @return this node
    */
  def setInputStm(newInputStatement: String): this.type = {
    inputStatement = newInputStatement
    this
  }

  /**
   * Backticks make this an equality test, not a new binding; since nodes are case classes, every
   * structurally equal subtree matches, not only the same instance.
   */
  def replace(original: Node, replacement: Node): this.type = transform {
    case `original` => replacement
  }()

  /**
   * By default, recursive holds exactly for nodes where pre has no case.
   */
  def transform
  (pre: PartialFunction[Node, Node] = PartialFunction.empty)
  (recursive: Node => Boolean = !pre.isDefinedAt(_),
   post: PartialFunction[Node, Node] = PartialFunction.empty
  ): this.type = {
    Transformer.transform[this.type](this, pre)(recursive, post)
  }
}

case class Program
(
  macros: Seq[Macro],
  methods: Seq[Method]
) extends Node

case class Method
(
  name: String,
  formalArgs: Seq[String],
  body: Stm,
  pre: Assert,
  post: Assert
) extends Node

case class Macro
(
  name: String,
  body: Assert
) extends Node
