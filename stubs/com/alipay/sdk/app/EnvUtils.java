/*
 * Stand-in for Alipay's payment SDK class EnvUtils: no sandbox or live payment service is present
 * here, so the choice of environment changes nothing.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { SANDBOX, ONLINE }

    public static void setEnv(EnvEnum env) {
    }
}
