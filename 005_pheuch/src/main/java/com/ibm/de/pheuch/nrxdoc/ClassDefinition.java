/*
 * Models one class or interface declaration read from source text and pairs it with the compiled
 * class loaded by reflection. The constructor derives the name, package, full name, kind, parent
 * and visibility from the declaration words, then loads the class through fillClassTree. That call
 * must come before getTheClass, findMethod or findField, because all three read classTree or the
 * member arrays filled from it. addMethod and addProperty collect method and property definitions
 * into sorted vectors, and findMethod and findField match source members to their reflected
 * counterparts. Instances are ordered and compared by full name.
 */
package com.ibm.de.pheuch.nrxdoc;

import com.ibm.de.pheuch.utils.SortedVector;

import netrexx.lang.Rexx;

public class ClassDefinition implements com.ibm.de.pheuch.utils.Comparable, HasProperties {

    /**
     * Second word of the declaration, e.g. Foo in class Foo extends Bar.
     */
    protected Rexx name;

    /**
     * Set to 0 for a class, or to 1 when INTERFACE appears anywhere among the declaration words.
     */
    protected int typ;

    /**
     * Declaration with outer blanks stripped and each inner run of blanks reduced to one.
     */
    protected Rexx source;

    /**
     * Uppercased declaration, searched with wordpos for keywords.
     */
    protected Rexx sSource;

    /**
     * Word after EXTENDS, or java.lang.Object when there is none.
     */
    protected Rexx parent;

    protected Rexx packageName;

    /**
     * Package and name joined by a dot, or the bare name when there is no package; used to load
     * the class and to order definitions.
     */
    protected Rexx fullname;

    protected boolean publicClass = new Rexx((byte) 1).toboolean();

    protected Comment kommentar;

    protected SortedVector methoden = new SortedVector(10, 10);

    protected SortedVector variablen = new SortedVector(10, 10);

    protected SortedVector konstruktoren = new SortedVector(10, 10);

    /**
     * Superclass chain from the root down to the loaded class itself. For a class Foo extending
     * Exception it holds Object, Throwable, Exception, Foo; an interface has no superclass, so its
     * chain holds only itself.
     */
    protected java.lang.Class[] classTree;

    protected java.lang.reflect.Constructor[] constructors;

    protected java.lang.reflect.Method[] methods;

    protected int constructorIndex = new Rexx((byte) 0).toint();

    protected int methodIndex = new Rexx((byte) 0).toint();

    private static final netrexx.lang.Rexx EMPTY = Rexx.toRexx("");

    private static final netrexx.lang.Rexx ZERO = new Rexx(0);

    private static final netrexx.lang.Rexx ONE = new Rexx(1);

    protected static final netrexx.lang.Rexx CLASS_DEFINITION = new netrexx.lang.Rexx((byte) 0);

    protected static final netrexx.lang.Rexx INTERFACE_DEFINITION = new netrexx.lang.Rexx((byte) 1);

    private static final String SOURCE_FILE = "ClassDefinition.nrx";

    public ClassDefinition(netrexx.lang.Rexx paket, netrexx.lang.Rexx quelle, Comment kommentar, boolean defaultPublic)
        throws NrxDocException {
        source = quelle.strip().space(new Rexx((byte) 1));
        this.kommentar = kommentar;
        name = source.word(new Rexx((byte) 2));
        // A null or empty package gives a full name without prefix; packageName is set to default
        // only afterwards, so the class is still loaded by its bare name.
        if (paket == null) {
            packageName = Rexx.toRexx("");
            fullname = name;
        }
        else {
            packageName = paket;
            if (paket.OpEq(null, EMPTY)) {
                fullname = name;
            }
            else {
                fullname = packageName.OpCc(null, new Rexx('.')).OpCc(null, name);
            }
        }
        if (packageName.OpEq(null, EMPTY)) {
            packageName = Rexx.toRexx("default");
        }
        netrexx.lang.Rexx uQuelle = quelle.upper();
        sSource = uQuelle;
        // Must precede getTheClass, which reads the last entry of classTree; a missing compiled
        // class aborts construction with NrxDocException.
        fillClassTree();
        java.lang.Class cls = getTheClass();
        // Declared members only, without inherited ones; findMethod searches these arrays.
        methods = cls.getDeclaredMethods();
        constructors = cls.getDeclaredConstructors();
        if (uQuelle.wordpos(Rexx.toRexx("INTERFACE")).OpGt(null, ZERO)) {
            typ = INTERFACE_DEFINITION.toint();
        }
        else {
            typ = CLASS_DEFINITION.toint();
        }
        // wordpos returns 0 when the keyword is absent; otherwise the parent is the following
        // word, taken from the mixed-case source so its spelling is kept. For class Foo extends
        // Bar, k is 3 and the parent is Bar.
        netrexx.lang.Rexx k = uQuelle.wordpos(Rexx.toRexx("EXTENDS"));
        if (k.OpEqS(null, ZERO)) {
            parent = Rexx.toRexx("java.lang.Object");
        }
        else {
            parent = source.word(k.OpAdd(null, ONE));
        }

        // sonstige Optionen mit Prioritaet auswerten
        if (sSource.wordpos(Rexx.toRexx("PRIVATE")).OpGt(null, ZERO)) {
            publicClass = false;
            return;
        }
        if (sSource.wordpos(Rexx.toRexx("PUBLIC")).OpGt(null, ZERO)) {
            publicClass = true;
            return;
        }

        publicClass = defaultPublic;
    }

