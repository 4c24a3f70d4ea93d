package com.garnezo.burgerking.model;

/**
 * A country. Only used as a type argument.
 */
public class Pais {
}
