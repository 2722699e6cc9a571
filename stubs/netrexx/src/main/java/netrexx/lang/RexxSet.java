// Stand-in for the netrexx.lang runtime: the settings type that operators take first (005_pheuch always passes null).
package netrexx.lang;

/**
 * This class holds no settings, unlike NetRexx's RexxSet, which carries the numeric digits and
 * form.
 */
public class RexxSet {
}
