/*
 * Rewrites programs so that no memory operation, such as an atomic or non-atomic read, write or
 * compare-and-swap, stays nested inside an expression, and prints AST nodes back as source-like
 * text. desugarAST is the entry point: it records the program root and resets the set of issued
 * temporaries, then walks each method body through desugarStm, which calls desugar to split every
 * expression into the statements to run first and a simple expression that replaces it. Fresh
 * temporary names come from freshVarNameWithExclusion, which scans the whole tree through subnodes
 * and findNamesHelper. The printers build the inputStm labels attached to every rewritten node.
 * All this state lives in mutable fields of a singleton, so calls must not overlap.
 */
package MeldaRel

import scala.collection.mutable.Set
import scala.util.parsing.input.Position

object ASTUtility {

  /**
   * Scratch set that findNamesHelper fills; findNames clears it at the start of every call and
   * hands back a clone, so callers never see later changes.
   */
  private var currNames: scala.collection.mutable.Set[String] = Set()
  // Fresh names already handed out during the current desugaring
  private var newNames: scala.collection.mutable.Set[String] = Set()
  /**
   * Program being desugared, set by desugarAST; desugar scans it for taken names when it needs a
   * temporary. It is null until desugarAST has run once.
   */
  private var desugarRoot: Program = null;

  /**
   * Collects every LocalVar name and every HeapLoc's first field reachable from root. It
   * overwrites the shared scratch set, so two walks cannot be interleaved.
   */
  def findNames (root: Node): scala.collection.mutable.Set[String] = {
    currNames = Set()
    findNamesHelper(root)
    return currNames.clone()
  }

  def freshVarName (root: Node, desiredPrefix: String): String = {
    return freshVarNameWithExclusion(root, desiredPrefix, scala.collection.immutable.Set())
  }

  /**
   * Returns desiredPrefix if neither the program nor excludedNames uses it; otherwise it appends
   * 0, 1, 2 and so on. For example, with "tmp" and "tmp0" taken, it tries "tmp", then "tmp0", and
   * returns "tmp1". Each call walks the whole tree again through findNames.
   */
  def freshVarNameWithExclusion (root: Node, desiredPrefix: String, excludedNames: scala.collection.immutable.Set[String]): String = {
    var tryNumber: Int = 0;
    val programNames: Set[String] = findNames(root)
    var tryName = desiredPrefix
    while(programNames.contains(tryName) || excludedNames.contains(tryName)){
      tryName = desiredPrefix + tryNumber
      tryNumber = tryNumber + 1
    }
    return tryName
  }

  /**
   * Macros are passed through unchanged; only method bodies are rewritten. newNames must be reset
   * here, because temporaries introduced in this run are not in the tree that desugarRoot points
   * to, and a stale set from an earlier run would only waste names.
   */
  def desugarAST (root: Program): Program = {
    desugarRoot = root
    newNames = Set[String]()

    val Program(macros, methods) = root
    val newMethods =
      methods map {
        m =>
          desugarMethod(m)
      }

    return Program(macros, newMethods).setPos(root.pos).setInputStm("The whole program")
  }

