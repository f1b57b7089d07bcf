/*
 * Turns a checked, desugared program into one Viper program, reporting any problems it meets along
 * the way. translateProgram stores the AST, thread tokens and method declarations and records
 * every allocation first, because the loc_ functions, the invariant lookups and the acquire fence
 * all read that table. It then translates each method with translateMethod, which resets the
 * per-method state (localNames, forkCopies) and sends the pre- and postcondition through
 * translateAssertion and the body through translateStm. Heap access becomes permissions on the
 * five fields val, init, rel, rmw and taken, while a Ctx carries the position, the up or down
 * modality and the variable bindings down the recursion. Problems accumulate in outputBuilder and
 * are published as problemOutput at the end.
 */
package MeldaRel

import scala.collection.mutable.{HashMap, LinkedHashMap, ListBuffer}
import scala.util.parsing.input.NoPosition
import viper.silver.{ast => vpr}

/**
 * Encodes a checked, desugared program as a Viper program. Heap locations become the functions
 * loc_x(), a modality maps a location through up or down, and the invariant that a location was
 * allocated with is inhaled and exhaled with v bound to the value read or written.
 */
class Translator(){

  /**
   * Stays null until translateProgram has built the program at least once.
   */
  var resultRoot:vpr.Program = null
  /**
   * Copied from outputBuilder at the end of translateProgram; each reported problem is one line of
   * the form "[Method: m] [Position: l.c] kind message".
   */
  var problemOutput:String = ""

  /**
   * Cleared at the start of each translateProgram and set by problem; its negation is what
   * translateProgram returns.
   */
  private var problemOccured:Boolean = false
  private val outputBuilder:StringBuilder = StringBuilder.newBuilder
  /**
   * Set by translateMethod before anything in that method is translated, because problem writes it
   * into every report and freshVar looks up the method's formal arguments by it.
   */
  private var currentMethod:String = ""
  private var inputPath:String = ""
  private var root:Program = null
  private var threadTokens:HashMap[String,Fork] = null
  private var methodDecls:HashMap[String,Method] = null
  // Every allocation of the program by location name, in program order
  private val allocations:LinkedHashMap[String,Alloc] = LinkedHashMap()
  // Per method: the declared variables, and the argument copies of each token forked in it
  private var localNames:ListBuffer[String] = ListBuffer()
  /**
   * Join looks a token up here, so the forked method's postcondition speaks about the argument
   * values as they were at the fork. Because the map is replaced for each method, a token forked
   * in a different method is not found.
   */
  private var forkCopies:HashMap[String,Seq[vpr.LocalVar]] = HashMap()

  val ASSERTIONPROBLEM = "Problem with Assertion: "
  val THREADPROBLEM = "Problem with Thread: "

  /**
   * The field val holds the value of a non-atomic location. Wildcard permissions to rel and rmw
   * stand for the right to release-write and to CAS, init marks initialisation, and taken lists
   * the read values whose invariant has already been inhaled.
   */
  private val valField = vpr.Field("val", vpr.Int)()
  private val initField = vpr.Field("init", vpr.Bool)()
  private val relField = vpr.Field("rel", vpr.Bool)()
  private val rmwField = vpr.Field("rmw", vpr.Bool)()
  private val takenField = vpr.Field("taken", vpr.SetType(vpr.Int))()

  /**
   * around is the statement, or the pre- or postcondition, being translated, and pos the position
   * of the node at hand; binds holds v, Result and forked formals, and modality is up or down.
   */
  private case class Ctx(around:Node, pos:vpr.Position, modality:Option[String] = None, binds:Map[String,vpr.Exp] = Map())

