// Stand-in for the netrexx.lang runtime: the NetRexx string with the members 005_pheuch calls.
package netrexx.lang;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A string that is also a number when it holds one. Positions and word numbers count from 1;
 * blanks are spaces and tabs. The operators take a RexxSet first, which is not used.
 */
public class Rexx {
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private final String chars;
    private Map<String, RexxNode> nodes;

    public Rexx(String s) {
        chars = s;
    }

    public Rexx(Rexx r) {
        chars = r.chars;
    }

    public Rexx(int i) {
        chars = Integer.toString(i);
    }

    public Rexx(char c) {
        chars = String.valueOf(c);
    }

    public Rexx(boolean b) {
        chars = b ? "1" : "0";
    }

    /** null stays null. */
    public static Rexx toRexx(String s) {
        return s == null ? null : new Rexx(s);
    }

    public static String toString(Rexx r) {
        return r == null ? null : r.chars;
    }

    @Override
    public String toString() {
        return chars;
    }

    public int toint() {
        try {
            return number().intValueExact();
        }
        catch (ArithmeticException e) {
            throw new NumberFormatException("Not a whole number: " + chars);
        }
    }

    /** "0" is false and "1" is true; anything else is not a boolean. */
    public boolean toboolean() {
        BigDecimal n = number();
        if (n.signum() == 0)
            return false;
        if (n.compareTo(BigDecimal.ONE) == 0)
            return true;
        throw new NumberFormatException("Not a boolean: " + chars);
    }

    // ---- operators

    public Rexx OpCc(RexxSet set, Rexx r) {
        return new Rexx(chars + r.chars);
    }

    public Rexx OpCcblank(RexxSet set, Rexx r) {
        return new Rexx(chars + " " + r.chars);
    }

    public Rexx OpAdd(RexxSet set, Rexx r) {
        return result(number().add(r.number()));
    }

    public Rexx OpSub(RexxSet set, Rexx r) {
        return result(number().subtract(r.number()));
    }

    public Rexx OpMult(RexxSet set, Rexx r) {
        return result(number().multiply(r.number()));
    }

    public Rexx OpMinus(RexxSet set) {
        return result(number().negate());
    }

    public boolean OpEq(RexxSet set, Rexx r) {
        return compare(r) == 0;
    }

    public boolean OpNotEq(RexxSet set, Rexx r) {
        return compare(r) != 0;
    }

    public boolean OpGt(RexxSet set, Rexx r) {
        return compare(r) > 0;
    }

    public boolean OpLt(RexxSet set, Rexx r) {
        return compare(r) < 0;
    }

    public boolean OpLtEq(RexxSet set, Rexx r) {
        return compare(r) <= 0;
    }

    /** Strict: the strings must be the same, character for character. */
    public boolean OpEqS(RexxSet set, Rexx r) {
        return chars.equals(r.chars);
    }

    /** Both sides are evaluated as booleans. */
    public boolean OpAnd(RexxSet set, Rexx r) {
        return toboolean() & r.toboolean();
    }

    public boolean OpNot(RexxSet set) {
        return !toboolean();
    }

    /**
     * Numbers compare by value; otherwise the strings compare without leading and trailing
     * blanks, the shorter padded with blanks.
     */
    private int compare(Rexx r) {
        BigDecimal a = numberOrNull(), b = r.numberOrNull();
        if (a != null && b != null)
            return a.compareTo(b);
        String x = strip(chars, 'B', ' '), y = strip(r.chars, 'B', ' ');
        for (int i = 0; i < Math.max(x.length(), y.length()); i++) {
            char cx = i < x.length() ? x.charAt(i) : ' ';
            char cy = i < y.length() ? y.charAt(i) : ' ';
            if (cx != cy)
                return cx < cy ? -1 : 1;
        }
        return 0;
    }

    private BigDecimal numberOrNull() {
        String s = strip(chars, 'B', ' ');
        return NUMBER.matcher(s).matches() ? new BigDecimal(s.startsWith("+") ? s.substring(1) : s) : null;
    }

    private BigDecimal number() {
        BigDecimal n = numberOrNull();
        if (n == null)
            throw new NumberFormatException("Not a number: " + chars);
        return n;
    }

    /**
     * Results keep every digit and never take an exponent, because BigDecimal arithmetic is exact
     * and toPlainString writes out all digits; NetRexx by default rounds arithmetic results to
     * nine significant digits and may show them with an exponent, so 123456789 times 10 gives
     * 1234567890 here but 1.23456789E+9 there.
     */
    private static Rexx result(BigDecimal n) {
        return new Rexx(n.toPlainString());
    }

    // ---- string methods

    public Rexx length() {
        return new Rexx(chars.length());
    }

