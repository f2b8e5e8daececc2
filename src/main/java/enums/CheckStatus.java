/*
 * Lists the four states that CheckItem keeps in its volatile status field.
 */
package enums;

/**
 * 检测状态：未检测、检测中、正常、异常
 */
public enum CheckStatus {
    UNDEFINED, CHECKING, NORMAL, ABNORMAL
}
