package lotus.domino.cso;

/**
 * A rich text item of a document.
 */
public class RichTextItem extends Base implements lotus.domino.RichTextItem {
    private final Document document;

    RichTextItem(Document document) {
        // The document is the parent, so recycling any ancestor invalidates this item.
        super(null, document);
        this.document = document;
    }

    public Document getParent() {
        return this.document;
    }
}
