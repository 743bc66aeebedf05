package com.valtarex.common.util.config;

/**
 * A single global static flag, false until some code sets it.
 */
public class Options {
    public static boolean flag;
}