    public void addMethod(MethodDefinition methode) {
        // Constructors and ordinary methods go to separate sorted vectors, chosen by the type the
        // MethodDefinition computed for itself.
        if ((new netrexx.lang.Rexx(methode.getTyp())).OpEqS(null, 
                new netrexx.lang.Rexx(
                    MethodDefinition.CONSTRUCTOR_DEFINITION))) {
            konstruktoren.insert(methode);
            return;
        }
        methoden.insert(methode);
    }

    public void addProperty(PropertyDefinition prop) {
        variablen.insert(prop);
    }

    public boolean lessEqual(com.ibm.de.pheuch.utils.Comparable rechts) {
        // Casts the argument, so comparing with anything other than a ClassDefinition throws
        // ClassCastException.
        return fullname.OpLtEq(null, ((ClassDefinition) rechts).fullname);
    }

    public boolean equal(com.ibm.de.pheuch.utils.Comparable rechts) {
        // Strict Rexx comparison, so the full names must match exactly.
        return fullname.OpEqS(null, ((ClassDefinition) rechts).fullname);
    }

    public java.util.Vector getProperties() {
        return variablen;
    }

    public java.util.Vector getMethods() {
        return methoden;
    }

    public java.util.Vector getConstructors() {
        return konstruktoren;
    }

    public netrexx.lang.Rexx getName() {
        return name;
    }

    public netrexx.lang.Rexx getSource() {
        return source;
    }

    public netrexx.lang.Rexx getParent() {
        return parent;
    }

    public Comment getComment() {
        return kommentar;
    }

    public int getTyp() {
        return typ;
    }

    public netrexx.lang.Rexx getPackage() {
        return packageName;
    }

    public netrexx.lang.Rexx getFullName() {
        return fullname;
    }

    public boolean isPrivate() {
        return (new netrexx.lang.Rexx(publicClass)).OpNot(null);
    }

    public boolean isPublic() {
        return publicClass;
    }

    /**
     * Lists only the interfaces the loaded class declares directly, as fully qualified names, in
     * reflection order.
     */
    public java.lang.String[] getInterfaces() {
        java.lang.String[] result = null;
        int z = (new netrexx.lang.Rexx(getTheClass().getInterfaces().length)).OpAdd(null, ZERO).toint();
        netrexx.lang.Rexx i = new Rexx((byte) 0);
        result = new java.lang.String[getTheClass().getInterfaces().length];
        for (; (z > 0); z--) {

            result[i.toint()] = getTheClass().getInterfaces()[i.toint()].getName();

            i = i.OpAdd(null, ONE);
        }
        return result;
    }

    public void fillClassTree()
        throws NrxDocException {
        java.lang.Object x = null;

        try {
            // Starts the recursion at depth 0 with the class loaded by its full name.
            fillClassTree(java.lang.Class.forName(Rexx.toString(fullname)), 0);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new NrxDocException(
                Rexx.toString(((Rexx.toRexx("Could not find").OpCcblank(null, fullname))).OpCc(null, 
                    Rexx.toRexx(".class"))));
        }
    }