  /**
   * Lists a node's direct children, in source order, for generic tree walks such as
   * findNamesHelper. Variables, heap locations, values and literals are leaves. A node kind with
   * no case here raises scala.MatchError.
   */
  def subnodes (n: Node): Seq[Node] = {
    n match {
      // Macros come before methods, which keeps the walk in declaration order.
      case Program(m, me) => m ++ me
      case Method(_, _, b, pr, po) => Seq(pr, b, po)
      case Macro(_, b) => Seq(b)
      case l: HeapLoc => Seq()
      case l: LocalVar => Seq()
      case v: Value => Seq()
      case a: ArithOpExp => Seq(a.left, a.right)
      case c: CmpOpExp => Seq(c.left, c.right)
      case Not(e) => Seq(e)
      case Or(l, r) => Seq(l,r)
      case And(l, r) => Seq(l,r)
      case CondExp(c, t, e) => Seq(c, t, e)
      case AtomicReadExp(s, t, _) => Seq(s, t)
      case AtomicWriteExp(t, v, _) => Seq(t, v)
      case NAReadExp(s, t) => Seq(s,t)
      case NAWriteExp(t, v) => Seq(t,v)
      case CASExp(t, o, n, r, _, _) => Seq(t, o, n, r)
      case Star(h) => Seq(h)
      case ALocalVar(_) => Seq()
      case _: AssertLit => Seq()
      case b: BinaryAssertExp => Seq(b.left, b.right)
      case ANot(e) => Seq(e)
      case Access(l) => Seq(l)
      case SepConj(l, r) => Seq(l, r)
      case Implication(l, r) => Seq(l, r)
      case Conditional(c, t, e) => Seq(c, t, e)
      case Release(l, i) => Seq(l, i)
      case Acquire(l, i) => Seq(l, i)
      case AcqWithEmp(l, i, vs) => Seq(l, i) ++ vs
      case RMWAcquire(l, i) => Seq(l, i)
      case Init(l) => Seq(l)
      case Uninit(l) => Seq(l)
      case Up(a) => Seq(a)
      case Down(a) => Seq(a)
      case LocAssign(l, r) => Seq(l, r)
      case LocDecl(v) => Seq(v)
      case Skip() => Seq()
      case SeqStm(ss) => ss
      case If(c, t, e) => Seq(c, t, e)
      case While(c, b, i) => Seq(c, b, i)
      case WaitOnAtomicRead(s, t, v, _) => Seq(s, t, v)
      case WaitOnCAS(t, o, n, r, _, _) => Seq(t, o, n, r)
      case NAAlloc(h) => Seq(h)
      case AtomicAlloc(h, _, i) => Seq(h, i)
      case AtomicRead(s, t, _) => Seq(s, t)
      case AtomicWrite(t, v, _) => Seq(t, v)
      case NARead(s, t) => Seq(s,t)
      case NAWrite(t, v) => Seq(t,v)
      case CAS(t, o, n, r, _, _) => Seq(t, o, n, r)
      case FenceAcq() => Seq()
      case FenceRel(p) => Seq(p)
      // A fork's thread token and method name are not nodes, so only the argument expressions are
      // children; join likewise yields only its result variable.
      case Fork(_, _, aa) => aa
      case Join(_, r) => Seq(r)


    }
  }

  /**
   * Renders an assertion with every binary operator fully parenthesised and no spaces, so
   * AAdd(ALocalVar("x"), AIntLiteral(1)) prints as "(x+1)" and nesting never depends on operator
   * precedence.
   */
  def printAssertion (a: Assert): String = {
    a match {
      case Star(h) => "*" + h.name
      case ALocalVar(n) => n
      case AIntLiteral(i) => i.toString
      case ATrueLiteral() => "True"
      case AFalseLiteral() => "False"
      case AAdd(l, r) => "(" + printAssertion(l) + "+" + printAssertion(r) + ")"
      case AMul(l, r) => "(" + printAssertion(l) + "*" + printAssertion(r) + ")"
      case ASub(l, r) => "(" + printAssertion(l) + "-" + printAssertion(r) + ")"
      case AEqCmp(l, r) => "(" + printAssertion(l) + "==" + printAssertion(r) + ")"
      case ANEqCmp(l, r) => "(" + printAssertion(l) + "!=" + printAssertion(r) + ")"
      case ALeCmp(l, r) => "(" + printAssertion(l) + "<=" + printAssertion(r) + ")"
      case ALtCmp(l, r) => "(" + printAssertion(l) + "<" + printAssertion(r) + ")"
      case AGeCmp(l, r) => "(" + printAssertion(l) + ">=" + printAssertion(r) + ")"
      case AGtCmp(l, r) => "(" + printAssertion(l) + ">" + printAssertion(r) + ")"
      case AOr(l, r) => "(" + printAssertion(l) + "or" + printAssertion(r) + ")"
      case AAnd(l, r) => "(" + printAssertion(l) + "and" + printAssertion(r) + ")"
      // Negation adds no parentheses of its own and relies on the operand's, so ANot of "(a==b)"
      // gives "not(a==b)".
      case ANot(e) => "not" + printAssertion(e)
      case Access(l) => "acc(" + l.name + ")"
      case SepConj(l, r) => "(" + printAssertion(l) + "&&" + printAssertion(r) + ")"
      case Implication(l, r) => "(" + printAssertion(l) + "=>" + printAssertion(r) + ")"
      case Conditional(c, t, e) => "(" + printAssertion(c) + "?" + printAssertion(t) + ":" + printAssertion(e) + ")"
      case Release(l, i) => "Rel(" + l.name + "," + printAssertion(i) + ")"
      case Acquire(l, i) => "Acq(" + l.name + "," + printAssertion(i) + ")"
      // Each element of vs contributes its i field followed by ":=emp, ", including after the last
      // one, so two elements with i of 1 and 2 give "Acq(h,True[1:=emp, 2:=emp, ])".
      case AcqWithEmp(l, i, vs) => {
        val r = "Acq(" + l.name + "," + printAssertion(i) + "["
        r + vs.map(v => v.i + ":=emp, ").mkString + "]" + ")"
      }
      case RMWAcquire(l, i) => "RMWAcq(" + l.name + "," + printAssertion(i) + ")"
      case Init(l) => "Init(" + l.name + ")"
      case Uninit(l) => "Uninit(" + l.name + ")"
      case Up(a) => "Up(" + printAssertion(a) + ")"
      case Down(a) => "Down(" + printAssertion(a) + ")"
    }
  }

