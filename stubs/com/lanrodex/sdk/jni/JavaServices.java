// Stand-in for the native SDK's Java entry point, which no registry serves. Initialize keeps the
// services it is handed, as the native core does, and fills memoryLogSeconds[0] with the memory
// log interval in seconds from the system property lanrodex.memoryLogSeconds (0 when unset).
package com.lanrodex.sdk.jni;

public final class JavaServices {
    public static HttpRequestProcessorBase requestProcessor;
    public static ICrypto crypto;
    public static IHttpUrl httpUrl;
    public static INetwork network;
    public static IJniServices jniServices;

    private JavaServices() {}

    public static void Initialize(HttpRequestProcessorBase requestProcessor, ICrypto crypto,
            IHttpUrl httpUrl, INetwork network, IJniServices jniServices, int[] memoryLogSeconds) {
        JavaServices.requestProcessor = requestProcessor;
        JavaServices.crypto = crypto;
        JavaServices.httpUrl = httpUrl;
        JavaServices.network = network;
        JavaServices.jniServices = jniServices;
        memoryLogSeconds[0] = Integer.getInteger("lanrodex.memoryLogSeconds", 0);
    }
}