  /**
   * Returns true exactly when no problem was reported during this call, so a false result comes
   * with a non-empty problemOutput.
   */
  def translateProgram(root:Program, threadTokens:HashMap[String,Fork], methodDecls:HashMap[String,Method], inputPath:String):Boolean={
    this.root = root
    this.threadTokens = threadTokens
    this.methodDecls = methodDecls
    this.inputPath = inputPath
    problemOccured = false
    // Must run before the functions and methods are built: loc_ functions, allocationInvariant,
    // atomicRead and FenceAcq all consult allocations.
    findAllocations(root)
    // For allocations of x and y, this yields the functions up, down, loc_x and loc_y, all
    // returning Ref. A loc_ function takes no argument, so each location name denotes one fixed
    // reference.
    val functions = Seq("up", "down").map(f => vpr.Function(f, Seq(vpr.LocalVarDecl("r", vpr.Ref)()), vpr.Ref)()) ++
      allocations.keys.map(x => vpr.Function("loc_" + x, Seq(), vpr.Ref)())
    val methods = root.methods.map(translateMethod)
    resultRoot = vpr.Program(Seq(valField, initField, relField, rmwField, takenField), functions, methods)(position(root, root))
    problemOutput = outputBuilder.toString
    !problemOccured
  }

  /**
   * Does not descend into an Alloc node itself. The first allocation seen for a name is kept, and
   * the LinkedHashMap keeps program order, which fixes the order of the loc_ functions and of the
   * conditionals that FenceAcq emits.
   */
  private def findAllocations(n:Node):Unit={
    n match {
      case a:Alloc => if(!allocations.contains(a.heapLoc.name)) allocations.put(a.heapLoc.name, a)
      case _ => ASTUtility.subnodes(n).foreach(findAllocations)
    }
  }

  /**
   * The position of n. A node without its own position or input statement, such as one built by
   * desugaring or macro expansion, takes that of the node around it.
   */
  private def position(n:Node, around:Node):vpr.Position = {
    // The line and column come from the fallback node only when n has none, and the statement text
    // is taken from it only when n's is "unknown"; the two are chosen independently.
    val at = if(n.pos == NoPosition) around else n
    val stm = if(n.inputStatement == "unknown") around.inputStatement else n.inputStatement
    vpr.IdentifierPosition(inputPath, at.pos.line, at.pos.column, stm)
  }

  /** Reports a problem at n, or at the node around it where n has no position of its own. */
  private def problem(n:Node, around:Node, kind:String, message:String):Unit={
    problemOccured = true
    outputBuilder++="[Method: "+currentMethod+"] "
    outputBuilder++="[Position: "+(if(n.pos == NoPosition) around else n).pos+"] "
    outputBuilder++=kind
    outputBuilder++=message+"\n"
  }

  private def translateMethod(m:Method):vpr.Method={
    currentMethod = m.name
    localNames = ListBuffer()
    forkCopies = HashMap()
    val pre = translateAssertion(m.pre, Ctx(m.pre, position(m.pre, m)))
    val post = translateAssertion(m.post, Ctx(m.post, position(m.post, m)))
    // The body is translated before decls is read, because freshVar and LocDecl add names to
    // localNames during body translation.
    val body = translateStm(m.body)
    val p = position(m, m)
    val decls = localNames.map(vpr.LocalVarDecl(_, vpr.Int)(p))
    // Every formal argument, every local and the single return variable Result is declared with
    // type Int.
    vpr.Method(m.name, m.formalArgs.map(vpr.LocalVarDecl(_, vpr.Int)(p)), Seq(vpr.LocalVarDecl("Result", vpr.Int)(p)),
      Seq(pre), Seq(post), vpr.Seqn(body, decls)(position(m.body, m)))(p)
  }

  /** Declares a new variable, named after prefix and unused in the program and this method. */
  private def freshVar(prefix:String, pos:vpr.Position):vpr.LocalVar={
    // Names already declared in this method and its formal arguments are passed as exclusions.
    // Each call declares one more local, so repeated calls with the same prefix give distinct
    // names.
    val excluded = (localNames ++ methodDecls(currentMethod).formalArgs).toSet
    val name = ASTUtility.freshVarNameWithExclusion(root, prefix, excluded)
    localNames += name
    vpr.LocalVar(name, vpr.Int)(pos)
  }