  /**
   * Expression printer matching printAssertion's style; memory-operation expressions print as the
   * assignment that performs them, with the access mode as a suffix.
   */
  def printExp(e: Exp): String = {
    e match {
      case LocalVar(n) => n
      case IntLiteral(i) => i.toString
      case TrueLit() => "True"
      case FalseLit() => "False"
      case Add(l, r) => "(" + printExp(l) + "+" + printExp(r) + ")"
      case Mul(l, r) => "(" + printExp(l) + "*" + printExp(r) + ")"
      case Sub(l, r) => "(" + printExp(l) + "-" + printExp(r) + ")"
      case EqCmp(l, r) => "(" + printExp(l) + "==" + printExp(r) + ")"
      case NEqCmp(l, r) => "(" + printExp(l) + "!=" + printExp(r) + ")"
      case LeCmp(l, r) => "(" + printExp(l) + "<=" + printExp(r) + ")"
      case LtCmp(l, r) => "(" + printExp(l) + "<" + printExp(r) + ")"
      case GeCmp(l, r) => "(" + printExp(l) + ">=" + printExp(r) + ")"
      case GtCmp(l, r) => "(" + printExp(l) + ">" + printExp(r) + ")"
      case Not(e) => "not" + printExp(e)
      case Or(l, r) => "(" + printExp(l) + "or" + printExp(r) + ")"
      case And(l, r) => "(" + printExp(l) + "and" + printExp(r) + ")"
      case CondExp(c, t, e) => "(" + printExp(c) + " ? " + printExp(t) + " : " + printExp(e) + ")"
      // Reads print the target variable first, as in "t := [x]_NA"; for atomic reads a true sync
      // flag selects Acq and false selects Rlx.
      case NAReadExp(s, t) => t.name + " := [" + s.name + "]_NA"
      case AtomicReadExp(s, t, sync) => {
        if (sync) {
          t.name + " := [" + s.name + "]_Acq"
        }
        else
          t.name + " := [" + s.name + "]_Rlx"
      }
      case NAWriteExp(t, v) => "[" + t.name + "]_NA := " + printExp(v)
      case AtomicWriteExp(t, v, sync) => {
        if (sync) {
          "[" + t.name + "]_Rel := " + printExp(v)
        }
        else
          "[" + t.name + "]_Rlx := " + printExp(v)
      }
      // The suffix joins the read mode (Acq or Rlx) and then the write mode (Rel or Rlx), so
      // rsync=true and wsync=true give "r := CAS(x,0,1)_AcqRel", and both false give "_RlxRlx".
      case CASExp(t, ov, nv, rt, rsync, wsync) => {
        var result: String = rt.name + " := CAS(" + t.name + "," + printExp(ov) + "," + printExp(nv) + ")_"
        if (rsync) {
          result = result + "Acq"
        }
        else {
          result = result + "Rlx"
        }
        if (wsync) {
          result = result + "Rel"
        }
        else {
          result = result + "Rlx"
        }
        result
      }
    }
  }

