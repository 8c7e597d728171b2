package com.melsania.utils.cypher;

import com.melsania.utils.HexCoder;
import com.melsania.utils.cypher.interfaces.Decryptor;
import com.melsania.utils.cypher.interfaces.EncryptionFactory;
import com.melsania.utils.cypher.interfaces.Encryptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads EncryptionFactory implementations by class name and keeps one shared instance per name;
 * main is a command-line tool for hex-encoded encrypt and decrypt.
 */
public class CryptoLoader
{

    private static volatile Map cryptoFactoriesCache = null;

    /**
     * Returns an instance of the required EncryptionFactory
     * <P/>Instances are cached - if you need, use newInstance on the
     * result instead.
     * @param className the name of the required EncryptionFactory
     * @return an instance of the required EncryptionFactory
     * @throws Exception if that EncryptionFactory cannot be created
     * @see EncryptionFactory
     */
    public static EncryptionFactory getEncyptionFactory(String className) throws Exception
    {
        if (cryptoFactoriesCache == null)
        {
            // The check is repeated under the lock so that concurrent first callers assign only
            // one cache map.
            synchronized (CryptoLoader.class)
            {
                if (cryptoFactoriesCache == null)
                    cryptoFactoriesCache = new ConcurrentHashMap();
            }
        }
        EncryptionFactory encFac = (EncryptionFactory) cryptoFactoriesCache.get(className);
        if (encFac == null)
        {
            synchronized (CryptoLoader.class)
            {
                // Re-read under the lock so that two threads asking for the same name create and
                // cache only one factory.
                encFac = (EncryptionFactory) cryptoFactoriesCache.get(className);
                if (encFac == null)
                {
                    try
                    {
                        // The class must have an accessible no-argument constructor; instantiation
                        // failures propagate as thrown, without the class name added.
                        Class encFacClass = Class.forName(className);
                        encFac = (EncryptionFactory) encFacClass.newInstance();
                    }
                    catch (ClassNotFoundException e)
                    {
                        throw new ClassNotFoundException("Unknown EncryptionFactory: " + className, e);
                    }
                    catch (ClassCastException e)
                    {
                        // The rethrown exception carries the class name but not the original
                        // exception.
                        throw new ClassCastException("Invalid EncryptionFactory: " + className);
                    }
                    // Only successfully created factories are cached, so a failing name is retried
                    // on every call.
                    cryptoFactoriesCache.put(className, encFac);
                }
            }
        }
        return encFac;
    }

    /**
     * Accepts the following parameters:<br/>
     * $1: Full class name of the EncryptionFactory to load<br/>
     * $2: The algorithm to use with the class<br/>
     * $3: The key to use; HexEncoded e.g. 7A2B01<br/>
     * $4: The values to encode/decode; HexEncoded as above<br/>
     * $5: Whether to &lt;encrypt> or &lt;decrypt>
     * @param args see above
     */
    public static void main(String[] args)
    {
        // Any other argument count prints the usage text and does nothing else.
        if (args.length != 5)
        {
            System.out.println("com.melsania.utils.cypher.CryptoLoader requires following parameters:");
            System.out.println("$1\tFull class name of the EncryptionFactory to load");
            System.out.println("$2\tThe algorithm to use with the class");
            System.out.println("$3\tThe key to use; HexEncoded e.g. 7A2B01");
            System.out.println("$4\tThe values to encode/decode; HexEncoded as above");
            System.out.println("$5\t<encrypt>|<decrypt>");
        }
        else
        {
            try
            {
                EncryptionFactory enc = getEncyptionFactory(args[0]);
                // The mode must match "encrypt" or "decrypt" exactly, case included; key and
                // content are hex-decoded before use.
                if (args[4].equals("encrypt"))
                {
                    Encryptor dec = enc.getEncryptor(args[1], HexCoder.decode(args[2]));
                    System.out.println("Content: " + args[3]);
                    // The output is hex, so it can be passed back as $4 with "decrypt".
                    System.out.println("Encoded: "+HexCoder.encode(dec.encrypt(HexCoder.decode(args[3]))));
                }
                else if (args[4].equals("decrypt"))
                {
                    Decryptor dec = enc.getDecryptor(args[1], HexCoder.decode(args[2]));
                    System.out.println("Content: " + args[3]);
                    System.out.println("Encoded: "+ HexCoder.encode(dec.decrypt(HexCoder.decode(args[3]))));
                }
                else
                {
                    System.out.println("Please use either encode or decode");
                }
            }
            catch (Exception e)
            {
                // Failures are only printed; nothing is rethrown to the caller.
                e.printStackTrace();
            }
        }
    }
}
