package com.norvinor.assistant.util;

/**
 * 字符串工具类
 */
public class StringUtils {
    /**
     * null and "" count as empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
