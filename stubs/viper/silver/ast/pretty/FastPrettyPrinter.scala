// Stand-in for the Viper library (viper.silver), which no package registry serves: prints the nodes
// of the stand-in AST in Viper's concrete syntax.
package viper.silver.ast.pretty

import viper.silver.ast._

object FastPrettyPrinter {

  /**
   * The stub matches only its own node kinds, indenting two spaces per block; Viper's own printer
   * handles its whole AST.
   */
  def pretty(n: Node): String = n match {
    case Program(fields, functions, methods) =>
      (fields.map(pretty).mkString("\n") +: (functions ++ methods).map(pretty)).mkString("\n\n") + "\n"
    case Field(name, typ) => "field " + name + ": " + showType(typ)
    case Function(name, args, typ) => "function " + name + "(" + args.map(pretty).mkString(", ") + "): " + showType(typ)
    case Method(name, args, rets, pres, posts, body) =>
      "method " + name + "(" + args.map(pretty).mkString(", ") + ") returns (" + rets.map(pretty).mkString(", ") + ")" +
        pres.map("\n  requires " + showExp(_)).mkString + posts.map("\n  ensures " + showExp(_)).mkString +
        "\n" + showBlock(body, "")
    case LocalVarDecl(name, typ) => name + ": " + showType(typ)
    case s: Stmt => showStmt(s, "")
    case e: Exp => showExp(e)
  }

  private def showType(t: Type): String = t match {
    case SetType(elem) => "Set[" + showType(elem) + "]"
    case other => other.toString
  }

  private def showBlock(s: Seqn, indent: String): String = {
    val inner = indent + "  "
    val lines = s.scopedDecls.map(d => inner + "var " + pretty(d)) ++ s.ss.map(showStmt(_, inner))
    "{\n" + lines.map(_ + "\n").mkString + indent + "}"
  }

  private def showStmt(s: Stmt, indent: String): String = indent + (s match {
    case b: Seqn => showBlock(b, indent)
    case LocalVarAssign(lhs, rhs) => showExp(lhs) + " := " + showExp(rhs)
    case FieldAssign(lhs, rhs) => showExp(lhs) + " := " + showExp(rhs)
    case Inhale(e) => "inhale " + showExp(e)
    case Exhale(e) => "exhale " + showExp(e)
    case Assert(e) => "assert " + showExp(e)
    case If(c, thn, els) =>
      "if (" + showExp(c) + ") " + showBlock(thn, indent) +
        (if (els.ss.isEmpty && els.scopedDecls.isEmpty) "" else " else " + showBlock(els, indent))
    case While(c, invs, body) =>
      "while (" + showExp(c) + ")" + invs.map("\n" + indent + "  invariant " + showExp(_)).mkString +
        "\n" + indent + showBlock(body, indent)
  })

  /** Operands that are themselves operations are put in parentheses. */
  private def showOperand(e: Exp): String = e match {
    case _: BinExp | _: CondExp => "(" + showExp(e) + ")"
    case _ => showExp(e)
  }

  private def showExp(e: Exp): String = e match {
    case LocalVar(name, _) => name
    case IntLit(i) => i.toString
    case TrueLit() => "true"
    case FalseLit() => "false"
    case b: BinExp => showOperand(b.left) + " " + b.op + " " + showOperand(b.right)
    case Not(e1) => "!" + showOperand(e1)
    case CondExp(c, t, f) => showOperand(c) + " ? " + showOperand(t) + " : " + showOperand(f)
    case FieldAccess(rcv, field) => showOperand(rcv) + "." + field.name
    case FuncApp(name, args) => name + "(" + args.map(showExp).mkString(", ") + ")"
    case FieldAccessPredicate(loc, FullPerm()) => "acc(" + showExp(loc) + ")"
    case FieldAccessPredicate(loc, perm) => "acc(" + showExp(loc) + ", " + showExp(perm) + ")"
    case FullPerm() => "write"
    case WildcardPerm() => "wildcard"
    case CurrentPerm(loc) => "perm(" + showExp(loc) + ")"
    case EmptySet(t) => "Set[" + showType(t) + "]()"
    case ExplicitSet(elems) => "Set(" + elems.map(showExp).mkString(", ") + ")"
  }
}
