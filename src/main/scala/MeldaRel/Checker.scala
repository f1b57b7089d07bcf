/*
 * Checks a desugared program for well-formedness and collects every problem as text instead of
 * stopping at the first one. checkAST runs two passes. findHeapLocs walks the whole tree and
 * records each allocated heap location by name. checkNode then walks methods, statements,
 * expressions and assertions, compares each heap-location use with that table, and records method
 * names and fork tokens along the way. Each error sets problemOccured and appends a message to one
 * shared builder, which is copied to problemOutput at the end. Mutable flags pass context down the
 * walk: vAvailable marks where v may appear, and currentlyUnderModalityOrPredicate detects nesting
 * of Rel, Acq, Init, Uninit, Up and Down.
 */
package MeldaRel

import scala.collection.mutable.HashMap

/**
 * All check methods share the mutable fields below. checkAST resets the three tables, the problem
 * flag and the builder, so a later call does not see entries from an earlier program.
 */
class Checker(){
  
  /**
   * Desugared copy of the program last passed to checkAST; null until the first call.
   */
  var root:Program = null
  /**
   * Maps each successfully forked token to its Fork node. Entries are added in traversal order and
   * are not cleared between methods, so a Join finds only forks visited earlier in the walk, in
   * this or any earlier method.
   */
  var ThreadTokens:HashMap[String,Fork] = null
  /**
   * Maps each allocated name to its allocation node. findHeapLocs fills it completely before
   * checkNode runs, so a location may be used textually before the statement that allocates it.
   */
  var HeapLocations:HashMap[String,Alloc] = null
  /**
   * Maps each method name to the first method declared with that name; used to resolve forks.
   */
  var MethodDecls:HashMap[String,Method] = null
  
  /**
   * Method name placed in message prefixes; updated only when checkNode enters a Method.
   */
  private var currentMethod:String = ""
  /**
   * True while checking the inside of Rel, Acq, AcqWithEmp, RMWAcquire, Init, Uninit, Up or Down,
   * so a second such form inside it can be reported.
   */
  private var currentlyUnderModalityOrPredicate:Boolean = false
  /**
   * True only while an allocation invariant or a Rel/Acq-style invariant is being checked;
   * checkAssertion rejects the name v when it is false.
   */
  private var vAvailable:Boolean = false
  private var problemOccured:Boolean = false
  /**
   * Accumulates every message of one run; problemOutput receives its contents when the run ends.
   */
  private val outputBuilder:StringBuilder = StringBuilder.newBuilder
  var problemOutput:String = ""
  
  /**
   * Category labels written after the method and position prefix of each message.
   */
  val METHODPROBLEM = "Problem with Method: "
  val HEAPLOCPROBLEM = "Problem with Heap Location: "
  val ALLOCPROBLEM = "Problem with Allocation: "
  val THREADPROBLEM = "Problem with Thread: "
  val ASSERTIONPROBLEM = "Problem with Assertion: "
  
   
  /**
   * Returns true when the program has no detected problems. The full message text is left in
   * problemOutput even when the result is false.
   */
  def checkAST(tocheck:Program):Boolean={
    ThreadTokens = new HashMap[String,Fork]()
    HeapLocations = new HashMap[String,Alloc]()
    MethodDecls = new HashMap[String,Method]()
    
    problemOccured = false
    outputBuilder.clear()
    // All checks, including the allocation scan, run on the desugared tree, so constructs removed
    // by desugaring are never seen here.
    root = ASTUtility.desugarAST(tocheck)
    // Must run before checkNode, because the HeapLoc case resolves each use against HeapLocations.
    findHeapLocs(root)
    checkNode(root)
    problemOutput = outputBuilder.toString
    !problemOccured
  }
  