    public Rexx upper() {
        return new Rexx(chars.toUpperCase(Locale.ROOT));
    }

    public Rexx strip() {
        return new Rexx(strip(chars, 'B', ' '));
    }

    /** option L (leading), T (trailing) or B (both). */
    public Rexx strip(Rexx option) {
        return strip(option, new Rexx(' '));
    }

    public Rexx strip(Rexx option, Rexx c) {
        return new Rexx(strip(chars, Character.toUpperCase(option.chars.charAt(0)), c.chars.charAt(0)));
    }

    private static String strip(String s, char option, char c) {
        int from = 0, to = s.length();
        if (option == 'L' || option == 'B')
            while (from < to && is(s.charAt(from), c))
                from++;
        if (option == 'T' || option == 'B')
            while (to > from && is(s.charAt(to - 1), c))
                to--;
        return s.substring(from, to);
    }

    private static boolean is(char x, char c) {
        return c == ' ' ? blank(x) : x == c;
    }

    static boolean blank(char x) {
        return x == ' ' || x == '\t';
    }

    public Rexx left(Rexx n) {
        int len = n.toint();
        return new Rexx(len <= chars.length() ? chars.substring(0, len) : chars + " ".repeat(len - chars.length()));
    }

    public Rexx right(Rexx n) {
        int len = n.toint();
        return new Rexx(len <= chars.length() ? chars.substring(chars.length() - len) : " ".repeat(len - chars.length()) + chars);
    }

    public Rexx substr(Rexx n) {
        int start = position(n);
        return new Rexx(start > chars.length() ? "" : chars.substring(start - 1));
    }

    public Rexx substr(Rexx n, Rexx length) {
        return substr(n).left(length);
    }

    public Rexx pos(Rexx needle) {
        return pos(needle, new Rexx(1));
    }

    /** 0 when not found. */
    public Rexx pos(Rexx needle, Rexx start) {
        int from = position(start);
        if (needle.chars.isEmpty() || from > chars.length())
            return new Rexx(0);
        return new Rexx(chars.indexOf(needle.chars, from - 1) + 1);
    }

    public Rexx lastpos(Rexx needle) {
        return new Rexx(needle.chars.isEmpty() ? 0 : chars.lastIndexOf(needle.chars) + 1);
    }

    public Rexx changestr(Rexx needle, Rexx replacement) {
        return needle.chars.isEmpty() ? new Rexx(this) : new Rexx(chars.replace(needle.chars, replacement.chars));
    }

    public Rexx countstr(Rexx needle) {
        int count = 0;
        if (!needle.chars.isEmpty())
            for (int i = chars.indexOf(needle.chars); i >= 0; i = chars.indexOf(needle.chars, i + needle.chars.length()))
                count++;
        return new Rexx(count);
    }

    /** Each character found in tablei becomes the character at the same place in tableo (a blank past its end). */
    public Rexx translate(Rexx tableo, Rexx tablei) {
        StringBuilder sb = new StringBuilder(chars.length());
        for (char c : chars.toCharArray()) {
            int i = tablei.chars.indexOf(c);
            sb.append(i < 0 ? c : i < tableo.chars.length() ? tableo.chars.charAt(i) : ' ');
        }
        return new Rexx(sb.toString());
    }

    public Rexx word(Rexx n) {
        List<String> words = words(chars);
        int i = position(n);
        return new Rexx(i <= words.size() ? words.get(i - 1) : "");
    }

    /** The number of the word where the phrase first stands, or 0. */
    public Rexx wordpos(Rexx phrase) {
        List<String> words = words(chars), find = words(phrase.chars);
        if (!find.isEmpty())
            for (int i = 0; i + find.size() <= words.size(); i++)
                if (words.subList(i, i + find.size()).equals(find))
                    return new Rexx(i + 1);
        return new Rexx(0);
    }

    /** The words joined by n blanks. */
    public Rexx space(Rexx n) {
        return new Rexx(String.join(" ".repeat(n.toint()), words(chars)));
    }

    static List<String> words(String s) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && blank(s.charAt(i)))
                i++;
            int start = i;
            while (i < s.length() && !blank(s.charAt(i)))
                i++;
            if (i > start)
                words.add(s.substring(start, i));
        }
        return words;
    }

    private static int position(Rexx n) {
        int i = n.toint();
        if (i < 1)
            throw new IllegalArgumentException("Position must be 1 or more: " + i);
        return i;
    }

    /** The indexed value under index; a new one starts with this string's value. */
    public RexxNode getnode(Rexx index) {
        if (nodes == null)
            nodes = new HashMap<>();
        return nodes.computeIfAbsent(index.chars, k -> new RexxNode(new Rexx(chars)));
    }
}