  /**
   * Statement printer used by desugarStm to build the inputStm label stored on every node derived
   * from a statement.
   */
  def printStm(s: Stm): String = {
    s match {
      case LocAssign(n, e) => n.name + " := " + printExp(e)
      case LocDecl(v) => "var " + v.name
      case Skip() => "skip"
      // Every sub-statement is followed by ";\n", including the last; an empty sequence prints as
      // "".
      case SeqStm(ss) => ss.map(printStm).fold("") { (a, b) => (a + b + ";\n") }
      case If(c, t, e) => "if " + printExp(c) + " then " + printStm(t) + " else " + printStm(e)
      case While(c, b, i) => "while " + printExp(c) + " invariant " + printAssertion(i) + "{" + printStm(b) + "}"
      // Wait statements are printed as the spin loop they replace, rebuilt from an expression
      // node; there is no space after "while" because printExp supplies the opening parenthesis.
      case WaitOnAtomicRead(s, t, v, sync) => {
        "while" + printExp(EqCmp(AtomicReadExp(s, t, sync), v)) + "{skip}"
      }
      case WaitOnCAS(t, ov, nv, rt, rsync, wsync) => {
        "while" + printExp(NEqCmp(CASExp(t, ov, nv, rt, rsync, wsync), ov)) + "{skip}"
      }
      case NAAlloc(t) => t.name + " := alloc()"
      case AtomicAlloc(t, isRMW, v) => {
        var buildstring = t.name + " := alloc(" + printAssertion(v) + ")_"
        // isRMW true prints "RMW"; otherwise "AR".
        if (isRMW) buildstring = buildstring + "RMW" else buildstring = buildstring + "AR"
        buildstring
      }
      case AtomicRead(s, t, sync) => {
        if (sync) {
          t.name + " := [" + s.name + "]_Acq"
        }
        else
          t.name + " := [" + s.name + "]_Rlx"
      }
      case AtomicWrite(t, v, sync) => {
        if (sync) {
          "[" + t.name + "]_Rel := " + printExp(v)
        }
        else
          "[" + t.name + "]_Rlx := " + printExp(v)
      }
      case NARead(s, t) => t.name + " := [" + s.name + "]_NA"
      case NAWrite(t, v) => "[" + t.name + "]_NA := " + printExp(v)
      case CAS(t, ov, nv, rt, rsync, wsync) => {
        var result: String = rt.name + " := CAS(" + t.name + "," + printExp(ov) + "," + printExp(nv) + ")_"
        if (rsync) {
          result = result + "Acq"
        }
        else {
          result = result + "Rlx"
        }
        if (wsync) {
          result = result + "Rel"
        }
        else {
          result = result + "Rlx"
        }
        result
      }
      case FenceAcq() => "FenceAcq"
      case FenceRel(p) => "FenceRel(" + printAssertion(p) + ")"
      // The fold places a comma before each argument, which also separates the method name from
      // the first one: Fork("t", "m", Seq(x, y)) prints "t := fork(m,x,y)", and no arguments give
      // "t := fork(m)".
      case Fork(tk, m, aa) => tk + " := fork(" + m + aa.map(printExp).fold("")((a1, a2) => a1 + "," + a2) + ")"
      case Join(tk, rt) => rt.name + " := join(" + tk + ")"

    }
  }

  /**
   * Names are recorded at variables and heap locations without descending further; every other
   * node is searched through its subnodes.
   */
  private def findNamesHelper (n: Node): Unit = {
    n match {
      case LocalVar(v) => currNames.add(v)
      case HeapLoc(h, _, _) => currNames.add(h)
      case _ => subnodes(n).foreach(findNamesHelper)
    }
  }

  /**
   * Only the body is rewritten; pre- and postconditions are kept and labelled with the method's
   * name so later messages can say where they came from.
   */
  private def desugarMethod(root:Method): Method = {
    val Method(name, formalArgs, body, pre, post) = root
    return Method(name, formalArgs, desugarStm(body),
      pre setInputStm ("Precondition of method " + name),
      post setInputStm ("Postcondition of method " + name)).setPos(root.pos).setInputStm("Declaration of method " + name)
  }

  /**
   * Detects a spin loop "while (read == v) {skip}" whose body is exactly Skip and whose other side
   * is already simple, and turns it into a single WaitOnAtomicRead. The Boolean reports a match;
   * the paired Skip on a miss is only a placeholder. The loop invariant is not passed on to the
   * wait statement.
   */
  private def isWhileAtomicRead(cond: Exp, body: Stm, pos: Position): (Boolean, Stm) = {
    val inputStm = "while " + printExp(cond) + "{skip}"
    (body, cond) match {
      case (Skip(), EqCmp(ar@AtomicReadExp(h, l, s), v: SimpleExp)) => {
        (true, (WaitOnAtomicRead(h setInputStm inputStm, l setInputStm inputStm, v setInputStm inputStm, s)
          setPos pos setInputStm inputStm))
      }
      // Same pattern with the operands of the comparison swapped.
      case (Skip(), EqCmp(v: SimpleExp, ar@AtomicReadExp(h, l, s))) => {
        (true, (WaitOnAtomicRead(h setInputStm inputStm, l setInputStm inputStm, v setInputStm inputStm, s)
          setPos pos setInputStm inputStm))
      }
      // Any other shape, including a non-Skip body or a compound comparand, is left for the
      // general while desugaring.
      case _ => {
        (false, Skip())
      }
    }
  }