  // Locations and their fields

  private def loc(x:HeapLoc, ctx:Ctx):vpr.Exp={
    // With modality Some("up"), the location x becomes up(loc_x()); with None, it is loc_x()
    // itself.
    val base = vpr.FuncApp("loc_" + x.name, Seq())(ctx.pos)
    ctx.modality match {
      case Some(f) => vpr.FuncApp(f, Seq(base))(ctx.pos)
      case None => base
    }
  }

  private def field(x:HeapLoc, f:vpr.Field, ctx:Ctx):vpr.FieldAccess = vpr.FieldAccess(loc(x, ctx), f)(ctx.pos)

  private def full(x:HeapLoc, f:vpr.Field, ctx:Ctx):vpr.Exp = vpr.FieldAccessPredicate(field(x, f, ctx), vpr.FullPerm()(ctx.pos))(ctx.pos)

  private def wildcard(x:HeapLoc, f:vpr.Field, ctx:Ctx):vpr.Exp = vpr.FieldAccessPredicate(field(x, f, ctx), vpr.WildcardPerm()(ctx.pos))(ctx.pos)

  private def and(es:vpr.Exp*)(pos:vpr.Position):vpr.Exp = es.reduceLeft((l, r) => vpr.And(l, r)(pos))

  /**
   * Needs only a wildcard share of init, so several threads can each hold Init(x) at once.
   */
  private def isInit(x:HeapLoc, ctx:Ctx):vpr.Exp = and(wildcard(x, initField, ctx), field(x, initField, ctx))(ctx.pos)

  /** acc(X.taken) && X.taken == set */
  private def takenIs(x:HeapLoc, set:vpr.Exp, ctx:Ctx):vpr.Exp =
    and(full(x, takenField, ctx), vpr.EqCmp(field(x, takenField, ctx), set)(ctx.pos))(ctx.pos)

  /** if (cond) { thn }, with an empty else */
  private def ifThen(cond:vpr.Exp, thn:Seq[vpr.Stmt])(p:vpr.Position):vpr.Stmt =
    vpr.If(cond, vpr.Seqn(thn, Seq())(p), vpr.Seqn(Seq(), Seq())(p))(p)

  /** The invariant that x was allocated with, or None where x is not allocated atomically. */
  private def allocationInvariant(x:HeapLoc):Option[Assert] = allocations.get(x.name) match {
    // The stored invariant is macro-expanded here, which is why invariantOf passes expand = false.
    case Some(AtomicAlloc(_, _, inv)) => Some(MacroExpander.expand(root.macros, inv))
    case _ => None
  }

  /** Q[e/v]: the allocation invariant of x with v bound to e. */
  private def invariantOf(x:HeapLoc, e:vpr.Exp, ctx:Ctx):vpr.Exp =
    // Calls .get, so it is only meant for atomically allocated locations. For example, with the
    // invariant v == 1 and e being the literal 3, the result is 3 == 1, because the bound v takes
    // precedence in the ALocalVar case of assertion.
    translateAssertion(allocationInvariant(x).get, ctx.copy(binds = ctx.binds + ("v" -> e)), expand = false)

  /** The invariant written in Rel, Acq or RMWAcq must be the one that x was allocated with. */
  private def checkInvariant(a:Assert, around:Node, x:HeapLoc, written:Assert):Unit={
    // Compares printed text: the macro-expanded allocation invariant against the written one as
    // given. For a non-atomic or unallocated x, allocated is None, so the check always reports a
    // problem.
    val allocated = allocationInvariant(x).map(ASTUtility.printAssertion)
    if(!allocated.contains(ASTUtility.printAssertion(written))){
      problem(a, around, ASSERTIONPROBLEM, "The invariant " + ASTUtility.printAssertion(written) + " in " +
        ASTUtility.printAssertion(a) + " is not the invariant that " + x.name + " was allocated with")
    }
  }

