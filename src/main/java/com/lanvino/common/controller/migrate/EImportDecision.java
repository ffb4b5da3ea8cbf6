package com.lanvino.common.controller.migrate;

/**
 * Whether the user has imported the settings of another app of the family.
 */
public enum EImportDecision {
	UNDECIDED,
	IMPORTED,
	NOT_IMPORTED
}
