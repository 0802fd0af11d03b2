/*
 * Reads an XML configuration file and turns it into rendered files. The child elements under
 * properties, plus the Maven project under the key project, form one data model. Each template
 * element's source file is rendered with FreeMarker against that model and written to its target,
 * in the order the elements appear. All templates share the same model and Configuration. Relative
 * paths go through resolve, so they are anchored at the project basedir. Any failure surfaces as a
 * RuntimeException.
 */
package com.github.xiaoymin.template;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.XmlUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * @className: TemplateEngine
 * @description: 读取模板配置文件,使用FreeMarker逐个渲染模板到目标文件
 */
public class TemplateEngine {

    private static final Logger logger = LoggerFactory.getLogger(TemplateEngine.class);

    /**
     * 根据配置文件生成文件
     *
     * @param configurationFile the XML configuration: optional properties, then template elements
     * @param project           the project; relative paths are resolved against its basedir
     */
    public static void generator(File configurationFile, MavenProject project) {
        // Checked before parsing so a missing file fails with its absolute path in the message,
        // which callers can match on.
        if (!configurationFile.isFile()) {
            throw new RuntimeException("Template configuration file does not exist: " + configurationFile.getAbsolutePath());
        }
        try {
            Element root = XmlUtil.readXML(configurationFile).getDocumentElement();
            // 模板数据: properties下的每个子元素, 以及project
            Map<String, Object> model = new HashMap<>();
            Element properties = XmlUtil.getElement(root, "properties");
            if (properties != null) {
                // Each child's tag name becomes a model key bound to its text, e.g.
                // <packageName>com.demo</packageName> gives packageName = "com.demo"; a repeated
                // tag name keeps the last value.
                for (Element property : XmlUtil.transElements(properties.getChildNodes())) {
                    model.put(property.getTagName(), property.getTextContent());
                }
            }
            // Put after the properties, so a property named project is replaced by the
            // MavenProject.
            model.put("project", project);
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
            for (Element element : XmlUtil.getElements(root, "template")) {
                File source = resolve(project, element.getAttribute("source"));
                File target = resolve(project, element.getAttribute("target"));
                Template template = new Template(source.getName(), new StringReader(FileUtil.readUtf8String(source)), configuration);
                StringWriter writer = new StringWriter();
                template.process(model, writer);
                // Rendering finishes in memory before writing, so a template error leaves this
                // target unwritten, though targets of earlier elements stay written.
                FileUtil.writeUtf8String(writer.toString(), target);
                logger.info("generated:{}", target.getAbsolutePath());
            }
        } catch (Exception e) {
            // Only the message is kept; the cause and its stack trace are dropped.
            throw new RuntimeException(e.getMessage());
        }
    }

    private static File resolve(MavenProject project, String path) {
        // Example: "out/A.java" with basedir /p resolves to /p/out/A.java, while an absolute path
        // is used as given.
        File file = new File(path);
        return file.isAbsolute() ? file : new File(project.getBasedir(), path);
    }
}