  // Assertions

  private def translateAssertion(a:Assert, ctx:Ctx, expand:Boolean = true):vpr.Exp={
    val expanded = if(expand) MacroExpander.expand(root.macros, a) else a
    assertion(expanded, ctx)
  }

  private def assertion(a:Assert, outer:Ctx):vpr.Exp={
    // Each node takes its own position, or that of the statement or condition being translated
    // when it has none.
    val ctx = outer.copy(pos = position(a, outer.around))
    // Rel, Acq, RMWAcq, Init and Uninit name the location itself, never through a modality
    val plain = ctx.copy(modality = None)
    val p = ctx.pos
    def bin(l:Assert, r:Assert, f:(vpr.Exp, vpr.Exp) => vpr.Exp) = f(assertion(l, ctx), assertion(r, ctx))
    a match {
      case Star(x) => field(x, valField, ctx)
      // Bindings take precedence, so v, Result and the formal names of a forked method resolve to
      // the bound expressions; any other name becomes an Int local of the same name.
      case ALocalVar(n) => ctx.binds.getOrElse(n, vpr.LocalVar(n, vpr.Int)(p))
      case AIntLiteral(i) => vpr.IntLit(i)(p)
      case ATrueLiteral() => vpr.TrueLit()(p)
      case AFalseLiteral() => vpr.FalseLit()(p)
      case AAdd(l, r) => bin(l, r, vpr.Add(_, _)(p))
      case ASub(l, r) => bin(l, r, vpr.Sub(_, _)(p))
      case AMul(l, r) => bin(l, r, vpr.Mul(_, _)(p))
      case AEqCmp(l, r) => bin(l, r, vpr.EqCmp(_, _)(p))
      case ANEqCmp(l, r) => bin(l, r, vpr.NeCmp(_, _)(p))
      case ALtCmp(l, r) => bin(l, r, vpr.LtCmp(_, _)(p))
      case ALeCmp(l, r) => bin(l, r, vpr.LeCmp(_, _)(p))
      case AGtCmp(l, r) => bin(l, r, vpr.GtCmp(_, _)(p))
      case AGeCmp(l, r) => bin(l, r, vpr.GeCmp(_, _)(p))
      case AAnd(l, r) => bin(l, r, vpr.And(_, _)(p))
      case AOr(l, r) => bin(l, r, vpr.Or(_, _)(p))
      case ANot(e) => vpr.Not(assertion(e, ctx))(p)
      case Access(x) => full(x, valField, ctx)
      // The separating conjunction maps to Viper's &&, which already adds up permissions.
      case SepConj(l, r) => bin(l, r, vpr.And(_, _)(p))
      case Implication(l, r) => bin(l, r, vpr.Implies(_, _)(p))
      case Conditional(c, t, e) => vpr.CondExp(assertion(c, ctx), assertion(t, ctx), assertion(e, ctx))(p)
      // The inner modality replaces the outer one rather than composing with it; every heap
      // reference inside is wrapped in up.
      case Up(inner) => assertion(inner, ctx.copy(modality = Some("up")))
      case Down(inner) => assertion(inner, ctx.copy(modality = Some("down")))
      case Release(x, q) =>
        checkInvariant(a, ctx.around, x, q)
        wildcard(x, relField, plain)
      case RMWAcquire(x, q) =>
        checkInvariant(a, ctx.around, x, q)
        wildcard(x, rmwField, plain)
      case Acquire(x, q) =>
        checkInvariant(a, ctx.around, x, q)
        // A plain Acq means no value has been taken yet, so taken must equal the empty set; this
        // matches what a non-RMW atomic allocation inhales.
        takenIs(x, vpr.EmptySet(vpr.Int)(p), plain)
      case AcqWithEmp(x, q, vals) =>
        checkInvariant(a, ctx.around, x, q)
        // For example, Acq(x, Q, [1:=emp, 2:=emp]) becomes full permission to loc_x().taken
        // together with loc_x().taken == Set(1, 2).
        takenIs(x, vpr.ExplicitSet(vals.map(v => vpr.IntLit(v.i)(p)))(p), plain)
      case Init(x) => isInit(x, plain)
      case Uninit(x) => uninit(x, plain)
    }
  }

