package com.lanretec.framework.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in with the update / doFinal API of a Bouncy Castle style digest: MD5, done by
 * java.security.MessageDigest.
 */
public class MD5Digest
{
    private MessageDigest md;

    public MD5Digest()
    {
        try
        {
            // Every Java platform must provide MD5, so this catch only turns the checked exception
            // into an unchecked one.
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void update(byte[] in, int off, int len)
    {
        md.update(in, off, len);
    }

    /**
     * Writes the 16-byte digest to out at outOff and resets the digest.
     * @return number of bytes written
     */
    public int doFinal(byte[] out, int outOff)
    {
        // digest() also resets md, so the next update starts a new message.
        byte[] digest = md.digest();
        // out needs 16 free bytes from outOff, or arraycopy throws.
        System.arraycopy(digest, 0, out, outOff, digest.length);
        return digest.length;
    }
}
