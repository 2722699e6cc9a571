// Stand-in for the netrexx.lang runtime: one indexed value of a Rexx string.
package netrexx.lang;

public class RexxNode {
    public Rexx leaf;

    RexxNode(Rexx leaf) {
        this.leaf = leaf;
    }
}
