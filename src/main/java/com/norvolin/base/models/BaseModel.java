package com.norvolin.base.models;

/**
 * Common base type of the library's plain models.
 */
public class BaseModel {
}
