/*
 * Stand-in for Alipay's payment SDK class EnvUtils: remembers the environment chosen, which the
 * stand-in PayTask names in its unpaid answer.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { SANDBOX, ONLINE }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    static EnvEnum getEnv() {
        return env;
    }
}