  // Expressions

  private def exp(e:Exp, around:Node):vpr.Exp={
    val p = position(e, around)
    def bin(l:Exp, r:Exp, f:(vpr.Exp, vpr.Exp) => vpr.Exp) = f(exp(l, around), exp(r, around))
    e match {
      case LocalVar(n) => vpr.LocalVar(n, vpr.Int)(p)
      case IntLiteral(i) => vpr.IntLit(i)(p)
      case TrueLit() => vpr.TrueLit()(p)
      case FalseLit() => vpr.FalseLit()(p)
      case Add(l, r) => bin(l, r, vpr.Add(_, _)(p))
      case Sub(l, r) => bin(l, r, vpr.Sub(_, _)(p))
      case Mul(l, r) => bin(l, r, vpr.Mul(_, _)(p))
      case EqCmp(l, r) => bin(l, r, vpr.EqCmp(_, _)(p))
      case NEqCmp(l, r) => bin(l, r, vpr.NeCmp(_, _)(p))
      case LtCmp(l, r) => bin(l, r, vpr.LtCmp(_, _)(p))
      case LeCmp(l, r) => bin(l, r, vpr.LeCmp(_, _)(p))
      case GtCmp(l, r) => bin(l, r, vpr.GtCmp(_, _)(p))
      case GeCmp(l, r) => bin(l, r, vpr.GeCmp(_, _)(p))
      case And(l, r) => bin(l, r, vpr.And(_, _)(p))
      case Or(l, r) => bin(l, r, vpr.Or(_, _)(p))
      case Not(e1) => vpr.Not(exp(e1, around))(p)
    }
  }

  // Statements

  private def block(s:Stm):vpr.Seqn = vpr.Seqn(translateStm(s), Seq())(position(s, s))

