/*
 * Sets up Maven publishing for a Gradle project with a main source set. It registers a sources jar
 * task and a javadoc jar task, relaxes the existing javadoc task, then adds a MavenPublication
 * named by publicationName. That publication is configured by a closure from mavenPubClosure,
 * which reads coordinates and flags from the shared basePublishExtension and attaches each jar
 * only when its flag is set.
 */
package io.github.calnezo.publish

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.javadoc.Javadoc

class JavaPublish extends BasePublish {

    JavaPublish(BasePublishExtension basePublishExtension) {
        super(basePublishExtension)
    }

    @Override
    void emitPublicationDSL(Project project) {
        //config java sources tasks
        def sourcesJarTask = project.task(
                type: Jar,
                'sourcesJar'
        ) {
            classifier = 'sources'
            def srcDirs = []
            def sources = project.sourceSets.main
            // Only languages that the main source set exposes as properties are collected, so a
            // plain Java project still gets a sources jar without Groovy, Scala or Kotlin dirs.
            ['java', 'groovy', 'scala', 'kotlin'].each {
                if (sources.hasProperty(it)) {
                    srcDirs << sources[it].srcDirs
                }
            }
            from srcDirs
        }

        //config java doc tasks
        def javadocTask = (project.tasks.findByName('javadoc') as Javadoc).with {
            options {
                encoding = 'utf-8'
                addStringOption('Xdoclint:none', '-quiet')
            }
            failOnError = false
            it
        }

        def javadocJarTask = project.task(
                type: Jar,
                'javadocJar',
                {
                    // The jar must wait until javadoc has written destinationDir, or it would
                    // package an empty or stale directory.
                    dependsOn javadocTask
                    classifier = 'javadoc'
                    from javadocTask.destinationDir
                }
        )

        project.publishing.publications {
            println("publicName is ${publicationName}")
            def pubClosure = mavenPubClosure(project, sourcesJarTask, javadocJarTask)
            "${publicationName}"(MavenPublication) {
                // run the publication config against this publication's delegate
                pubClosure.delegate = delegate
                pubClosure.call()
            }
        }
    }

    private Closure mavenPubClosure(Project project, Task sourcesJarTask, Task javadocJarTask) {
        // The closure is returned without a delegate; the caller points it at the publication so
        // from, groupId and artifact resolve against MavenPublication.
        return {
            from project.components.java
            groupId = basePublishExtension.groupId
            artifactId = basePublishExtension.artifactId
            version = basePublishExtension.fullVersion
            if (basePublishExtension.withSources) {
                artifact(sourcesJarTask)
            }
            if (basePublishExtension.withJavadoc) {
                artifact(javadocJarTask)
            }
            def mavenPom = getMavenPom()
            pom {
                packaging = 'jar'
                // The POM closure from getMavenPom is run against this pom block in the same way.
                mavenPom.delegate = delegate
                mavenPom.call()
            }
        }
    }

}
