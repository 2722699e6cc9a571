/*
 * Models one method or constructor declaration from source text and links it to the matching
 * reflected members of its class. The constructor normalizes the text and takes the name before
 * the opening parenthesis. It counts the name as a constructor when it equals the class name,
 * registers itself with the class, and then asks findMethod for the reflected overloads with up to
 * the counted number of parameters. Modifier tests search the uppercased declaration for keywords,
 * and asSignature and javaDefinition render the reflected result. Definitions are ordered and
 * compared by their uppercased declaration text.
 */
package com.ibm.de.pheuch.nrxdoc;

import netrexx.lang.Rexx;
import netrexx.lang.RexxParse;

public class MethodDefinition implements com.ibm.de.pheuch.utils.Comparable {

    protected static final int CONSTRUCTOR_DEFINITION = (new Rexx((byte) 0)).toint();

    protected static final int METHOD_DEFINITION = (new Rexx((byte) 1)).toint();

    protected Rexx name;

    protected Comment kommentar;

    protected Rexx source;

    protected Rexx sSource;

    protected int typ;

    /**
     * Owning class; its findMethod supplies javaMethod.
     */
    protected ClassDefinition theClass;

    /**
     * Reflected members ordered by parameter count, ending with the one whose count matches the
     * declaration.
     */
    protected java.util.Vector javaMethod;

    private static final char[] PARSE_TEMPLATE_NAME = new char[] { 'v', '\'', '(', '\'', 'v' };

    private static final netrexx.lang.Rexx ZERO = new Rexx(0);

    private static final char[] PARSE_TEMPLATE_QUOTED_DOUBLE = new char[] { 'v', '\'', '"', '\'', 'v', '\'', '"', '\'', 'v' };

    private static final char[] PARSE_TEMPLATE_QUOTED_SINGLE = new char[] { 'v', '"', '\'', '"', 'v', '"', '\'', '"', 'v' };

    private static final char[] PARSE_TEMPLATE_REST = new char[] { 'v', '\'', '(', '\'', 'v', '\'', ')', '\'' };

    private static final netrexx.lang.Rexx EMPTY = Rexx.toRexx("");

    private static final netrexx.lang.Rexx ONE = new Rexx(1);

    private static final netrexx.lang.Rexx OPEN_PAREN = new Rexx('(');

    private static final netrexx.lang.Rexx CLOSE_PAREN = new Rexx(')');

    private static final String SOURCE_FILE = "MethodDefinition.nrx";

    public MethodDefinition(ClassDefinition klasse, Rexx quelle, Comment kommentar)
        throws NrxDocException {
        netrexx.lang.Rexx zeile = null;
        netrexx.lang.Rexx uQuelle = null;
        java.lang.Object x = null;

        this.kommentar = kommentar;
        source = quelle.strip().space(new Rexx((byte) 1));

        uQuelle = source.space(new Rexx((byte) 1)).upper();
        sSource = uQuelle;

        // The second word holds the name and possibly the start of the argument list, e.g. foo(a,
        // for method foo(a, b).
        zeile = source.word(new Rexx((byte) 2));

        theClass = klasse;

        x = new netrexx.lang.Rexx[2];
        // Keeps the text before the first parenthesis; a word without one yields the whole word.
        RexxParse.parse(zeile, PARSE_TEMPLATE_NAME, (netrexx.lang.Rexx[]) x);
        netrexx.lang.Rexx[] xIdx0 = (netrexx.lang.Rexx[]) x;
        name = xIdx0[0];

        name = name.strip();

        // Non-strict comparison with the class name; a match means constructor.
        if (name.OpEq(null, theClass.getName())) {
            typ = CONSTRUCTOR_DEFINITION;
        }
        else {
            typ = METHOD_DEFINITION;
        }
        // Registration happens before the reflective lookup, so the definition stays in the class
        // vectors even when findMethod throws.
        klasse.addMethod(this);
        // Counts on the uppercased text; only commas and parentheses matter to the count, so case
        // has no effect.
        javaMethod = klasse.findMethod(this, countParameters(sSource));
    }

    public netrexx.lang.Rexx getName() {
        return name;
    }

    public Comment getComment() {
        return kommentar;
    }

    public java.lang.String getSource() {
        return Rexx.toString(source);
    }

    public int getTyp() {
        return typ;
    }

    public boolean isConstructor() {
        return (new Rexx(typ)).OpEqS(null, 
            new Rexx(CONSTRUCTOR_DEFINITION));
    }

    public ClassDefinition getClassDefinition() {
        return theClass;
    }

    public boolean lessEqual(com.ibm.de.pheuch.utils.Comparable rechts) {
        // Sorts by the whole uppercased declaration, so declarations that start with the same
        // keyword sort by name first.
        return sSource.OpLtEq(null, ((MethodDefinition) rechts).sSource);
    }

    public boolean equal(com.ibm.de.pheuch.utils.Comparable rechts) {
        return sSource.OpEqS(null, ((MethodDefinition) rechts).sSource);
    }

    public boolean isAbstract() {
        return sSource.wordpos(Rexx.toRexx("ABSTRACT")).OpGt(null, ZERO);
    }

    public boolean isPrivate() {
        return sSource.wordpos(Rexx.toRexx("PRIVATE")).OpGt(null, ZERO);
    }

    public boolean isInheritable() {
        return sSource.wordpos(Rexx.toRexx("INHERITABLE")).OpGt(null, ZERO);
    }

    public boolean isShared() {
        return sSource.wordpos(Rexx.toRexx("SHARED")).OpGt(null, ZERO);
    }

