// Stand-in for the netrexx.lang runtime: the parse instruction, with a template form of its own.
package netrexx.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * parse(source, template, vars) splits source as the template says and puts the pieces into vars.
 * The template is read one character at a time:
 * <ul>
 * <li>{@code v} is a variable: the next element of vars receives its piece;</li>
 * <li>{@code .} is a placeholder: its piece is dropped;</li>
 * <li>text in quotes ({@code '...'} or {@code "..."}) is a pattern: the source is split where
 * it next stands (or at its end when it stands no more);</li>
 * <li>blanks only separate.</li>
 * </ul>
 * A single variable or placeholder before a pattern (or the end) receives all of its piece; when
 * several stand together, each but the last receives the next word and the last
 * receives the rest. For example "v'('v')'" on "add(a, b) returns int" gives "add" and "a, b".
 */
public class RexxParse {

    public static void parse(Rexx source, char[] template, Rexx[] vars) {
        String s = source.toString();
        int at = 0; // where the unparsed rest of s starts
        int next = 0; // the next element of vars
        List<Character> targets = new ArrayList<>();
        int i = 0;
        while (true) {
            while (i < template.length && template[i] == ' ')
                i++;
            if (i < template.length && (template[i] == 'v' || template[i] == '.')) {
                targets.add(template[i++]);
                continue;
            }
            String piece;
            if (i == template.length) {
                piece = s.substring(at);
                at = s.length();
            }
            else if (template[i] == '\'' || template[i] == '"') {
                int end = new String(template).indexOf(template[i], i + 1);
                if (end < 0)
                    throw new IllegalArgumentException("Pattern not closed in template: " + new String(template));
                String pattern = new String(template, i + 1, end - i - 1);
                i = end + 1;
                int found = s.indexOf(pattern, at);
                piece = found < 0 ? s.substring(at) : s.substring(at, found);
                at = found < 0 ? s.length() : found + pattern.length();
            }
            else
                throw new IllegalArgumentException("Unknown character '" + template[i] + "' in template: " + new String(template));
            next = assign(piece, targets, vars, next);
            targets.clear();
            if (i == template.length)
                return;
        }
    }

    private static int assign(String piece, List<Character> targets, Rexx[] vars, int next) {
        int at = 0;
        for (int t = 0; t < targets.size(); t++) {
            String value;
            if (t == targets.size() - 1)
                value = piece.substring(at);
            else {
                while (at < piece.length() && Rexx.blank(piece.charAt(at)))
                    at++;
                int end = at;
                while (end < piece.length() && !Rexx.blank(piece.charAt(end)))
                    end++;
                value = piece.substring(at, end);
                at = Math.min(end + 1, piece.length());
            }
            if (targets.get(t) == 'v')
                vars[next++] = new Rexx(value);
        }
        return next;
    }

    private RexxParse() {
    }
}
