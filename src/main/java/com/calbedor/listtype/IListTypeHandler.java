package com.calbedor.listtype;

/**
 * 列表类型处理类的接口：由 BaseListTypeHandler 实现，各列表类型继承 BaseListTypeHandler
 */
public interface IListTypeHandler {
}
