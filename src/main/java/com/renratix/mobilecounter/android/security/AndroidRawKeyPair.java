/*
 * Holds a key string alongside an encrypted key string, both replaceable after construction; the
 * class does no validation or conversion of either value.
 */
package com.renratix.mobilecounter.android.security;

public class AndroidRawKeyPair
{
    private String key;
    private String encryptedKey;

    public AndroidRawKeyPair(String key,String encryptedKey)
    {
        this.key = key;
        this.encryptedKey = encryptedKey;
    }

    public String getEncryptedKey()
    {
        return encryptedKey;
    }

    public String getKey()
    {
        return key;
    }

    public void setEncryptedKey(String encryptedKey)
    {
        this.encryptedKey = encryptedKey;
    }

    public void setKey(String key)
    {
        this.key = key;
    }


} // End class AndroidRawKeyPair
