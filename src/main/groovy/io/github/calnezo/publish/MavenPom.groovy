/*
 * The pomConfig block nested under publishMavenConfig: the POM's name, description and url, plus
 * one license, one developer and the scm details, which BasePublish.getMavenPom copies into each
 * publication's POM. Gradle turns the nested blocks' closures into the Actions taken here.
 */
package io.github.calnezo.publish

import org.gradle.api.Action

class MavenPom {
    String name
    String description
    String url
    final License license = new License()
    final Developer developer = new Developer()
    final Scm scm = new Scm()

    void license(Action<? super License> action) {
        action.execute(license)
    }

    void developer(Action<? super Developer> action) {
        action.execute(developer)
    }

    void scm(Action<? super Scm> action) {
        action.execute(scm)
    }

    static class License {
        String name
        String url
    }

    static class Developer {
        String name
        String email
    }

    static class Scm {
        String connection
        String developerConnection
        String url
    }
}
