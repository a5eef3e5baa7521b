/*
 * Declares a class with no fields or methods.
 */
package com.renrevia.webcarnet.entity;

public class Latatue {
}
