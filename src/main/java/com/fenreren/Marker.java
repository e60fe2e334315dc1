package com.fenreren;

/**
 * 空的标记接口
 */
interface Marker {}
