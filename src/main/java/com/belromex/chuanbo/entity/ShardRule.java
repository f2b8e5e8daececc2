/*
 * Mutable holder pairing a String id with an Integer shard rule. The no-arg constructor and
 * setters allow bean-style filling, and both fields may stay null.
 */
package com.belromex.chuanbo.entity;

public class ShardRule {

    private String id;

    private Integer shardRule;

    public ShardRule(){}

    public ShardRule(String id, Integer shardRule) {
        this.id = id;
        this.shardRule = shardRule;
    }

    public String getId() {
        return id;
    }

    public Integer getShardRule() {
        return shardRule;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setShardRule(Integer shardRule) {
        this.shardRule = shardRule;
    }
}
