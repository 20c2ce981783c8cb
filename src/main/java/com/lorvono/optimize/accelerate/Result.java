package com.lorvono.optimize.accelerate;

import java.io.Serializable;

/**
 * 一键加速处理之后，统计信息
 *
 */
public class Result implements Serializable{

    private static final long serialVersionUID = 1L;

    public int historyCount; //历史记录的数目

    public int taskCount; //内存清理的数目

    public long cacheSize; //缓存Size

    public int cacheCount; //缓存应用数目

}
