// Stand-in for the Viper library (viper.silver), which no package registry serves: the results that
// a verifier gives back.
package viper.silver.verifier

import viper.silver.ast.Position

trait VerificationResult

case object Success extends VerificationResult

case class Failure(errors: Seq[AbstractError]) extends VerificationResult

trait AbstractError {
  def pos: Position
  def fullId: String
  def readableMessage: String
}

/** The program is not well-formed, e.g. it uses a name that it does not declare. */
case class ConsistencyError(message: String, pos: Position) extends AbstractError {
  def fullId = "consistency.error"
  def readableMessage = message + " (" + pos + ")"
}
