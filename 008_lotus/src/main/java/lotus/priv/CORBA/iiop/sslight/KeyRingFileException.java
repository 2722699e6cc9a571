package lotus.priv.CORBA.iiop.sslight;

/**
 * No SSL key ring (key store) file is set or it cannot be used.
 */
public class KeyRingFileException extends Exception
{
}
