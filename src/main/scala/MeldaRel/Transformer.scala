/*
 * Rewrites a syntax tree of nodes by applying a top-down partial rewrite before visiting a node's
 * children and a bottom-up one after. The caller supplies `pre`, a `recursive` predicate that
 * decides whether children are visited, and `post`. `transform` applies `pre`, and when the
 * predicate allows it, hands the node to `recurse`. `recurse` rebuilds the node with each child
 * sent back through `transform` under the same three arguments. Finally `post` runs on the result.
 * Nodes that no partial function matches come back as structurally equal rebuilt copies.
 */
package MeldaRel

object Transformer {
    /**
     * By default a node's children are visited only when `pre` did not match it. Example: with
     * `pre` mapping `IntLiteral(i)` to `IntLiteral(i+1)`, `Add(IntLiteral(1),IntLiteral(2))` is
     * not matched, so it recurses; each literal is rewritten and not recursed into, giving
     * `Add(IntLiteral(2),IntLiteral(3))`.
     */
    def transform[A <: Node](node: A,
                             pre: PartialFunction[Node,Node] = PartialFunction.empty)
                            (recursive: Node => Boolean = !pre.isDefinedAt(_),
                             post: PartialFunction[Node,Node] = PartialFunction.empty)
    : A =
    {
        // Builds a copy of `parent` whose child nodes have each been transformed, keeping every
        // non-node field as it is.
        def recurse(parent: Node): Node = {
            // Keeps the static type of the child, so a rewritten `Expr`-like child still fits the
            // constructor slot it came from.
            def go[B <: Node](n : B): B = {
                transform(n,pre)(recursive,post)
            }
            // Only the node classes listed here are handled; any other `Node` subtype throws a
            // `MatchError` when recursion reaches it.
            val transformed = parent match {
                case Program(macros,methods) => Program(macros.map(go(_)), methods.map(go(_)))
                case Method(name, fargs, bod, pr, po) => Method(name,fargs,go(bod),go(pr),go(po))
                case Macro(name,v) => Macro(name,go(v))
                // Heap location
                case HeapLoc(name, isAt, isRMW) => HeapLoc(name, isAt, isRMW)
                // Arithmetical expressions
                case LocalVar(name) => LocalVar(name)
                // Leaves are rebuilt as new instances even though they have no children, so the
                // shared `inputStatement` copy below still applies to them.
                case IntLiteral(i) => IntLiteral(i)
                case TrueLit() => TrueLit()
                case FalseLit() => FalseLit()
                case Add(l,r) => Add(go(l),go(r))
                case Mul(l,r) => Mul(go(l),go(r))
                case Sub(l,r) => Sub(go(l),go(r))
                case EqCmp(l,r) => EqCmp(go(l),go(r))
                case NEqCmp(l,r) => NEqCmp(go(l),go(r))
                case LeCmp(l,r) => LeCmp(go(l),go(r))
                case LtCmp(l,r) => LtCmp(go(l),go(r))
                case GeCmp(l,r) => GeCmp(go(l),go(r))
                case GtCmp(l,r) => GtCmp(go(l),go(r))
                case Not(e) => Not(go(e))
                case Or(l, r) => Or(go(l),go(r))
                case And(l, r) => And(go(l),go(r))
                case CondExp(c, th, el) => CondExp(go(c),go(th),go(el))
                // Memory access expressions
                case AtomicReadExp(x,y,syn) => AtomicReadExp(go(x),go(y),syn)
                case AtomicWriteExp(x,v,syn) => AtomicWriteExp(go(x),go(v),syn)
                case NAReadExp(x,y) => NAReadExp(go(x),go(y))
                case NAWriteExp(x,y) => NAWriteExp(go(x),go(y))
                // The two synchronisation values are passed through untouched; only the location,
                // values and result target are transformed.
                case CASExp(l,v1,v2,y,rsyn,wsyn) =>
                    CASExp(go(l),go(v1),go(v2),go(y),rsyn,wsyn)
                case Star(h) => Star(go(h))
                // Assertion expressions
                case ALocalVar(name) => ALocalVar(name)
                case AIntLiteral(i) => AIntLiteral(i)
                case ATrueLiteral() => ATrueLiteral()
                case AFalseLiteral() => AFalseLiteral()
                case AAdd(l,r) => AAdd(go(l),go(r))
                case AMul(l,r) => AMul(go(l),go(r))
                case ASub(l,r) => ASub(go(l),go(r))
                case AEqCmp(l,r) => AEqCmp(go(l),go(r))
                case ANEqCmp(l,r) => ANEqCmp(go(l),go(r))
                case ALeCmp(l,r) => ALeCmp(go(l),go(r))
                case ALtCmp(l,r) => ALtCmp(go(l),go(r))
                case AGeCmp(l,r) => AGeCmp(go(l),go(r))
                case AGtCmp(l,r) => AGtCmp(go(l),go(r))
                case AOr(l,r) => AOr(go(l),go(r))
                case AAnd(l,r) => AAnd(go(l),go(r))
                case ANot(e) => ANot(go(e))
                // Assertions
                case Access(p) => Access(go(p))
                case SepConj(l,r) => SepConj(go(l),go(r))
                case Implication(l,r) => Implication(go(l),go(r))
                case Conditional(c, th, el) =>
                    Conditional(go(c),go(th),go(el))
                case Release(x,v) => Release(go(x),go(v))
                case Acquire(x,v) => Acquire(go(x),go(v))
                case AcqWithEmp(x,v,vals) => AcqWithEmp(go(x),go(v),vals.map(go(_)))
                case RMWAcquire(x,v) => RMWAcquire(go(x), go(v))
                case Init(l) => Init(go(l))
                case Uninit(l) => Uninit(go(l))
                case Up(a) => Up(go(a))
                case Down(a) => Down(go(a))
                // Statements
                case LocAssign(l,e) => LocAssign(go(l),go(e))
                case LocDecl(l) => LocDecl(go(l))
                case Skip() => Skip()
                case SeqStm(ss) => SeqStm(ss.map(go(_)))
                case If(c,th,el) => If(go(c),go(th),go(el))
                case While(c,b,l) => While(go(c),go(b),go(l))
                case WaitOnAtomicRead(x,y,v,syn) => WaitOnAtomicRead(go(x),go(y),go(v),syn)
                case WaitOnCAS(l,v1,v2,y,rsyn,wsyn) =>
                    WaitOnCAS(go(l),go(v1),go(v2),go(y),rsyn,wsyn)
                case NAAlloc(l) => NAAlloc(go(l))
                case AtomicAlloc(l,isRMW,v) => AtomicAlloc(go(l),isRMW,go(v))
                case AtomicRead(x,y,syn) => AtomicRead(go(x),go(y),syn)
                case AtomicWrite(x,v,syn) => AtomicWrite(go(x),go(v),syn)
                case NARead(x,y) => NARead(go(x),go(y))
                case NAWrite(x,y) => NAWrite(go(x),go(y))
                case CAS(l,v1,v2,y,rsyn,wsyn) => CAS(go(l),go(v1),go(v2),go(y),rsyn,wsyn)
                case FenceAcq() => FenceAcq()
                case FenceRel(toProtect) => FenceRel(go(toProtect))
                // `tk` and `mName` are not nodes and stay as they are; only the argument list is
                // transformed, element by element.
                case Fork(tk,mName,args) => Fork(tk,mName,args.map(go(_)))
                case Join(tk,y) => Join(tk,go(y))
            }
            // The rebuilt node takes the `inputStatement` of the node it replaces, so source
            // information survives the rewrite.
            transformed.setInputStm(parent.inputStatement)
        }

        // Nodes outside `pre`'s domain pass through unchanged.
        val beforeRecursion = pre.applyOrElse(node, identity[Node])
        val afterRecursion =
            // The predicate is tested on the original `node`, not on `pre`'s result, so
            // `recursive` sees what the caller passed in.
            if (recursive(node))
                recurse(beforeRecursion)
            else
                beforeRecursion
        // The cast to `A` is erased at runtime, so a `pre` or `post` that changes the node's class
        // fails only later, where the result is used as `A`.
        post.applyOrElse(afterRecursion, identity[Node]).asInstanceOf[A]
    }
}
