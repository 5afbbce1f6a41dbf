// Stand-in for the native SDK's Java binding of the crypto service, which no registry serves.
package com.lanrodex.sdk.jni;

public abstract class ICrypto {
}
