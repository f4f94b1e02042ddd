/*
 * Gradle plugin entry point that picks an Android or Java publish extension, depending on which
 * plugin is already applied. It registers that extension as publishMavenConfig, nests a pomConfig
 * block in it, and then passes the project to inject.
 */
package io.github.calnezo.publish

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

class PublishPlugin implements Plugin<Project> {
    public static final String KEY_NAME = 'publishMavenConfig'

    @Override
    void apply(Project project) {
        BasePublishExtension publishExtension = null
        // Only plugins applied before this one are visible here, and when both kinds are present
        // the Android branch is chosen.
        if (project.plugins.hasPlugin('com.android.library')) {
            /**
             * Android library project config
             */
            publishExtension = project.extensions.create(KEY_NAME, AndroidLibraryPublishExtension)
        } else if (project.plugins.hasPlugin('java') || project.plugins.hasPlugin('java-library')) {
            /**
             * Java module config
             */
            publishExtension = project.extensions.create(KEY_NAME, JavaLibraryPublishExtension)
        } else {
            throw new GradleException('This plugin must be applied after "java" or "com.android.library" plugin')
        }
        if (publishExtension instanceof ExtensionAware) {
            // The pom block becomes a nested DSL under publishMavenConfig, and the same object is
            // stored on the extension before inject runs.
            def mavenPom = publishExtension.getExtensions().create("pomConfig", MavenPom)
            publishExtension.mavenPom = mavenPom
            publishExtension.inject(project)
        } else {
            throw new GradleException('publishExtension no instanceof ExtensionAware')
        }
    }

}
