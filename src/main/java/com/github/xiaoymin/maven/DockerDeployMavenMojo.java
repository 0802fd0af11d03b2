/*
 * Builds and pushes a Docker image for the current Maven project by running the docker command
 * line on the host. execute picks the deploy entry keyed by the project's artifactId and requires
 * a Dockerfile in the base directory. It then runs build and then push through exec, which passes
 * on the full process environment and streams the child's output into the log through log. Push
 * runs only after build exits with 0, because exec throws on any non-zero exit code.
 */
package com.github.xiaoymin.maven;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.github.xiaoymin.docker.parameter.DockerDeploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className: DockerDeployMavenMojo
 * @description: docker构建,使用系统命令进行
 *               要求执行mvn的主机需要安装docker
 */
@Mojo(name = "docker",
        defaultPhase = LifecyclePhase.NONE,
        requiresDependencyResolution = ResolutionScope.NONE)
public class DockerDeployMavenMojo extends AbstractMojo {

    @Parameter(property = "project", required = true, readonly = true)
    private MavenProject project;

    /**
     * When true, execute does nothing; the goal is also a no-op when deploys is null or empty.
     */
    @Parameter(property = "skip", required = false, defaultValue = "false")
    private Boolean skip = false;

    /**
     * Keyed by artifactId; a project whose artifactId has no entry is skipped without any log
     * line.
     */
    @Parameter(property = "deploys", required = true)
    private Map<String, DockerDeploy> deploys;

    Logger logger = LoggerFactory.getLogger(DockerDeployMavenMojo.class);


    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // 判断是否需要跳过
        if (!this.skip && CollectionUtil.isNotEmpty(this.deploys)) {
            // 判断当前项目是否需要生成docker
            String artifactId = this.project.getArtifactId();
            if (this.deploys.containsKey(artifactId)) {
                DockerDeploy dockerDeploy = this.deploys.get(artifactId);
                // A null entry, or one whose validate returns false, is skipped with no log and no
                // error.
                if (dockerDeploy != null && dockerDeploy.validate()) {
                    // 开始构建docker文件
                    logger.info("docker deploy plugin start working......");
                    // 判断docker文件是否存在
                    File homeFile = this.project.getBasedir();
                    // Only the base directory itself is searched, not subdirectories, and the name
                    // match ignores case; the result serves only as a presence check.
                    File[] dockerFiles = homeFile.listFiles((dir, name) -> StrUtil.equalsIgnoreCase(name, "Dockerfile"));
                    // listFiles returns null when the base directory is not a directory, and
                    // isNotEmpty treats null as empty, so that case raises the same error.
                    if (!ArrayUtil.isNotEmpty(dockerFiles)) {
                        throw new RuntimeException("No Dockerfile was found. You must store a Dockerfile in your project directory!!!");
                    }
                    logger.info("project location:{}", this.project.getBasedir().getAbsolutePath());
                    // 开始构建任务命令
                    StringBuilder build = new StringBuilder();
                    // The image reference is harbor/group/name:tag; for example, harbor reg.local,
                    // group team, name app and tag 1.0 give docker build -t reg.local/team/app:1.0
                    // . where the trailing dot makes the working directory the build context.
                    build.append("docker build -t ")
                            .append(dockerDeploy.getHarbor())
                            .append("/")
                            .append(dockerDeploy.getGroup())
                            .append("/")
                            .append(dockerDeploy.getName())
                            .append(":")
                            .append(dockerDeploy.getTag())
                            .append(" .");
                    // 打印
                    logger.info("docker build start,cmd:{}", build);
                    // 开始执行命令 docker build
                    exec(build.toString(), this.project.getBasedir());
                    // 推送镜像
                    StringBuilder push = new StringBuilder();
                    // Uses the same reference as the build tag, so the image just built is the one
                    // pushed.
                    push.append("docker push ")
                            .append(dockerDeploy.getHarbor())
                            .append("/")
                            .append(dockerDeploy.getGroup())
                            .append("/")
                            .append(dockerDeploy.getName())
                            .append(":")
                            .append(dockerDeploy.getTag());
                    // 打印
                    logger.info("docker push start,cmd:{}", push);
                    exec(push.toString(), this.project.getBasedir());
                    logger.info("docker deploy finished.");
                }
            }
        }
    }


    /**
     * 系统命令执行
     *
     * @param cmd
     * @param baseFile
     */
    private void exec(String cmd, File baseFile) {
        try {
            // 获取env
            Map<String, String> env = System.getenv();
            // 遍历
            List<String> envArrs = new ArrayList<>();
            if (CollectionUtil.isNotEmpty(env)) {
                for (Map.Entry<String, String> entry : env.entrySet()) {
                    envArrs.add(entry.getKey() + "=" + entry.getValue());

                }
            }
            // Runtime.exec splits the command string on whitespace and runs it without a shell;
            // the environment array copies this JVM's variables, and baseFile sets the working
            // directory.
            Process process = Runtime.getRuntime().exec(cmd, envArrs.toArray(new String[0]), baseFile);
            // Standard error is read on its own thread while standard output is read here, so
            // neither pipe can fill and block the child; lines are prefixed "i" and "e".
            Thread errorLog = new Thread(() -> log(process.getErrorStream(), "e"));
            errorLog.start();
            log(process.getInputStream(), "i");
            // Joining first ensures every stderr line is logged before the exit code is checked.
            errorLog.join();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("Command failed with exit code " + exitCode + ": " + cmd);
            }
        } catch (Exception e) {
            // Any failure, including the non-zero exit above, an interruption or a docker binary
            // that cannot be started, surfaces as a RuntimeException carrying only the message,
            // which stops the Maven run.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 日志
     *
     * @param inputStream
     * @param type
     */
    private void log(InputStream inputStream, String type) {
        BufferedReader bufferedReader = null;
        try {
            // Child output is decoded as UTF-8, whatever the platform default charset is.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line is logged at info level, stderr included, told apart only by the e->
                // or i-> prefix.
                logger.info(type + "->" + line);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            // Closes the reader, and with it the process stream, even when reading fails.
            IoUtil.close(bufferedReader);
        }
    }
}