  /**
   * Finds allocations anywhere in the tree by recursing through ASTUtility.subnodes. It does not
   * recurse below an allocation node itself. For a duplicate name, the first allocation keeps the
   * table entry and each later one is reported.
   */
  private def findHeapLocs(root:Node):Unit={
    root match{
      
      case tocheck@AtomicAlloc(hl,_,_) =>
        // A reserved name is reported but still registered, so uses of it are not also reported as
        // unallocated.
        if(hl.name == "v" || hl.name == "Result"){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+root.pos+"] "
          outputBuilder++=ALLOCPROBLEM
          outputBuilder++="Cannot use reserved identifiers v or Result as name for a heap location."
        }
        if (HeapLocations.contains(hl.name)) {
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+root.pos+"] "
          outputBuilder++=ALLOCPROBLEM
          outputBuilder++="Tried to allocate Heap location of name " + hl.name + " twice\n"
        } else {
          HeapLocations.put(hl.name, tocheck)
        }
      
      // Same checks as the atomic case; the non-atomic allocation is stored in the same table and
      // is told apart later by its heap location's flags.
      case tocheck@NAAlloc(hl) =>
        if(hl.name == "v" || hl.name == "Result"){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+root.pos+"] "
          outputBuilder++=ALLOCPROBLEM
          outputBuilder++="Cannot use reserved identifiers v or Result as name for a heap location."
        }
        if (HeapLocations.contains(hl.name)) {
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+root.pos+"] "
          outputBuilder++=ALLOCPROBLEM
          outputBuilder++="Tried to allocate Heap location of name " + hl.name + " twice\n"
        } else {
          HeapLocations.put(hl.name, tocheck)
        }
              
      // Any node that is not an allocation is only searched further.
      case _ => ASTUtility.subnodes(root).foreach(sn => findHeapLocs(sn)) 
    }
  }
  
  private def checkNode(tocheck:Node):Unit={
    tocheck match{
      // Registers all method names before checking any body, so a fork may name a method declared
      // later in the list. A duplicate is reported, yet its body is still checked in the second
      // loop.
      case Program(_,methods) =>
        methods.foreach{ m => 
            if(MethodDecls.contains(m.name)) {
              problemOccured = true
              outputBuilder++="[Position: "+m.pos+"] "
              outputBuilder++=METHODPROBLEM
              outputBuilder++="Method of name " + m.name + " already defined previously\n"
            } else {
              MethodDecls.put(m.name, m)
            }
            // A formal argument named Result would clash with the return value, so it is rejected
            // at the declaration.
            if(m.formalArgs.contains("Result")){
              problemOccured = true
              outputBuilder++="[Position: "+m.pos+"] "
              outputBuilder++=METHODPROBLEM
              outputBuilder++= " In Method "+m.name+": Cannot use Result as formal argument, Result is reserved for the return value.\n"
            }
          }
        methods.foreach{ m =>
          checkNode(m)
        }
      // Precondition, body and postcondition are checked in that order, so messages from one
      // method appear in source order under its name.
      case Method(name,_,body,pre,post) => 
          currentMethod = name
          checkAssertion(pre)
          checkStm(body)
          checkAssertion(post)
      // Macro bodies are accepted without any check.
      case Macro(name,body) =>
        //Macros are not checked
      case hl@HeapLoc(name,isAtomic,isRMW) =>
        // Resolves a heap-location use against its allocation. Atomic-versus-nonatomic must match
        // exactly. A use marked non-RMW on an RMW location is accepted, but the reverse is
        // reported. Example: allocated atomic non-RMW and used as atomic RMW gives an error;
        // allocated atomic RMW and used as atomic non-RMW passes.
        if(HeapLocations.contains(name)){
          val original = HeapLocations(name).heapLoc
          // A use flagged non-atomic but RMW is taken as carrying no kind of its own. Its flags
          // are overwritten in place with the allocation's flags, so checks that read them
          // afterwards see the real kind.
          if(!isAtomic && isRMW){
            //Update the heaploc to the information we have
            hl.isAtomic = original.isAtomic
            hl.isRMW = original.isRMW
          }
          else if( isAtomic != original.isAtomic){
            problemOccured = true
            outputBuilder++="[Method: "+currentMethod+"] "
            outputBuilder++="[Position: "+tocheck.pos+"] "
            outputBuilder++=HEAPLOCPROBLEM
            if(isAtomic){
              outputBuilder++="Tried to use nonatomic location " + name + " as atomic\n"
            } else{
              outputBuilder++="Tried to use atomic location " + name + " as nonatomic\n"
            }
          } else if(isRMW != original.isRMW){
            //Third case: RA is okay for RMW as well
            if(isRMW){
              problemOccured = true
              outputBuilder++="[Method: "+currentMethod+"] "
              outputBuilder++="[Position: "+tocheck.pos+"] "
              outputBuilder++=HEAPLOCPROBLEM
              outputBuilder++="Tried to use non-RMW location "+name+" as RMW\n"
            }
          }
        } else {
          // An unallocated location keeps its written flags, so the caller's later atomicity
          // checks test those flags.
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ALLOCPROBLEM
          outputBuilder++="Heap Location of name " + name + " was not allocated but used\n"
        }
      case x:Stm => checkStm(x)
      case x:SimpleExp => checkExp(x)
      case x:Assert => checkAssertion(x)
      // Reached only by node kinds that none of the cases above handle; the node's text is
      // included to show what was met.
      case _ => 
        problemOccured = true
        outputBuilder++="[Method: "+currentMethod+"] "
        outputBuilder++="[Position: "+tocheck.pos+"] "
        outputBuilder++="Error: something went wrong in the checker or the desugaring\nWas working on Node:\n"
        outputBuilder++=tocheck+"\n"
    }
  }
  