    /**
     * Recurses up the superclass chain first and allocates the array at the null past the root,
     * when count equals the chain length. On the way back each class is stored at length - count -
     * 1, so the starting class lands at the last index and the root at index 0.
     */
    public void fillClassTree(java.lang.Class x, int count) {
        int i;

        if (x == null) {
            classTree = new java.lang.Class[count];
        }
        else {
            fillClassTree(x.getSuperclass(), (new netrexx.lang.Rexx(count)).OpAdd(null, ONE).toint());
            i = classTree.length;
            classTree[(new netrexx.lang.Rexx(i)).OpSub(null, 
                    new netrexx.lang.Rexx(count)).OpSub(null, ONE).toint()] = x;
        }
    }

    public netrexx.lang.Rexx isInterfaceClass() {
        return new netrexx.lang.Rexx(getTheClass().isInterface());
    }

    public boolean isExceptionClass() {
        // A chain of length 1 is java.lang.Object or an interface. Otherwise index 1 holds the
        // direct subclass of Object, so the test is true for Throwable and for every class below
        // it.
        if ((new netrexx.lang.Rexx(classTree.length)).OpEq(null, ONE)) {
            return false;
        }
        else {
            return ((Rexx.toRexx(classTree[1].getName())).OpEq(null, 
                    Rexx.toRexx("java.lang.Throwable")));
        }
    }

    public java.lang.Class getTheClass() {
        // The last chain entry is the class itself.
        return classTree[(new netrexx.lang.Rexx(classTree.length)).OpSub(null, ONE).toint()];
    }

    /**
     * Names run from the root down to the class, in classTree order.
     */
    public java.lang.String[] getClassTree() {
        java.lang.String[] result = null;
        int z = (new netrexx.lang.Rexx(classTree.length)).OpAdd(null, ZERO).toint();
        netrexx.lang.Rexx i = new Rexx((byte) 0);

        result = new java.lang.String[classTree.length];
        for (; (z > 0); z--) {

            result[i.toint()] = classTree[i.toint()].getName();

            i = i.OpAdd(null, ONE);
        }
        return result;
    }

    // Sammelt die reflektierten Konstruktoren bzw. Methoden gleichen Namens mit bis zu count
    // Parametern, nach Parameteranzahl geordnet; der mit genau count Parametern steht zuletzt.
    // (Die Reihenfolge von getDeclaredMethods ist nicht die der Deklaration.)
    public java.util.Vector findMethod(MethodDefinition method, int count)
        throws NrxDocException {
        java.util.Vector result = new java.util.Vector();
        boolean constructor = (new netrexx.lang.Rexx(method.getTyp())).OpEqS(null, 
                new netrexx.lang.Rexx(
                    MethodDefinition.CONSTRUCTOR_DEFINITION));
        java.lang.reflect.Executable[] members = constructor ? (java.lang.reflect.Executable[]) constructors : methods;

        // The outer loop over parameter counts is what sorts the result, and within one count the
        // reflection order is kept. Constructors match by count alone. Example: count 2 with
        // declared foo(int, int) and foo() gives [foo(), foo(int, int)].
        for (int n = 0; n <= count; n++) {
            for (int j = 0; j < members.length; j++) {
                if ((constructor || Rexx.toRexx(members[j].getName()).OpEqS(null, method.getName()))
                    && members[j].getParameterTypes().length == n) {
                    result.addElement(members[j]);
                }
            }
        }
        // The last element must have exactly count parameters, because asSignature reads the last
        // element; only shorter overloads may come before it.
        if (result.isEmpty() || ((java.lang.reflect.Executable) result.lastElement()).getParameterTypes().length != count) {
            throw new NrxDocException(
                Rexx.toString((((Rexx.toRexx(constructor ? "Constructor" : "Method").OpCcblank(null, 
                    method.getName())).OpCcblank(null, 
                    Rexx.toRexx("in compilied class not found"))))));
        }
        return result;
    }

    // Sucht das deklarierte Feld in der kompilierten Klasse
    public java.lang.reflect.Field findField(java.lang.String prop)
        throws NrxDocException {
        try {
            // Finds only fields declared by the class itself, and the name must match the compiled
            // field exactly.
            return getTheClass().getDeclaredField(prop);
        }
        catch (java.lang.NoSuchFieldException e) {
            throw new NrxDocException(
                Rexx.toString((((Rexx.toRexx("Property").OpCcblank(null, 
                    Rexx.toRexx(prop))).OpCcblank(null, 
                    Rexx.toRexx("in compilied class not found"))))));
        }
    }
}
