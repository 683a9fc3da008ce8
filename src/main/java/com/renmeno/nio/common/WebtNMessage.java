/*
 * Holds message codes and their MessageFormat templates, which MessageUtil loads by reflection.
 */
package com.renmeno.nio.common;

public class WebtNMessage {
	public static final int _1000 = 1000;
    public static final String _1000_MSG = "failed to connect to main server {0}";
}
