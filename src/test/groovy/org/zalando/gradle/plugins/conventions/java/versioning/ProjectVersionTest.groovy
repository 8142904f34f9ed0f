/*
 * Unit tests for ProjectVersion: formatting parts as major.minor.patch-build, and parsing such
 * strings back into parts.
 */
package org.zalando.gradle.plugins.conventions.java.versioning

import org.junit.Test

class ProjectVersionTest {

    @Test
    void buildsFromPartsAndParsesAString() {
        assert new ProjectVersion(1, 2, 3, '45').toString() == '1.2.3-45'
        def parsed = new ProjectVersion('1.4.0-2-gabc1234')
        assert [parsed.major, parsed.minor, parsed.patch, parsed.build] == [1, 4, 0, '2-gabc1234']
    }

    @Test
    void parsingTakesASuffixWithoutHyphenAndLeavesANonVersionEmpty() {
        // A suffix without a hyphen still becomes the build, while a leading v leaves every part
        // null.
        assert new ProjectVersion('1.2.3rc1').build == 'rc1'
        def none = new ProjectVersion('v1.2')
        assert [none.major, none.minor, none.patch, none.build] == [null, null, null, null]
    }
}
