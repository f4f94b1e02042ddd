/*
 * Abstract base for publishing setups that reads names and POM metadata from a shared extension
 * and leaves emitting the publication DSL to subclasses. A static initializer picks the archive
 * classifier property key once per class load, from a version check. getMavenPom returns a closure
 * that fills name, license, developer and SCM details from the extension's pomConfig.
 */
package io.github.calnezo.publish

import org.gradle.api.Project

abstract class BasePublish {

    public static String KEY_ARCHIVE_CLASSIFIER = 'archiveClassifier'

    static {
        // Below AGP_3_6_0, the older 'classifier' key replaces 'archiveClassifier'.
        if (VersionsCompat.lessThan(AGPVersion.AGP_3_6_0)) {
            KEY_ARCHIVE_CLASSIFIER = 'classifier'
        }
        System.out.println("KEY_ARCHIVE_CLASSIFIER")
    }


    BasePublish(BasePublishExtension basePublishExtension) {
        this.basePublishExtension = basePublishExtension
    }

    protected BasePublishExtension basePublishExtension

    abstract void emitPublicationDSL(Project project)

    String getPublicationName() {
        return basePublishExtension.publicationName
    }

    String getArtifactId() {
        // The artifact ID always equals the publication name.
        return basePublishExtension.publicationName
    }

    String unCapitalize(def text) {
        return basePublishExtension.unCapitalize(text)
    }


    protected Closure getMavenPom() {
        // pomConfig is read when getMavenPom is called, so the returned closure keeps using that
        // object.
        def pomConfig = basePublishExtension.pomConfig
        return {
            name = pomConfig.name
            description = pomConfig.description
            url = pomConfig.url
            licenses {
                license {
                    name = pomConfig.license.name
                    url = pomConfig.license.url
                }
            }
            developers {
                developer {
                    name = pomConfig.developer.name
                    email = pomConfig.developer.email
                }
            }
            scm {
                connection = pomConfig.scm.connection
                developerConnection = pomConfig.scm.developerConnection
                url = pomConfig.scm.url
            }
        }
    }
}
