package lotus.domino;

/**
 * A rich text item of a document; embedded objects may sit in it.
 */
public interface RichTextItem extends Base {
}
