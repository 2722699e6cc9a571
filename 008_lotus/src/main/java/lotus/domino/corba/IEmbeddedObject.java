package lotus.domino.corba;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;

/**
 * The remote embedded object on the server, as the cso classes reach it.
 */
public interface IEmbeddedObject {

    int activate(boolean bEdit);

    void doVerb(String verb);

    /**
     * The next chunk of the file's content: down holds the bytes delivered so far and is advanced; done is set
     * with the last chunk.
     */
    byte[] getFile(IntHolder down, BooleanHolder done);

    /**
     * Total size of the file; callers loop on getFile with the same holders until done is set.
     */
    int getFileSize();

    int getObjectHdl();

    String[] getVerbs();

    void remove();

    EmbeddedData getData();
}
