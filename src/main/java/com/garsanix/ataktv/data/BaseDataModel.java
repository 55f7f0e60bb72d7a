/*
 * Empty abstract base type that data model classes can extend; it declares no members.
 */
package com.garsanix.ataktv.data;

public abstract class BaseDataModel {
}
