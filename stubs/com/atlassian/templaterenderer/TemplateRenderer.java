// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in for the JIRA platform: renders a Velocity template from the classpath with Apache
 * Velocity.
 */
public class TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public void render(final String templateName, final Map<String, Object> context, final Writer writer)
            throws IOException {
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