  /**
   * Every statement here uses its own position and is its own surrounding node; a statement may
   * translate to zero, one or several Viper statements.
   */
  private def translateStm(s:Stm):Seq[vpr.Stmt]={
    val p = position(s, s)
    val ctx = Ctx(s, p)
    s match {
      case NAAlloc(x) => Seq(vpr.Inhale(full(x, valField, ctx))(p))
      // A non-RMW atomic location starts with the release right, full ownership of taken set to
      // the empty set, and full ownership of init set to false.
      case AtomicAlloc(x, false, _) =>
        Seq(vpr.Inhale(and(wildcard(x, relField, ctx), full(x, takenField, ctx),
          vpr.EqCmp(field(x, takenField, ctx), vpr.EmptySet(vpr.Int)(p))(p), uninit(x, ctx))(p))(p))
      // An RMW location gets the release and CAS rights but no taken field, so atomicRead's
      // invariant-taking branch does not apply to it.
      case AtomicAlloc(x, true, _) =>
        Seq(vpr.Inhale(and(wildcard(x, relField, ctx), wildcard(x, rmwField, ctx), uninit(x, ctx))(p))(p))
      // The cast holds because the read target is a LocalVar, and exp maps a LocalVar to a
      // vpr.LocalVar.
      case NARead(x, t) => Seq(vpr.LocalVarAssign(exp(t, s).asInstanceOf[vpr.LocalVar], field(x, valField, ctx))(p))
      case NAWrite(x, e) => Seq(vpr.FieldAssign(field(x, valField, ctx), exp(e, s))(p))
      case AtomicWrite(x, e, sync) =>
        // Needs the release right, then gives up the invariant with v bound to the written value.
        // A relaxed write gives it up only through up, so only resources released by an earlier
        // FenceRel can pay for it.
        Seq(vpr.Assert(wildcard(x, relField, ctx))(p),
          vpr.Exhale(invariantOf(x, exp(e, s), if(sync) ctx else ctx.copy(modality = Some("up"))))(p),
          ifThen(vpr.EqCmp(vpr.CurrentPerm(field(x, initField, ctx))(p), vpr.FullPerm()(p))(p),
            Seq(vpr.FieldAssign(field(x, initField, ctx), vpr.TrueLit()(p))(p)))(p))
      case AtomicRead(x, t, sync) => atomicRead(s, x, t, sync, Seq())
      case WaitOnAtomicRead(x, t, e, sync) =>
        // For a busy wait such as while ((r := [f]_Acq) == 0), e is 0, so after the havocked read
        // r != 0 is assumed, as it holds once the loop has exited.
        atomicRead(s, x, t, sync, Seq(vpr.Inhale(vpr.NeCmp(exp(t, s), exp(e, s))(p))(p)))
      case CAS(x, o, n, t, rsync, wsync) =>
        val target = exp(t, s).asInstanceOf[vpr.LocalVar]
        // The target receives a fresh, unconstrained value h. The invariant is exchanged only on
        // the branch where that value equals the expected old value o; a failed CAS changes
        // nothing else.
        Seq(vpr.Assert(and(wildcard(x, rmwField, ctx), isInit(x, ctx))(p))(p),
          vpr.LocalVarAssign(target, freshVar("h", p))(p),
          ifThen(vpr.EqCmp(target, exp(o, s))(p), swap(s, x, o, n, rsync, wsync))(p))
      case WaitOnCAS(x, o, n, t, rsync, wsync) =>
        // The desugared busy wait ends only after a successful CAS, so the target is set to o
        // directly and the swap is unconditional.
        Seq(vpr.Assert(and(wildcard(x, rmwField, ctx), isInit(x, ctx))(p))(p),
          vpr.LocalVarAssign(exp(t, s).asInstanceOf[vpr.LocalVar], exp(o, s))(p)) ++ swap(s, x, o, n, rsync, wsync)
      case FenceRel(toProtect) =>
        // Moves the protected resources into the up view, where a later relaxed write (AtomicWrite
        // with sync false) can spend them.
        Seq(vpr.Exhale(translateAssertion(toProtect, ctx))(p),
          vpr.Inhale(translateAssertion(toProtect, ctx.copy(modality = Some("up"))))(p))
      case FenceAcq() =>
        // Emits one conditional per non-atomic allocation in the program, each with its own fresh
        // w. If full permission to down(loc_y()).val is held, its value is saved, that permission
        // is exhaled, and the same value is inhaled on the plain location; atomic allocations are
        // skipped.
        allocations.values.collect{ case NAAlloc(y) =>
          val down = ctx.copy(modality = Some("down"))
          val w = freshVar("w", p)
          ifThen(vpr.EqCmp(vpr.CurrentPerm(field(y, valField, down))(p), vpr.FullPerm()(p))(p),
            Seq(vpr.LocalVarAssign(w, field(y, valField, down))(p),
              vpr.Exhale(full(y, valField, down))(p),
              vpr.Inhale(and(full(y, valField, ctx), vpr.EqCmp(field(y, valField, ctx), w)(p))(p))(p)))(p)
        }.toSeq
      case Fork(token, method, args) =>
        val m = methodDecls(method)
        // The argument values are frozen in fresh variables, so later assignments to the argument
        // expressions cannot change what the join will assume.
        val copies = args.map(a => freshVar("c", p))
        forkCopies.put(token, copies)
        copies.zip(args).map{ case (c, a) => vpr.LocalVarAssign(c, exp(a, s))(p) } :+
          vpr.Exhale(translateAssertion(m.pre, ctx.copy(binds = m.formalArgs.zip(copies).toMap)))(p)
      case Join(token, r) =>
        forkCopies.get(token) match {
          case Some(copies) =>
            val m = methodDecls(threadTokens(token).method)
            val target = exp(r, s)
            Seq(vpr.LocalVarAssign(target.asInstanceOf[vpr.LocalVar], freshVar("h", p))(p),
              vpr.Inhale(translateAssertion(m.post, ctx.copy(binds = m.formalArgs.zip(copies).toMap + ("Result" -> target))))(p))
          case None =>
            problem(s, s, THREADPROBLEM, "The thread joined on token " + token + " was forked in another method")
            Seq()
        }
      case LocDecl(v) =>
        // A repeated declaration is added only once, and no statement is emitted: all names become
        // declarations at the top of the method body.
        if(!localNames.contains(v.name)) localNames += v.name
        Seq()
      case LocAssign(y, e) => Seq(vpr.LocalVarAssign(exp(y, s).asInstanceOf[vpr.LocalVar], exp(e, s))(p))
      case Skip() => Seq()
      case SeqStm(ss) => ss.flatMap(translateStm)
      case If(c, t, e) => Seq(vpr.If(exp(c, s), block(t), block(e))(p))
      // The loop invariant is translated in the context of the while statement, so unpositioned
      // parts of it take the loop's position.
      case While(c, b, inv) => Seq(vpr.While(exp(c, s), Seq(translateAssertion(inv, ctx)), block(b))(p))
    }
  }