  /**
   * Detects "while (CAS(h, old, new) != v) {skip}" where the old and new values are simple and v
   * equals the old value, and turns it into a single WaitOnCAS. For example, "while (r :=
   * CAS(x,0,1)_RlxRlx != 0) {skip}" matches, but comparing against 1 does not.
   */
  private def isWhileCAS(cond: Exp, body: Stm, pos: Position): (Boolean, Stm) = {
    val inputStm = "while " + printExp(cond) + "{skip}"
    (body, cond) match {
      case (Skip(), NEqCmp(ar@CASExp(h, ovs: SimpleExp, nvs: SimpleExp, l, rs, ws), v: SimpleExp)) => {
        // Case-class equality, so the comparand must be structurally identical to the CAS's
        // expected value, such as the same literal or the same variable name.
        if (v == ovs) {
          (true, (WaitOnCAS(h setInputStm inputStm, ovs setInputStm inputStm, nvs setInputStm inputStm, l setInputStm inputStm, rs, ws)
            setPos pos setInputStm inputStm))
        }
        else
          (false, Skip())
      }
      case (Skip(), NEqCmp(v: SimpleExp, ar@CASExp(h, ovs: SimpleExp, nvs: SimpleExp, l, rs, ws))) => {
        if (v == ovs) {
          (true, (WaitOnCAS(h setInputStm inputStm, ovs setInputStm inputStm, nvs setInputStm inputStm, l setInputStm inputStm, rs, ws)
            setPos pos setInputStm inputStm))
        }
        else
          (false, Skip())
      }
      case _ => {
        (false, Skip())
      }
    }
  }

