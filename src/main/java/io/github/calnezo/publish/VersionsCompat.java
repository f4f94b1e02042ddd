package io.github.calnezo.publish;

import java.lang.reflect.Field;

public class VersionsCompat {

    public static void main(String[] args) {

    }

    /**
     * Android Gradle Plugin Version
     */
    public static String androidAGPVersion = initCurrentAndroidGradlePluginVersion();

    /**
     * Android Gradle Plugin Version
     */
    private static String initCurrentAndroidGradlePluginVersion() {
        // Returned when both lookups give null or empty.
        final String defVersion = AGPVersion.AGP_4_0_0.getValue();
        String agpVersion = null;
        try {
            // Default "" lets one isEmpty check cover both a failed lookup and an empty value; the
            // second class is tried only then.
            agpVersion = getRefFiled("com.android.Version", "ANDROID_GRADLE_PLUGIN_VERSION", "");
            if (isEmpty(agpVersion)) {
                agpVersion = getRefFiled("com.android.builder.model.Version", "ANDROID_GRADLE_PLUGIN_VERSION", "");
            }
        } catch (Throwable th) {
            th.printStackTrace();
            System.out.println("initCurrentAndroidGradlePluginVersion error, error is " + th);
        }
        System.out.println("agpVersion is " + agpVersion + "; defVersion is " + defVersion);
        if (!isEmpty(agpVersion)) {
            return agpVersion;
        }
        return defVersion;
    }

    /**
     * 判断字符串是否为空
     *
     * @param value 字符串
     * @return true or false
     */
    private static boolean isEmpty(String value) {
        return null == value || value.length() == 0;
    }

    /**
     * 判断当前 Gradle Plugin Version < param Version
     *
     * @param agpVersion Android Gradle Plugin Version Param
     * @return true or false
     */
    public static boolean lessThan(AGPVersion agpVersion) {
        return 0 > compareVersion(androidAGPVersion, agpVersion.getValue());
    }

    /**
     * 判断当前 Gradle Plugin Version >= param Version
     *
     * @param agpVersion Android Gradle Plugin Version Param
     * @return true or false
     */
    public static boolean greatThanOrEqual(AGPVersion agpVersion) {
        return 0 <= compareVersion(androidAGPVersion, agpVersion.getValue());
    }

    /**
     * Compares the dot-separated parts as numbers, so "10.0.0" is above "4.0.0". Each part counts
     * by its leading digits ("0-alpha01" as 0), and a missing part counts as 0.
     */
    private static int compareVersion(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int diff = Long.compare(leadingNumber(l, i), leadingNumber(r, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long leadingNumber(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * 反射获取静态字段的值
     *
     * @param className 全部限定类名
     * @param field     字段
     * @param def       获取失败时的默认值
     * @param <T>       泛型
     * @return 字段的值，获取失败时返回 def
     */
    public static <T> T getRefFiled(String className, String field, T def) {
        T t;
        try {
            // get(null) reads static fields only; any failure, including an absent class or field,
            // returns def.
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            //noinspection unchecked
            t = (T) f.get(null);
            System.out.println("getRefFiled t is " + t);
            return t;
        } catch (Throwable e) {
            System.out.println("getRefFiled error e is " + e);
        }
        return def;
    }
}
