package ${packageName};

public class Hello {
    public static final String VERSION = "${project.version}";
}
