/*
 * Shared instance counter; its Class object is the lock the factories use.
 */
package cn.melneria.payment.entity;

/**
 * 用于控制实体数量的类，作为加锁对象并记录实例数量
 */
public class Lock {
	public static int count = 0;
}