    public boolean isStatic() {
        return sSource.wordpos(Rexx.toRexx("STATIC")).OpGt(null, ZERO);
    }

    public boolean isPublic() {
        // Public unless INHERITABLE, PRIVATE or SHARED appears as a word; a declaration with none
        // of them counts as public.
        if (isInheritable() | isPrivate() | isShared()) {
            return false;
        }
        return true;
    }

    /**
     * Removes quoted literals so that commas inside them are not counted, then counts the commas
     * between the first opening parenthesis and the next closing one. Example: METHOD FOO(A,
     * B=",") becomes METHOD FOO(A, B= ) and yields 2, while METHOD FOO() or a declaration without
     * parentheses yields 0.
     */
    protected int countParameters(netrexx.lang.Rexx methDekl) {
        netrexx.lang.Rexx dummy = null;
        netrexx.lang.Rexx xtmp = null;
        java.lang.Object x = null;
        netrexx.lang.Rexx rDekl = null;

        rDekl = methDekl;

        // Each pass joins the text before and after one double-quoted literal with a blank,
        // dropping the literal, until no double quote remains.
        while (rDekl.pos(new Rexx('"')).OpGt(null, ZERO)) {

            x = new netrexx.lang.Rexx[3];
            RexxParse.parse(rDekl, PARSE_TEMPLATE_QUOTED_DOUBLE, (netrexx.lang.Rexx[]) x);
            netrexx.lang.Rexx[] xIdx1 = (netrexx.lang.Rexx[]) x;
            xtmp = xIdx1[0];

            rDekl = xtmp.OpCcblank(null, 
                xIdx1[2]);
        }

        // The same removal for single-quoted literals; it runs after the double-quote pass, so a
        // single quote inside a double-quoted literal is already gone.
        while (rDekl.pos(new Rexx('\'')).OpGt(null, ZERO)) {

            x = new netrexx.lang.Rexx[3];
            RexxParse.parse(rDekl, PARSE_TEMPLATE_QUOTED_SINGLE, (netrexx.lang.Rexx[]) x);
            netrexx.lang.Rexx[] xIdx2 = (netrexx.lang.Rexx[]) x;
            xtmp = xIdx2[0];

            rDekl = xtmp.OpCcblank(null, 
                xIdx2[2]);
        }

        x = new netrexx.lang.Rexx[2];
        RexxParse.parse(rDekl, PARSE_TEMPLATE_REST, (netrexx.lang.Rexx[]) x);
        netrexx.lang.Rexx[] xIdx3 = (netrexx.lang.Rexx[]) x;
        dummy = xIdx3[0];
        xtmp = xIdx3[1];

        // Blank or empty argument text means no parameters; otherwise the result is the number of
        // commas plus one.
        if (xtmp.strip().OpEq(null, EMPTY)) {
            return 0;
        }

        return (xtmp.countstr(new Rexx(',')).OpAdd(null, ONE)).toint();
    }

    /**
     * Builds name(Type, Type) from the exact-count member at the end of javaMethod and drops
     * package prefixes by keeping the text after the last dot. Parameters java.lang.String and
     * int[] give foo(String, int[]); an array is named by its component type plus [].
     */
    public java.lang.String asSignature() {
        java.lang.Class[] klasses;
        netrexx.lang.Rexx arg = null;
        int z = 0;
        netrexx.lang.Rexx i = null;
        java.lang.Object x = null;

        klasses = null;

        if (isConstructor()) {
            klasses = ((java.lang.reflect.Constructor) (javaMethod.lastElement())).getParameterTypes();
        }
        else {
            klasses = ((java.lang.reflect.Method) (javaMethod.lastElement())).getParameterTypes();
        }

        arg = name.OpCc(null, OPEN_PAREN);
        z = (new netrexx.lang.Rexx(klasses.length)).OpAdd(null, ZERO).toint();

        i = new Rexx((byte) 0);
        for (; (z > 0); z--) {

            x = klasses[i.toint()];
            netrexx.lang.Rexx s;
            if (((java.lang.Class) x).isArray()) {
                s = Rexx.toRexx(((java.lang.Class) x).getComponentType().getName()).
                    OpCc(null, Rexx.toRexx("[]"));
            }
            else {
                s = Rexx.toRexx(((java.lang.Class) x).getName());
            }

            arg = arg.OpCc(null, s.substr(
                    (s.lastpos(new Rexx('.'))).OpAdd(null, ONE)));

            // A separator follows every parameter except the last.
            if (i.OpNotEq(null, (new Rexx(klasses.length)).OpSub(null, 
                    ONE))) {
                arg = arg.OpCc(null, Rexx.toRexx(", "));
            }

            i = i.OpAdd(null, ONE);
        }

        return Rexx.toString(arg.OpCc(null, CLOSE_PAREN));
    }

    /**
     * One reflection toString per member, in javaMethod order, so shorter overloads come first and
     * the exact match last.
     */
    public java.lang.String[] javaDefinition() {
        java.lang.String[] result = null;
        java.util.Enumeration e = null;
        netrexx.lang.Rexx i = null;
        java.lang.Object x = null;

        result = new java.lang.String[javaMethod.size()];

        e = javaMethod.elements();
        i = new Rexx((byte) 0);

        while (e.hasMoreElements()) {
            if (isConstructor()) {
                result[i.toint()] = ((java.lang.reflect.Constructor) (e.nextElement()))
                        .toString();
            }
            else {
                result[i.toint()] = ((java.lang.reflect.Method) (e.nextElement())).toString();
            }

            i = i.OpAdd(null, ONE);
        }
        return result;
    }
}
