package com.github.xiaoymin.docker.parameter;

import cn.hutool.core.util.StrUtil;

/**
 * @className: DockerDeploy
 * @description: 一个模块的docker镜像: harbor/group/name:tag
 */
public class DockerDeploy {

    private String harbor;

    private String group;

    private String name;

    private String tag;

    public String getHarbor() {
        return harbor;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    /**
     * @return true only when harbor, group, name and tag are all non-blank
     */
    public boolean validate() {
        return StrUtil.isAllNotBlank(harbor, group, name, tag);
    }
}
