${project.artifactId} ${project.version}, package ${packageName}