  /**
   * Statements not listed here make the match throw a MatchError. Each asInstanceOf throws a
   * ClassCastException if desugaring left a non-simple expression in that position.
   */
  private def checkStm(tocheck:Stm):Unit = {
    tocheck match{
      case LocAssign(lhs,rhs) =>
        checkExp(lhs)
        checkExp(rhs.asInstanceOf[SimpleExp])
      case LocDecl(variable) =>
        // Both reserved names are tested separately, so each one gets its own message.
        if(variable.name == "Result"){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=METHODPROBLEM
          outputBuilder++="Cannot declare Local Variable Result, Result variable is reserved for method return value.\n"
        }
        if(variable.name == "v"){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=METHODPROBLEM
          outputBuilder++="Cannot declare Local Variable v, v variable is reserved to talk about the value of the location in the invariant in a Rel or Acq predicate.\n"
        }
        checkExp(variable)
      case Skip() => ()
      case SeqStm(ss) => ss.foreach{s => checkStm(s)}
      case If(cond,thn,els) =>
        checkExp(cond.asInstanceOf[SimpleExp])
        checkStm(thn)
        checkStm(els)
      case While(cond,body,inv) => 
        checkExp(cond.asInstanceOf[SimpleExp])
        checkStm(body)
        checkAssertion(inv)
      case WaitOnAtomicRead(source,target,value,_) =>
        // checkNode runs before the flags are read, because it may replace a use's placeholder
        // flags with the allocation's. The source must be atomic and not RMW.
        checkNode(source)
        if(source.isAtomic){
          if(source.isRMW){
            problemOccured = true
            outputBuilder++="[Method: "+currentMethod+"] "
            outputBuilder++="[Position: "+tocheck.pos+"] "
            outputBuilder++=HEAPLOCPROBLEM
            outputBuilder++="Tried to use RMW heap location "+source.name+" in atomic read operation\n"
          }
        } else {
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=HEAPLOCPROBLEM
          outputBuilder++="Tried to use nonatomic heap location "+source.name+" in atomic read operation\n"
        }
        checkExp(target)
        checkExp(value)
      case WaitOnCAS(target,oldval,newval,returntarget,_,_) =>
        // The reverse of the atomic wait: the target must be atomic and RMW, so a plain
        // release-acquire location is reported.
        checkNode(target)
        if(target.isAtomic){
          if(!target.isRMW){
            problemOccured = true
            outputBuilder++="[Method: "+currentMethod+"] "
            outputBuilder++="[Position: "+tocheck.pos+"] "
            outputBuilder++=HEAPLOCPROBLEM
            outputBuilder++="Tried to use RA heap location "+target.name+" in RMW operation\n"
          }
        } else {
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=HEAPLOCPROBLEM
          outputBuilder++="Tried to use nonatomic heap location "+target.name+" in atomic read operation\n"
        }
        checkExp(oldval)
        checkExp(newval)
        checkExp(returntarget)
      // The name was already registered by findHeapLocs, so nothing is left to check.
      case NAAlloc(heapLoc) => ()
      case AtomicAlloc(heapLoc,isRMW,inv) => 
        // v may appear in the allocation's invariant only; the flag is cleared right after it.
        vAvailable = true
        checkAssertion(inv)
        vAvailable = false
      case AtomicRead(source,target,_) => 
        // Only consistency with the allocation is checked for plain reads, non-atomic accesses and
        // CAS; their atomicity is not tested here.
        checkNode(source)
        checkExp(target)
      case AtomicWrite(target,value,_) =>
        checkNode(target)
        // Any atomic location, RMW or not, may be written atomically.
        if(!target.isAtomic){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=HEAPLOCPROBLEM
          outputBuilder++="Tried to use nonatomic heap location "+target.name+" in atomic write operation\n"
        }
        checkExp(value.asInstanceOf[SimpleExp]) //Value is expected to be a SimpleExp
      case NARead(source,target) =>
        checkNode(source)
        checkExp(target)
      case NAWrite(target,value) =>
        checkNode(target)
        checkExp(value.asInstanceOf[SimpleExp])
      case CAS(target,oldval,newval,returntarget,_,_) =>
        checkNode(target)
        checkExp(oldval.asInstanceOf[SimpleExp])
        checkExp(newval.asInstanceOf[SimpleExp])
        checkExp(returntarget)
      case FenceAcq() => ()
      case FenceRel(toProtect) => 
        checkAssertion(toProtect)
      // A repeated token is reported. If the second fork is otherwise valid, it replaces the first
      // in ThreadTokens. The arguments are scanned only for the name Result; they are not passed
      // through checkExp.
      case tocheck@Fork(token,methodname,actualArgs) =>
        if(ThreadTokens.contains(token)) {
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=THREADPROBLEM
          outputBuilder++="Token with name " + token + " was already used to fork a thread\n"
        }
        if(MethodDecls.contains(methodname)){
          //Check whether supplied correct amount of actual arguments
          val m = MethodDecls(methodname)
          //Check whether Result is used in any actual argument
          var resultUsed:Boolean = false
          // Example: a fork with arguments x and Result + 1 sets resultUsed, because findNames of
          // the second argument contains Result.
          actualArgs.foreach{a => resultUsed = resultUsed || ASTUtility.findNames(a).contains("Result")}
          if(resultUsed){
            problemOccured = true
            outputBuilder++="[Method: "+currentMethod+"] "
            outputBuilder++="[Position: "+tocheck.pos+"] "
            outputBuilder++=THREADPROBLEM
            outputBuilder++="When forking method "+methodname+".\nResult should not be used in an actual argument to a fork."
          }
          // A token is recorded only when the arity matches. Otherwise a later Join on that token
          // is reported as having no forked thread.
          if(m.formalArgs.length != actualArgs.length){
            problemOccured = true
            outputBuilder++="[Method: "+currentMethod+"] "
            outputBuilder++="[Position: "+tocheck.pos+"] "
            outputBuilder++=THREADPROBLEM
            outputBuilder++="When forking method "+methodname+" not the correct amount of arguments supplied.\n"
            outputBuilder++="Expected: " + m.formalArgs.length+"\n"
            outputBuilder++="Supplied: " + actualArgs.length+"\n"
          } else {
            ThreadTokens.put(token,tocheck)
          }
        } else {
          // The token is not recorded here either, so each Join on it adds a further message.
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=METHODPROBLEM
          outputBuilder++="No method with name " + methodname + " defined, but tried to fork it\n"
        }
      case Join(token,resulttarget) =>
        // Only the token's presence is checked, not which method or thread it belongs to; the same
        // token may be joined more than once.
        if(!ThreadTokens.contains(token)) {
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=THREADPROBLEM
          outputBuilder++="No thread forked on token " + token + "\n"
        }
        checkExp(resulttarget)
    }
  }
  
