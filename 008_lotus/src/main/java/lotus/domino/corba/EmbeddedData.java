package lotus.domino.corba;

/**
 * What the server sends about an embedded object in one piece: the object and its attributes.
 */
public class EmbeddedData {

    public IEmbeddedObject embedObject;

    public String className;

    public String src;

    public int type;

    public String name;

    /**
     * One call returns the remote object together with its attributes, sparing a call for each
     * attribute.
     */
    public EmbeddedData(IEmbeddedObject embedObject, String className, String src, int type, String name) {
        this.embedObject = embedObject;
        this.className = className;
        this.src = src;
        this.type = type;
        this.name = name;
    }
}
