/*
 * Drives TemplateFactoryMavenMojo.execute with its project and configuration file injected by
 * reflection. A temporary directory serves as the project basedir, holding the config, the
 * templates and the outputs. One test checks that both XML properties and project fields reach the
 * rendered output. The other checks that a missing configuration fails without leaving files
 * behind.
 */
package com.github.xiaoymin.maven;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReflectUtil;

import java.io.File;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class TemplateFactoryMavenMojoTest {

    @TempDir
    File dir;

    TemplateFactoryMavenMojo mojo(String configurationFile) {
        MavenProject project = new MavenProject();
        project.setArtifactId("demo");
        project.setVersion("2.1");
        // The pom path makes dir the basedir, so relative source and target paths land in the temp
        // dir.
        project.setFile(new File(dir, "pom.xml"));
        TemplateFactoryMavenMojo mojo = new TemplateFactoryMavenMojo();
        ReflectUtil.setFieldValue(mojo, "project", project);
        ReflectUtil.setFieldValue(mojo, "configurationFile", new File(dir, configurationFile));
        return mojo;
    }

    @Test
    void rendersEveryTemplate() throws Exception {
        // The out directory does not exist beforehand; rendering is expected to create it.
        FileUtil.writeUtf8String("<templateFactory><properties><packageName>com.demo</packageName></properties>"
                + "<template source=\"a.ftl\" target=\"out/A.java\"/><template source=\"b.ftl\" target=\"out/b.txt\"/>"
                + "</templateFactory>", new File(dir, "config.xml"));
        FileUtil.writeUtf8String("package ${packageName};", new File(dir, "a.ftl"));
        FileUtil.writeUtf8String("${project.artifactId}:${project.version}", new File(dir, "b.ftl"));
        mojo("config.xml").execute();
        assertEquals("package com.demo;", FileUtil.readUtf8String(new File(dir, "out/A.java")));
        assertEquals("demo:2.1", FileUtil.readUtf8String(new File(dir, "out/b.txt")));
    }

    @Test
    void missingConfigurationFails() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> mojo("missing.xml").execute());
        assertTrue(e.getMessage().contains("missing.xml"));
        // The directory must still be empty, so nothing was generated before the failure.
        assertArrayEquals(new String[0], dir.list());
    }
}
