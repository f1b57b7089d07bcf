// Stand-in for the Viper library (viper.silver), which no package registry serves: positions only.
package viper.silver.ast

import java.io.File

trait Position

case object NoPosition extends Position {
  override def toString = "<no position>"
}

/** A position that names the input statement it came from. */
trait HasIdentifier extends Position {
  def id: String
}

/** A position in an input file, with the input statement found there as its identifier. */
case class IdentifierPosition(path: String, line: scala.Int, column: scala.Int, id: String) extends HasIdentifier {
  override def toString = new File(path).getName + "@" + line + "." + column
}
