/*
 * Runs DockerDeployMavenMojo against a docker stub and checks its visible traces under
 * DOCKER_STUB_HOME. A pushed image shows up as a file under registry, and built images are counted
 * under images. Each test builds a mojo through the helper, which injects the project and a single
 * deploy entry by reflection. The tests cover a normal push, the cases that build nothing, a
 * missing Dockerfile, a failing build and a long build that must not stall.
 */
package com.github.xiaoymin.maven;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.github.xiaoymin.docker.parameter.DockerDeploy;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against stubs/docker, which surefire puts first on PATH with DOCKER_STUB_HOME under target/. */
class DockerDeployMavenMojoTest {

    /**
     * DOCKER_STUB_HOME must be set; if it is absent, getenv returns null, new File throws and the
     * class fails to initialise.
     */
    static final File STUB_HOME = new File(System.getenv("DOCKER_STUB_HOME"));

    @TempDir
    File dir;

    DockerDeployMavenMojo mojo(String deployKey, String tag, boolean dockerfile) {
        if (dockerfile) {
            FileUtil.writeUtf8String("FROM scratch\n", new File(dir, "Dockerfile"));
        }
        MavenProject project = new MavenProject();
        project.setArtifactId("app");
        // Setting the pom path makes dir the project basedir, where the Dockerfile is written;
        // pom.xml itself is never created.
        project.setFile(new File(dir, "pom.xml"));
        DockerDeploy deploy = new DockerDeploy();
        ReflectUtil.setFieldValue(deploy, "harbor", "harbor.local");
        ReflectUtil.setFieldValue(deploy, "group", "group");
        ReflectUtil.setFieldValue(deploy, "name", "app");
        ReflectUtil.setFieldValue(deploy, "tag", tag);
        DockerDeployMavenMojo mojo = new DockerDeployMavenMojo();
        ReflectUtil.setFieldValue(mojo, "project", project);
        // The map key is what tests vary to check which deploy entries the goal acts on.
        ReflectUtil.setFieldValue(mojo, "deploys", Collections.singletonMap(deployKey, deploy));
        return mojo;
    }

    @Test
    void buildsAndPushesImage() throws Exception {
        mojo("app", "1.0", true).execute();
        assertTrue(new File(STUB_HOME, "registry/harbor.local/group/app:1.0").isFile());
    }

    @Test
    void skippedDeploysBuildNothing() throws Exception {
        // Compares the image count before and after rather than expecting zero, because the stub
        // home is shared by every test.
        int images = FileUtil.loopFiles(new File(STUB_HOME, "images")).size();
        DockerDeployMavenMojo skipped = mojo("app", "skip", true);
        ReflectUtil.setFieldValue(skipped, "skip", true);
        skipped.execute();
        mojo("other", "other", true).execute();
        // A blank tag makes DockerDeploy.validate() false, so this entry is expected to build
        // nothing.
        mojo("app", " ", true).execute();
        assertEquals(images, FileUtil.loopFiles(new File(STUB_HOME, "images")).size());
    }

    @Test
    void missingDockerfileFails() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> mojo("app", "none", false).execute());
        assertTrue(e.getMessage().startsWith("No Dockerfile was found"));
    }

    @Test
    void failedBuildFailsTheGoalAndPushesNothing() {
        DockerDeployMavenMojo mojo = mojo("app", "broken", true);
        // Replaces the Dockerfile after the helper wrote it; the COPY names pom.xml, which does
        // not exist in dir, and the test expects the build to fail with exit code 1.
        FileUtil.writeUtf8String("COPY pom.xml /\n", new File(dir, "Dockerfile"));
        RuntimeException e = assertThrows(RuntimeException.class, mojo::execute);
        assertTrue(e.getMessage().contains("exit code 1"));
        assertFalse(new File(STUB_HOME, "registry/harbor.local/group/app:broken").exists());
    }

    @Test
    void muchBuildProgressOnStandardErrorDoesNotHang() {
        DockerDeployMavenMojo mojo = mojo("app", "long", true);
        FileUtil.appendUtf8String(StrUtil.repeat("LABEL step=a-build-step-with-progress\n", 3000), new File(dir, "Dockerfile"));
        // Preemptive timeout aborts execute after 30 seconds, so a stall fails the test instead of
        // hanging the run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), mojo::execute);
        assertTrue(new File(STUB_HOME, "registry/harbor.local/group/app:long").isFile());
    }
}
