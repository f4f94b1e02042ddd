/*
 * Android-library variant of the publish extension: it hands publication DSL generation to
 * AndroidPublish and, when printModules is set, adds a task that prints the artifact coordinates.
 */
package io.github.calnezo.publish

import org.gradle.api.Project

class AndroidLibraryPublishExtension extends BasePublishExtension {
    @Override
    protected void mountAdditionalLogic(def project) {
        if (printModules) {
            def anchorTask = project.tasks.findByName("preBuild")
            def printTask = project.task("printPublishArtifactInfo")
                    .doFirst {
                        println "Acme Public ${groupId}:$artifactId: $fullVersion"
                    }
            // Making preBuild depend on the print task runs the print before any build that
            // triggers preBuild.
            anchorTask.dependsOn(printTask)
        }
    }


    @Override
    protected void emitPublicationDSL(Project project) {
        new AndroidPublish(this).emitPublicationDSL(project)
    }
}
