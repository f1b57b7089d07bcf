/*
 * Folds over the macros in order, replacing LocalVar or ALocalVar references to each macro's name
 * with that macro's body.
 */
package MeldaRel

object MacroExpander {
  def expand[N <: Node](macros : Seq[Macro], in : N) : N = {
    macros.foldLeft[N](in) { (_in, makro) =>

      _in.transform {_ match {
        case LocalVar(makro.name) => makro.body
        case ALocalVar(makro.name) => makro.body
      }}()
    }
  }
}