  private def uninit(x:HeapLoc, ctx:Ctx):vpr.Exp = and(full(x, initField, ctx), vpr.Not(field(x, initField, ctx))(ctx.pos))(ctx.pos)

  /**
   * An acquire or relaxed read: the value is arbitrary, and on an _AR location the invariant for
   * a value not taken before is inhaled (through down for a relaxed read) and the value is taken.
   */
  private def atomicRead(s:Stm, x:HeapLoc, t:LocalVar, sync:Boolean, afterRead:Seq[vpr.Stmt]):Seq[vpr.Stmt]={
    // Only a non-RMW atomic allocation has a taken field. A read of 5 that is not yet in taken
    // inhales Q[5/v] and adds 5 to taken, so a second read of 5 inhales nothing; a relaxed read
    // inhales the invariant through down.
    val p = position(s, s)
    val ctx = Ctx(s, p)
    val target = exp(t, s).asInstanceOf[vpr.LocalVar]
    val read = Seq(vpr.Assert(isInit(x, ctx))(p), vpr.LocalVarAssign(target, freshVar("h", p))(p)) ++ afterRead
    allocations.get(x.name) match {
      case Some(AtomicAlloc(_, false, _)) =>
        val taken = field(x, takenField, ctx)
        read :+ ifThen(vpr.Not(vpr.AnySetContains(target, taken)(p))(p),
          Seq(vpr.Inhale(invariantOf(x, target, if(sync) ctx else ctx.copy(modality = Some("down"))))(p),
            vpr.FieldAssign(taken, vpr.AnySetUnion(taken, vpr.ExplicitSet(Seq(target))(p))(p))(p)))(p)
      case _ => read
    }
  }

  /** The successful half of a CAS: Q[o/v] is inhaled and Q[n/v] exhaled. */
  private def swap(s:Stm, x:HeapLoc, o:Exp, n:Exp, rsync:Boolean, wsync:Boolean):Seq[vpr.Stmt]={
    // The old value's invariant is received through down unless rsync, and the new value's
    // invariant is given up through up unless wsync. For example, AcqRlx inhales Q[o/v] plainly
    // and exhales Q[n/v] under up.
    val p = position(s, s)
    val ctx = Ctx(s, p)
    Seq(vpr.Inhale(invariantOf(x, exp(o, s), if(rsync) ctx else ctx.copy(modality = Some("down"))))(p),
      vpr.Exhale(invariantOf(x, exp(n, s), if(wsync) ctx else ctx.copy(modality = Some("up"))))(p))
  }
}
