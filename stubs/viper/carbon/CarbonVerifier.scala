// Stand-in for the Viper library's verifier (viper.carbon), which no package registry serves.
// Carbon, Boogie and Z3 are not rebuilt: verify only checks that the program is well-formed, by
// reporting every use of a local variable, field or function that it does not declare. It proves
// no assertion.
package viper.carbon

import viper.silver.ast._
import viper.silver.verifier.{AbstractError, ConsistencyError, Failure, Success, VerificationResult}

class CarbonVerifier {

  def start(): Unit = ()

  /** The options name Boogie, Z3 and the input file, none of which the stand-in uses. */
  def parseCommandLine(args: Seq[String]): Unit = ()

  def verify(program: Program): VerificationResult = {
    val fields = program.fields.map(_.name).toSet
    val functions = program.functions.map(_.name).toSet
    val errors = scala.collection.mutable.ListBuffer[AbstractError]()

    def checkExp(e: Exp, locals: Set[String]): Unit = e match {
      case v@LocalVar(name, _) =>
        if (!locals.contains(name)) errors += ConsistencyError("undeclared local variable " + name, v.pos)
      case f@FieldAccess(rcv, field) =>
        checkExp(rcv, locals)
        if (!fields.contains(field.name)) errors += ConsistencyError("undeclared field " + field.name, f.pos)
      case f@FuncApp(name, args) =>
        args.foreach(checkExp(_, locals))
        if (!functions.contains(name)) errors += ConsistencyError("undeclared function " + name, f.pos)
      case b: BinExp => checkExp(b.left, locals); checkExp(b.right, locals)
      case Not(e1) => checkExp(e1, locals)
      case CondExp(c, t, f) => Seq(c, t, f).foreach(checkExp(_, locals))
      case FieldAccessPredicate(loc, perm) => checkExp(loc, locals); checkExp(perm, locals)
      case CurrentPerm(loc) => checkExp(loc, locals)
      case ExplicitSet(elems) => elems.foreach(checkExp(_, locals))
      case _ => ()
    }

    def checkStmt(s: Stmt, locals: Set[String]): Unit = s match {
      case Seqn(ss, decls) => ss.foreach(checkStmt(_, locals ++ decls.map(_.name)))
      case LocalVarAssign(lhs, rhs) => checkExp(lhs, locals); checkExp(rhs, locals)
      case FieldAssign(lhs, rhs) => checkExp(lhs, locals); checkExp(rhs, locals)
      case Inhale(e) => checkExp(e, locals)
      case Exhale(e) => checkExp(e, locals)
      case Assert(e) => checkExp(e, locals)
      case If(c, thn, els) => checkExp(c, locals); checkStmt(thn, locals); checkStmt(els, locals)
      case While(c, invs, body) => (c +: invs).foreach(checkExp(_, locals)); checkStmt(body, locals)
    }

    for (m <- program.methods) {
      val locals = (m.formalArgs ++ m.formalReturns).map(_.name).toSet
      (m.pres ++ m.posts).foreach(checkExp(_, locals))
      checkStmt(m.body, locals)
    }
    if (errors.isEmpty) Success else Failure(errors.toList)
  }
}
