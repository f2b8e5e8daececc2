/*
 * Mutable bean whose Lombok annotations generate a getter and setter for every field at compile
 * time.
 */
package com.belromex.chuanbo.entity;

import lombok.Getter;
import lombok.Setter;

@SuppressWarnings("unused")
@Getter
@Setter
public class VersionDesc {

    private String d;

    private Integer dn;

    private String ff;

    private String fi;

    private String fm;

    private Integer nvc;

    private String nvn;

    private Long size;

    private Integer vcs;
}
