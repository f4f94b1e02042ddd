/*
 * Stand-in for the Android Gradle Plugin's version class, part of stubs/android: the publish
 * plugin reads this field to pick its code paths.
 */
package com.android

class Version {
    public static final String ANDROID_GRADLE_PLUGIN_VERSION = '4.1.0'
}
