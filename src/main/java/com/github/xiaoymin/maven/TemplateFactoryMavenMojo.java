/*
 * Maven goal generate that passes a template configuration file and the current project to
 * TemplateEngine.generator, which does the actual generation. The file defaults to
 * templateFactoryConfig.xml under src/main/resources and can be overridden with the property
 * template.engine.generator.configurationFile.
 */
package com.github.xiaoymin.maven;

import com.github.xiaoymin.template.TemplateEngine;

import java.io.File;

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
 * @className: TemplateFactoryMavenMojo
 */
@Mojo(name = "generate",
        defaultPhase = LifecyclePhase.NONE,
        requiresDependencyResolution = ResolutionScope.NONE)
public class TemplateFactoryMavenMojo extends AbstractMojo {
    Logger logger = LoggerFactory.getLogger(TemplateFactoryMavenMojo.class);

    @Parameter( property = "project", required = true, readonly = true )
    private MavenProject project;

    /**
     * The default path is resolved against the project's base directory; before use the code
     * checks only for null, not whether the file exists.
     */
    @Parameter(property = "template.engine.generator.configurationFile", defaultValue = "${project.basedir}/src/main/resources/templateFactoryConfig.xml", required = true)
    private File configurationFile;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        this.logger.info("Template Engine Start Working...");
        this.logger.info("projectName:{},baseDir:{}",project.getName(),project.getBasedir());
        // With required = true and a default value, Maven supplies a file here, so the else branch
        // only logs and returns without failing the build.
        if (configurationFile != null) {
            logger.info("配置文件不为空");
            TemplateEngine.generator(configurationFile,project);
        } else {
            logger.info("配置文件为空,初始化失败...");
        }
    }
}
