package com.lanretec.framework.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher, one 16-byte block at a time (ECB, no padding), done by javax.crypto.Cipher.
 * The key must be 16, 24 or 32 bytes long.
 */
public class AES
{
    private Cipher cipher;

    public void init(boolean encrypt, byte[] key)
    {
        try
        {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static int getBlockSize()
    {
        return 16;
    }

    /**
     * Encrypts or decrypts one block from in at inOff into out at outOff.
     * @return number of bytes processed
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try
        {
            return cipher.update(in, inOff, getBlockSize(), out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException(e);
        }
    }
}
