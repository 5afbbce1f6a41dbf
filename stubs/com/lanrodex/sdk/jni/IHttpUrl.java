// Stand-in for the native SDK's Java binding of the URL coding service, which no registry serves.
package com.lanrodex.sdk.jni;

public abstract class IHttpUrl {
    public abstract byte[] urlDecode(byte[] url);

    public abstract byte[] urlEncode(byte[] url);
}