  /**
   * Only the structure is walked: leaves are accepted and each operator recurses into its
   * operands. Any other SimpleExp kind makes the match throw a MatchError.
   */
  private def checkExp(tocheck:SimpleExp):Unit={
    tocheck match{
      case x:LocalVar    => ()
      case x:IntLiteral  => ()
      case x:TrueLit     => ()
      case x:FalseLit    => ()
      case Add(l,r)      => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case Mul(l,r)      => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case Sub(l,r)      => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case EqCmp(l,r)    => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case NEqCmp(l,r)   => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case LeCmp(l,r)    => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case LtCmp(l,r)    => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case GeCmp(l,r)    => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case GtCmp(l,r)    => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case Not(e)        => checkExp(e.asInstanceOf[SimpleExp]);
      case Or(l,r)       => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
      case And(l,r)      => checkExp(l.asInstanceOf[SimpleExp]); checkExp(r.asInstanceOf[SimpleExp]);
    }
  }
  
  /**
   * Assertion kinds not listed throw a MatchError. Each nesting-sensitive form reports when the
   * flag is already set, otherwise sets it, checks its inside, clears it, and then falls through
   * to the restore at the end.
   */
  private def checkAssertion(tocheck:Assert):Unit={
    // The flag is restored on the way out, so a nested form that resets it leaves it set for the
    // rest of the enclosing form's body.
    val underModalityOrPredicate = currentlyUnderModalityOrPredicate
    tocheck match {
      case ALocalVar(name) => 
        // v is rejected unless an enclosing invariant set vAvailable; any other name is accepted
        // without lookup.
        if(!vAvailable && name == "v"){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Special variable v can only be used inside allocation, Rel, Acq and RMWAcq."
        }
      // Checks only the heap location's consistency with its allocation.
      case Star(hl) => checkNode(hl)
      case x:AIntLiteral => ()
      case x:ATrueLiteral => ()
      case x:AFalseLiteral => ()
      case exp:BinaryAssertExp => 
        checkAssertion(exp.left)
        checkAssertion(exp.right)
      case ANot(e) => checkAssertion(e)
      // acc applies only to non-atomic locations, and the check runs after checkNode has resolved
      // the use's flags.
      case Access(hl)=>
        checkNode(hl)
        if(hl.isAtomic){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=HEAPLOCPROBLEM
          outputBuilder++="Tried to use atomic heap location "+hl.name+" in acc predicate\n"
        }
      case SepConj(l,r) => 
        checkAssertion(l)
        checkAssertion(r)
      case Implication(l,r) => 
        checkAssertion(l)
        checkAssertion(r)
      case Conditional(c,t,e) =>
        checkAssertion(c)
        checkAssertion(t)
        checkAssertion(e)
      // Example for Up(Rel(x, inv)): Up saves false and sets the flag. Rel sees true and reports
      // nesting, then clears the flag, and its restore sets it back to true. Up clears it and
      // restores false. So the flag is correct again after each form.
      case Release(loc,inv) =>
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkNode(loc)
        // A Rel predicate needs an atomic location; RMW and non-RMW are both accepted.
        if(!loc.isAtomic){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=HEAPLOCPROBLEM
          outputBuilder++="Tried to use nonatomic heap location "+loc.name+" in Rel predicate\n"
        } 
        // v becomes usable for the invariant only. It is cleared afterwards rather than restored,
        // so it is false after any of these forms even inside an allocation invariant.
        vAvailable = true
          checkAssertion(inv)
        vAvailable = false
        currentlyUnderModalityOrPredicate = false
      case Acquire(loc,inv) => 
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkNode(loc)
        vAvailable = true
          checkAssertion(inv)
        vAvailable = false
        currentlyUnderModalityOrPredicate = false
      // The vals assertions are checked after vAvailable is cleared, so v is rejected in them but
      // allowed in inv.
      case AcqWithEmp(loc,inv,vals) => 
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkNode(loc)
        vAvailable = true
          checkAssertion(inv)
        vAvailable = false
        vals foreach checkAssertion
        currentlyUnderModalityOrPredicate = false
      // Only consistency with the allocation is checked for the location; its RMW flag is not
      // tested here.
      case RMWAcquire(loc,inv) =>
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkNode(loc)
        vAvailable = true
          checkAssertion(inv)
        vAvailable = false
        currentlyUnderModalityOrPredicate = false
      case Init(loc) =>
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkNode(loc)
        // Init needs an atomic location; Uninit below checks only consistency with the allocation.
        if(!loc.isAtomic){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=HEAPLOCPROBLEM
          outputBuilder++="Tried to use nonatomic heap location "+loc.name+" in Init predicate\n"
        }
        currentlyUnderModalityOrPredicate = false
      case Uninit(loc) =>
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkNode(loc)
        currentlyUnderModalityOrPredicate = false
      // Up and Down wrap a whole assertion, so any Rel, Acq, Init or Uninit inside them is
      // reported as nested.
      case Up(a2) =>
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkAssertion(a2)
        currentlyUnderModalityOrPredicate = false
      case Down(a2) =>
        if(currentlyUnderModalityOrPredicate){
          problemOccured = true
          outputBuilder++="[Method: "+currentMethod+"] "
          outputBuilder++="[Position: "+tocheck.pos+"] "
          outputBuilder++=ASSERTIONPROBLEM
          outputBuilder++="Rel, Acq, Init, Uninit, Up and Down should not be nested inside each other."
        } else {
          currentlyUnderModalityOrPredicate = true
        }
        checkAssertion(a2)
        currentlyUnderModalityOrPredicate = false
      
    }
    currentlyUnderModalityOrPredicate = underModalityOrPredicate
  }
}