  /**
   * Rewrites a statement so that each expression it contains is simple, putting the statements
   * lifted out by desugar before the statement that uses the result. Every new node receives the
   * source position and the printed original statement as its inputStm.
   */
  private def desugarStm (root: Stm) : Stm = {
    root match {
      // The empty-sequence guard must come before the general SeqStm case; otherwise a plain
      // assignment would be wrapped in a one-element sequence.
      case LocAssign(lhs, rhs) => {
        val inputStm = printStm(root)
        val desugaredRHS = desugar(rhs)
        desugaredRHS._1 match {
          //If the statement component is empty
          case SeqStm(s) if s.isEmpty => LocAssign(lhs setInputStm inputStm, desugaredRHS._2 setInputStm inputStm) setPos root.pos setInputStm inputStm
          //Otherwise prepend the statements to the assignment
          case SeqStm(s) => SeqStm(s.map(_ setInputStm inputStm) :+
            LocAssign(lhs setInputStm inputStm, desugaredRHS._2 setInputStm inputStm)
          ) setPos root.pos setInputStm inputStm
          // desugar can return a single statement instead of a sequence (a bare read), which is
          // wrapped together with the assignment here.
          case s => SeqStm(Seq(s setInputStm inputStm,
            LocAssign(lhs setInputStm inputStm, desugaredRHS._2 setInputStm inputStm) setPos root.pos setInputStm inputStm)) setPos root.pos setInputStm inputStm
        }
      }
      case LocDecl(_) => {
        root setInputStm printStm(root)
      }
      case Skip() => {
        root setInputStm printStm(root)
      }
      // Desugared children that come back as sequences are spliced in, so nesting is flattened by
      // one level and the parent sees a flat list of statements.
      case SeqStm(s) => {
        var newSeq: Seq[Stm] = Seq()
        for(s <- s){
          val desugaredS : Stm = desugarStm(s)
          desugaredS match {
            case SeqStm(ss) => {
              newSeq = newSeq ++ ss
            }
            case _ => {
              newSeq = newSeq :+ desugaredS
            }
          }
        }
        SeqStm(newSeq) setPos root.pos
      }
      // Statements from the condition run once, before the If; the branches are desugared on their
      // own and keep their lifted statements inside.
      case If(cond, thn, els) => {
        val inputStm = printStm(root)
        val descon = desugar(cond)
        descon._1 match {
          //If the statement component is empty
          case SeqStm(s) if s.isEmpty =>
            If(descon._2 setInputStm inputStm,
              desugarStm(thn),
              desugarStm(els)) setPos root.pos setInputStm inputStm
          case SeqStm(s) =>
            SeqStm(s.map(_ setInputStm inputStm) ++ Seq(
              If(descon._2 setInputStm inputStm,
                desugarStm(thn),
                desugarStm(els)) setPos root.pos setInputStm inputStm)
            ) setPos root.pos setInputStm inputStm
          case s =>
            SeqStm(Seq(s setInputStm inputStm,
              If(descon._2 setInputStm inputStm,
                desugarStm(thn),
                desugarStm(els)) setPos root.pos setInputStm inputStm)
            ) setPos root.pos setInputStm inputStm
        }
      }
      // A loop condition must be fully re-evaluated on every iteration, so the statements lifted
      // from it are placed both before the loop and at the end of its body. For example, "while
      // ((t := [x]_Acq) < 5) {b}" becomes "t := [x]_Acq; while (t < 5) {b; t := [x]_Acq}".
      case While(cond, body, inv) => {
        val inputStm = printStm(root)
        // The wait forms are tried on the original condition before any desugaring, because after
        // desugaring the read or CAS would no longer sit inside the comparison.
        val ar = isWhileAtomicRead(cond, body, root.pos)
        if (ar._1) {
          return ar._2
        }
        val cas = isWhileCAS(cond, body, root.pos)
        if (cas._1) {
          return cas._2
        }
        // The body is desugared once and then extended with the condition's statements in one of
        // the two shapes below.
        val descon = desugar(cond)
        var newbody = desugarStm(body)
        descon._1 match {
          // If there are no statements from the condition
          case SeqStm(s) if s.isEmpty =>
            While(descon._2 setInputStm inputStm, newbody, inv setInputStm  inputStm) setPos root.pos setInputStm inputStm
          // The lifted statements are appended after the body's own statements, so they run just
          // before the condition is tested again.
          case SeqStm(s) =>
            newbody match {
              case SeqStm(ss) =>
                newbody = SeqStm(ss ++ s.map(_ setInputStm inputStm)) setInputStm inputStm
              case ss =>
                newbody = SeqStm(Seq(ss) ++ s.map(_ setInputStm inputStm)) setInputStm inputStm
            }
            SeqStm(s ++ Seq(
              While(descon._2 setInputStm inputStm,
                newbody setPos body.pos setInputStm inputStm,
                inv setInputStm inputStm) setPos root.pos setInputStm  inputStm)
            ) setPos root.pos setInputStm inputStm
          // A single lifted statement: an empty body is replaced by that statement alone, a
          // sequence is extended, and any other body becomes a two-element sequence.
          case s =>
            newbody match {
              case SeqStm(ss) if ss.isEmpty => newbody = descon._1 setInputStm inputStm
              case SeqStm(ss) => newbody = SeqStm(ss :+ (descon._1 setInputStm inputStm)) setInputStm inputStm
              case ss => newbody = SeqStm(Seq(ss, descon._1 setInputStm inputStm)) setInputStm inputStm
            }
            SeqStm(Seq(s setInputStm inputStm,
              While(descon._2 setInputStm inputStm,
                newbody setPos body.pos setInputStm inputStm,
                inv setInputStm inputStm) setPos root.pos setInputStm inputStm)) setPos root.pos setInputStm inputStm
        }
      }
      // These nodes are only created by this desugaring, so meeting them in the input is
      // unexpected; they are kept as they are, with a fixed message as their label.
      case WaitOnAtomicRead(s, t, v, sync) => {
        root setInputStm "This should not have occured."
      }
      case WaitOnCAS(t, ov, nv, rt, rsync, wsync) => {
        root setInputStm "This should not have occured."
      }
      // Allocations are only labelled; the initial assertion of an atomic allocation is not
      // desugared.
      case a: Alloc => {
        a setInputStm printStm(a)
      }
      // A read statement already has only a variable and a location, so it is returned as it is.
      case r@AtomicRead(s, t, sync) => {
        r
      }
      // Statements from the written value run first; with none, the write is rebuilt with the
      // simple value, otherwise it becomes the last element of a sequence.
      case AtomicWrite(t, v, sync) => {
        val inputStm = printStm(root)
        val desval = desugar(v)
        val additional: Seq[Stm] = desval._1 match {
          case SeqStm(ss) => ss.map(_ setInputStm inputStm)
          case s => Seq(s setInputStm inputStm)
        }
        if(additional.isEmpty) {
          AtomicWrite(t setInputStm inputStm, desval._2 setInputStm inputStm, sync) setPos root.pos setInputStm inputStm
        }
        else
          SeqStm(additional :+
            (AtomicWrite(t setInputStm inputStm, desval._2 setInputStm inputStm, sync) setPos root.pos setInputStm inputStm)) setPos root.pos setInputStm inputStm

      }
      case NARead(s, t) => {
        root setInputStm printStm(root)
      }
      case NAWrite(t, v) => {
        val inputStm = printStm(root)
        val desval = desugar(v)
        val additional: Seq[Stm] = desval._1 match {
          case SeqStm(ss) => ss.map(_ setInputStm inputStm)
          case s => Seq(s setInputStm inputStm)
        }
        if(additional.isEmpty)
          NAWrite(t setInputStm inputStm, desval._2 setInputStm inputStm) setPos root.pos setInputStm inputStm
        else
          SeqStm(additional :+
            (NAWrite(t setInputStm inputStm, desval._2 setInputStm inputStm) setPos root.pos setInputStm inputStm)) setPos root.pos setInputStm inputStm
      }
      // Statements for the expected value are emitted before those for the new value, which keeps
      // left-to-right order.
      case CAS(t, ov, nv, rt, rsync, wsync) => {
        val inputStm = printStm(root)
        val desov = desugar(ov)
        val desnv = desugar(nv)
        var additional: Seq[Stm] = desov._1 match {
          case SeqStm(ss) => ss.map(_ setInputStm inputStm)
          case s => Seq(s setInputStm inputStm)
        }
        desnv._1 match {
          case SeqStm(ss) => additional = additional ++ ss.map(_ setInputStm inputStm)
          case s => additional = additional :+ (s setInputStm inputStm)
        }
        if(additional.isEmpty)
          CAS(t setInputStm inputStm,desov._2 setInputStm inputStm, desnv._2 setInputStm inputStm, rt setInputStm inputStm, rsync, wsync) setPos root.pos setInputStm inputStm
        else
          SeqStm(additional :+
            (CAS(t setInputStm inputStm,desov._2 setInputStm inputStm, desnv._2 setInputStm inputStm, rt setInputStm inputStm, rsync, wsync) setPos root.pos setInputStm inputStm)) setPos root.pos setInputStm inputStm
      }
      case FenceAcq() => {
        root setInputStm  printStm(root)
      }
      case FenceRel(_) => {
        root setInputStm  printStm(root)
      }
      // Arguments are desugared left to right; their lifted statements are gathered in that order
      // and the fork receives only simple expressions.
      case Fork(token, method, actualArgs) => {
        val inputStm = printStm(root)
        var additional: Seq[Stm] = Seq()
        var newArgs: Seq[Exp] = Seq()
        for(a <- actualArgs){
          val desa = desugar(a)
          desa._1 match {
            case SeqStm(ss) => additional = additional ++ ss.map(_ setInputStm inputStm)
            case s => additional = additional :+ (s setInputStm inputStm)
          }
          newArgs = newArgs :+ (desa._2 setInputStm  inputStm)
        }
        if(additional.isEmpty) {
          Fork(token, method, newArgs) setPos root.pos setInputStm inputStm
        }
        else
          SeqStm(additional :+
            (Fork(token, method, newArgs) setPos root.pos setInputStm inputStm)) setPos root.pos setInputStm inputStm
      }
      case Join(_, _) => {
        root setInputStm  printStm(root)
      }

    }
  }


  /**
   * Splits an expression into (statements to run first, simple expression giving its value).
   * Leaves give an empty sequence, memory operations become statements whose result is a variable,
   * and conditional expressions go through a temporary.
   */
  private def desugar(exp: Exp): (Stm, SimpleExp) = {
    exp match {
      // Variables and literals are already simple and need no preceding statements.
      case v: LocalVar => (SeqStm(Seq()), v)
      case v: IntLiteral => (SeqStm(Seq()), v)
      case v: FalseLit => (SeqStm(Seq()), v)
      case v: TrueLit => (SeqStm(Seq()), v)
      // Binary operators desugar the left operand and then the right, and keep that order. For
      // example, Add(AtomicReadExp(x, a, false), IntLiteral(1)) yields (SeqStm(Seq(AtomicRead(x,
      // a, false))), Add(a, 1)).
      case Add(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        // Merges two statement results into one flat SeqStm whether each side is a sequence or a
        // single statement, so results never nest more than one level.
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, Add(lexp, rexp) setPos exp.pos)
      }
      case Sub(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, Sub(lexp, rexp) setPos exp.pos)
      }
      case Mul(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, Mul(lexp, rexp) setPos exp.pos)
      }
      case EqCmp(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, EqCmp(lexp, rexp) setPos exp.pos)
      }
      case NEqCmp(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, NEqCmp(lexp, rexp) setPos exp.pos)
      }
      case GeCmp(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, GeCmp(lexp, rexp) setPos exp.pos)
      }
      case GtCmp(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, GtCmp(lexp, rexp) setPos exp.pos)
      }
      case LeCmp(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, LeCmp(lexp, rexp) setPos exp.pos)
      }
      case LtCmp(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, LtCmp(lexp, rexp) setPos exp.pos)
      }
      // Statements lifted from both operands are emitted unconditionally before the combined
      // expression, so a memory operation in the right operand runs even when the left decides the
      // result; And does the same.
      case Or(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, Or(lexp, rexp) setPos exp.pos)
      }
      case And(l,r) => {
        val (lstm, lexp) = desugar(l)
        val (rstm, rexp) = desugar(r)
        val stm = ((lstm, rstm) match {
          case (SeqStm(ls), SeqStm(rs)) => SeqStm(ls ++ rs)
          case (SeqStm(ls), rs) => SeqStm(ls ++ Seq(rstm))
          case (ls, SeqStm(rs)) => SeqStm(Seq(lstm) ++ rs)
          case _ => {
            SeqStm(Seq(lstm, rstm))
          }
        }) setPos exp.pos
        (stm, And(lexp, rexp) setPos exp.pos)
      }
      // Negation adds no statements; the operand's statements pass through unchanged.
      case Not(e) => {
        val des = desugar(e)
        (des._1, Not(des._2))
      }
      // A conditional expression cannot lift both branches' statements unconditionally, so it
      // becomes an If that assigns a fresh temporary in each branch. Only the chosen branch's
      // lifted statements run, and the temporary is the resulting simple expression.
      case CondExp(c,t,e) => {
        val cdes = desugar(c)
        val tdes = desugar(t)
        val edes = desugar(e)
        // Names issued earlier in this run are excluded because desugarRoot does not contain them:
        // the first temporary is "tmpFromDesugaring" if unused, the next "tmpFromDesugaring0".
        val freshName = freshVarNameWithExclusion(desugarRoot, "tmpFromDesugaring", newNames.toSet)
        newNames.add(freshName)
        val tmpVar = LocalVar(freshName)
        val thnstm: SeqStm = tdes._1 match {
          case SeqStm(tstm) => SeqStm(tstm ++ Seq(LocAssign(tmpVar, tdes._2) setPos exp.pos))
          case s => SeqStm(Seq(s, LocAssign(tmpVar, tdes._2) setPos exp.pos))
        }
        val elsstm: SeqStm = edes._1 match {
          case SeqStm(tstm) => SeqStm(tstm ++ Seq(LocAssign(tmpVar, edes._2) setPos exp.pos))
          case s => SeqStm(Seq(s, LocAssign(tmpVar, edes._2) setPos exp.pos))
        }
        // The order is: declare the temporary, run the condition's statements, then the If whose
        // branches each end by assigning the temporary.
        val stm: SeqStm = cdes._1 match {
          case SeqStm(cstm) => SeqStm(Seq(LocDecl(tmpVar)) ++ cstm ++ Seq(If(cdes._2, thnstm, elsstm) setPos exp.pos))
          case s => SeqStm(Seq(LocDecl(tmpVar), s, If(cdes._2, thnstm, elsstm) setPos exp.pos))
        }
        (stm setPos exp.pos, tmpVar setPos exp.pos)
      }
      // The read's target variable holds the value after the read, so it stands for the
      // expression.
      case AtomicReadExp(s,t,sync) => {
        val stm = AtomicRead(s,t,sync) setPos exp.pos
        (stm, t)
      }
      // The value of a write expression is the simple value written, computed before the write
      // statement.
      case AtomicWriteExp(t,v,sync) => {
        val valdes = desugar(v)
        val stm: SeqStm = valdes._1 match {
          case SeqStm(vstm) => SeqStm(vstm ++ Seq(AtomicWrite(t, valdes._2, sync) setPos exp.pos))
          case s => SeqStm(Seq(s, AtomicWrite(t, valdes._2, sync) setPos exp.pos))
        }
        (stm setPos exp.pos, valdes._2)
      }
      case NAReadExp(s,t) => {
        (NARead(s,t) setPos exp.pos, t)
      }

      case NAWriteExp(t,v) => {
        val valdes = desugar(v)
        val stm: SeqStm = valdes._1 match {
          case SeqStm(vstm) => SeqStm(vstm ++ Seq(NAWrite(t, valdes._2) setPos exp.pos))
          case s => SeqStm(Seq(s, NAWrite(t, valdes._2) setPos exp.pos))
        }
        (stm setPos exp.pos, valdes._2)
      }
      // Expected-value statements come first, then new-value statements, then the CAS; its result
      // variable rt stands for the expression.
      case CASExp(t,ov,nv,rt,rsync,wsync) => {
        val ovdes = desugar(ov)
        val nvdes = desugar(nv)
        val ovStms: Seq[Stm] = ovdes._1 match {
          case SeqStm(ss) => ss
          case s => Seq(s)
        }
        val nvStms: Seq[Stm] = nvdes._1 match {
          case SeqStm(ss) => ss
          case s => Seq(s)
        }
        val buildseq: Seq[Stm] = ovStms ++ nvStms
        val stm: SeqStm = SeqStm(buildseq ++ Seq(CAS(t, ovdes._2, nvdes._2, rt, rsync, wsync) setPos exp.pos)) setPos  exp.pos
        (stm, rt)
      }
    }
  }
}
